/*
 * Binds each track of the current playlist to a row inflated from the given layout, and routes a
 * row's tap and long press to the two listeners with the row's adapter position. Rows read the
 * playlist's currentIndex and playerState only when bound, so a change to either shows only after
 * the rows are rebound, as setPlaylist does. A null playlist shows no rows.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (row_title, row_description, row_state in the row layout). The current
 * track's row is activated, and shows whether it plays or is paused. A tap and a long press (the row's context menu)
 * go to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Each holder is its row's own click and context-menu listener, set once at creation, so
     * recycled rows keep working without setting the listeners again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        private final PlaylistAdapter adapter;
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(PlaylistAdapter adapter, View row) {
            super(row);
            this.adapter = adapter;
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; the listener receives that value unchanged. Both listeners are called
            // without a null check, so they must be set before rows can be tapped or long-pressed.
            adapter.itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            adapter.contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the adapter keeps no stable ids to compare the old and new
        // lists by.
        notifyDataSetChanged();
    }

    /**
     * The track at the index, or null.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this, inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        AudioItem item = getItem(index);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // playlist is not null here: getItemCount returns 0 for a null playlist, so no row is
        // bound then.
        boolean current = index == playlist.getCurrentIndex();
        // Marks the current track's row through the view's activated state; at most one index can
        // match.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playerState;
        if (current && state == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // they show a state.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
