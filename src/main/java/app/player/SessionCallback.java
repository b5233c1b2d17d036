package app.player;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import mintegra.minmuzik.MainActivity;
import mintegra.minmuzik.R;

/**
 * Forwards session events to the fragment. Each handler uses the fragment's context, so it throws
 * once onDetach has cleared it.
 */
public class SessionCallback extends MediaSessionCompat.Callback{

    public final PlayerFragment playerFragment;

    public SessionCallback(PlayerFragment playerFragment) {
        this.playerFragment = playerFragment;

    }

    @Override
    public void onSetRating(RatingCompat rating)
    {

    }
    @Override
    public void onPause() {

        // Pauses, then posts a notification whose action sends "action_play".
        playerFragment.pausePlayback();
        PlayerFragment.showNotification(playerFragment, PlayerFragment.createAction(playerFragment, R.drawable.play, "Play", "action_play"));
    }

    @Override
    public void onPlay() {
        // Only the notification changes; playback is not touched.
        PlayerFragment.showNotification(playerFragment, PlayerFragment.createAction(playerFragment, R.drawable.pause, "Pause", "action_pause"));
    }
    @Override
    public void onStop() {

        playerFragment.pausePlayback();
        NotificationManager notificationManager =
                (NotificationManager) playerFragment.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // notificationId is a unique int for each notification that you must define
        notificationManager.cancel(1);
        //setup intent
        Intent myIntent = new Intent(playerFragment.context.getApplicationContext(), MainActivity.class);

    }
}
