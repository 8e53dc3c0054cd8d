/*
 * Turns a Playlist into RecyclerView rows: getItemCount and onBindViewHolder read whatever
 * playlist the field holds, and setPlaylist swaps it and redraws every row. Each ViewHolder
 * registers itself as its row's click and context-menu listener and forwards only the row's
 * adapter position, so the screen's listeners decide what that position means.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each item's title (its URL when it has none), and on the current row a
 * play or pause mark. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-private so code in the package, such as AppHost.screen, can read the playlist and
     * its playerState directly; null means no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced, so every row is rebound; without this the RecyclerView keeps
        // showing the old items.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which reads the playlist without a
        // check, is not asked for a row then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the URL.
        boolean hasTitle = item.title != null && item.title.length() > 0;
        holder.title.setText(hasTitle ? item.title : item.url);

        // 0 stands for no mark; only the current row can get one, and states other than Preparing,
        // Playing and Paused leave it at 0.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    mark = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    mark = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        holder.state.setImageResource(mark);
        // INVISIBLE rather than GONE keeps the mark's space in the row.
        holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION, e.g. just after setPlaylist before the
            // next layout; it is passed on as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
