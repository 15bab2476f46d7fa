package com.lordezo.meriam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title (the URI when it has none) and description,
 * and the playlist's current track is marked as activated. A tap on a row goes to the click
 * listener and a long press opens the row's context menu, which the menu listener fills. Both get
 * the row's index in the playlist, -1 when the row has none.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface OnTrackClickListener {
        void onRowClick(int index);
    }

    /**
     * Fills a row's context menu when the row is long-pressed.
     */
    public interface OnTrackMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    /**
     * rowLayoutId is the row layout; it holds the TextViews row_title and row_description.
     * playlist may be null, which shows no rows.
     */
    public TrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no track at index.
     */
    public AudioItem getItem(int index) {
        AudioItem result = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            result = playlist.getItem(index);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        holder.titleView.setText(title);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /**
     * One row. Its listeners ask for the adapter position when they fire, so they stay right
     * when rows move.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.row_title);
            descriptionView = row.findViewById(R.id.row_description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onRowClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
