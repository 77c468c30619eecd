package com.example.telnoto;

import static com.example.telnoto.PlayerTest.click;
import static com.example.telnoto.PlayerTest.tap;
import static com.example.telnoto.PlayerTest.title;
import static com.example.telnoto.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telnoto.models.Musique;
import com.telnoto.models.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The playlists, playlist detail and profile screens, opened and closed as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Map<Activity, Intent> requests = new HashMap<>();

    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, request).setup().get();
        requests.put(screen, request);
        return screen;
    }

    /** Hands the result of a finished screen to the one that opened it. */
    private void returnTo(Activity opener, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(opener).receiveResult(requests.get(screen), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    private static Playlist playlist(String id, String name, Musique... tracks) {
        Playlist playlist = new Playlist(id, name);
        for (Musique track : tracks) playlist.addTrack(track);
        return playlist;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("playlists_prefs", Context.MODE_PRIVATE);
    }

    private static void store(Context context, Playlist... playlists) {
        Set<String> set = new HashSet<>();
        for (Playlist playlist : playlists) set.add(new Gson().toJson(playlist));
        prefs(context).edit().putStringSet("playlists_set", set).commit();
    }

    private static Map<String, Playlist> stored(Context context) {
        Map<String, Playlist> byName = new HashMap<>();
        for (String json : prefs(context).getStringSet("playlists_set", new HashSet<>())) {
            Playlist playlist = new Gson().fromJson(json, Playlist.class);
            byName.put(playlist.getName(), playlist);
        }
        return byName;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    private static View row(RecyclerView list, String name) {
        return list.getChildAt(names(list).indexOf(name));
    }

    private static void typeName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistNameInput)).setText(name);
        dialog.findViewById(R.id.createBtn).performClick();
    }

    private static void pickOption(RecyclerView list, String name, int option) {
        row(list, name).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleLayout(RecyclerView list, int rows) throws Exception {
        idleUntil(() -> list.getChildCount() == rows);
    }

    @Test
    public void playlistsScreenCreatesPlaylistsAndRefusesAnEmptyName() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        click(main, R.id.btnPlaylist);
        PlaylistsActivity screen = open(main, PlaylistsActivity.class);
        RecyclerView list = screen.findViewById(R.id.playlistsRecycler);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyState).getVisibility());

        screen.findViewById(R.id.createFirstPlaylistBtn).performClick();
        typeName("Soirée");
        idleLayout(list, 1);
        assertEquals(Collections.singletonList("Soirée"), names(list));
        assertEquals(View.GONE, screen.findViewById(R.id.emptyState).getVisibility());
        assertEquals(Collections.singleton("Soirée"), stored(screen).keySet());

        screen.findViewById(R.id.addPlaylistBtn).performClick();
        typeName("  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Entrez un nom", ((EditText) dialog.findViewById(R.id.playlistNameInput)).getError().toString());
        assertEquals(1, stored(screen).size());
        dialog.findViewById(R.id.cancelBtn).performClick();
        assertFalse(dialog.isShowing());

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void playlistOptionsRenameDeleteAndAddTracksFromTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        store(main, playlist("p1", "Soirée"), playlist("p2", "Sport"));
        click(main, R.id.btnPlaylist);
        PlaylistsActivity screen = open(main, PlaylistsActivity.class);
        RecyclerView list = screen.findViewById(R.id.playlistsRecycler);
        idleLayout(list, 2);

        pickOption(list, "Soirée", 0);
        typeName("Fête");
        assertEquals(new HashSet<>(Arrays.asList("Fête", "Sport")), stored(screen).keySet());
        idleUntil(() -> names(list).contains("Fête"));

        pickOption(list, "Sport", 1);
        assertEquals(2, stored(screen).size());
        confirm();
        assertEquals(Collections.singleton("Fête"), stored(screen).keySet());
        idleLayout(list, 1);

        pickOption(list, "Fête", 2);
        returnTo(main, screen);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choice.getListView().getAdapter().getCount());
        assertEquals("Do Majeur - Les Ondes", choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);
        assertEquals("Do Majeur", stored(main).get("Fête").getTracks().get(0).getTitre());
    }

    @Test
    public void detailShowsThePlaylistOrItsEmptyState() throws Exception {
        List<Musique> tracks = TestSupport.catalogue();
        Intent intent = new Intent().putExtra("playlist", new Gson().toJson(playlist("p1", "Soirée", tracks.get(2), tracks.get(0))));
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), PlaylistDetailActivity.class)).setup().get();
        assertEquals("Soirée", ((TextView) detail.findViewById(R.id.playlistTitle)).getText().toString());
        assertEquals("2 morceaux", ((TextView) detail.findViewById(R.id.trackCount)).getText().toString());
        RecyclerView list = detail.findViewById(R.id.musiquesRecycler);
        idleLayout(list, 2);
        assertEquals(Arrays.asList("Mi Aigu / Trio Pur", "La Tonalité / Orchestre Sinus"), TestSupport.rows(list));
        assertEquals(View.GONE, detail.findViewById(R.id.emptyState).getVisibility());

        intent.putExtra("playlist", new Gson().toJson(playlist("p2", "Vide")));
        PlaylistDetailActivity empty = Robolectric.buildActivity(PlaylistDetailActivity.class, intent).setup().get();
        assertEquals("0 morceaux", ((TextView) empty.findViewById(R.id.trackCount)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyState).getVisibility());
        assertFalse(empty.findViewById(R.id.playAllBtn).isEnabled());
        assertFalse(empty.findViewById(R.id.shuffleBtn).isEnabled());
    }

    /** Main screen, then its playlists screen, then the detail of the playlist with that name. */
    private PlaylistDetailActivity openDetail(MainActivity main, String name) throws Exception {
        click(main, R.id.btnPlaylist);
        PlaylistsActivity screen = open(main, PlaylistsActivity.class);
        RecyclerView list = screen.findViewById(R.id.playlistsRecycler);
        idleUntil(() -> names(list).contains(name));
        row(list, name).performClick();
        return open(screen, PlaylistDetailActivity.class);
    }

    private PlaylistsActivity playlistsScreen() {
        return (PlaylistsActivity) requests.keySet().stream().filter(a -> a instanceof PlaylistsActivity).findFirst().get();
    }

    /** Closes the detail and the playlists screen above the main screen, each handing on its result. */
    private void backToMain(MainActivity main, PlaylistDetailActivity detail) {
        returnTo(playlistsScreen(), detail);
        returnTo(main, playlistsScreen());
    }

    @Test
    public void playAllPlaysInPlaylistOrderUntilATrackOutsideIsPlayed() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        List<Musique> tracks = TestSupport.catalogue();
        store(main, playlist("p1", "Mix", tracks.get(1), tracks.get(0)));
        PlaylistDetailActivity detail = openDetail(main, "Mix");
        detail.findViewById(R.id.playAllBtn).performClick();
        backToMain(main, detail);
        assertEquals("Do Majeur", title(main));

        click(main, R.id.nextBtn);
        assertEquals("La Tonalité", title(main));
        click(main, R.id.nextBtn);
        assertEquals("Do Majeur", title(main));
        click(main, R.id.prevBtn);
        assertEquals("La Tonalité", title(main));
        click(main, R.id.prevBtn);
        assertEquals("Do Majeur", title(main));

        tap(main, 2);
        tap(main, 1);
        click(main, R.id.nextBtn);
        assertEquals("Mi Aigu", title(main));
    }

    @Test
    public void aTappedTrackOrShuffleInTheDetailIsPlayedOnTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        List<Musique> tracks = TestSupport.catalogue();
        store(main, playlist("p1", "Mix", tracks.get(2), tracks.get(1)));
        PlaylistDetailActivity detail = openDetail(main, "Mix");
        RecyclerView list = detail.findViewById(R.id.musiquesRecycler);
        idleLayout(list, 2);
        list.getChildAt(1).performClick();
        backToMain(main, detail);
        assertEquals("Do Majeur", title(main));
        idleUntil(() -> PlayerTest.showsPause(main));
        click(main, R.id.nextBtn);
        assertEquals("Mi Aigu", title(main));

        requests.clear();
        detail = openDetail(main, "Mix");
        detail.findViewById(R.id.shuffleBtn).performClick();
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("shuffle_mode", false));
        backToMain(main, detail);
        assertTrue(Arrays.asList("Mi Aigu", "Do Majeur").contains(title(main)));
    }

    @Test
    public void deletingInTheDetailRemovesThePlaylistAndReloadsTheList() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        store(main, playlist("p1", "Soirée"));
        PlaylistDetailActivity detail = openDetail(main, "Soirée");
        detail.findViewById(R.id.deletePlaylistBtn).performClick();
        confirm();
        assertTrue(stored(main).isEmpty());
        PlaylistsActivity screen = playlistsScreen();
        returnTo(screen, detail);
        assertEquals("Playlist supprimée", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyState).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void profileSignsInAndOutAndKeepsTheChoice() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        click(main, R.id.btnUser);
        UserProfileActivity profile = open(main, UserProfileActivity.class);
        TextView name = profile.findViewById(R.id.profileName);
        TextView login = profile.findViewById(R.id.loginBtn);
        assertEquals("Invité", name.getText().toString());
        assertEquals("Non connecté", ((TextView) profile.findViewById(R.id.profileEmail)).getText().toString());
        assertEquals("Se connecter", login.getText().toString());

        login.performClick();
        assertEquals("John Doe", name.getText().toString());
        assertEquals("Se déconnecter", login.getText().toString());
        UserProfileActivity again = Robolectric.buildActivity(UserProfileActivity.class, requests.get(profile)).setup().get();
        assertEquals("john.doe@example.com", ((TextView) again.findViewById(R.id.profileEmail)).getText().toString());

        again.findViewById(R.id.loginBtn).performClick();
        UserProfileActivity third = Robolectric.buildActivity(UserProfileActivity.class, requests.get(profile)).setup().get();
        assertEquals("Invité", ((TextView) third.findViewById(R.id.profileName)).getText().toString());
    }

    @Test
    public void profileFavouriteIsPlayedOnTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        tap(main, 1);
        click(main, R.id.likeBtn);
        tap(main, 0);
        click(main, R.id.btnUser);
        UserProfileActivity profile = open(main, UserProfileActivity.class);
        assertEquals("1", ((TextView) profile.findViewById(R.id.favoritesCount)).getText().toString());
        RecyclerView favorites = profile.findViewById(R.id.favoritesRecycler);
        idleLayout(favorites, 1);
        assertEquals(Collections.singletonList("Do Majeur / Les Ondes"), TestSupport.rows(favorites));

        favorites.getChildAt(0).performClick();
        returnTo(main, profile);
        assertEquals("Do Majeur", title(main));
    }

    @Test
    public void profilePlaylistsAreEditedAndHandTheirResultsToTheMainScreen() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        List<Musique> tracks = TestSupport.catalogue();
        store(main, playlist("p1", "Soirée", tracks.get(2)), playlist("p2", "Sport"), playlist("p3", "Calme"));
        click(main, R.id.btnUser);
        UserProfileActivity profile = open(main, UserProfileActivity.class);
        TextView count = profile.findViewById(R.id.playlistsCount);
        RecyclerView list = profile.findViewById(R.id.playlistsRecycler);
        assertEquals("3", count.getText().toString());

        profile.findViewById(R.id.createPlaylistBtn).performClick();
        typeName("Nouvelle");
        assertEquals("4", count.getText().toString());
        idleLayout(list, 4);
        pickOption(list, "Nouvelle", 0);
        typeName("Route");
        pickOption(list, "Calme", 1);
        confirm();
        assertEquals("3", count.getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Soirée", "Sport", "Route")), stored(main).keySet());

        // A deletion in a detail screen opened from the profile reloads its list.
        idleLayout(list, 3);
        row(list, "Sport").performClick();
        PlaylistDetailActivity detail = open(profile, PlaylistDetailActivity.class);
        detail.findViewById(R.id.deletePlaylistBtn).performClick();
        confirm();
        returnTo(profile, detail);
        assertEquals("2", count.getText().toString());

        // A track chosen in a detail screen opened from the profile plays on the main screen.
        idleLayout(list, 2);
        row(list, "Soirée").performClick();
        detail = open(profile, PlaylistDetailActivity.class);
        RecyclerView detailTracks = detail.findViewById(R.id.musiquesRecycler);
        idleLayout(detailTracks, 1);
        detailTracks.getChildAt(0).performClick();
        returnTo(profile, detail);
        returnTo(main, profile);
        assertEquals("Mi Aigu", title(main));

        // "Ajouter des musiques" returns to the main screen, which adds the picked track.
        click(main, R.id.btnUser);
        profile = open(main, UserProfileActivity.class);
        RecyclerView again = profile.findViewById(R.id.playlistsRecycler);
        idleLayout(again, 2);
        pickOption(again, "Route", 2);
        returnTo(main, profile);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("La Tonalité", stored(main).get("Route").getTracks().get(0).getTitre());
    }
}
