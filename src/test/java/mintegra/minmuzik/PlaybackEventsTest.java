/*
 * Drives PlayerFragment's media session, audio focus listener and noisy broadcast, and checks the
 * player, the toast and the notification after each step. Media button events are sent by calling
 * the session's internal callback stub through reflection, then idling the main looper so the
 * posted callbacks run.
 */
package mintegra.minmuzik;

import static mintegra.minmuzik.MainActivityTest.fragment;
import static mintegra.minmuzik.MainActivityTest.list;
import static mintegra.minmuzik.MainActivityTest.playFirstRow;
import static mintegra.minmuzik.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.player.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEventsTest {

    /** Calls the session's callback as the system does for a media button. */
    static void session(PlayerFragment fragment, String event) {
        // mCbStub is the session's binder stub; its onPause, onPlay and onStop methods take a
        // caller package and two int ids, passed here as "test", 1 and 1.
        Object stub = ReflectionHelpers.getField((MediaSession) fragment.mediaSession.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(stub, event, ClassParameter.from(String.class, "test"),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification() {
        // The player notification is posted with id 1; this returns null once it has been
        // cancelled.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    static void assertNotification(String title, String action) {
        Notification notification = notification();
        assertEquals("1", notification.getChannelId());
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Each state shows exactly one action, named for what a tap would do next.
        assertEquals(1, notification.actions.length);
        assertEquals(action, notification.actions[0].title.toString());
        // The action and the dismissal reach the app's service.
        assertEquals(BackgroundAudioService.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(BackgroundAudioService.class.getName(), shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sessionPausePlayAndStop() throws Exception {
        // Two songs are created so the list has more than one row; the first row is the one
        // played.
        MainActivity activity = playFirstRow("a.mp3", "b.mp3");
        PlayerFragment fragment = fragment(activity);
        View row = list(activity).getChildAt(0);
        assertTrue(fragment.mediaSession.isActive());

        session(fragment, "onPause");
        assertFalse(PlayerFragment.mediaPlayer.isPlaying());
        // The session pause shows a toast with the song's title.
        assertEquals(title(row), ShadowToast.getTextOfLatestToast());
        assertNotification(title(row), "Play");

        session(fragment, "onPlay");
        // After onPlay the player is still not playing, but the notification switches its action
        // to Pause.
        assertFalse(PlayerFragment.mediaPlayer.isPlaying());
        assertNotification(title(row), "Pause");

        // Tapping the row plays the song again before stop, so onStop is checked against a playing
        // song.
        row.performClick();
        session(fragment, "onStop");
        assertFalse(PlayerFragment.mediaPlayer.isPlaying());
        assertNull(notification());
    }

    @Test
    public void focusChangesAndNoisyBroadcastPausePlayback() throws Exception {
        MainActivity activity = playFirstRow("a.mp3");
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // The listener the fragment passed when it asked for audio focus.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // The row is tapped before each change to restart playback; every change, including
        // AUDIOFOCUS_GAIN, is expected to stop it.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN}) {
            list(activity).getChildAt(0).performClick();
            assertTrue(PlayerFragment.mediaPlayer.isPlaying());
            listener.onAudioFocusChange(change);
            assertFalse(PlayerFragment.mediaPlayer.isPlaying());
        }

        list(activity).getChildAt(0).performClick();
        // The broadcast is delivered on the main looper, so idle runs the receiver before the
        // check.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlayerFragment.mediaPlayer.isPlaying());
    }
}
