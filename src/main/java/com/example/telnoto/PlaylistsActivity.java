/*
 * Shows the playlists stored as JSON strings under "playlists_set" in the "playlists_prefs"
 * preferences, and lets the user create, rename, delete or open them. Each edit changes the
 * in-memory list first. savePlaylists then rewrites the whole stored set from that list, and after
 * that the adapter and the empty-state views are refreshed. Opening a playlist launches
 * PlaylistDetailActivity through a launcher registered in onCreate. Its result is either forwarded
 * to this screen's caller or, for a deletion, causes a reload from preferences.
 */
package com.example.telnoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.telnoto.adapters.PlaylistAdapter;
import com.google.gson.Gson;
import com.telnoto.models.Playlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the stored playlists and reports back to the caller in one of three ways. Back gives
 * RESULT_CANCELED. RESULT_OK forwards the detail screen's data. RESULT_FIRST_USER with
 * "add_to_playlist_id" is sent when "Ajouter des musiques" is picked.
 */
public class PlaylistsActivity extends AppCompatActivity {
    private RecyclerView playlistsRecycler;
    private LinearLayout emptyState;
    /**
     * Working copy of the stored playlists; loadPlaylists replaces it with a new list object, so
     * anything still holding the old reference stops seeing changes.
     */
    private List<Playlist> playlists;
    private PlaylistAdapter adapter;
    private SharedPreferences playlistsPrefs;
    private ActivityResultLauncher<Intent> playlistDetailLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists);

        playlistsPrefs = getSharedPreferences("playlists_prefs", MODE_PRIVATE);

        setupBackPressedCallback();
        // Registration happens in onCreate because AndroidX requires registerForActivityResult to
        // run before the activity is started.
        setupActivityResultLaunchers();

        // Order matters: views must be found before setupAdapter and updateEmptyState touch them,
        // and playlists must be loaded before the adapter is built around that list.
        initViews();
        loadPlaylists();
        setupAdapter();
        updateEmptyState();
    }

    private void setupBackPressedCallback() {
        // Enabled from the start, so the system back gesture returns RESULT_CANCELED just like the
        // on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupActivityResultLaunchers() {
        playlistDetailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handlePlaylistDetailResult(result);
                    }
                }
        );
    }

    private void handlePlaylistDetailResult(ActivityResult result) {
        // RESULT_OK without data is ignored and the screen stays open; any other code, such as a
        // cancel, is ignored as well.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (result.getResultCode() == RESULT_FIRST_USER) { // Code pour suppression
            // Only a result carrying the "playlist_deleted" extra reloads the list; other
            // RESULT_FIRST_USER results are ignored.
            Intent data = result.getData();
            if (data != null && data.hasExtra("playlist_deleted")) {
                // Recharger la liste
                loadPlaylists();
                // loadPlaylists has just replaced the list object, so the adapter is handed the
                // new one.
                adapter.updatePlaylists(playlists);
                updateEmptyState();
                Toast.makeText(this, "Playlist supprimée", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initViews() {
        playlistsRecycler = findViewById(R.id.playlistsRecycler);
        emptyState = findViewById(R.id.emptyState);

        ImageButton backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        ImageButton addBtn = findViewById(R.id.addPlaylistBtn);
        addBtn.setOnClickListener(v -> showCreatePlaylistDialog());

        // The header add button and this empty-state button open the same create dialog.
        findViewById(R.id.createFirstPlaylistBtn).setOnClickListener(v ->
                showCreatePlaylistDialog());
    }

    /**
     * Order follows the set's iteration, not creation order. An entry Gson cannot parse is logged
     * and skipped, and it vanishes from storage at the next savePlaylists, which writes only the
     * parsed playlists.
     */
    private void loadPlaylists() {
        playlists = new ArrayList<>();
        // An absent key yields an empty set, so a first launch shows the empty state.
        Set<String> playlistSet = playlistsPrefs.getStringSet("playlists_set", new HashSet<>());
        Gson gson = new Gson();

        for (String playlistJson : playlistSet) {
            try {
                Playlist playlist = gson.fromJson(playlistJson, Playlist.class);
                playlists.add(playlist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupAdapter() {
        adapter = new PlaylistAdapter(playlists, new PlaylistAdapter.OnPlaylistClickListener() {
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
        playlistsRecycler.setAdapter(adapter);
    }

    /**
     * Exactly one of the two views is visible: the empty-state layout for an empty list, the
     * recycler otherwise.
     */
    private void updateEmptyState() {
        if (playlists.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            playlistsRecycler.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            playlistsRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void showCreatePlaylistDialog() {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog(this, this::createPlaylist);
        dialog.show();
    }

    private void createPlaylist(String name) {
        // The id is "playlist_" followed by the current epoch milliseconds; createdAt reads the
        // clock again, so it can differ slightly from the id.
        String playlistId = "playlist_" + System.currentTimeMillis();
        Playlist newPlaylist = new Playlist(playlistId, name);
        newPlaylist.setCreatedAt(String.valueOf(System.currentTimeMillis()));

        playlists.add(newPlaylist);
        savePlaylists();
        adapter.updatePlaylists(playlists);
        updateEmptyState();

        Toast.makeText(this, "Playlist créée: " + name, Toast.LENGTH_SHORT).show();
    }

    /**
     * A fresh HashSet is built because the set returned by getStringSet must not be modified. The
     * stored set is replaced whole by this list; two playlists with identical JSON collapse into
     * one entry, and apply writes asynchronously.
     */
    private void savePlaylists() {
        Set<String> playlistSet = new HashSet<>();
        Gson gson = new Gson();

        for (Playlist playlist : playlists) {
            playlistSet.add(gson.toJson(playlist));
        }

        SharedPreferences.Editor editor = playlistsPrefs.edit();
        editor.putStringSet("playlists_set", playlistSet);
        editor.apply();
    }

    private void openPlaylistDetail(Playlist playlist) {
        Intent intent = new Intent(this, PlaylistDetailActivity.class);
        // The playlist travels as a JSON string under "playlist", the same form used in storage.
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
            // Renames the object held in the list, so saving the whole list persists it; the count
            // is unchanged, so the empty state is not refreshed.
            playlist.setName(newName);
            savePlaylists();
            adapter.updatePlaylists(playlists);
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
                    // dialog. Removal then follows the same save, adapter, empty-state sequence as
                    // creation.
                    playlists.remove(playlist);
                    savePlaylists();
                    adapter.updatePlaylists(playlists);
                    updateEmptyState();
                    Toast.makeText(this, "Playlist supprimée", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void addToPlaylist(Playlist playlist) {
        Intent intent = new Intent();
        // The caller tells this result apart from a detail-screen deletion, which uses the same
        // RESULT_FIRST_USER, by this extra.
        intent.putExtra("add_to_playlist_id", playlist.getId());
        setResult(RESULT_FIRST_USER, intent); // Code pour ajout
        finish();
    }
}
