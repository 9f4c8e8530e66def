/*
 * Robolectric tests of three rules: a CRC against a fixed check value, round trips through
 * DspMath's register conversions, and saving and then loading a folder and a track through
 * FolderStore and TrackStore in the application context.
 */
package com.bravevel.edsplayer.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bravevel.edsplayer.util.DspMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: the packet CRC, the register conversions and the saved stick lists. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void crcMatchesCcittCheckValue() {
		// 0x29B1 is the standard check value of CRC-16/CCITT-FALSE over the nine ASCII digits
		// 123456789.
		assertEquals(0x29B1, Crc.compute("123456789".getBytes(), 9));
	}

	@Test
	public void volumeAndGainWordsInvert() {
		for (int level = 1; level <= 100; level++) {
			assertEquals(level, DspMath.fromRegister(DspMath.gainWord(false, level)));
		}
		// With the first argument true, the word reads back as level 0 whatever the level; level 0
		// also reads back as 0.
		assertEquals(0, DspMath.fromRegister(DspMath.gainWord(true, 70)));
		assertEquals(0, DspMath.fromRegister(DspMath.gainWord(false, 0)));
		for (int db = -12; db <= 12; db++) {
			assertEquals(db, DspMath.dspToDb(DspMath.toRegister(db)), 0);
		}
		// 10100, the highest of AmpDevice's default band frequencies, may come back off by up to
		// 8, the gap between neighbouring half-precision floats at that size.
		assertEquals(10100, DspMath.dspToDb(DspMath.toRegister(10100)), 8);
	}

	@Test
	public void savedStickListsLoadBack() {
		Context context = RuntimeEnvironment.getApplication();
		Folder folder = new Folder();
		folder.setName("JAZZ");
		folder.setCluster(200);
		folder.setFirstTrackIndex(5);
		folder.setTrackCount(4);
		FolderStore.save(context, 2, folder);
		Track track = new Track();
		track.setName("JAZZ SONG 1.MP3");
		track.setCluster(201);
		track.setFolderIndex(2);
		TrackStore.save(context, 5, track);
		Folder folderBack = FolderStore.load(context, 2);
		// The folder must come back with all four fields and report itself complete.
		assertEquals("JAZZ 200 5 4 true", folderBack.getName() + " " + folderBack.getCluster() + " " + folderBack.getFirstTrackIndex()
				+ " " + folderBack.getTrackCount() + " " + folderBack.isComplete());
		Track trackBack = TrackStore.load(context, 5);
		assertEquals("JAZZ SONG 1.MP3 201 2", trackBack.getName() + " " + trackBack.getCluster() + " " + trackBack.getFolderIndex());
		// An index that was never saved gives an empty name rather than null.
		assertEquals("", TrackStore.getName(context, 6));
	}
}
