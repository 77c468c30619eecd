package com.example.telnoto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnoto.api.ApiClient;
import com.telnoto.api.ApiService;
import com.telnoto.models.Musique;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the stubs/ web API stand-in as the README does, points the app's base URL at it, and
 * drives the main looper's clock for the tests.
 */
public final class TestSupport {
    private static Process stub;
    private static String port = "0";

    private TestSupport() {
    }

    public static synchronized void startStub() throws Exception {
        if (stub != null && stub.isAlive()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        stub = new ProcessBuilder(java, "stubs/MusicApiStub.java", port, "stubs/catalogue")
                .redirectErrorStream(true).start();
        Process started = stub;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        port = line.substring(line.lastIndexOf(' ') + 1);
        System.setProperty("telnoto.api.url", "http://localhost:" + port + "/");
    }

    /** Takes the web API down; startStub brings it back on the same port. */
    public static synchronized void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /** The stand-in's tracks, asked for through the app's own API client. */
    public static List<Musique> catalogue() throws Exception {
        startStub();
        return ApiClient.getClient().create(ApiService.class).getMusiques().execute().body();
    }

    /** Starts MainActivity as the launcher does and waits for its track list. */
    public static ActivityController<MainActivity> startMain() throws Exception {
        startStub();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerMusiques);
        idleUntil(() -> list.getChildCount() == 3);
        return controller;
    }

    /** Advances the main looper's clock in small steps until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 2000 && !reached; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
            reached = condition.getAsBoolean();
        }
        assertTrue("condition not reached", reached);
    }

    /** "title / artist" of each row a list of tracks shows. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup text = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
            rows.add(((TextView) text.getChildAt(0)).getText() + " / " + ((TextView) text.getChildAt(1)).getText());
        }
        return rows;
    }
}
