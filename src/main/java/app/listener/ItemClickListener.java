package app.listener;

import app.model.PlaylistMeta;

/**
 * Told of taps on list items and of playlist changes.
 */
public interface ItemClickListener {
    void onItemClick(Object item);

    void onPlaylistMeta(PlaylistMeta meta, boolean available);

    void onNameChanged(String newName);
}
