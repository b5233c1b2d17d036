/*
 * Wraps an SQLiteOpenHelper for playlists.db at schema version 1, whose onCreate makes the
 * playlists table the first time a database is opened. The file is not opened in the constructor;
 * that happens on the first getReadableDatabase or getWritableDatabase call.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved playlists, one row each in the playlists table. MainActivity creates the instance.
 */
public class PlaylistStore {
    /**
     * Static and null until assigned, so callers must run after it is set.
     */
    public static PlaylistStore instance;
    public SQLiteOpenHelper dbHelper;

    public PlaylistStore(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "playlists.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id autoincrements, so later inserts get larger ids; columns left out of an
                // insert, such as status, stay NULL.
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id TEXT, "
                        + "title TEXT, videos_number INTEGER, status TEXT, thumbnail_url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
