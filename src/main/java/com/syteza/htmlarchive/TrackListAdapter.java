/*
 * Binds a Playlist to RecyclerView rows inflated from one layout chosen by the caller, which must
 * contain TextViews with the ids title and description. The click and context-menu handlers are
 * attached once per holder in onCreateViewHolder and look up the holder's current adapter position
 * only when they fire, so they stay correct after rows move. The playlist can be swapped at any
 * time through setPlaylist, which rebinds every row.
 */
package com.syteza.htmlarchive;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The players' track list: one row per playlist item (title and description), the current item
 * marked as activated. A tap reports the row's position, a long press builds the row's context menu:
 * the screen's items, then the cache actions for a track that can be downloaded.
 */
public class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final so that setPlaylist can replace it. When it is null the list is empty, because
     * getItemCount returns 0 and onBindViewHolder is never reached.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing the old playlist's rows. A full rebind also
        // refreshes which row is activated.
        notifyDataSetChanged();
    }

    /** The AudioItem of a row, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at creation, because a
                // holder is reused for other rows. NO_POSITION means the row is being removed or
                // its data changed before layout, so the tap is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onTrackClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                    // The cache actions the screens handle: download and play, download, cancel,
                    // forget the saved position, delete the download.
                    AudioItem item = playlist.getItem(position);
                    // Live streams and items that cannot be cached get only the screen's own
                    // entries. Each cache entry puts its action in the group id and the row's
                    // position in the item id.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        menu.add(18, position, 0, R.string.audio_context_menu_forget_position);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? null : item.title);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // A null or empty description hides its view with GONE, so a title-only row keeps no blank
        // line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // Activation is set on every bind, so a recycled holder never keeps the mark from the row
        // it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
