/*
 * The adapter reads the Playlist it holds on every bind and keeps no copy. After the list, its
 * current index or its player state changes, setPlaylist or notifyDataSetChanged is needed to
 * redraw. Rows report their adapter position to the two listeners. In the context menu the
 * screen's own entries come first, followed by the fixed ones from addDownloadMenu when
 * downloadMenu was set.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in rows of the given layout. A tap plays the row's track; a long press
 * opens the row's context menu. The current track is shown in bold, with its play state. Where the
 * screen handles them, the row menu also offers the player's and the download cache's entries.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackMenuListener {
        void onTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private final boolean downloadMenu;
    /**
     * May be null; getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout, boolean downloadMenu) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.downloadMenu = downloadMenu;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Indexes that isValidIndex rejects give null rather than throwing.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // No null check is needed here, since a null playlist yields a count of 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Resource 0 sets no image, so only the current row shows an icon, and only while the
        // player is playing or paused.
        int state = 0;
        if (current && playlist.playerState == AudioService.PlayerState.Playing) {
            state = android.R.drawable.ic_media_play;
        } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            state = android.R.drawable.ic_media_pause;
        }
        holder.state.setImageResource(state);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            state = (ImageView)itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while the adapter updates, and the
                // screen's onTrackSelected ignores negative indexes.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null) {
                // The screen adds its entries first, so they appear above the download entries.
                menuListener.onTrackMenu(menu, position);
            }
            // getItem guards the position, so a row without an item gets no download entries.
            AudioItem item = getItem(position);
            if (downloadMenu && item != null) {
                addDownloadMenu(menu, item, position);
            }
        }
    }

    /**
     * The entries after the screen's own: the group id is the action that the screen's
     * onContextItemSelected takes, the item id the row's position. An entry is offered only where
     * its action can act on the row's item.
     */
    private void addDownloadMenu(ContextMenu menu, AudioItem item, int position) {
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Example: a playable row while the player is paused gets play, stop and rewind, but no
        // pause.
        if (playlist.isPlayable(position) && playlist.playerState != AudioService.PlayerState.Stopped) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // isDownloadable is also true for live items, so the live check is what keeps streams out
        // of the download entries.
        if (item.isDownloadable() && !item.source.isLive()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
