/*
 * Binds a replaceable Playlist to the rows of a RecyclerView. The playlist gives the row count and
 * each row's title and emphasis. Each view holder passes a tap or a context-menu request to one of
 * the two listeners, together with the row's adapter position. With no playlist there are no rows
 * and getItem yields null.
 */
package com.mivorio.dev230101.app279735;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track a row, the current track in bold. A tap on a row selects its track;
 * a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int index);
    }

    /**
     * Lets the owner fill in the context menu for the row at the given adapter position.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, which gives zero rows; onBindViewHolder needs no check because RecyclerView
     * binds only positions below getItemCount.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the RecyclerView keeps showing the old playlist's rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TrackViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Marks the row activated so a state-aware background can highlight the current track as
        // well.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            // text1 is the TextView of the platform layout simple_list_item_1.
            title = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row's data is
            // changing, so the listener may receive -1.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
