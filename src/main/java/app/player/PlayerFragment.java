/*
 * Plays MP3 files from the public Music folder and lists saved playlists from the database. One
 * static MediaPlayer is driven by taps on song rows and by a mini-player play/pause button that
 * lives in the host activity's layout. onAttach stores the context that onCreate uses to build the
 * player, a media session wired to SessionCallback, an audio focus request and a becoming-noisy
 * receiver; onDestroy releases all four. Row taps, the play/pause button and pausePlayback share
 * the fields paused and playbackState, and taps also start BackgroundAudioService with an action
 * string. The static helpers createAction and showNotification build a media-style notification
 * whose button and delete intents go to that service.
 */
package app.player;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Builder;
import androidx.media.app.NotificationCompat.MediaStyle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.adapter.PlaylistRecyclerAdapter;
import app.database.PlaylistStore;
import app.listener.ItemClickListener;
import app.listener.PlayerHost;
import app.model.PlaylistItem;
import app.model.PlaylistMeta;
import app.local.LocalSong;

import mintegra.minmuzik.BackgroundAudioService;
import mintegra.minmuzik.MainActivity;
import mintegra.minmuzik.R;

/**
 * The fragment is its own listener for item clicks, player completion and preparation, and audio
 * focus changes; the completion and preparation handlers are empty.
 */
