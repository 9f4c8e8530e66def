/*
 * Robolectric tests of the page that plays songs stored on the phone. The Store provider answers
 * the MediaStore query with the rows that song() adds. song() also writes each WAV file and
 * registers it with the MediaPlayer and MediaExtractor shadows. The create listener keeps the last
 * MediaPlayer built, so now() can report what the service's player does, and the files map turns
 * that player's data source back into a title. Each test adds its songs before start(), drives the
 * page with click, tap or repeat, idles the main looper, then checks the page, the player and the
 * saved preferences.
 */
package com.bravevel.edsplayer.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bravevel.edsplayer.activity.MainActivity;
import com.bravevel.edsplayer.util.Prefs;
import com.bravevel.edsplayer_dsp1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private Store store;
	/**
	 * The most recent MediaPlayer created, set by the listener in setUp; it stays null until the
	 * service makes one.
	 */
	private MediaPlayer player;
	private MainActivity activity;
	private RecyclerView list;
	/**
	 * Maps each song file's DataSource to its title so now() can name the file the player holds; a
	 * source missing from the map gives null.
	 */
	private final Map<DataSource, String> files = new HashMap<>();

	/** The phone's media store: rows of _data, title, artist, album_id, duration. */
	public static class Store extends ContentProvider {
		final List<Object[]> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The five columns are fixed, and the projection, selection, arguments and sort order
			// are ignored. Every query therefore sees all rows in the order they were added, and
			// any ordering on the page comes from the app.
			MatrixCursor cursor = new MatrixCursor(new String[]{Media.DATA, Media.TITLE, Media.ARTIST, Media.ALBUM_ID, Media.DURATION});
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		/**
		 * Writes do nothing here: insert gives null, and delete and update change no rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// media is MediaStore's authority, so the app's queries on MediaStore.Audio.Media reach
		// this Store.
		store = Robolectric.setupContentProvider(Store.class, "media");
		// Runs for each MediaPlayer that Robolectric creates, so player holds the latest one.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
	}

	@After
	public void tearDown() {
		AppHost.stop(); // also unregisters the page's receivers from the shared LocalBroadcastManager
	}

	/** A silent 8 kHz mono WAV of the given length, on the phone and in its media store. */
	private void song(String title, String artist, int ms) throws Exception {
		File file = dir.newFile(title + ".wav");
		// 8000 one-byte samples a second make 8 bytes per millisecond, so a 1000 ms song has 8000
		// data bytes in a file of 44 + 8000 bytes.
		int n = 8 * ms;
		ByteBuffer wav = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// The 44-byte header: RIFF size 36 + n, then a 16-byte fmt chunk with format 1, one
		// channel, 8000 Hz, 8000 bytes a second, block size 1 and 8 bits per sample, then a data
		// chunk of n bytes left at zero.
		wav.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(n);
		Files.write(file.toPath(), wav.array());
		String path = file.getPath();
		files.put(DataSource.toDataSource(path), title);
		// The store row in column order: path, title, artist, album id 1 and duration in ms.
		store.rows.add(new Object[]{path, title, artist, 1L, ms});
		// MediaInfo gives the player shadow the duration in ms and a preparation delay of 0; the
		// extractor gets the whole file as its track data.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", 8000, 1), wav.array());
	}

	/** apple, 北京 and Zebra, stored in list order. */
	private void threeSongs(int ms) throws Exception {
		song("apple", "Ann", ms);
		song("北京", "Bei", ms);
		song("Zebra", "Zed", ms);
	}

	private void start() {
		// start() returns the activity controller; the list view is looked up once, here.
		activity = AppHost.start().get();
		list = activity.findViewById(R.id.recyclerview_audio_play);
	}

	/** The list's row for a song, laid out on a page tall enough for all rows. */
	private View row(int position) {
		// An exact measure and layout make the RecyclerView bind its rows; without them,
		// findViewHolderForAdapterPosition gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs the work that the click posted before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int row) {
		row(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void repeat() {
		View button = activity.findViewById(R.id.btn_repeat);
		// The repeat button is driven by a pair of down and up touch events at (0, 0) instead of a
		// click.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checked(int id) {
		return ((ToggleButton) activity.findViewById(id)).isChecked();
	}

	/** Title, artist and track number shown, and whether the service's player plays that file. */
	private String now() {
		// Reads like apple/Ann/1 playing apple, with the artist taken from tv_folder; it shows
		// playing only when the player plays and the play toggle is checked, and it throws
		// NullPointerException while player is still null.
		return text(activity.getWindow().getDecorView(), R.id.tv_id3) + "/" + text(activity.getWindow().getDecorView(), R.id.tv_folder)
				+ "/" + text(activity.getWindow().getDecorView(), R.id.tv_track_now)
				+ (player.isPlaying() && checked(R.id.btn_play_pause) ? " playing " : " stopped ")
				+ files.get(shadowOf(player).getDataSource());
	}

	@Test
	public void listsPhoneSongsByPinyinInitial() throws Exception {
		// The songs are added as Zebra, 北京, apple, the reverse of the expected order, so the
		// sorting must come from the page.
		song("Zebra", "Zed", 1000);
		song("北京", "Bei", 1000);
		song("apple", "Ann", 1000);
		start();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = row(i);
			rows.append(text(row, R.id.tv_song_initial)).append(' ').append(text(row, R.id.tv_song_title)).append(' ')
					.append(text(row, R.id.tv_song_subtitle)).append(';');
		}
		// 北京 falls under B, the initial of its pinyin Beijing, between apple and Zebra, and
		// lowercase apple comes before Zebra, so letter case does not decide the order.
		assertEquals("A apple Ann;B 北京 Bei;Z Zebra Zed;", rows.toString());
	}

	@Test
	public void noSongsGiveEmptyListAndControlsDoNothing() {
		start();
		// With an empty store every control is pressed, next and prev twice each around shuffle,
		// and still no MediaPlayer may be created.
		assertEquals(0, list.getAdapter().getItemCount());
		click(R.id.btn_next);
		click(R.id.btn_play_pause);
		click(R.id.btn_prev);
		click(R.id.btn_shuffle);
		click(R.id.btn_next);
		click(R.id.btn_prev);
		assertNull(player);
	}

	@Test
	public void songTheExtractorCannotReadStillPlays() throws Exception {
		// newFile creates an empty file and no extractor track is added, so only the MediaPlayer
		// shadow knows this song; it must still play.
		String path = dir.newFile("broken.mp3").getPath();
		files.put(DataSource.toDataSource(path), "broken");
		store.rows.add(new Object[]{path, "broken", "Bob", 1L, 1000});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		start();
		tap(0);
		assertEquals("broken/Bob/1 playing broken", now());
	}

	@Test
	public void tapPlaysAndControlsFollowTheService() throws Exception {
		threeSongs(2000);
		start();
		click(R.id.btn_next); // the first step loads the saved song without playing it
		assertEquals("apple/Ann/1 stopped apple", now());
		click(R.id.btn_play_pause);
		assertEquals("apple/Ann/1 playing apple", now());
		click(R.id.btn_next);
		assertEquals("北京/Bei/2 playing 北京", now());
		// Two steps back from 北京 pass apple and wrap to the last song, Zebra.
		click(R.id.btn_prev);
		click(R.id.btn_prev);
		assertEquals("Zebra/Zed/3 playing Zebra", now());
		tap(1);
		assertEquals("北京/Bei/2 playing 北京", now());
		// The tapped row takes the selected colour, and the other row must show a different one.
		int selected = activity.getColor(R.color.color_row_selected);
		assertEquals(selected, ((ColorDrawable) row(1).getBackground()).getColor());
		assertNotEquals(selected, ((ColorDrawable) row(0).getBackground()).getColor());
		View page = activity.getWindow().getDecorView();
		// After a second of the 2000 ms song the elapsed seconds read 01, while the total reads
		// 00:02.
		assertTrue(AppHost.waitFor(() -> text(page, R.id.tv_time_sec).equals("01"), 2000));
		assertEquals("00:02", text(page, R.id.tv_time_total_min) + text(page, R.id.tv_time_total_sec));
		click(R.id.btn_play_pause);
		assertEquals("北京/Bei/2 stopped 北京", now());
	}

	@Test
	public void loopWayAndShuffleSetTheOrderAndAreKept() throws Exception {
		threeSongs(1000);
		start();
		click(R.id.btn_next);
		repeat(); // repeat all
		// loop_way is saved under player_data on each press: 1 after the first and 2 after the
		// second.
		assertEquals(1, Prefs.get(activity, "player_data", "loop_way", 0));
		// Zebra is the last song and lasts 1000 ms, so repeat all wraps to apple within the 3
		// second wait.
		tap(2);
		assertTrue(AppHost.waitFor(() -> now().equals("apple/Ann/1 playing apple"), 3000));
		repeat(); // repeat one
		assertEquals(2, Prefs.get(activity, "player_data", "loop_way", 0));
		// The pause of up to 1.5 s is longer than apple's 1000 ms, which shows that repeat one
		// stays on apple.
		AppHost.waitFor(() -> false, 1500);
		assertEquals("apple/Ann/1 playing apple", now());
		// A third press moves loop_way on again; its value is not checked.
		repeat();
		click(R.id.btn_shuffle);
		// Turning shuffle on is stored as true under list_is_order.
		assertEquals(true, Prefs.get(activity, "player_data", "list_is_order", false));
		assertTrue(checked(R.id.btn_shuffle));
		List<String> order = java.util.Arrays.asList("apple", "北京", "Zebra");
		int inOrder = 0;
		String last = "apple";
		// Each of 20 next presses must change the song, and inOrder counts the steps that land on
		// the list successor of the last song, wrapping after Zebra. If every step picked either
		// other song with even odds, all 20 would be in order about once in 2^20 = 1048576 runs.
		for (int i = 0; i < 20; i++) {
			click(R.id.btn_next);
			String next = now().substring(now().lastIndexOf(' ') + 1);
			assertNotEquals(last, next);
			inOrder += next.equals(order.get((order.indexOf(last) + 1) % 3)) ? 1 : 0;
			last = next;
		}
		assertTrue(inOrder < 20);
	}

	@Test
	public void loopWayNoneStopsAtTheListEnd() throws Exception {
		threeSongs(500);
		start();
		// With loop_way 0, play goes on from 北京 to Zebra, and when Zebra's 500 ms end the page
		// returns to apple, stopped.
		click(R.id.btn_next);
		tap(1);
		assertTrue(AppHost.waitFor(() -> now().equals("Zebra/Zed/3 playing Zebra"), 2000));
		assertTrue(AppHost.waitFor(() -> now().equals("apple/Ann/1 stopped apple"), 2000));
		click(R.id.btn_shuffle); // each move in shuffle draws the next song, so no list end comes
		click(R.id.btn_play_pause);
		// assertFalse on waitFor needs the whole 4 s, eight lengths of a 500 ms song, to pass
		// without stopped showing.
		assertFalse(AppHost.waitFor(() -> now().contains(" stopped "), 4000));
	}

	@Test
	public void savedLoopWayShuffleAndSongComeBackAtStart() throws Exception {
		threeSongs(1000);
		// These are saved before start: loop_way 2, shuffle on, and last_play 2, the third song in
		// list order, Zebra.
		Prefs.put(RuntimeEnvironment.getApplication(), "player_data", "loop_way", 2);
		Prefs.put(RuntimeEnvironment.getApplication(), "player_data", "list_is_order", true);
		Prefs.put(RuntimeEnvironment.getApplication(), "player_data", "last_play", 2);
		start();
		// The repeat button's background must be the repeat-one drawable, matching loop_way 2.
		assertEquals(R.drawable.btn_repeat_1_normal, shadowOf(activity.findViewById(R.id.btn_repeat).getBackground()).getCreatedFromResId());
		assertTrue(checked(R.id.btn_shuffle));
		// The first next loads the saved Zebra; after up to 1.5 s, past its 1000 ms length, repeat
		// one must still play it.
		click(R.id.btn_next);
		click(R.id.btn_play_pause);
		AppHost.waitFor(() -> false, 1500);
		assertEquals("Zebra/Zed/3 playing Zebra", now());
	}
}
