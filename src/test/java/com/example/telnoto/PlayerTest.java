/*
 * Robolectric tests of MainActivity's player controls against the API served by
 * TestSupport.startStub. They cover tapping a row, play/pause, next and previous with wrap-around,
 * shuffle and repeat, likes, downloads, seeking, adding to a playlist, the equalizer, the
 * notification and media session controls, audio focus, and the state saved on back. Small static
 * helpers read the screen and drive the main looper, and the other test classes reuse them.
 * Playback, loading and file copies run asynchronously, so most checks wait with idleUntil rather
 * than asserting at once.
 */
package com.example.telnoto;

import static com.example.telnoto.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telnoto.models.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Playing is detected from the resource the play/pause button's drawable was created from: the
     * pause icon means a track is playing.
     */
    static boolean showsPause(MainActivity activity) {
        ImageButton button = activity.findViewById(R.id.playPauseBtn);
        return shadowOf(button.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.songTitle)).getText().toString();
    }

    /**
     * getChildAt takes a visible child index, not an adapter position; the two coincide here
     * because all three rows fit on screen.
     */
    static void tap(MainActivity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recyclerMusiques)).getChildAt(row).performClick();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns the most recently posted notification, or null when none remain, which is how the
     * close action's removal is detected.
     */
    static Notification lastNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }

    /**
     * Advances the main looper's clock by the given time, running every task that falls due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingATrackPlaysItWithServiceAndNotification() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        tap(activity, 1);
        assertEquals("Do Majeur", title(activity));
        assertEquals("Les Ondes", ((TextView) activity.findViewById(R.id.songArtist)).getText().toString());
        View loading = activity.findViewById(R.id.loadingIndicator);
        // Title and artist change on the tap itself, while the loading indicator stays visible
        // until the track starts playing.
        assertEquals(View.VISIBLE, loading.getVisibility());

        idleUntil(() -> showsPause(activity));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("Do Majeur", title(activity));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), service.getComponent().getClassName());
        // The activity starts MusicService with the track's title under "titre".
        assertEquals("Do Majeur", service.getStringExtra("titre"));
        Notification notification = lastNotification(activity);
        assertEquals("Do Majeur", notification.extras.getString(Notification.EXTRA_TITLE));
        // The activity's notification has four actions, one more than the service's own.
        assertEquals(Arrays.asList("Précédent", "Pause", "Suivant", "Fermer"), Arrays.asList(
                notification.actions[0].title, notification.actions[1].title,
                notification.actions[2].title, notification.actions[3].title));
    }

    @Test
    public void streamedTrackIsKeptForOfflinePlay() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        tap(activity, 0);
        // The offline copy is named after the title with .mp3, and its .done marker shows the copy
        // is complete.
        File copy = new File(activity.getFilesDir(), "La Tonalité.mp3");
        idleUntil(() -> new File(activity.getFilesDir(), "La Tonalité.done").exists());
        assertEquals(new File("stubs/catalogue/tone1.wav").length(), copy.length());

        TestSupport.stopStub();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the API stopped and the network reported inactive, a track that has no complete
        // copy is refused with a toast; the current title stays and play/pause stays enabled.
        shadowOf(cm).setDefaultNetworkActive(false);
        tap(activity, 2);
        assertEquals("Fichier hors-ligne incomplet, impossible de lire.", ShadowToast.getTextOfLatestToast());
        assertNotEquals("Mi Aigu", title(activity));
        assertTrue(activity.findViewById(R.id.playPauseBtn).isEnabled());

        // Track 0 has a complete copy, so it plays offline, though not at once.
        tap(activity, 0);
        assertFalse(showsPause(activity));
        idleUntil(() -> showsPause(activity));
        assertEquals("La Tonalité", title(activity));
    }

    @Test
    public void playPauseStartsTheFirstTrackThenPausesAndResumes() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        click(activity, R.id.playPauseBtn);
        assertEquals("La Tonalité", title(activity));
        idleUntil(() -> showsPause(activity));

        // While paused, the current-time text must not change over three seconds of looper time.
        click(activity, R.id.playPauseBtn);
        assertFalse(showsPause(activity));
        String time = ((TextView) activity.findViewById(R.id.tvCurrentTime)).getText().toString();
        idle(3000);
        assertEquals("La Tonalité", title(activity));
        assertEquals(time, ((TextView) activity.findViewById(R.id.tvCurrentTime)).getText().toString());

        click(activity, R.id.playPauseBtn);
        assertTrue(showsPause(activity));
    }

    @Test
    public void nextAndPreviousWrapShuffleAndRepeatChangeWhatFollows() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        // The walk is row 0, next to Do Majeur, prev twice wrapping to Mi Aigu, then next wrapping
        // to La Tonalité.
        tap(activity, 0);
        click(activity, R.id.nextBtn);
        assertEquals("Do Majeur", title(activity));
        click(activity, R.id.prevBtn);
        click(activity, R.id.prevBtn);
        assertEquals("Mi Aigu", title(activity));
        click(activity, R.id.nextBtn);
        assertEquals("La Tonalité", title(activity));

        // At the end of a track the next one starts, and the finished one is marked listened.
        tap(activity, 1);
        // Do Majeur plays to its end and Mi Aigu follows, so only id_2 is marked listened; La
        // Tonalité was skipped before it finished.
        idleUntil(() -> title(activity).equals("Mi Aigu"));
        SharedPreferences cache = activity.getSharedPreferences("musique_cache", Context.MODE_PRIVATE);
        assertTrue(cache.getBoolean("id_2_listened", false));
        assertFalse(cache.getBoolean("id_1_listened", false));

        ImageButton repeat = activity.findViewById(R.id.repeatBtn);
        repeat.performClick();
        // Alpha 1.0 marks a mode as on and 0.5 as off.
        assertEquals(1.0f, repeat.getAlpha(), 0);
        assertEquals("Repeat activé", ShadowToast.getTextOfLatestToast());
        // Drains every recorded service start, so the next start seen is the one from Mi Aigu
        // replaying under repeat.
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // drains the services started so far
        }
        idleUntil(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        assertEquals("Mi Aigu", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("titre"));
        assertEquals("Mi Aigu", title(activity));
        repeat.performClick();
        assertEquals(0.5f, repeat.getAlpha(), 0);

        ImageButton shuffle = activity.findViewById(R.id.shuffleBtn);
        shuffle.performClick();
        assertEquals(1.0f, shuffle.getAlpha(), 0);
        assertEquals("Shuffle activé", ShadowToast.getTextOfLatestToast());
        HashSet<String> played = new HashSet<>();
        // Forty nexts with shuffle on are expected to reach all three titles.
        for (int i = 0; i < 40; i++) {
            click(activity, R.id.nextBtn);
            played.add(title(activity));
        }
        assertEquals(new HashSet<>(Arrays.asList("La Tonalité", "Do Majeur", "Mi Aigu")), played);
        shuffle.performClick();
        assertEquals(0.5f, shuffle.getAlpha(), 0);
    }

    @Test
    public void likeMarksTheCurrentTrackAsAFavouriteAndAgainRemovesIt() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        SharedPreferences favorites = activity.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE);
        // With no current track, like writes nothing.
        click(activity, R.id.likeBtn);
        assertTrue(favorites.getStringSet("favorites_set", new HashSet<>()).isEmpty());

        tap(activity, 2);
        click(activity, R.id.likeBtn);
        assertEquals(Collections.singleton("id_3"), favorites.getStringSet("favorites_set", null));
        click(activity, R.id.likeBtn);
        assertTrue(favorites.getStringSet("favorites_set", null).isEmpty());
    }

    @Test
    public void downloadEnqueuesTheCurrentTrackToDownloads() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        tap(activity, 1);
        // The download request uses the track's stub URL and saves into Download under the title
        // with .mp3.
        click(activity, R.id.downloadBtn);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("Do Majeur", request.getTitle().toString());
        assertTrue(request.getUri().toString().endsWith("/files/tone2.wav"));
        assertTrue(request.getDestination().getPath().endsWith("/Download/Do Majeur.mp3"));
    }

    @Test
    public void progressFollowsThePlayerAndDraggingSeeks() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        SeekBar bar = activity.findViewById(R.id.progressBar);
        tap(activity, 0);
        idleUntil(() -> showsPause(activity) && bar.getProgress() > 0);
        assertTrue(bar.getProgress() < 50);
        // The total-time label shows the first track as one second long.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.tvTotalTime)).getText().toString());

        click(activity, R.id.playPauseBtn);
        // Paused, the bar stays where it is until it is dragged.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        // The drag is simulated by calling the bar's listener with fromUser true; the bar must
        // reach the dragged position even though playback is paused.
        idleUntil(() -> bar.getProgress() >= 50);
    }

    @Test
    public void addToPlaylistAddsTheCurrentTrackToTheChosenPlaylist() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        click(activity, R.id.addToPlaylistBtn);
        assertEquals("Aucune musique en cours", ShadowToast.getTextOfLatestToast());
        tap(activity, 1);
        click(activity, R.id.addToPlaylistBtn);
        assertEquals("Aucune playlist disponible", ShadowToast.getTextOfLatestToast());

        SharedPreferences prefs = activity.getSharedPreferences("playlists_prefs", Context.MODE_PRIVATE);
        // The playlist is written with commit so it is already stored when the button reads the
        // preferences; the dialog's first item is this playlist.
        prefs.edit().putStringSet("playlists_set",
                Collections.singleton(new Gson().toJson(new Playlist("p1", "Soirée")))).commit();
        click(activity, R.id.addToPlaylistBtn);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        String json = prefs.getStringSet("playlists_set", null).iterator().next();
        Playlist playlist = new Gson().fromJson(json, Playlist.class);
        assertEquals("Soirée", playlist.getName());
        assertEquals("Do Majeur", playlist.getTracks().get(0).getTitre());
    }

    @Test
    public void equalizerAsksForTheEffectPanelWithThePlayersSession() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        click(activity, R.id.btnEqualizer);
        // The equalizer request carries a non-zero audio session id from the player.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, intent.getAction());
        assertNotEquals(0, intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
    }

    @Test
    public void notificationActionsAndMediaSessionControlThePlayer() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        tap(activity, 0);
        idleUntil(() -> showsPause(activity));
        // Setting the package makes each broadcast reach the activity's own receiver for the
        // notification actions.
        activity.sendBroadcast(new Intent("ACTION_PLAY_PAUSE").setPackage(activity.getPackageName()));
        idleUntil(() -> !showsPause(activity));
        activity.sendBroadcast(new Intent("ACTION_PLAY_PAUSE").setPackage(activity.getPackageName()));
        idleUntil(() -> showsPause(activity));
        activity.sendBroadcast(new Intent("ACTION_NEXT").setPackage(activity.getPackageName()));
        idleUntil(() -> title(activity).equals("Do Majeur"));
        activity.sendBroadcast(new Intent("ACTION_PREV").setPackage(activity.getPackageName()));
        View loading = activity.findViewById(R.id.loadingIndicator);
        idleUntil(() -> title(activity).equals("La Tonalité") && loading.getVisibility() == View.GONE);

        // The notification hands on the app's session; a controller's commands reach its callback.
        MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");
        // The activity's private mediaSession field is read by reflection; its token must be the
        // one handed to the notification.
        assertEquals(session.getSessionToken().getToken(),
                lastNotification(activity).extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        SeekBar bar = activity.findViewById(R.id.progressBar);
        sessionCommand(session, "onPause");
        assertFalse(showsPause(activity));
        idle(600);
        // After onPause, the progress must not move across two more 600 ms steps.
        int progress = bar.getProgress();
        idle(600);
        assertEquals(progress, bar.getProgress());
        // Close removes the notification, yet the session still answers the controller commands
        // that follow.
        activity.sendBroadcast(new Intent("ACTION_CLOSE").setPackage(activity.getPackageName()));
        idleUntil(() -> lastNotification(activity) == null);

        sessionCommand(session, "onPlay");
        assertTrue(showsPause(activity));
        sessionCommand(session, "onNext");
        assertEquals("Do Majeur", title(activity));
        sessionCommand(session, "onPrevious");
        assertEquals("La Tonalité", title(activity));
    }

    /** Delivers a controller's command to the session as the system does, without moving the clock. */
    static void sessionCommand(MediaSessionCompat session, String command) {
        // Calls the session's system-side callback stub directly with a caller name and zero pid
        // and uid, then runs pending looper tasks without advancing the clock.
        Object systemSide = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        ReflectionHelpers.callInstanceMethod(systemSide, command, ClassParameter.from(String.class, "controller"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingAudioFocusPausesAndGainingItResumes() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        tap(activity, 0);
        idleUntil(() -> showsPause(activity));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A full focus loss pauses playback, and a gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idleUntil(() -> !showsPause(activity));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleUntil(() -> showsPause(activity));
    }

    @Test
    public void backSavesThePlayerStateAndTheNextStartRestoresIt() throws Exception {
        ActivityController<MainActivity> first = TestSupport.startMain();
        MainActivity activity = first.get();
        SeekBar bar = activity.findViewById(R.id.progressBar);
        tap(activity, 1);
        // The test plays Do Majeur until the progress reaches 60, pauses, then presses back, which
        // finishes the activity.
        idleUntil(() -> bar.getProgress() >= 60);
        click(activity, R.id.playPauseBtn);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        first.pause().stop().destroy();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Destroying the activity unregisters its network callbacks.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        SharedPreferences state = activity.getSharedPreferences("player_state", Context.MODE_PRIVATE);
        assertEquals(1, state.getInt("current_index", -1));
        // player_state holds the index, a position of at least 900, and the paused flag.
        assertTrue(state.getLong("current_position", 0) >= 900);
        assertFalse(state.getBoolean("is_playing", true));

        MainActivity next = TestSupport.startMain().get();
        // A new activity restores the title and the progress and stays paused.
        assertEquals("Do Majeur", title(next));
        SeekBar restored = next.findViewById(R.id.progressBar);
        idleUntil(() -> restored.getProgress() >= 60);
        assertFalse(showsPause(next));
    }
}
