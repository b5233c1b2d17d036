package app.model;

/**
 * A playlist's details, as handed to ItemClickListener.onPlaylistMeta.
 */
public class PlaylistMeta {
}
