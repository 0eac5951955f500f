/*
 * Binds a Playlist to a RecyclerView. The row count and each row's text come from the playlist
 * field, which setPlaylist replaces and then follows with a full refresh. Each holder inflates its
 * row once and registers itself as that row's click and context-menu listener. It reports the
 * row's adapter position to the optional listeners given to the constructor. getItem returns null
 * for a missing playlist or an out-of-range position, so binding never reads past the list.
 */
package com.ralbedor.songs.beehits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and the description; the row at the
 * playlist's current index is marked as activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row. That position is RecyclerView.NO_POSITION
     * when the row no longer maps to data, for example right after a data change.
     */
    public interface OnItemClickListener {
        void onPlaylistItemClick(int index);
    }

    /**
     * Lets the host fill in the row's context menu for the row at the given adapter position.
     */
    public interface OnItemContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null, in which case getItemCount is 0 and no rows are shown.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /**
     * The track at that position, or null without a playlist or for an invalid position.
     */
    public AudioItem getItem(int position) {
        // isValidIndex is checked before getItem, so a position outside the playlist gives null
        // without reaching getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the layout's parameters are applied.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(description);
        // A null or empty description hides the view with GONE, so a title-only row collapses to
        // one line.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // playlist is not null here. Rows are bound only while getItemCount is positive, and
        // getItemCount is 0 without a playlist. The activated state lets the row's background mark
        // the track at the current index.
        holder.itemView.setActivated(playlist.getCurrentIndex() == position);
    }

    /**
     * Not static, so the click handlers can reach the adapter's listener fields.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            description = itemView.findViewById(R.id.playlist_item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the current data, not the position it
            // was bound at.
            if (clickListener != null) clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
