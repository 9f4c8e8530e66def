/*
 * Binds each row from a SongListItem and keeps a single highlighted position that is redrawn by
 * rebinding all rows. Because the list is shared, addItem keeps inserts and notifications in step,
 * while changes the caller makes to the list directly need the caller's own notify. Each Holder
 * sets its click listener once at creation and asks for its position at click time.
 */
package com.bravevel.edsplayer.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravevel.edsplayer_dsp1.R;

import java.util.List;

/**
 * Playlist adapter over the caller's own item list, which it shares rather than copies. The
 * selected row gets the highlight colour, and a row click reports its adapter position.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<SongListItem> items;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    private ItemClickListener listener;

    public SongAdapter(Context context, List<SongListItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * position must lie in 0..size or List.add throws; selectedPosition is not shifted, so after
     * inserting at 0 with row 3 selected, the highlight stays on index 3, which now holds the song
     * that was at index 2.
     */
    public void addItem(int position, SongListItem item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds every row so the previously highlighted row loses its colour.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SongListItem item = items.get(position);
        Song song = item.getSong();
        holder.initial.setText(item.getInitial());
        holder.title.setText(song.getTitle());
        holder.subtitle.setText(song.getSubtitle());
        // Both branches set the background because holders are recycled; a reused row would
        // otherwise keep the highlight.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_row_selected));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the three text views of an item_song row.
     */
    public class Holder extends RecyclerView.ViewHolder {

        final TextView initial;
        final TextView title;
        final TextView subtitle;

        Holder(View itemView) {
            super(itemView);
            initial = (TextView) itemView.findViewById(R.id.tv_song_initial);
            title = (TextView) itemView.findViewById(R.id.tv_song_title);
            subtitle = (TextView) itemView.findViewById(R.id.tv_song_subtitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time because the holder's position changes after inserts;
                    // NO_POSITION comes while the row is being removed or laid out, and such
                    // clicks are dropped.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position);
                    }
                }
            });
        }
    }
}
