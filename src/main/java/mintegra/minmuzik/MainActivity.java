package mintegra.minmuzik;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.database.PlaylistStore;
import app.listener.PlayerHost;
import app.player.PlayerFragment;

/**
 * The launcher: the mini player card above the container that holds PlayerFragment.
 */
public class MainActivity extends FragmentActivity implements PlayerHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which makes a restored PlayerFragment, whose onCreate looks up
        // the card's views.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        PlaylistStore.instance = new PlaylistStore(getApplicationContext());

        // showNotification posts on channel "1"; from Android 8.0 it shows nothing without it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("1",
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        // loadSongs does nothing without this permission; the fragment's onResume reloads once
        // it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlayerFragment()).commit();
        }
    }
}