public class PlayerFragment extends BaseFragment implements ItemClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Set in onAttach only when the host is a MainActivity; otherwise it stays null, and so does
     * context.
     */
    public PlayerHost host;
    /**
     * The same list object is handed to playlistAdapter, so onResume refills it in place rather
     * than replacing it, keeping the adapter's reference valid.
     */
    public ArrayList<PlaylistItem> playlists;
    public PlaylistRecyclerAdapter playlistAdapter;
    public RecyclerView playlistRecyclerView;
    public RelativeLayout emptyHolder;
    /**
     * Static, so one player is shared across instances; each onCreate replaces it with a new
     * player, and onDestroy releases whichever player the field holds at that moment.
     */
    public static MediaPlayer mediaPlayer;
    public MediaSessionCompat mediaSession;
    public NoisyReceiver noisyReceiver;
    public Context context;
    /**
     * Set only by pausePlayback and never cleared in this class, so after any pause the button's
     * second branch always takes the start path instead of the reset path.
     */
    public Boolean paused = false;
    /**
     * Replaced by every showNotification call.
     */
    public Builder notificationBuilder = null;
    /**
     * Button state: 0 means the next tap pauses, 1 means the next tap resumes or restarts. The
     * click handler treats 2 and up as 1. pausePlayback increments it rather than setting it.
     */
    public int playbackState = 0;
    public String currentTitle;

    // Playback controls buttons
    public ImageButton playPauseButton;
    public CheckBox favoriteCheck;
    public ImageButton downloadButton;
    public TextView titleView;
    public CardView miniPlayerCard;
    // List view for local files.
    public ListView songListView;
    public SongAdapter songAdapter;
    /**
     * The only data source for songAdapter, which reads it directly; changes appear only after
     * notifyDataSetChanged.
     */
    public List<LocalSong> songs = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlists = new ArrayList<>();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);

        // Initialize playback control buttons
        miniPlayerCard = getActivity().findViewById(R.id.cardView);
        titleView = getActivity().findViewById(R.id.Anavideo_title);
        favoriteCheck = getActivity().findViewById(R.id.favoriteButton);
        downloadButton = getActivity().findViewById(R.id.dowButton);
        playPauseButton = getActivity().findViewById(R.id.anavideo_stop);

        // Wake Lock
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Pending intent for media button events
        PendingIntent mediaButtonReceiverPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(context.getApplicationContext(), "simple player session",
                null, mediaButtonReceiverPendingIntent);
        try {
            // Create MediaControllerCompat
            Context applicationContext = context.getApplicationContext();
            // A null token throws IllegalArgumentException, which the catch below does not handle
            // because it only takes RemoteException.
            MediaSessionCompat.Token token = mediaSession.getSessionToken();
            new HashSet<>();
            if (token == null) {
                throw new IllegalArgumentException("sessionToken must not be null");
            }
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 24) {
                new MediaControllerCompat(applicationContext, token);
            } else if (sdk >= 23) {
                new MediaControllerCompat(applicationContext, token);
            } else {
                new MediaControllerCompat(applicationContext, token);
            }

            // The callback holds this fragment, so session pause, play and stop events call back
            // into pausePlayback and the notification helpers; setActive lets the session receive
            // media buttons.
            SessionCallback mediaSessionCallback = new SessionCallback(this);
            mediaSession.setCallback(mediaSessionCallback);
            mediaSession.setActive(true);
        } catch (RemoteException e)
        {
            e.printStackTrace();

        }


        // Focus is requested once, at creation, with this fragment as the listener, so every later
        // change arrives in onAudioFocusChange.
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Becoming Noisy
        NoisyReceiver myNoisyAudioStreamReceiver = new NoisyReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.getApplicationContext().registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
        noisyReceiver = myNoisyAudioStreamReceiver;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // Player app download link at bottom
        RelativeLayout player_download = rootView.findViewById(R.id.minmusicplayer_download);
        player_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.player")));
            }
        });

        // Initialize online list.
        playlistRecyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_list_items);
        playlistRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        emptyHolder = rootView.findViewById(R.id.nothing_found_holder);
        // The adapter shares the playlists list; setting this as the listener routes playlist taps
        // to onItemClick.
        playlistAdapter = new PlaylistRecyclerAdapter(context, playlists);
        playlistAdapter.listener = this;
        playlistRecyclerView.setAdapter(playlistAdapter);

        // Initialize local list
        songAdapter = new SongAdapter(getContext());
        songListView = (ListView) rootView.findViewById(R.id.list);
        songListView.setAdapter(songAdapter);

        // One final intent shared by every tap. Only some branches set its action, so a tap that
        // sets none resends the previous action, or no action on the very first tap.
        final Intent serviceIntent = new Intent(getContext().getApplicationContext(), BackgroundAudioService.class);

        // Play pause button listener
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: with state 0 while playing, pausePlayback runs. With state 0 while
                // stopped, only the icon changes and the state becomes 1. With state 1 or more,
                // the player resumes if paused is true; otherwise it is reset and the service gets
                // action_play. Both of those last paths set the state back to 0.
                if (playbackState == 0) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        playPauseButton.setImageResource(R.drawable.play);
                        serviceIntent.setAction("action_pause");
                        playbackState += 1;
                    }
                } else {
                    if (paused) {
                        playPauseButton.setImageResource(R.drawable.pause);
                        mediaPlayer.start();
                        playbackState = 0;
                    } else {
                        // After reset the player is idle with no data source; starting playback
                        // here is left to the service through action_play.
                        mediaPlayer.reset();
                        playPauseButton.setImageResource(R.drawable.pause);
                        serviceIntent.setAction("action_play");
                        playbackState = 0;
                    }
                }
                getActivity().startService(serviceIntent);
            }
        });

        // Songs load here and again on each onResume.
        loadSongs();

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, every method that dereferences context throws, including loadSongs,
        // showNotification, createAction and the SessionCallback handlers.
        this.context = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onCreate made, so the fragment made again, as after a rotation, is the only
        // one to play and answer.
        context.getApplicationContext().unregisterReceiver(noisyReceiver);
        ((AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        mediaSession.release();
        mediaPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so each resume shows the current rows once instead of appending
        // duplicates.
        playlists.clear();
        // Load saved playlists from the database
        ArrayList<PlaylistItem> list = new ArrayList<>();
        // Newest rows come first through the descending _id order. getColumnIndexOrThrow throws
        // IllegalArgumentException if any of the five columns is missing.
        Cursor cursor = PlaylistStore.instance.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM playlists ORDER BY _id DESC", null);
        while (cursor.moveToNext()) {
            String playlistId = cursor.getString(cursor.getColumnIndexOrThrow("playlist_id"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            long videosNumber = cursor.getLong(cursor.getColumnIndexOrThrow("videos_number"));
            String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
            String thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
            list.add(new PlaylistItem(title, thumbnailUrl, playlistId, videosNumber, status));
        }
        cursor.close();
        playlists.addAll(list);
        // onResume runs after onCreateView, so playlistAdapter is already built here.
        playlistAdapter.notifyDataSetChanged();
        loadSongs();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves context and host null, and onCreate then fails on its first use of
        // context.
        if (context instanceof MainActivity) {
            this.context = context;
            this.host = (MainActivity) context;
        }
    }

    /**
     * The system sends ACTION_AUDIO_BECOMING_NOISY when output is about to leave headphones, for
     * example on unplugging; each broadcast increments playbackState even if nothing is playing.
     */
    public class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
        }
    }

    @Override
    public void onPlaylistMeta(PlaylistMeta meta, boolean available) {

    }

    @Override
    public void onNameChanged(String newName) {

    }

    /**
     * Without the read permission nothing changes, not even the adapter. If the directory is
     * missing, songs keeps its old entries. Only top-level names ending in lowercase ".mp3" are
     * kept: from a.mp3, b.MP3 and c.txt, only a.mp3 is added.
     */
    public void loadSongs() {
        int checkResult = ContextCompat.checkSelfPermission(context.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (checkResult == PackageManager.PERMISSION_GRANTED) {
            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator;
            File directory = new File(dir);
            if (directory.exists()) {
                songs.clear();
                File[] files = directory.listFiles();
                // Hidden whenever the directory exists, even when it holds no MP3 files.
                emptyHolder.setVisibility(View.INVISIBLE);

                // listFiles returns null on an I/O error or when the path is not a directory;
                // songs then stays empty after the clear above.
                if(files != null) {
                    for(int i = 0; i < files.length; i++) {
                        if(files[i].getName().endsWith(".mp3"))
                        {
                            songs.add(new LocalSong(files[i].getName(), files[i].getAbsolutePath()));
                        }
                    }
                }

            } else {
                Log.i("HistoryFragment", "Directory not found.");
            }
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(Object item) {

        // Throws ClassCastException for any item that is not a PlaylistItem.
        PlaylistItem i = (PlaylistItem) item;
    }

    /**
     * The fixed id 1 makes each call replace the previous notification, and SessionCallback.onStop
     * cancels it by that id. The channel id is "1"; on Android 8.0 and later the notification
     * appears only if a channel with that id exists.
     */
    public static void showNotification(PlayerFragment playerFragment, NotificationCompat.Action action){
        int id = 1;

        MediaStyle style = new MediaStyle();


        // The title is toasted here and again before the builder finishes, so each call shows two
        // toasts.
        Toast.makeText(playerFragment.context.getApplicationContext(), playerFragment.currentTitle, Toast.LENGTH_SHORT).show();
        Intent intent2 = new Intent(playerFragment.context.getApplicationContext(),MainActivity.class);
        intent2.setAction("action_stop");
        // getService needs a service class: BackgroundAudioService is the one that takes actions.
        intent2.setClass(playerFragment.context.getApplicationContext(), BackgroundAudioService.class);
        // createAction also uses request code 1 with the same service, but intent matching
        // compares actions, so "action_stop" gets its own PendingIntent; with flags 0, an existing
        // match is reused as it is.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(playerFragment.context.getApplicationContext(), 1, intent2, 0);

        //setup intent
        Intent myIntent = new Intent(playerFragment.context.getApplicationContext(), MainActivity.class);
        myIntent.setAction(Intent.ACTION_MAIN);
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification opens MainActivity as the launcher would.
        PendingIntent pendingIntent = PendingIntent.getActivity(playerFragment.context.getApplicationContext(), 0, myIntent, 0);

        playerFragment.notificationBuilder = new Builder(playerFragment.context.getApplicationContext(), "1");
        playerFragment.notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        playerFragment.notificationBuilder.setContentTitle(playerFragment.currentTitle);
        Toast.makeText(playerFragment.context.getApplicationContext(), playerFragment.currentTitle, Toast.LENGTH_SHORT).show();
        playerFragment.notificationBuilder.setShowWhen(false);
        playerFragment.notificationBuilder.setContentIntent(pendingIntent);
        playerFragment.notificationBuilder.setDeleteIntent(pendingDeleteIntent);
        // Not ongoing, so the user can swipe it away, which fires the delete intent and sends
        // "action_stop" to the service.
        playerFragment.notificationBuilder.setOngoing(false);
        playerFragment.notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        playerFragment.notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        playerFragment.notificationBuilder.setStyle(style);

        playerFragment.notificationBuilder.addAction(action);
        // Index 0 is the single action added just above, so it is the button shown in the compact
        // view.
        style.setShowActionsInCompactView(0);

        NotificationManager notificationManager =
                (NotificationManager) playerFragment.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(id, playerFragment.notificationBuilder.build());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Full loss, transient loss and gain all pause. Any other value, such as a transient loss
        // where ducking is allowed, falls through with no effect. Each pausing case increments
        // playbackState.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss of audio focus
                // Pause playback
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Loss of audio focus for a short time
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Playback is paused on gaining audio focus as well
                pausePlayback();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    /**
     * Two calls with the same intentAction return the same PendingIntent; different strings, such
     * as "action_play" and "action_pause", give separate ones.
     */
    public static NotificationCompat.Action createAction(PlayerFragment playerFragment, int icon,
                                           String title, String intentAction) {

        Intent intent = new Intent(playerFragment.context.getApplicationContext(),MainActivity.class);
        intent.setAction(intentAction);
        intent.setClass(playerFragment.context.getApplicationContext(), BackgroundAudioService.class);
        PendingIntent pendingIntent = PendingIntent.getService(playerFragment.context.getApplicationContext(), 1, intent, 0);

        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Increments instead of assigning: two calls with no tap in between leave playbackState at 2,
     * which the button's second branch takes as 1.
     */
    public final void pausePlayback() {
        // Runs whatever the player's state, as for a focus gain or a noisy broadcast; the icon,
        // the flag and the counter change every time.
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.play);
        paused = true;
        playbackState += 1;
    }

    /**
     * Built with resource 0 and no items of its own; getCount and getItem read the fragment's
     * songs list, so that list alone decides the rows.
     */
    public class SongAdapter extends ArrayAdapter {
        public SongAdapter(Context context) {
            super(context, 0);
        }

        public int getCount() {
            return songs.size();
        }

        public Object getItem(int i) {
            return songs.get(i);
        }

        public long getItemId(int i) {
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        /**
         * A new row is inflated on every call and the recycled view passed in is not used;
         * inflating with a null parent drops the row's layout params.
         */
        public View getView(int i, View view, ViewGroup viewgroup) {
            Fragment fragment = PlayerFragment.this;
            LayoutInflater inflater = fragment.getLayoutInflater();
            View view1 = inflater.inflate(R.layout.row_song, null);
            TextView v1 = view1.findViewById(R.id.playlist_title);
            ImageButton share_button = view1.findViewById(R.id.share_button);
            TextView duration = view1.findViewById(R.id.videos_number);

            final LocalSong song = songs.get(i);

            v1.setText(song.name);
            // currentTitle is set when a row is tapped, below. That is the title showNotification
            // and its toasts display.
            duration.setText(null);

            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("audio/*");

                    // The share stream is a raw file URI built from the song's stored path.
                    String test = "file:///";
                    String test2 = test + song.path;

                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(test2));
                    startActivity(Intent.createChooser(intent, "Şarkıyı Paylaş"));
                }
            });

            view1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both branches run the same steps. prepare blocks the calling thread until
                    // the file is ready, then start begins playback. Row taps leave paused and
                    // playbackState unchanged.
                    boolean isPlaying = mediaPlayer.isPlaying();
                    currentTitle = song.name;
                    try {
                        if (isPlaying) {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(song.path);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            // For local files the mini-player is shown with the favorite and
                            // download controls hidden.
                            miniPlayerCard.setVisibility(View.VISIBLE);
                            favoriteCheck.setVisibility(View.INVISIBLE);
                            downloadButton.setVisibility(View.INVISIBLE);
                            titleView.setText(song.name);

                            // After local playback starts, the service receives "action_pause".
                            Intent serviceIntent = new Intent(getActivity(), BackgroundAudioService.class);
                            serviceIntent.setAction("action_pause");
                            getActivity().startService(serviceIntent);
                        } else {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(song.path);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            miniPlayerCard.setVisibility(View.VISIBLE);
                            favoriteCheck.setVisibility(View.INVISIBLE);
                            downloadButton.setVisibility(View.INVISIBLE);
                            titleView.setText(song.name);

                            Intent serviceIntent = new Intent(getActivity(), BackgroundAudioService.class);
                            serviceIntent.setAction("action_pause");
                            getActivity().startService(serviceIntent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.play_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return view1;
        }
    }
}
