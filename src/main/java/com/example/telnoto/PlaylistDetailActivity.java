/*
 * Shows the tracks of one playlist, passed as Gson JSON in the "playlist" extra, and reports the
 * user's choice to the calling activity through setResult instead of playing anything itself.
 * onCreate's order matters: the adapter needs playlistMusiques from loadPlaylistData, and updateUI
 * needs both the views and the data. Tapping a track, play all and shuffle each finish with
 * RESULT_OK, carrying the chosen track and the playlist JSON. Deleting removes the playlist from
 * shared preferences and finishes with RESULT_FIRST_USER, and back finishes with RESULT_CANCELED.
 */
package com.example.telnoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.telnoto.adapters.MusiqueAdapter;
import com.google.gson.Gson;
import com.telnoto.models.Musique;
import com.telnoto.models.Playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistDetailActivity extends AppCompatActivity {

    private RecyclerView musiquesRecycler;
    private LinearLayout emptyState;
    private MusiqueAdapter adapter;
    /**
     * Set by loadPlaylistData and not null after it: an empty list when the extra is missing,
     * parses to null or has no tracks.
     */
    private List<Musique> playlistMusiques;
    /**
     * Replaced by an empty Playlist when no usable JSON arrives, so later calls on it find an
     * object.
     */
    private Playlist playlist;
    private ImageButton backBtn, deletePlaylistBtn;
    private Button playAllBtn, shuffleBtn;
    private TextView playlistTitle, trackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        setupBackPressedCallback();
        initViews();
        loadPlaylistData();
        setupAdapter();
        updateUI();
    }

    private void setupBackPressedCallback() {
        // The system back gesture gives the same RESULT_CANCELED as the back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void initViews() {
        musiquesRecycler = findViewById(R.id.musiquesRecycler);
        emptyState = findViewById(R.id.emptyState);
        playlistTitle = findViewById(R.id.playlistTitle);
        trackCount = findViewById(R.id.trackCount);
        backBtn = findViewById(R.id.backBtn);
        playAllBtn = findViewById(R.id.playAllBtn);
        shuffleBtn = findViewById(R.id.shuffleBtn);
        deletePlaylistBtn = findViewById(R.id.deletePlaylistBtn);

        backBtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        playAllBtn.setOnClickListener(v -> playAllMusiques());
        shuffleBtn.setOnClickListener(v -> shufflePlay());
        deletePlaylistBtn.setOnClickListener(v -> deletePlaylist());
    }

    private void loadPlaylistData() {

        String playlistJson = getIntent().getStringExtra("playlist");
        if (playlistJson != null) {
            Gson gson = new Gson();
            playlist = gson.fromJson(playlistJson, Playlist.class);

            // A null result from parsing falls through to the same empty defaults as a missing
            // extra.
            if (playlist != null) {
                playlistMusiques = playlist.getTracks();
                if (playlistMusiques == null) {
                    playlistMusiques = new ArrayList<>();
                }
            } else {
                playlist = new Playlist();
                playlistMusiques = new ArrayList<>();
            }
        } else {
            playlist = new Playlist();
            playlistMusiques = new ArrayList<>();
        }
    }

    private void setupAdapter() {
        // A tap ends this screen through playMusique.
        adapter = new MusiqueAdapter(this, playlistMusiques, new MusiqueAdapter.OnMusiqueClickListener() {
            @Override
            public void onMusiqueClick(Musique musique) {
                playMusique(musique);
            }
        });

        musiquesRecycler.setLayoutManager(new LinearLayoutManager(this));
        musiquesRecycler.setAdapter(adapter);
    }

    private void updateUI() {
        if (playlist != null) {
            playlistTitle.setText(playlist.getName());
            // For example, 3 tracks show "3 morceaux".
            trackCount.setText(playlistMusiques.size() + " morceaux");
        }

        // An empty list shows the placeholder and disables both play buttons; their handlers also
        // check for emptiness.
        if (playlistMusiques.isEmpty()) {
            emptyState.setVisibility(View.VISIBLE);
            musiquesRecycler.setVisibility(View.GONE);
            playAllBtn.setEnabled(false);
            shuffleBtn.setEnabled(false);
        } else {
            emptyState.setVisibility(View.GONE);
            musiquesRecycler.setVisibility(View.VISIBLE);
            playAllBtn.setEnabled(true);
            shuffleBtn.setEnabled(true);
        }
    }

    private void playMusique(Musique musique) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("musique_to_play", musique);

        if (playlist != null) {
            // The whole playlist goes back as JSON so the caller can queue it, with its id to tell
            // which one.
            resultIntent.putExtra("play_all_playlist", new Gson().toJson(playlist));
            resultIntent.putExtra("current_playlist_id", playlist.getId());
        }

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void playAllMusiques() {
        if (playlistMusiques.isEmpty()) {
            Toast.makeText(this, "La playlist est vide", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent resultIntent = new Intent();

        // Play all starts at the first track in stored order, with shuffle_mode false.
        resultIntent.putExtra("musique_to_play", playlistMusiques.get(0));

        resultIntent.putExtra("play_all_playlist", new Gson().toJson(playlist));
        resultIntent.putExtra("shuffle_mode", false);
        resultIntent.putExtra("current_playlist_id", playlist.getId());

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void shufflePlay() {
        if (playlistMusiques.isEmpty()) {
            Toast.makeText(this, "La playlist est vide", Toast.LENGTH_SHORT).show();
            return;
        }

        // A copy is shuffled so the list the adapter shows keeps its order. Only the first track
        // is random; the playlist JSON is sent unshuffled and shuffle_mode true tells the caller.
        List<Musique> shuffled = new ArrayList<>(playlistMusiques);
        Collections.shuffle(shuffled);

        Intent resultIntent = new Intent();

        resultIntent.putExtra("musique_to_play", shuffled.get(0));

        resultIntent.putExtra("play_all_playlist", new Gson().toJson(playlist));
        resultIntent.putExtra("shuffle_mode", true);
        resultIntent.putExtra("current_playlist_id", playlist.getId());

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void deletePlaylist() {
        if (playlist == null) return;

        new AlertDialog.Builder(this)
                .setTitle("Supprimer la playlist")
                .setMessage("Êtes-vous sûr de vouloir supprimer \"" + playlist.getName() + "\" ?")
                .setPositiveButton("Supprimer", (dialog, which) -> {
                    // Storage is updated before finishing, and RESULT_FIRST_USER tells the caller
                    // this was a deletion rather than a play or a cancel.
                    deletePlaylistFromStorage();
                    Toast.makeText(this, "Playlist supprimée", Toast.LENGTH_SHORT).show();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("playlist_deleted", true);
                    setResult(RESULT_FIRST_USER, resultIntent);
                    finish();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void deletePlaylistFromStorage() {
        SharedPreferences playlistsPrefs = getSharedPreferences("playlists_prefs", MODE_PRIVATE);
        // The set from getStringSet must not be modified, so it is copied first.
        Set<String> playlistSet = new HashSet<>(playlistsPrefs.getStringSet("playlists_set", new HashSet<>()));

        Gson gson = new Gson();
        Set<String> updatedSet = new HashSet<>();

        // Keeps each stored entry whose id differs from this playlist's. Entries that fail to
        // parse or parse to null are dropped as well. For example, deleting B from entries A, B, C
        // leaves A and C.
        for (String playlistJson : playlistSet) {
            try {
                Playlist p = gson.fromJson(playlistJson, Playlist.class);
                if (p != null && !p.getId().equals(playlist.getId())) {
                    updatedSet.add(playlistJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = playlistsPrefs.edit();
        // A new set object is stored rather than the edited copy of the old one.
        editor.putStringSet("playlists_set", updatedSet);
        editor.apply();
    }
}
