/*
 * Robolectric tests that drive MusicService directly with command intents. Each test builds the
 * service from a "play" intent carrying a Parcelable queue and an index, then sends string actions
 * through startCommand on the same controller. It reads back the newest "music_update" broadcast
 * that the application shadow recorded. The tests also check what the service saves in
 * music_state, the notification and its action intents, and the local copy of a streamed track
 * that is played once the API is stopped.
 */
package com.example.telnoto;

import static com.example.telnoto.PlayerTest.lastNotification;
import static com.example.telnoto.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnoto.models.Musique;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Broadcasts sent by the service are read from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent command(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), MusicService.class).setAction(action);
    }

    /**
     * The queue is copied into an ArrayList because putParcelableArrayListExtra accepts only that
     * type.
     */
    private static Intent play(List<Musique> queue, int index) {
        return command("play").putParcelableArrayListExtra("playlist", new ArrayList<>(queue)).putExtra("index", index);
    }

    /**
     * Reusing one controller keeps the service's queue, index and modes across commands; every
     * call uses start id 1.
     */
    private static void send(ServiceController<MusicService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Scans from the newest broadcast backwards; it returns null when no update has been sent, and
     * callers dereference the result directly.
     */
    private Intent lastUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("music_update".equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    /**
     * Counts every update so far, so a wait can detect that a new one was sent.
     */
    private int updateCount() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if ("music_update".equals(intent.getAction())) count++;
        return count;
    }

    /**
     * The service is built from the exact intent MainActivity started after a tap, so the activity
     * and the service agree on its extras.
     */
    @Test
    public void mainActivitysIntentRunsTheServiceInTheForeground() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        PlayerTest.tap(main, 0);
        Intent intent = shadowOf(app).getNextStartedService();
        MusicService service = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Musique en cours", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playPlaysTheQueuedTrackBroadcastsSavesAndNotifies() throws Exception {
        List<Musique> queue = TestSupport.catalogue();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, play(queue, 1)).create();
        service.startCommand(0, 1);
        Intent update = lastUpdate();
        assertEquals("Do Majeur", update.getStringExtra("title"));
        assertEquals("Les Ondes", update.getStringExtra("artist"));
        // Index 1 of the catalogue is Do Majeur; shuffle starts off.
        assertEquals(1, update.getIntExtra("index", -1));
        assertFalse(update.getBooleanExtra("shuffle", true));
        SharedPreferences state = app.getSharedPreferences("music_state", Context.MODE_PRIVATE);
        assertEquals(1, state.getInt("currentIndex", -1));

        Notification notification = lastNotification(app);
        assertEquals("Do Majeur", notification.extras.getString(Notification.EXTRA_TITLE));
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            Intent sent = shadowOf(action.actionIntent).getSavedIntent();
            assertEquals(MusicService.class.getName(), sent.getComponent().getClassName());
            actions.add(sent.getAction());
        }
        // Each action's PendingIntent targets MusicService, in the order prev, toggle, next.
        assertEquals(Arrays.asList("prev", "toggle_play_pause", "next"), actions);
        // Once the track plays, its notification shows it playing, and stays after a mode toggle.
        idleUntil(() -> (lastNotification(app).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Repeat is toggled twice, so the rest of the test runs with it off; the check between the
        // two shows the notification still names the current track after a mode change.
        send(service, command("toggle_repeat"));
        assertEquals("Do Majeur", lastNotification(app).extras.getString(Notification.EXTRA_TITLE));
        send(service, command("toggle_repeat"));

        // The streamed track is kept, and played from that copy once the API is gone: it plays to
        // its end, and the next one is started.
        File done = new File(app.getFilesDir(), "Do Majeur.done");
        // The copy is compared only after the .done marker exists. Its length must equal the
        // stub's tone2.wav, even though the copy is named .mp3.
        idleUntil(done::exists);
        assertEquals(new File("stubs/catalogue/tone2.wav").length(), new File(app.getFilesDir(), "Do Majeur.mp3").length());
        TestSupport.stopStub();
        // With the API stopped, replaying index 1 can only use the local copy; an update for index
        // 2 shows it played to the end and the next track started.
        send(service, play(queue, 1));
        idleUntil(() -> lastUpdate().getIntExtra("index", -1) == 2);
        assertEquals("Mi Aigu", lastUpdate().getStringExtra("title"));
    }

    @Test
    public void commandsMoveThroughTheQueuePauseResumeAndToggleModes() throws Exception {
        List<Musique> queue = TestSupport.catalogue();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, play(queue, 0)).create();
        service.startCommand(0, 1);
        // The walk is 0, next to 1, prev to 0, prev wraps to 2 (Mi Aigu), next wraps back to 0.
        send(service, command("next"));
        assertEquals(1, lastUpdate().getIntExtra("index", -1));
        send(service, command("prev"));
        send(service, command("prev"));
        assertEquals("Mi Aigu", lastUpdate().getStringExtra("title"));
        send(service, command("next"));
        assertEquals(0, lastUpdate().getIntExtra("index", -1));

        // Once the track plays, one toggle pauses it and the next resumes it.
        idleUntil(() -> {
            send(service, command("toggle_play_pause"));
            return lastUpdate().getBooleanExtra("isPlaying", false);
        });
        send(service, command("toggle_play_pause"));
        assertFalse(lastUpdate().getBooleanExtra("isPlaying", true));
        send(service, command("toggle_play_pause"));
        assertTrue(lastUpdate().getBooleanExtra("isPlaying", false));

        // At the end of a track the next one plays; with repeat on, the same one again.
        idleUntil(() -> lastUpdate().getIntExtra("index", -1) == 1);
        // Index 1 was reached when track 0 ended. With repeat on, the update sent when Do Majeur
        // ends must name Do Majeur again.
        send(service, command("toggle_repeat"));
        assertTrue(lastUpdate().getBooleanExtra("repeat", false));
        SharedPreferences state = app.getSharedPreferences("music_state", Context.MODE_PRIVATE);
        assertTrue(state.getBoolean("repeat", false));
        int updates = updateCount();
        idleUntil(() -> updateCount() > updates);
        assertEquals("Do Majeur", lastUpdate().getStringExtra("title"));

        send(service, command("toggle_shuffle"));
        assertTrue(lastUpdate().getBooleanExtra("shuffle", false));
        assertTrue(state.getBoolean("shuffle", false));
        Set<Integer> picked = new HashSet<>();
        // With shuffle on, forty nexts over three tracks are expected to land on every index at
        // least once.
        for (int i = 0; i < 40; i++) {
            send(service, command("next"));
            picked.add(lastUpdate().getIntExtra("index", -1));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), picked);

        // A service created again reads the saved modes back.
        service.destroy();
        // A fresh service reads shuffle and repeat from music_state, so its first update after
        // play reports both as on.
        send(Robolectric.buildService(MusicService.class).create(), play(queue, 0));
        assertTrue(lastUpdate().getBooleanExtra("shuffle", false));
        assertTrue(lastUpdate().getBooleanExtra("repeat", false));
    }
}
