/*
 * Binds a possibly null Playlist to recycled rows. Each ViewHolder registers itself for taps and
 * context menus on its row and passes them on with the row's position at event time. Either
 * listener may be null, and then that event is ignored.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List of the playlist's tracks: each row shows the track title, and the current track's row
 * shows the now-playing mark. A tap and a long press report the row position to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not redraw the list; setPlaylist also notifies the view.
     */
    public Playlist playlist; // Can be null
    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is not reached while it is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Both fields are set on every bind, so a recycled row never keeps an earlier track's text
        // or mark.
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE keeps the mark's space, so titles stay aligned in current and other rows.
        holder.mark.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View mark;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            mark = itemView.findViewById(R.id.row_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and it is passed on unchanged.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
