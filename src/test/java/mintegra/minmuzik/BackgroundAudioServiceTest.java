/*
 * Checks that BackgroundAudioService pauses and resumes its own player in response to the intents
 * sent by the mini player's play/pause button. The test plays a song on the service's player,
 * starts the activity, and then feeds the intents in by hand.
 */
package mintegra.minmuzik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {

    @Test
    public void buttonRequestsPauseAndPlayTheServicePlayer() throws Exception {
        // create() runs the service's onCreate, which makes mediaPlayer.
        ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class).create();
        BackgroundAudioService service = controller.get();
        // Nothing in the app loads the service's player; the test gives it a song.
        service.mediaPlayer.setDataSource(MainActivityTest.song("a.mp3"));
        service.mediaPlayer.prepare();
        service.mediaPlayer.start();
        // The service's player is not the fragment's, so the fragment's player stays idle and the
        // button speaks to the service.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.anavideo_stop);

        // No action, or another, changes nothing.
        controller.withIntent(new Intent()).startCommand(0, 1);
        controller.withIntent(new Intent("action_play")).startCommand(0, 2);
        assertTrue(service.mediaPlayer.isPlaying());

        button.performClick();
        // Robolectric only records the service start, so the recorded intent is delivered through
        // the controller, with a new startId each time.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        assertFalse(service.mediaPlayer.isPlaying());
        // An unknown action must not restart playback that the pause stopped.
        controller.withIntent(new Intent("other")).startCommand(0, 4);
        assertFalse(service.mediaPlayer.isPlaying());

        button.performClick();
        // The second tap sends action_play, and because paused is now true the player starts
        // again.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 5);
        assertTrue(service.mediaPlayer.isPlaying());
    }
}
