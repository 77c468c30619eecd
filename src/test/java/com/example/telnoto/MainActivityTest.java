/*
 * Robolectric tests of MainActivity's track list, loaded from the API that TestSupport.startStub
 * serves. Rows are compared as "title / artist" strings built by TestSupport.rows, in API order.
 * The tests cover a failed first load, which shows the error layout and hides the list, and a
 * reload triggered by Retry or by a network callback. They also check the search filter, which
 * matches title or artist without regard to case, and how the like button keeps acting on the
 * selected track while the list is filtered and reloaded.
 */
package com.example.telnoto;

import static com.example.telnoto.TestSupport.idleUntil;
import static com.example.telnoto.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three catalogue rows in API order; the favourite assertions show their ids are id_1,
     * id_2 and id_3.
     */
    private static final String T1 = "La Tonalité / Orchestre Sinus";
    private static final String T2 = "Do Majeur / Les Ondes";
    private static final String T3 = "Mi Aigu / Trio Pur";

    @Test
    public void listShowsTheApiTracksInOrder() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        assertEquals(Arrays.asList(T1, T2, T3), rows(activity.findViewById(R.id.recyclerMusiques)));
    }

    /**
     * Starting and then stopping the stub makes the activity's first load fail. The helper waits
     * for the error layout, checks the list is hidden, then starts the stub again so a later
     * reload can succeed.
     */
    private static MainActivity startWithTheApiDown() throws Exception {
        TestSupport.startStub();
        TestSupport.stopStub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View errorLayout = activity.findViewById(R.id.errorLayout);
        idleUntil(() -> errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerMusiques).getVisibility());
        TestSupport.startStub();
        return activity;
    }

    @Test
    public void failedLoadShowsTheErrorLayoutAndRetryLoadsAgain() throws Exception {
        MainActivity activity = startWithTheApiDown();
        // With no tracks loaded, play/pause only shows a toast.
        activity.findViewById(R.id.playPauseBtn).performClick();
        assertEquals("Aucune musique chargée", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.retryBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerMusiques);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Retry hides the error layout and shows the list at once, but the rows arrive
        // asynchronously, hence the wait.
        idleUntil(() -> list.getChildCount() == 3);

        // A reload while a search is shown keeps like on the track that was selected.
        PlayerTest.tap(activity, 2);
        ((EditText) activity.findViewById(R.id.searchBar)).setText("i");
        // "i" keeps T1 ("Tonalité") and T3 ("Mi Aigu", "Trio Pur") and drops T2, whose title and
        // artist both lack an i.
        idleUntil(() -> rows(list).equals(Arrays.asList(T1, T3)));
        activity.findViewById(R.id.retryBtn).performClick();
        idleUntil(() -> rows(list).equals(Arrays.asList(T1, T2, T3)));
        PlayerTest.click(activity, R.id.likeBtn);
        SharedPreferences favorites = activity.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE);
        // After the reload, like still toggles id_3, the track tapped at row 2 before filtering.
        assertEquals(Collections.singleton("id_3"), favorites.getStringSet("favorites_set", null));
    }

    @Test
    public void networkComingBackHidesTheErrorAndReloads() throws Exception {
        MainActivity activity = startWithTheApiDown();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is fired by hand, as the system would do when a
        // network becomes available.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.errorLayout).getVisibility());
        RecyclerView list = activity.findViewById(R.id.recyclerMusiques);
        idleUntil(() -> list.getChildCount() == 3);
    }

    @Test
    public void searchKeepsTracksWhoseTitleOrArtistContainsTheText() throws Exception {
        MainActivity activity = TestSupport.startMain().get();
        RecyclerView list = activity.findViewById(R.id.recyclerMusiques);
        EditText search = activity.findViewById(R.id.searchBar);
        SharedPreferences favorites = activity.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE);
        PlayerTest.tap(activity, 2);

        // Like follows the playing track in the filtered list, and does nothing once it is hidden.
        search.setText("i");
        idleUntil(() -> rows(list).equals(Arrays.asList(T1, T3)));
        // In the filtered list T3 sits at row 1, yet like still acts on id_3, the playing track.
        PlayerTest.click(activity, R.id.likeBtn);
        assertEquals(Collections.singleton("id_3"), favorites.getStringSet("favorites_set", null));
        search.setText("ONDES");
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals(Collections.singletonList(T2), rows(list));
        PlayerTest.click(activity, R.id.likeBtn);
        // Searching "ONDES" matches "Les Ondes" despite the case and hides T3, so the second like
        // leaves the set unchanged.
        assertEquals(Collections.singleton("id_3"), favorites.getStringSet("favorites_set", null));

        search.setText("tonalité");
        idleUntil(() -> rows(list).equals(Collections.singletonList(T1)));

        // Clearing the text brings back the full list in its original order.
        search.setText("");
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList(T1, T2, T3), rows(list));
    }
}
