/*
 * Profile screen that shows the user stored as JSON in the "user_profile" preferences, favorites
 * picked from the songs this screen received, and the same "playlists_prefs" set PlaylistsActivity
 * uses. onCreate loads the profile, favorites and playlists into fields, refreshes the text views,
 * then builds both adapters around the loaded lists. Playlist edits change userPlaylists, rewrite
 * the stored set, refresh the adapter and then the counters. playMusique, a track returned from
 * PlaylistDetailActivity, and "Ajouter des musiques" each end the screen with a result for the
 * caller. Toggling login only rewrites the stored profile.
 */
package com.example.telnoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.telnoto.adapters.MusiqueAdapter;
import com.example.telnoto.adapters.PlaylistAdapter;
import com.google.gson.Gson;
import com.telnoto.models.Musique;
import com.telnoto.models.Playlist;
import com.telnoto.models.UserProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Profile screen showing the stored user and favorites picked from the songs passed in
 * "all_musiques". It also shows the same playlist set PlaylistsActivity edits. It returns
 * RESULT_OK with "musique_to_play", or RESULT_FIRST_USER with "add_to_playlist_id".
 */
public class UserProfileActivity extends AppCompatActivity {
    private TextView profileName, profileEmail, favoritesCount, playlistsCount;
    private Button loginBtn;
    private RecyclerView favoritesRecycler, playlistsRecycler;

    /**
     * Never null after loadUserProfile: a missing stored profile becomes the guest profile whose
     * id is "guest".
     */
    private UserProfile userProfile;
    /**
     * Both lists stay null until loaded; updateProfileUI checks for that because loadUserProfile
     * calls it before either list exists.
     */
    private List<Musique> favoriteMusiques;
    private List<Playlist> userPlaylists;

    private MusiqueAdapter favoritesAdapter;
    private PlaylistAdapter playlistsAdapter;

    private SharedPreferences favoritesPrefs, playlistsPrefs;
    /**
     * Registered in onCreate before the activity starts, as AndroidX requires; its callback uses
     * playlistsAdapter, which exists by the time a playlist click can launch anything.
     */
    private ActivityResultLauncher<Intent> playlistDetailLauncher;

    private static final String PREFS_FAVORITES = "favorites_prefs";
    private static final String PREFS_PLAYLISTS = "playlists_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Initialiser les SharedPreferences
        favoritesPrefs = getSharedPreferences(PREFS_FAVORITES, MODE_PRIVATE);
        playlistsPrefs = getSharedPreferences(PREFS_PLAYLISTS, MODE_PRIVATE);

