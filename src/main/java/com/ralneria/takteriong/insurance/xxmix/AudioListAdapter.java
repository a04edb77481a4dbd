/*
 * Binds a Playlist to RecyclerView rows. Each row's holder fills in the title, the description and
 * a marker for the current track from the item at its position. Taps and context-menu requests go
 * to the two listeners as adapter positions. setPlaylist swaps the list and redraws every row, and
 * a null playlist shows no rows.
 */
package com.ralneria.takteriong.insurance.xxmix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description), the current track marked. A
 * tap on a row plays it; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Changing this field directly skips notifyDataSetChanged, so rows keep their old content
     * until the next notify.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, so onBindViewHolder is never called without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params resolve.
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null item shows an empty title instead of failing.
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is set to GONE, so the row shrinks to just its title.
        holder.description.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE keeps the marker's space, so titles line up whether or not the row is the
        // current one.
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows moves made since binding. During a
            // pending update it can be RecyclerView.NO_POSITION (-1), and it is passed on
            // unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The position is resolved in the same way as for a tap, including NO_POSITION.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
