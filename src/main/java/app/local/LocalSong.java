package app.local;

/**
 * An .mp3 file of the Music folder: its file name and absolute path.
 */
public class LocalSong {
    public String name;
    public String path;

    public LocalSong(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
