/*
 * Holds one saved playlist's values as public fields, filled in by the constructor.
 */
package app.model;

/**
 * One saved playlist: a row of the playlists table.
 */
public class PlaylistItem {
    public String title;
    public String thumbnailUrl;
    public String playlistId;
    /**
     * long, to hold the playlists table's INTEGER videos_number column.
     */
    public long videosNumber;
    public String status;

    public PlaylistItem(String title, String thumbnailUrl, String playlistId, long videosNumber, String status) {
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.playlistId = playlistId;
        this.videosNumber = videosNumber;
        this.status = status;
    }
}