        // A track chosen in the detail screen is handed on to this screen's caller; a deletion
        // there reloads the playlists and their count.
        playlistDetailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // RESULT_OK without data falls through to the next check and, not being
                    // RESULT_FIRST_USER, is ignored.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        setResult(RESULT_OK, result.getData());
                        finish();
                    } else if (result.getResultCode() == RESULT_FIRST_USER) {
                        // Any RESULT_FIRST_USER reloads, whatever extras it carries; loadPlaylists
                        // replaces the list, so the adapter gets the new object and
                        // updateProfileUI refreshes the playlist counter.
                        loadPlaylists();
                        playlistsAdapter.updatePlaylists(userPlaylists);
                        updateProfileUI();
                    }
                });

        initViews();
        loadUserProfile();
        loadFavorites();
        loadPlaylists();
        // Mettre à jour les compteurs une fois les données chargées
        updateProfileUI();
        // Adapters are built last, around the list objects just loaded; a later loadPlaylists
        // needs updatePlaylists to reach them.
        setupAdapters();
    }

    private void initViews() {
        profileName = findViewById(R.id.profileName);
        profileEmail = findViewById(R.id.profileEmail);
        favoritesCount = findViewById(R.id.favoritesCount);
        playlistsCount = findViewById(R.id.playlistsCount);
        loginBtn = findViewById(R.id.loginBtn);
        favoritesRecycler = findViewById(R.id.favoritesRecycler);
        playlistsRecycler = findViewById(R.id.playlistsRecycler);

        findViewById(R.id.createPlaylistBtn).setOnClickListener(v ->
                showCreatePlaylistDialog()
        );

        loginBtn.setOnClickListener(v -> toggleLoginState());
    }

    /**
     * With no stored "user_data" a guest profile is used; the updateProfileUI call here shows both
     * counters as 0 because the lists are not loaded yet.
     */
    private void loadUserProfile() {
        SharedPreferences userPrefs = getSharedPreferences("user_profile", MODE_PRIVATE);
        String profileJson = userPrefs.getString("user_data", null);

        if (profileJson != null) {
            userProfile = new Gson().fromJson(profileJson, UserProfile.class);
        } else {
            userProfile = new UserProfile("guest", "Invité", "Non connecté");
        }

        updateProfileUI();
    }

    private void updateProfileUI() {
        profileName.setText(userProfile.getName());
        profileEmail.setText(userProfile.getEmail());

        // The id "guest" alone marks a signed-out user and picks the button label;
        // toggleLoginState uses the same test.
        if (userProfile.getId().equals("guest")) {
            loginBtn.setText("Se connecter");
        } else {
            loginBtn.setText("Se déconnecter");
        }

        favoritesCount.setText(String.valueOf(favoriteMusiques != null ? favoriteMusiques.size() : 0));
        playlistsCount.setText(String.valueOf(userPlaylists != null ? userPlaylists.size() : 0));
    }

    /**
     * Favorites are the songs from the "all_musiques" extra whose key is in "favorites_set", kept
     * in the extra's order; a song with id 42 is kept when the set holds "id_42". Without the
     * extra the list stays empty whatever the set contains.
     */
    private void loadFavorites() {
        favoriteMusiques = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences(PREFS_FAVORITES, MODE_PRIVATE);
        Set<String> favoriteSet = prefs.getStringSet("favorites_set", new HashSet<>());

        // Récupérer les musiques transmises par l'intent
        List<Musique> allMusiques = getIntent().getParcelableArrayListExtra("all_musiques");
        if (allMusiques != null) {
            for (Musique musique : allMusiques) {
                if (favoriteSet.contains(getMusicKey(musique))) {
                    favoriteMusiques.add(musique);
                }
            }
        }
    }

    private String getMusicKey(Musique musique) {
        return "id_" + musique.getId();
    }

    /**
     * Same parsing as PlaylistsActivity: an absent key gives an empty list, unparsable entries are
     * logged and skipped, and order follows set iteration.
     */
    private void loadPlaylists() {
        userPlaylists = new ArrayList<>();
        Set<String> playlistSet = playlistsPrefs.getStringSet("playlists_set", new HashSet<>());
        Gson gson = new Gson();

        for (String playlistJson : playlistSet) {
            try {
                Playlist playlist = gson.fromJson(playlistJson, Playlist.class);
                userPlaylists.add(playlist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupAdapters() {
        // Adapter pour les favoris
        favoritesAdapter = new MusiqueAdapter(this, favoriteMusiques, this::playMusique);
        favoritesRecycler.setLayoutManager(new LinearLayoutManager(this));
        favoritesRecycler.setAdapter(favoritesAdapter);

        // Adapter pour les playlists
        playlistsAdapter = new PlaylistAdapter(userPlaylists, new PlaylistAdapter.OnPlaylistClickListener() {
            @Override
            public void onPlaylistClick(Playlist playlist) {
                openPlaylistDetail(playlist);
            }

            @Override
            public void onPlaylistLongClick(Playlist playlist) {
                showPlaylistOptions(playlist);
            }
        });
        playlistsRecycler.setLayoutManager(new LinearLayoutManager(this));
        playlistsRecycler.setAdapter(playlistsAdapter);
    }

    /**
     * Switches between the guest profile and one fixed signed-in profile. It saves the new profile
     * before refreshing, so loadUserProfile finds it on the next visit, then updates name, email
     * and button label.
     */
    private void toggleLoginState() {
        if (userProfile.getId().equals("guest")) {
            // Simuler une connexion
            userProfile = new UserProfile("user123", "John Doe", "john.doe@example.com");
            saveUserProfile();
            updateProfileUI();
            Toast.makeText(this, "Connecté en tant que " + userProfile.getName(), Toast.LENGTH_SHORT).show();
        } else {
            // Déconnexion
            userProfile = new UserProfile("guest", "Invité", "Non connecté");
            saveUserProfile();
            updateProfileUI();
            Toast.makeText(this, "Déconnecté", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The JSON replaces any previous "user_data" value; apply writes asynchronously.
     */
    private void saveUserProfile() {
        SharedPreferences userPrefs = getSharedPreferences("user_profile", MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("user_data", new Gson().toJson(userProfile));
        editor.apply();
    }

    private void showCreatePlaylistDialog() {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog(this, this::createPlaylist);
        dialog.show();
    }

    private void createPlaylist(String name) {
        // Same id scheme as PlaylistsActivity: "playlist_" plus the current epoch milliseconds.
        String playlistId = "playlist_" + System.currentTimeMillis();
        Playlist newPlaylist = new Playlist(playlistId, name);
        newPlaylist.setCreatedAt(String.valueOf(System.currentTimeMillis()));

        userPlaylists.add(newPlaylist);
        savePlaylists();
        playlistsAdapter.updatePlaylists(userPlaylists);
        // Refreshes the playlist counter; the list itself was already updated through the adapter.
        updateProfileUI();

        Toast.makeText(this, "Playlist créée: " + name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the whole shared "playlists_set" with this screen's list, so the last screen to
     * save decides what is stored. A fresh HashSet is built because the set returned by
     * getStringSet must not be modified.
     */
    private void savePlaylists() {
        Set<String> playlistSet = new HashSet<>();
        Gson gson = new Gson();

        for (Playlist playlist : userPlaylists) {
            playlistSet.add(gson.toJson(playlist));
        }

        SharedPreferences.Editor editor = playlistsPrefs.edit();
        editor.putStringSet("playlists_set", playlistSet);
        editor.apply();
    }

    private void playMusique(Musique musique) {
        // Renvoyer la musique à jouer à l'activité appelante
        Intent resultIntent = new Intent();
        // The song goes in as a Parcelable extra and reaches the caller with RESULT_OK when the
        // screen finishes.
        resultIntent.putExtra("musique_to_play", musique);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void openPlaylistDetail(Playlist playlist) {
        Intent intent = new Intent(this, PlaylistDetailActivity.class);
        // Sent as JSON under "playlist", matching what PlaylistsActivity passes to the same detail
        // screen.
        intent.putExtra("playlist", new Gson().toJson(playlist));
        playlistDetailLauncher.launch(intent);
    }

    private void showPlaylistOptions(Playlist playlist) {
        new AlertDialog.Builder(this)
                .setTitle(playlist.getName())
                .setItems(new String[]{"Renommer", "Supprimer", "Ajouter des musiques"},
                        (dialog, which) -> {
                            switch (which) {
                                case 0: // Renommer
                                    renamePlaylist(playlist);
                                    break;
                                case 1: // Supprimer
                                    deletePlaylist(playlist);
                                    break;
                                case 2: // Ajouter des musiques
                                    addToPlaylist(playlist);
                                    break;
                            }
                        }).show();
    }

    private void renamePlaylist(Playlist playlist) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog(this, newName -> {
            // Mutates the object held in userPlaylists, so saving the list persists the new name;
            // counters are unchanged, so updateProfileUI is not called.
            playlist.setName(newName);
            savePlaylists();
            playlistsAdapter.updatePlaylists(userPlaylists);
            Toast.makeText(this, "Playlist renommée", Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void deletePlaylist(Playlist playlist) {
        new AlertDialog.Builder(this)
                .setTitle("Supprimer la playlist")
                .setMessage("Êtes-vous sûr de vouloir supprimer \"" + playlist.getName() + "\" ?")
                .setPositiveButton("Supprimer", (dialog, which) -> {
                    // Runs only after confirmation; "Annuler" has no listener and just closes the
                    // dialog. The updateProfileUI call that follows lowers the playlist counter.
                    userPlaylists.remove(playlist);
                    savePlaylists();
                    playlistsAdapter.updatePlaylists(userPlaylists);
                    updateProfileUI();
                    Toast.makeText(this, "Playlist supprimée", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void addToPlaylist(Playlist playlist) {
        Intent intent = new Intent();
        // RESULT_FIRST_USER with this extra asks the caller to add songs to that playlist and
        // closes the profile screen.
        intent.putExtra("add_to_playlist_id", playlist.getId());
        setResult(RESULT_FIRST_USER, intent); // Code spécial pour ajout à playlist
        finish();
    }
}
