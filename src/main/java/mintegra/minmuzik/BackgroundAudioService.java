package mintegra.minmuzik;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The app's background player, apart from PlayerFragment's. "action_pause" pauses its player when
 * it plays; "action_play" starts it again when that pause stopped it. Other intents change nothing.
 */
public class BackgroundAudioService extends Service {
    public MediaPlayer mediaPlayer;
    public boolean paused = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("action_pause".equals(action) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        } else if ("action_play".equals(action) && paused) {
            mediaPlayer.start();
            paused = false;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
