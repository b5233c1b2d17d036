/*
 * Starts MainActivity under Robolectric and checks the result on its views, on PlayerFragment's
 * static player and on the recorded system calls. Songs are created as empty files in the public
 * Music folder and registered with ShadowMediaPlayer so they can be played. Most helpers here are
 * shared with the other test classes: song, grant, playFirstRow, fragment, list and title. Songs
 * and the permission must be in place before setup, because the list is loaded on start.
 */
package mintegra.minmuzik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.database.PlaylistStore;
import app.player.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used to read started services, receivers and system services.
     */
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the file if it is missing; createNewFile does nothing for an existing file, so
     * calling this twice with one name returns the same path.
     */
    static String song(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        // Registers a 1000 ms duration with no preparation delay, so the shadow player can load
        // this path and prepare it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getAbsolutePath();
    }

    /**
     * Grants the permission through the application shadow, so no dialog answer is needed.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts the app with these songs in the Music folder and taps the first row. */
    static MainActivity playFirstRow(String... names) throws Exception {
        for (String name : names) {
            song(name);
        }
        grant();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child is the first visible row, which exists because setup has already laid
        // out the list.
        list(activity).getChildAt(0).performClick();
        return activity;
    }

    static PlayerFragment fragment(MainActivity activity) {
        // The fragment added to R.id.container by MainActivity.onCreate.
        return (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.list);
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.playlist_title)).getText().toString();
    }

    static int icon(MainActivity activity) {
        // getCreatedFromResId gives the resource the drawable came from, so it can be compared
        // with R.drawable.play or pause.
        return shadowOf(((ImageButton) activity.findViewById(R.id.anavideo_stop)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Before anything plays, the card is hidden but already holds all four of its views.
        assertEquals(View.GONE, activity.findViewById(R.id.cardView).getVisibility());
        for (int id : new int[]{R.id.Anavideo_title, R.id.favoriteButton, R.id.dowButton, R.id.anavideo_stop}) {
            assertNotNull(activity.findViewById(R.id.cardView).findViewById(id));
        }
        assertNotNull(fragment(activity));
        // Opening the database runs the helper's onCreate, so this also proves the table can be
        // created.
        assertTrue(PlaylistStore.instance.dbHelper.getReadableDatabase().isOpen());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("1"));
        // The permission is not granted in this test, so onCreate must ask for it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void localSongsListOnlyMp3FilesOnceGranted() throws Exception {
        song("a.mp3");
        // Only a.mp3 is expected, so b.MP3 is left out along with notes.txt.
        song("b.MP3");
        song("notes.txt");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Without the permission nothing is listed and the holder stays.
        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nothing_found_holder).getVisibility());

        grant();
        // The pause and resume run the fragment's onResume, which reloads the list now that the
        // permission is held; idle runs the work it posts.
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(1, list(activity).getCount());
        assertEquals("a.mp3", title(list(activity).getChildAt(0)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nothing_found_holder).getVisibility());
    }

    @Test
    public void tappingARowPlaysTheSong() throws Exception {
        MainActivity activity = playFirstRow("a.mp3");

        assertTrue(PlayerFragment.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(song("a.mp3")), shadowOf(PlayerFragment.mediaPlayer).getDataSource());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardView).getVisibility());
        assertEquals("a.mp3", ((TextView) activity.findViewById(R.id.Anavideo_title)).getText().toString());
        // Favorite and download are hidden for local songs.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.favoriteButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dowButton).getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), service.getComponent().getClassName());
        // Starting a local song also tells the background service to pause its player.
        assertEquals("action_pause", service.getAction());
    }

    @Test
    public void recreatingTheActivityReleasesTheOldPlayerAndSession() throws Exception {
        song("a.mp3");
        grant();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        list(controller.get()).getChildAt(0).performClick();
        MediaPlayer player = PlayerFragment.mediaPlayer;
        PlayerFragment old = fragment(controller.get());

        // Recreation destroys the old fragment and makes a new one from saved state.
        controller.recreate();

        // END means the old player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(old.mediaSession.getMediaSession(), "mCallback"));
        assertSame(old, shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        // Exactly one noisy receiver shows the old fragment's receiver was removed when the new
        // one registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).size());
        list(controller.get()).getChildAt(0).performClick();
        assertTrue(PlayerFragment.mediaPlayer.isPlaying());
    }

    @Test
    public void playPauseButtonPausesAndResumesTheLocalSong() throws Exception {
        MainActivity activity = playFirstRow("a.mp3");
        // Clears the action_pause sent by the row tap, so each check below sees only the button's
        // own service start.
        shadowOf(app).clearStartedServices();
        View button = activity.findViewById(R.id.anavideo_stop);

        button.performClick();
        assertFalse(PlayerFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(activity));
        assertNotNull(shadowOf(app).getNextStartedService());

        button.performClick();
        assertTrue(PlayerFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, icon(activity));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playPauseButtonAsksTheServiceWhenTheLocalPlayerIsIdle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.anavideo_stop);

        // With no local song, the taps only flip the icon and send the service action_pause and
        // then action_play.
        button.performClick();
        assertEquals(R.drawable.play, icon(activity));
        assertEquals("action_pause", shadowOf(app).getNextStartedService().getAction());

        button.performClick();
        assertEquals(R.drawable.pause, icon(activity));
        assertEquals("action_play", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void playPauseButtonAnswersAfterTwoPausesWithNoTapBetween() throws Exception {
        MainActivity activity = playFirstRow("a.mp3");
        View button = activity.findViewById(R.id.anavideo_stop);

        button.performClick();
        // A second pause comes from the noisy broadcast with no tap; the single tap after it must
        // still resume playback and show the pause icon.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(activity.getMainLooper()).idle();
        button.performClick();

        assertTrue(PlayerFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, icon(activity));
    }

    @Test
    public void shareButtonOffersTheFile() throws Exception {
        String path = song("a.mp3");
        grant();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        list(activity).getChildAt(0).findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Şarkıyı Paylaş", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is a file URI made from the song's absolute path.
        assertEquals(Uri.parse("file:///" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savedPlaylistsShowNewestFirstOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (String title : new String[]{"Old", "New"}) {
            ContentValues row = new ContentValues();
            row.put("playlist_id", title.toLowerCase());
            row.put("title", title);
            // videos_number is the title's length, so "New" shows "3".
            row.put("videos_number", title.length());
            PlaylistStore.instance.dbHelper.getWritableDatabase().insert("playlists", null, row);
        }
        // The rows are inserted after setup, so only the resume reload can show them; "New" has
        // the larger _id and is expected first.
        controller.pause().resume();
        shadowOf(activity.getMainLooper()).idle();

        RecyclerView recycler = activity.findViewById(R.id.fragment_list_items);
        assertEquals(2, recycler.getChildCount());
        assertEquals("New", title(recycler.getChildAt(0)));
        assertEquals("3", ((TextView) recycler.getChildAt(0).findViewById(R.id.videos_number)).getText().toString());
        assertEquals("Old", title(recycler.getChildAt(1)));
        recycler.getChildAt(0).performClick();
        // The fragment must be the adapter's listener, or the row tap above would have hit a null
        // listener.
        assertSame(fragment(activity), fragment(activity).playlistAdapter.listener);
    }

    @Test
    public void downloadLinkOpensTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.minmusicplayer_download).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download link opens a VIEW intent for the store page address.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.player", view.getDataString());
    }
}
