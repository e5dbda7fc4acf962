/*
 * Binds each track of a Playlist to a RecyclerView row and reports taps and context menus as
 * adapter positions. The playlist may be null, which shows no rows. The adapter does not watch the
 * playlist, so a new current track or changed items appear only after setPlaylist or another
 * notify call.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: a track's title and description, the current track marked. A tap
 * plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used both to inflate rows and to resolve the highlight colour.
     */
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Shared with the caller, not copied, so the rows reflect the playlist's state at the time
     * each row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the bold text and highlight to the
     * new current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null both when no playlist is set and when Playlist.get finds the position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentIndex is false for a currentIndex of -1, so a playlist with no current track
        // marks no row.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // An empty or missing description hides the view with GONE, so the row shrinks to the
        // title alone instead of keeping a blank line.
        holder.description.setVisibility(item != null && item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        if (current) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.current_track));
        } else {
            // Rows are recycled, so the highlight of a former current row must be cleared
            // explicitly or it would stay on whatever track is bound into it next.
            holder.itemView.setBackgroundResource(0);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 when the row has no current position, such as while it is
            // being removed; Playlist.get returns null for that value.
            if (clickListener != null) clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is taken when the menu opens, so the listener can tie the menu's
            // choices to the right track.
            if (contextMenuListener != null) contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
