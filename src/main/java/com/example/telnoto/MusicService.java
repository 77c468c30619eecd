/*
 * Plays a queue of Musique tracks in a background service with ExoPlayer, steered by action
 * strings in start intents that come from the notification buttons or from other components.
 * onStartCommand sends each action to playMusic, playNext, playPrev or a flag toggle. playMusic
 * plays a cached local copy, or streams the remote URL and starts a background download into the
 * app's files directory. Player callbacks advance the queue when a track ends and refresh the
 * notification. Each broadcastUpdate sends a "music_update" intent and writes the queue, index and
 * flags to shared preferences, which onCreate reads back so a recreated service resumes the same
 * queue.
 */
package com.example.telnoto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.telnoto.models.Musique;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MusicService extends Service {

    /**
     * The channel of both notifications below. Both post under id 1, so each update replaces the
     * foreground one.
     */
    private static final String CHANNEL_ID = "music_channel";
    /**
     * SharedPreferences file that saveState writes and restoreState reads.
     */
    private static final String PREFS_NAME = "music_state";

    /**
     * Built in onCreate and released in onDestroy; the methods below use it between those two
     * points.
     */
    private ExoPlayer exoPlayer;
    /**
     * The queue, replaced by a "play" intent or filled from the saved JSON in restoreState.
     */
    private List<Musique> playlist = new ArrayList<>();
    /**
     * Position in playlist of the current track; playNext and playPrev wrap it modulo the queue
     * size.
     */
    private int currentIndex = 0;
    /**
     * Last track passed to playMusic. While it is null, notification, broadcast and save all
     * return early.
     */
    private Musique currentMusique;

    /**
     * When set, next and previous pick a random index in 0..size-1, which can be the same track
     * again.
     */
    private boolean isShuffle = false;
    /**
     * When set, the end of a track replays currentMusique instead of advancing.
     */
    private boolean isRepeat = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26+ the channel must exist before any notification is posted on it.
        createNotificationChannel();
        exoPlayer = new ExoPlayer.Builder(this).build();
        // The listener is registered before restoreState so that restored playback already reports
        // its state changes.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the end of a track moves the queue on; other state changes are ignored
                // here.
                if (state == Player.STATE_ENDED) {
                    if (isRepeat) {
                        playMusic(currentMusique);
                    } else {
                        playNext();
                    }
                }
            }

            // isPlaying turns true only once the track has buffered after play(), so the
            // notification, the update and the saved state follow it here.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                showNotification(currentMusique);
                broadcastUpdate(currentMusique);
            }
        });
        // Runs last because it may call playMusic, which needs exoPlayer and the listener in
        // place.
        restoreState();
    }

    private void createNotificationChannel() {
        // Channels only exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Lecture Musique", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Lecture audio en arrière-plan");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private void showNotification(Musique musique) {
        // Nothing to show until a track has been chosen.
        if (musique == null) return;

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Each button starts this service again with an action that onStartCommand dispatches. All
        // three use request code 0, but their intents differ in action, so the system keeps them
        // as separate PendingIntents.
        PendingIntent playPauseIntent = PendingIntent.getService(this, 0,
                new Intent(this, MusicService.class).setAction("toggle_play_pause"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent nextIntent = PendingIntent.getService(this, 0,
                new Intent(this, MusicService.class).setAction("next"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent prevIntent = PendingIntent.getService(this, 0,
                new Intent(this, MusicService.class).setAction("prev"), PendingIntent.FLAG_IMMUTABLE);


        Bitmap largeIcon = null;
        try {
            // Integer.MIN_VALUE is Glide's original-size marker, and get() blocks until the bitmap
            // is loaded. On failure, or on the main thread where Glide refuses to block, largeIcon
            // stays null and the notification shows without artwork.
            largeIcon = Glide.with(this)
                    .asBitmap()
                    .load(musique.getPochette_album())
                    .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get();
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
        }

        // setOnlyAlertOnce keeps repeated updates from alerting again. The notification is ongoing
        // only while playing, and the middle button shows pause or play to match the player.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(musique.getTitre())
                .setContentText(musique.getArtiste())
                .setLargeIcon(largeIcon)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(exoPlayer.isPlaying())
                .addAction(android.R.drawable.ic_media_previous, "Précédent", prevIntent)
                .addAction(
                        exoPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        "Play/Pause", playPauseIntent)
                .addAction(android.R.drawable.ic_media_next, "Suivant", nextIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0,1,2));

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 is the id used by startForeground, so this replaces the foreground notification.
        if (manager != null) manager.notify(1, builder.build());
    }

    private void broadcastUpdate(Musique musique) {
        if (musique == null) return;
        // Receivers listen for the "music_update" action and read the extras below.
        Intent intent = new Intent("music_update");
        intent.putExtra("title", musique.getTitre());
        intent.putExtra("artist", musique.getArtiste());
        intent.putExtra("isPlaying", exoPlayer.isPlaying());
        // The index lets receivers find the current track in the queue they sent.
        intent.putExtra("index", currentIndex);
        intent.putExtra("shuffle", isShuffle);
        intent.putExtra("repeat", isRepeat);
        sendBroadcast(intent);

        // Every UI update also persists the state, so the saved queue, index and flags follow each
        // track change or toggle.
        saveState();
    }


    private void playMusic(Musique musique) {
        if (musique == null) return;
        currentMusique = musique;

        // Replaces characters that file names can't hold. For example "AC/DC: Live" becomes
        // "AC_DC_ Live".
        String safeName = musique.getTitre().replaceAll("[\\\\/:*?\"<>|]", "_");
        File finalFile = new File(getFilesDir(), safeName + ".mp3");
        // The marker is written only after a complete download has been renamed, so an .mp3
        // without it counts as unfinished.
        File doneFlag = new File(getFilesDir(), safeName + ".done");

        // The local copy is used only when both the file and its marker exist.
        if (finalFile.exists() && doneFlag.exists()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(finalFile)));
        } else {
            // Streams from the network now, while the download runs in parallel for later plays.
            exoPlayer.setMediaItem(MediaItem.fromUri(musique.getFichier_audio()));
            startSafeDownload(
                    musique.getFichier_audio(),
                    new File(getFilesDir(), safeName + ".mp3.tmp"),
                    finalFile,
                    doneFlag
            );
        }

        // play() returns before buffering, so the updates below still report not playing;
        // onIsPlayingChanged sends them again once sound starts.
        exoPlayer.prepare();
        exoPlayer.play();
        broadcastUpdate(musique);
        showNotification(musique);
    }

    private void playNext() {
        if (playlist.isEmpty()) return;
        // Example: with 5 tracks at index 4, (4 + 1) % 5 gives 0, wrapping to the first track.
        currentIndex = isShuffle ? (int) (Math.random() * playlist.size())
                : (currentIndex + 1) % playlist.size();
        playMusic(playlist.get(currentIndex));
    }

    private void playPrev() {
        if (playlist.isEmpty()) return;
        // Adding the size keeps the value non-negative. With 5 tracks at index 0, (0 - 1 + 5) % 5
        // gives 4, the last track.
        currentIndex = isShuffle ? (int) (Math.random() * playlist.size())
                : (currentIndex - 1 + playlist.size()) % playlist.size();
        playMusic(playlist.get(currentIndex));
    }

    private void togglePlayPause() {
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
        } else {
            exoPlayer.play();
        }
        // Sends an immediate update; the listener sends another when isPlaying actually changes.
        if (currentMusique != null) {
            showNotification(currentMusique);
            broadcastUpdate(currentMusique);
        }
    }

    /**
     * Downloads on a new thread into tmpFile, renames it to finalFile, then writes doneFlag.
     * MainActivity.DOWNLOADS holds the temp paths in progress, so one path is downloaded by one
     * thread at a time.
     */
    private void startSafeDownload(String urlString, File tmpFile, File finalFile, File doneFlag) {
        if (doneFlag.exists() && finalFile.exists()) return;
        // A temp file that another thread is still writing is left to it.
        if (!MainActivity.DOWNLOADS.add(tmpFile.getPath())) return;
        // A leftover temp file from an interrupted run is removed before writing anew.
        if (tmpFile.exists() && !finalFile.exists()) tmpFile.delete();

        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.connect();

                input = connection.getInputStream();
                output = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Copies the body in 8 KB chunks until read returns -1 at end of stream.
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                // Streams are closed before the rename so every byte is on disk first.
                output.close();
                input.close();
                connection.disconnect();

                if (tmpFile.exists()) {
                    // Removes any existing target so the rename does not depend on how renameTo
                    // treats an existing file.
                    if (finalFile.exists()) finalFile.delete();
                    boolean renamed = tmpFile.renameTo(finalFile);
                    // If the rename fails no marker is written, so playMusic keeps streaming and
                    // downloads again next time.
                    if (renamed) {
                        FileOutputStream fos = new FileOutputStream(doneFlag);
                        fos.write("done".getBytes());
                        fos.close();
                    }
                }

            } catch (Exception e) {
            } finally {
                try { if (output != null) output.close(); if (input != null) input.close(); if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
                // Releasing the path in finally lets a later call retry after both success and
                // failure.
                MainActivity.DOWNLOADS.remove(tmpFile.getPath());
            }
        }).start();
    }

    private void saveState() {
        // Nothing is saved before a track has been chosen, so the previous saved state stays.
        if (currentMusique == null) return;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putInt("currentIndex", currentIndex)
                .putBoolean("isPlaying", exoPlayer.isPlaying())
                .putBoolean("shuffle", isShuffle)
                .putBoolean("repeat", isRepeat)
                .putString("playlist", new Gson().toJson(playlist))
                .apply();
    }

    private void restoreState() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without saved state the defaults are index 0, both flags off and the empty JSON array
        // "[]", so the queue stays empty and nothing plays.
        currentIndex = prefs.getInt("currentIndex", 0);
        isShuffle = prefs.getBoolean("shuffle", false);
        isRepeat = prefs.getBoolean("repeat", false);
        boolean wasPlaying = prefs.getBoolean("isPlaying", false);
        playlist.addAll(Arrays.asList(new Gson().fromJson(prefs.getString("playlist", "[]"), Musique[].class)));
        if (!playlist.isEmpty()) {
            playMusic(playlist.get(currentIndex));
            // A session saved while paused comes back with the track loaded but paused.
            if (!wasPlaying) exoPlayer.pause();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+ a generic notification is put in the foreground under id 1 on every start
        // command, before the action runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Musique en cours")
                    .setContentText("Lecture audio")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            startForeground(1, builder.build());
        }

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "play":
                    Musique musique = intent.getParcelableExtra("musique");
                    ArrayList<Musique> newPlaylist = intent.getParcelableArrayListExtra("playlist");
                    // Only a start that carries a playlist replaces the queue; the "index" extra
                    // picks the first track, 0 by default.
                    if (newPlaylist != null) {
                        playlist.clear();
                        playlist.addAll(newPlaylist);
                        currentIndex = intent.getIntExtra("index", 0);
                        playMusic(playlist.get(currentIndex));
                    }
                    break;
                case "toggle_play_pause":
                    togglePlayPause();
                    break;
                case "next":
                    playNext();
                    break;
                case "prev":
                    playPrev();
                    break;
                case "toggle_shuffle":
                    // The new flag takes effect on the next track change. broadcastUpdate also
                    // saves, but only when a track exists, hence the separate saveState.
                    isShuffle = !isShuffle;
                    saveState();
                    broadcastUpdate(currentMusique);
                    break;
                case "toggle_repeat":
                    isRepeat = !isRepeat;
                    saveState();
                    broadcastUpdate(currentMusique);
                    break;
            }
        }
        // The track notification takes back id 1 from the generic one.
        showNotification(currentMusique);

        // START_STICKY asks the system to recreate the service after it is killed; the intent can
        // then be null, which the check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) exoPlayer.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }
}
