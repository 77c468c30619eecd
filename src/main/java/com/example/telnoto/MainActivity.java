/*
 * Runs the music player screen. It fetches the track catalogue from the server, shows it in a
 * searchable list and plays tracks with one ExoPlayer, either from a completed copy in app storage
 * or by streaming while a background thread caches the file. List taps, buttons, notification
 * actions, media-session commands, returned activity results and the end of a track all lead into
 * jouerMusique, which sets currentIndex, prepares the player, starts MusicService and attaches a
 * per-track listener. Shared state is currentIndex into the displayed list, the optional playlist
 * queue and the shuffle and repeat flags; favourites, playlists, listened flags and the last
 * position live in SharedPreferences.
 */
package com.example.telnoto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.telnoto.adapters.MusiqueAdapter;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;
import com.telnoto.api.ApiClient;
import com.telnoto.api.ApiService;
import com.telnoto.models.Musique;
import com.telnoto.models.Playlist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    // UI
    private RecyclerView recyclerView;
    private EditText searchEditText;
    private ImageView miniAlbum;
    private TextView miniTitre, miniArtiste, tvCurrentTime, tvTotalTime;
    private ImageButton playPauseBtn, prevBtn, nextBtn, likeBtn,
            shuffleBtn, repeatBtn, downloadBtn, btnUser, btnPlaylist,
            addToPlaylistBtn, btnQuit;
    private SeekBar progressBar;
    private LinearLayout errorLayout;
    private Button retryBtn;
    private ProgressBar loadingIndicator;

    // Player
    private ExoPlayer exoPlayer;
    private Player.Listener trackListener;

    // Adapter/data
    private MusiqueAdapter adapter;
    /**
     * Full catalogue as last received from the server; the search filters from it but never
     * changes it.
     */
    private List<Musique> listeMusiques = new ArrayList<>();
    /**
     * Tracks currently shown. This same list object is handed to the adapter, so it is always
     * cleared and refilled in place rather than replaced, and every currentIndex lookup refers to
     * it.
     */
    private List<Musique> listeMusiquesAffichee = new ArrayList<>();

    // State
    private boolean isDarkMode = true;
    /**
     * Position of the current track in listeMusiquesAffichee, or -1 when no track is current or
     * the current one is hidden by the search; most actions return early, or start the first
     * track, on -1.
     */
    private int currentIndex = -1;
    private boolean isShuffle = false;
    private boolean isRepeat = false;
    /**
     * Set on the first successful catalogue load so that restorePlayerState runs once, not again
     * on reloads from the retry button or a network change.
     */
    private boolean playerStateRestored = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Temp files whose download is running, here or in MusicService, so that a second play of the
     * track starts none.
     */
    static final Set<String> DOWNLOADS = ConcurrentHashMap.newKeySet();

    // Handlers
    private Handler progressHandler = new Handler();
    /**
     * Created on the main thread's looper; it only carries the loading timeout posted by
     * jouerMusique, and onDestroy clears it.
     */
    private Handler loadingHandler = new Handler();
    private Handler backgroundHandler = new Handler();

    // Audio focus / session
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver notificationReceiver;

    // Timeouts / runnables
    private Runnable loadingTimeoutRunnable;
    private Runnable backgroundPauseRunnable;

    // SharedPreferences
    private SharedPreferences favoritesPrefs;
    private static final String PREFS_FAVORITES = "favorites_prefs";
    private static final String PREFS_MUSIC_CACHE = "musique_cache";

    // Playlist
    private List<Musique> currentPlaylist = new ArrayList<>();
    /**
     * True while next and previous walk currentPlaylist instead of the displayed list;
     * jouerMusique clears it when a track outside that playlist is played.
     */
    private boolean isPlayingFromPlaylist = false;
    private String currentPlaylistId;

    // Launchers
    private ActivityResultLauncher<Intent> playlistsLauncher;
    private ActivityResultLauncher<Intent> userProfileLauncher;

    // Request codes
    private static final int REQUEST_USER_PROFILE = 100;
    private static final int REQUEST_PLAYLISTS = 101;
    private static final int REQUEST_ADD_TO_PLAYLIST = 102;
    private static final int REQUEST_PLAYLIST_DETAIL = 103;

    // Background pause
    private static final long BACKGROUND_AUTO_PAUSE_MS = 120000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Opened once here because isFavorite and toggleFavorite read it on every track change and
        // tap.
        favoritesPrefs = getSharedPreferences(PREFS_FAVORITES, MODE_PRIVATE);

        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // behind the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The player must exist before the listeners, callbacks and the asynchronous catalogue
        // load below call into it.
        exoPlayer = new ExoPlayer.Builder(this).build();

        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // the launchers are registered in onCreate.
        setupActivityResultLaunchers();
        // Views are bound before the click, search and progress setups, which dereference them
        // immediately.
        initViews();
        setupClickListeners();
        setupSearch();
        setupProgressBar();
        chargerMusiques();

        // Activity-wide listener, never removed, that runs alongside the per-track listener added
        // by jouerMusique. At the end of a track it replays or advances; at READY and on every
        // play or pause change it refreshes the button icon and the notification.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // Repeat goes back through jouerMusique with the same displayed track, so the
                    // file is resolved again and the loading timeout restarts.
                    if (isRepeat && currentIndex != -1) {
                        jouerMusique(listeMusiquesAffichee.get(currentIndex));
                    } else {
                        playNext();
                    }
                } else if (playbackState == Player.STATE_READY) {
                    // Only reached for READY; buffering and idle states leave the icon and
                    // notification unchanged.
                    updatePlayPauseIcon();
                    if (currentIndex != -1) showNotificationSafe(listeMusiquesAffichee.get(currentIndex), exoPlayer.isPlaying());
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayPauseIcon();
                if (currentIndex != -1) showNotificationSafe(listeMusiquesAffichee.get(currentIndex), isPlaying);
            }
        });

        monitorNetwork();
        setupNotificationReceiver();
        setupMediaSession();
        setupAudioFocus();
        // restorePlayerState runs once the list has arrived, on the first successful load.
        setupBackPressedCallback();

    }

    /* ---------------- Activity result setup ---------------- */
    private void setupActivityResultLaunchers() {
        // Results from the playlists screen are sorted by result code in handlePlaylistsResult.
        playlistsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handlePlaylistsResult(result);
                    }
                }
        );

        // The profile screen's results go through handlePlaylistsResult too, so they are read with
        // the same extras: musique_to_play on RESULT_OK and add_to_playlist_id on
        // RESULT_FIRST_USER.
        userProfileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handlePlaylistsResult(result);
                    }
                }
        );
    }

    /**
     * RESULT_OK asks to play what the returned intent describes; RESULT_FIRST_USER carrying
     * add_to_playlist_id opens a picker to add a displayed track to that playlist. Any other code,
     * including a cancel, is ignored, as is a missing data intent.
     */
    private void handlePlaylistsResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                handlePlaylistData(data);
            }
        } else if (result.getResultCode() == RESULT_FIRST_USER) {
            Intent data = result.getData();
            if (data != null && data.hasExtra("add_to_playlist_id")) {
                String playlistId = data.getStringExtra("add_to_playlist_id");
                showAddToPlaylistDialog(playlistId);
            }
        }
    }

    /**
     * Plays the track returned under musique_to_play when the result is RESULT_OK; a null track is
     * dropped by jouerMusique's own check.
     */
    private void handleUserProfileResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.hasExtra("musique_to_play")) {
                Musique musique = data.getParcelableExtra("musique_to_play");
                jouerMusique(musique);
            }
        }
    }

    /**
     * Does nothing without musique_to_play. With play_all_playlist, the JSON is parsed by Gson
     * into a Playlist whose tracks become the next and previous queue, shuffled in place when
     * shuffle_mode is true.
     */
    private void handlePlaylistData(Intent data) {
        if (data.hasExtra("musique_to_play")) {
            Musique musique = data.getParcelableExtra("musique_to_play");

            if (data.hasExtra("play_all_playlist")) {
                String playlistJson = data.getStringExtra("play_all_playlist");
                Gson gson = new Gson();
                Playlist playlist = gson.fromJson(playlistJson, Playlist.class);

                if (playlist != null) {
                    currentPlaylist = playlist.getTracks();
                    isPlayingFromPlaylist = true;
                    currentPlaylistId = playlist.getId();

                    if (data.hasExtra("shuffle_mode") && data.getBooleanExtra("shuffle_mode", false)) {
                        Collections.shuffle(currentPlaylist);
                    }
                }
            }

            // Called after the queue is set so jouerMusique's membership check sees the new
            // playlist; if the chosen track's id is not in it, playlist mode is dropped at once.
            jouerMusique(musique);
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerMusiques);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchEditText = findViewById(R.id.searchBar);

        miniAlbum = findViewById(R.id.cover);
        miniTitre = findViewById(R.id.songTitle);
        miniArtiste = findViewById(R.id.songArtist);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);

        playPauseBtn = findViewById(R.id.playPauseBtn);
        prevBtn = findViewById(R.id.prevBtn);
        nextBtn = findViewById(R.id.nextBtn);
        likeBtn = findViewById(R.id.likeBtn);
        shuffleBtn = findViewById(R.id.shuffleBtn);
        repeatBtn = findViewById(R.id.repeatBtn);
        downloadBtn = findViewById(R.id.downloadBtn);

        progressBar = findViewById(R.id.progressBar);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        btnUser = findViewById(R.id.btnUser);
        btnPlaylist = findViewById(R.id.btnPlaylist);
        addToPlaylistBtn = findViewById(R.id.addToPlaylistBtn);
        errorLayout = findViewById(R.id.errorLayout);
        retryBtn = findViewById(R.id.retryBtn);
        btnQuit = findViewById(R.id.btnQuit);
    }

    private void setupClickListeners() {
        btnUser.setOnClickListener(v -> openUserProfile());
        btnPlaylist.setOnClickListener(v -> openPlaylists());
        addToPlaylistBtn.setOnClickListener(v -> addCurrentToPlaylist());
        // Retry hides the error panel and fetches the catalogue again; the panel returns only if
        // that request fails in onFailure.
        retryBtn.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            chargerMusiques();
        });
        playPauseBtn.setOnClickListener(v -> togglePlayPause());
        prevBtn.setOnClickListener(v -> playPrevious());
        nextBtn.setOnClickListener(v -> playNext());
        likeBtn.setOnClickListener(v -> toggleFavorite());
        shuffleBtn.setOnClickListener(v -> toggleShuffle());
        repeatBtn.setOnClickListener(v -> toggleRepeat());
        downloadBtn.setOnClickListener(v -> downloadCurrent());

        ImageButton btnEqualizer = findViewById(R.id.btnEqualizer);
        btnEqualizer.setOnClickListener(v -> openEqualizer());
        // Closes every activity of the task, then ends the whole process with status 0.
        btnQuit.setOnClickListener(v -> {
            finishAffinity();
            System.exit(0);
        });
    }

    /**
     * Sends a copy of the full catalogue, not the filtered one, as a parcelable list, so Musique
     * has to stay Parcelable.
     */
    private void openUserProfile() {
        Intent i = new Intent(this, UserProfileActivity.class);
        // ajouter les données nécessaires
        i.putParcelableArrayListExtra("all_musiques", new ArrayList<>(listeMusiques));
        userProfileLauncher.launch(i);
    }

    private void openPlaylists() {
        Intent intent = new Intent(this, PlaylistsActivity.class);
        playlistsLauncher.launch(intent);
    }

    /**
     * Receives the notification's action broadcasts; these action strings must match the intents
     * built in showNotification. Missing or unknown actions are ignored.
     */
    private void setupNotificationReceiver() {
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case "ACTION_PLAY_PAUSE":
                        togglePlayPause();
                        break;
                    case "ACTION_NEXT":
                        playNext();
                        break;
                    case "ACTION_PREV":
                        playPrevious();
                        break;
                    case "ACTION_CLOSE":
                        closeNotification();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PLAY_PAUSE");
        filter.addAction("ACTION_NEXT");
        filter.addAction("ACTION_PREV");
        filter.addAction("ACTION_CLOSE");

        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, filter);
        }

    }

    /**
     * Lets system media controls drive the same play, pause, next and previous paths as the
     * buttons; play and pause do nothing while currentIndex is -1. Its token is attached to the
     * notification's media style.
     */
    private void setupMediaSession() {
        mediaSession = new MediaSessionCompat(this, "TelnoToSession");
        mediaSession.setActive(true);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                if (currentIndex != -1) {
                    exoPlayer.play();
                    updatePlayPauseIcon();
                    showNotificationSafe(listeMusiquesAffichee.get(currentIndex), true);
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                if (currentIndex != -1) {
                    exoPlayer.pause();
                    updatePlayPauseIcon();
                    showNotificationSafe(listeMusiquesAffichee.get(currentIndex), false);
                }
            }

            @Override
            public void onSkipToNext() { super.onSkipToNext(); playNext(); }

            @Override
            public void onSkipToPrevious() { super.onSkipToPrevious(); playPrevious(); }
        });
    }


    /**
     * Builds the API 26+ focus request once; below API 26 focusRequest stays null and
     * requestAudioFocus uses the older listener form instead.
     */
    private void setupAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener((int focusChange) -> {
                        // Permanent and transient losses, including the can-duck case, all pause
                        // rather than lower the volume; regaining focus resumes whenever the
                        // player is not already playing.
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if (!exoPlayer.isPlaying()) exoPlayer.play();
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (exoPlayer.isPlaying()) exoPlayer.pause();
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                if (exoPlayer.isPlaying()) exoPlayer.pause();
                                break;
                        }
                    })
                    .build();
        }
    }


    /**
     * Wraps showNotification so any exception there, such as from the synchronous cover load, is
     * only logged and never breaks the player callbacks that call it.
     */
    private void showNotificationSafe(Musique musique, boolean isPlaying) {
        try { showNotification(musique, isPlaying); } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Needs a current track; the dialog that follows reads playlists from preferences, not from
     * currentPlaylist.
     */
    private void addCurrentToPlaylist() {
        if (currentIndex == -1) {
            Toast.makeText(this, "Aucune musique en cours", Toast.LENGTH_SHORT).show();
            return;
        }

        Musique currentMusique = listeMusiquesAffichee.get(currentIndex);
        showPlaylistSelectionDialog(currentMusique);
    }

    /**
     * Playlists are stored as a set of Gson JSON strings under playlists_set in playlists_prefs.
     * Entries that fail to parse are logged and left out, so the dialog lists only the playlists
     * that parsed.
     */
    private void showPlaylistSelectionDialog(Musique musique) {
        SharedPreferences prefs = getSharedPreferences("playlists_prefs", MODE_PRIVATE);
        Set<String> playlistSet = prefs.getStringSet("playlists_set", new HashSet<>());

        if (playlistSet.isEmpty()) {
            Toast.makeText(this, "Aucune playlist disponible", Toast.LENGTH_SHORT).show();
            return;
        }

        List<Playlist> playlists = new ArrayList<>();
        Gson gson = new Gson();

        for (String playlistJson : playlistSet) {
            try {
                Playlist playlist = gson.fromJson(playlistJson, Playlist.class);
                playlists.add(playlist);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Built from the parsed list, so dialog item i maps to playlists.get(i) and the which
        // index picks the matching playlist.
        String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getName();
        }

        new AlertDialog.Builder(this)
                .setTitle("Ajouter à la playlist")
                .setItems(playlistNames, (dialog, which) -> {
                    Playlist selectedPlaylist = playlists.get(which);
                    addMusiqueToPlaylist(selectedPlaylist, musique);
                })
                .show();
    }

    /**
     * Changes the freshly parsed copy and writes it back; playlist objects already held in memory,
     * such as currentPlaylist, are not updated.
     */
    private void addMusiqueToPlaylist(Playlist playlist, Musique musique) {
        playlist.addTrack(musique);
        savePlaylist(playlist);
        Toast.makeText(this, "Ajouté à \"" + playlist.getName() + "\"", Toast.LENGTH_SHORT).show();
    }

    /**
     * Upserts by id: every stored entry whose id matches is removed and the new JSON is added. The
     * set from getStringSet is copied first because the instance it returns must not be modified.
     * Entries that fail to parse are kept as they are.
     */
    private void savePlaylist(Playlist playlist) {
        SharedPreferences prefs = getSharedPreferences("playlists_prefs", MODE_PRIVATE);
        Set<String> playlistSet = new HashSet<>(prefs.getStringSet("playlists_set", new HashSet<>()));
        playlistSet.removeIf(json -> {
            try {
                Playlist p = new Gson().fromJson(json, Playlist.class);
                return p.getId().equals(playlist.getId());
            } catch (Exception e) { return false; }
        });

        String playlistJson = new Gson().toJson(playlist);
        playlistSet.add(playlistJson);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("playlists_set", playlistSet);
        editor.apply();
    }

    /**
     * Lets the user pick a displayed track for the playlist whose id came back from the playlists
     * screen; which indexes listeMusiquesAffichee because the labels come from getMusicNames over
     * that same list. If no stored playlist has the id, nothing is added.
     */
    private void showAddToPlaylistDialog(String playlistId) {
        new AlertDialog.Builder(this)
                .setTitle("Sélectionner une musique")
                .setItems(getMusicNames(), (dialog, which) -> {
                    Musique selectedMusique = listeMusiquesAffichee.get(which);

                    SharedPreferences prefs = getSharedPreferences("playlists_prefs", MODE_PRIVATE);
                    Set<String> playlistSet = prefs.getStringSet("playlists_set", new HashSet<>());

                    for (String playlistJson : playlistSet) {
                        Playlist playlist = new Gson().fromJson(playlistJson, Playlist.class);
                        if (playlist.getId().equals(playlistId)) {
                            addMusiqueToPlaylist(playlist, selectedMusique);
                            break;
                        }
                    }
                })
                .show();
    }

    /**
     * Labels follow displayed-list order as "Title - Artist"; a track titled Intro by Nova becomes
     * "Intro - Nova".
     */
    private String[] getMusicNames() {
        String[] names = new String[listeMusiquesAffichee.size()];
        for (int i = 0; i < listeMusiquesAffichee.size(); i++) {
            names[i] = listeMusiquesAffichee.get(i).getTitre() + " - " + listeMusiquesAffichee.get(i).getArtiste();
        }
        return names;
    }

    private void setupSearch() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The displayed list is cleared and refilled in place. currentIndex then points at
                // the current track in the filtered list, or is -1 when the search hides it.
                String query = s.toString().toLowerCase();
                Musique current = currentIndex != -1 ? listeMusiquesAffichee.get(currentIndex) : null;
                listeMusiquesAffichee.clear();
                // Matching is a case-insensitive substring test on title or artist: query "nov"
                // keeps a track by Nova. An empty query matches every track, so clearing the field
                // restores the full list.
                for (Musique m : listeMusiques) {
                    if (m.getTitre().toLowerCase().contains(query)
                            || m.getArtiste().toLowerCase().contains(query)) {
                        listeMusiquesAffichee.add(m);
                    }
                }
                currentIndex = listeMusiquesAffichee.indexOf(current);
                // Before the first successful load the adapter is still null; the refilled list is
                // then shown once chargerMusiques builds it.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetches the catalogue asynchronously through Retrofit, whose callbacks run on the main
     * thread on Android, so views are updated directly.
     */
    private void chargerMusiques() {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        apiService.getMusiques().enqueue(new Callback<List<Musique>>() {
            @Override
            public void onResponse(Call<List<Musique>> call, Response<List<Musique>> response) {
                // An HTTP error status or an empty body falls through with no message: lists,
                // adapter and views stay as they were. Only a transport or parsing failure reaches
                // onFailure and shows the error panel.
                if (response.isSuccessful() && response.body() != null) {
                    listeMusiques.clear();
                    listeMusiques.addAll(response.body());

                    // currentIndex follows the current track into the new list, or is -1 when the
                    // track is no longer there.
                    Musique current = currentIndex != -1 ? listeMusiquesAffichee.get(currentIndex) : null;
                    listeMusiquesAffichee.clear();
                    listeMusiquesAffichee.addAll(listeMusiques);
                    currentIndex = listeMusiquesAffichee.indexOf(current);

                    // A new adapter is built on every successful load, wired so that tapping a row
                    // calls jouerMusique with that row's track.
                    adapter = new MusiqueAdapter(MainActivity.this,listeMusiquesAffichee, MainActivity.this::jouerMusique);
                    recyclerView.setAdapter(adapter);
                    // restorePlayerState needs a list to index into, so it waits for the first
                    // load here rather than running in onCreate.
                    if (!playerStateRestored) {
                        playerStateRestored = true;
                        restorePlayerState();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Musique>> call, Throwable t) {
                // Hides the list and shows the error panel with its retry button; the network
                // callback can also bring the list back when a connection appears.
                t.printStackTrace();

                recyclerView.setVisibility(View.GONE);   // cacher la liste
                errorLayout.setVisibility(View.VISIBLE); // afficher l'erreur
            }

        });
    }

    private void jouerMusique(Musique musique) {
        if (musique == null) return;

        // A playlist queue stays active only while the requested track's id is in it; playing
        // anything else, for example a row tapped in the main list, drops the queue and its id.
        if (isPlayingFromPlaylist && currentPlaylist != null) {
            boolean isInPlaylist = false;
            for (Musique track : currentPlaylist) {
                if (track.getId().equals(musique.getId())) {
                    isInPlaylist = true;
                    break;
                }
            }
            if (!isInPlaylist) {
                isPlayingFromPlaylist = false;
                currentPlaylist = null;
                currentPlaylistId = null;
            }
        }

        // Found with List.indexOf, so by Musique.equals; a track not in the displayed list, such
        // as a playlist track hidden by the search, plays with currentIndex at -1.
        currentIndex = listeMusiquesAffichee.indexOf(musique);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The button stays disabled until the per-track listener sees READY, or the offline branch
        // below turns it back on.
        playPauseBtn.setEnabled(false);

        // Characters not allowed in file names become underscores, so "A/B: C?" gives "A_B_ C_".
        // Titles that clean to the same name share one cache file.
        String safeName = musique.getTitre().replaceAll("[\\\\/:*?\"<>|]", "_");
        File finalFile = new File(getFilesDir(), safeName + ".mp3");
        File tmpFile = new File(getFilesDir(), safeName + ".mp3.tmp");
        // The marker is written only after the temp file has been renamed, so a final file without
        // it counts as incomplete.
        File doneFlag = new File(getFilesDir(), safeName + ".done");

        boolean hasInternet = isNetworkAvailable();
        // Read before the new item replaces the old one, since afterwards the state no longer
        // tells whether the previous track had finished.
        boolean previousEnded = exoPlayer.getPlaybackState() == Player.STATE_ENDED;

        // The local copy is used only when both the final file and its marker exist.
        if (finalFile.exists() && doneFlag.exists()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(finalFile)));
        } else {
            // With a network, the track streams from its URL while a background copy is written
            // for later offline use. Without a network and without a complete cached copy, nothing
            // is prepared and the foreground service is not started.
            if (hasInternet) {
                exoPlayer.setMediaItem(MediaItem.fromUri(musique.getFichier_audio()));
                startSafeDownload(musique.getFichier_audio(), tmpFile, finalFile, doneFlag);
            } else {
                loadingIndicator.setVisibility(View.GONE);
                playPauseBtn.setEnabled(true);
                Toast.makeText(this, "Fichier hors-ligne incomplet, impossible de lire.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Reached on both the local and the streamed path; the service receives the track's title,
        // artist, audio URL and cover URL as extras.
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.putExtra("titre", musique.getTitre());
        serviceIntent.putExtra("artiste", musique.getArtiste());
        serviceIntent.putExtra("url", musique.getFichier_audio());
        serviceIntent.putExtra("pochette_url", musique.getPochette_album());
        ContextCompat.startForegroundService(this, serviceIntent);

        exoPlayer.prepare();

        // One timeout at a time: the previous track's pending timeout is cancelled before the new
        // one is posted.
        if (loadingTimeoutRunnable != null) loadingHandler.removeCallbacks(loadingTimeoutRunnable);
        loadingTimeoutRunnable = () -> {
            loadingIndicator.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        };
        // If READY has not arrived within 60000 ms, one minute, the spinner is hidden and the
        // error panel replaces the list.
        loadingHandler.postDelayed(loadingTimeoutRunnable, 60000);

        // Only the current track's listener stays. A track that has just ended keeps its listener
        // until that listener has flagged it as listened and removed itself.
        if (trackListener != null && !previousEnded) exoPlayer.removeListener(trackListener);
        // At READY it cancels the timeout, requests focus, starts playback, starts a time refresh
        // and posts the notification. At ENDED it unregisters itself and stores key plus
        // "_listened" as true in musique_cache, e.g. id_42_listened.
        trackListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    loadingHandler.removeCallbacks(loadingTimeoutRunnable);
                    loadingIndicator.setVisibility(View.GONE);
                    playPauseBtn.setEnabled(true);
                    requestAudioFocus();
                    // Playback starts right after focus is requested; the result of the request is
                    // not checked.
                    exoPlayer.play();
                    playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
                    // Each READY calls updateTime, which adds a 500 ms refresh loop on
                    // progressHandler; the loops run until onDestroy clears the handler.
                    updateTime();
                    showNotificationSafe(musique, true);

                } else if (state == Player.STATE_ENDED) {
                    exoPlayer.removeListener(this);
                    try {
                        SharedPreferences prefs = getSharedPreferences(PREFS_MUSIC_CACHE, MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        String key = getMusicKey(musique);
                        editor.putBoolean(key + "_listened", true);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        exoPlayer.addListener(trackListener);

        // Mini-player labels, cover and like icon are set before the player reports READY, so they
        // change as soon as a track is chosen.
        miniTitre.setText(musique.getTitre());
        miniArtiste.setText(musique.getArtiste());
        Glide.with(this).load(musique.getPochette_album()).into(miniAlbum);
        updateFavoriteIcon(isFavorite(musique));
    }


    /**
     * With no current track it starts the first displayed one, or shows a toast on an empty list.
     * Otherwise it flips play and pause, sets the icon and republishes the notification with the
     * player's state as read after the call.
     */
    private void togglePlayPause() {
        if (currentIndex == -1) {
            if (!listeMusiquesAffichee.isEmpty()) jouerMusique(listeMusiquesAffichee.get(0));
            else Toast.makeText(this, "Aucune musique chargée", Toast.LENGTH_SHORT).show();
            return;
        }
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
        } else {
            exoPlayer.play();
            playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
        }

        showNotificationSafe(listeMusiquesAffichee.get(currentIndex), exoPlayer.isPlaying());
    }

    /**
     * In playlist mode the next queue entry is found from the current track's id and wraps around:
     * at index 2 of 3 tracks, (2 + 1) % 3 = 0. When the current track is not in the queue, it
     * falls back to the displayed list.
     */
    private void playNext() {
        if (isPlayingFromPlaylist && currentPlaylist != null && !currentPlaylist.isEmpty()) {
            int currentIndexInPlaylist = findCurrentIndexInPlaylist();
            if (currentIndexInPlaylist != -1) {
                int nextIndex = (currentIndexInPlaylist + 1) % currentPlaylist.size();
                jouerMusique(currentPlaylist.get(nextIndex));
                return;
            }
        }

        if (listeMusiquesAffichee.isEmpty()) return;

        // Shuffle picks an index from 0 to size - 1 and may pick the same track again; otherwise
        // it wraps, so index 4 of 5 gives 0 and currentIndex -1 gives 0, the first track.
        currentIndex = isShuffle ?
                (int)(Math.random() * listeMusiquesAffichee.size()) :
                (currentIndex + 1) % listeMusiquesAffichee.size();

        jouerMusique(listeMusiquesAffichee.get(currentIndex));
        playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
    }

    private void playPrevious() {
        if (isPlayingFromPlaylist && currentPlaylist != null && !currentPlaylist.isEmpty()) {
            int currentIndexInPlaylist = findCurrentIndexInPlaylist();
            if (currentIndexInPlaylist != -1) {
                // Adding the size before the modulo keeps the result non-negative: index 0 of 3
                // gives (0 - 1 + 3) % 3 = 2, the last entry.
                int prevIndex = (currentIndexInPlaylist - 1 + currentPlaylist.size()) % currentPlaylist.size();
                jouerMusique(currentPlaylist.get(prevIndex));
                return;
            }
        }

        if (listeMusiquesAffichee.isEmpty()) return;

        // Same wrap over the displayed list, ignoring shuffle: index 0 of 5 gives 4, and
        // currentIndex -1 with 5 tracks gives 3.
        currentIndex = (currentIndex - 1 + listeMusiquesAffichee.size()) % listeMusiquesAffichee.size();
        jouerMusique(listeMusiquesAffichee.get(currentIndex));
        playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
    }

    /**
     * Maps the displayed current track to its position in currentPlaylist by id; -1 when nothing
     * is current or the track is absent, which sends the caller on to the displayed list.
     */
    private int findCurrentIndexInPlaylist() {
        if (currentPlaylist == null || currentIndex == -1) return -1;

        Musique currentMusique = listeMusiquesAffichee.get(currentIndex);
        for (int i = 0; i < currentPlaylist.size(); i++) {
            if (currentPlaylist.get(i).getId().equals(currentMusique.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the system audio-effect panel bound to the player's audio session; an id of 0 is
     * treated as no session yet. When no app handles the intent, the launch throws and a toast
     * explains it.
     */
    private void openEqualizer() {
        if (exoPlayer == null) return;

        int sessionId = exoPlayer.getAudioSessionId();

        if (sessionId == 0) {
            Toast.makeText(this, "Impossible d'ouvrir l'égaliseur", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);

            startActivityForResult(intent, 0);

        } catch (Exception e) {
            Toast.makeText(this, "Aucun égaliseur disponible sur cet appareil",
                    Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Télécharge dans un fichier temporaire, le renomme une fois complet puis crée le marqueur .done
    private void startSafeDownload(String urlString, File tmpFile, File finalFile, File doneFlag) {
        // A complete copy needs no download.
        if (doneFlag.exists() && finalFile.exists()) return;
        // A temp file that another thread is still writing is left to it.
        if (!DOWNLOADS.add(tmpFile.getPath())) return;
        // A temp file left here is not in the shared set, so no thread is writing it; it is
        // deleted before a fresh copy starts.
        if (tmpFile.exists() && !finalFile.exists()) tmpFile.delete();

        // The transfer runs on a plain thread so the main thread never waits on the network;
        // nothing joins or cancels it.
        new Thread(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // 15 seconds to connect and 20 seconds without data between reads before an
                // exception ends the copy.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any status outside 200 to 299 returns without writing: 404 / 100 is 4. The
                // finally block still releases the set entry.
                if (responseCode / 100 != 2) return;
                input = connection.getInputStream();
                output = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
                output.flush();
                output.close();
                input.close();
                // The old final file is replaced only after the temp copy is complete, and the
                // marker is written only if the rename worked; without a marker the next play
                // streams and downloads again.
                if (tmpFile.exists()) {
                    if (finalFile.exists()) finalFile.delete();
                    boolean renamed = tmpFile.renameTo(finalFile);
                    if (renamed) {
                        FileOutputStream fos = new FileOutputStream(doneFlag);
                        fos.write("done".getBytes());
                        fos.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try { if (output != null) output.close(); if (input != null) input.close(); if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
                // Released after success, an error status or an exception alike, so a later play
                // can try again.
                DOWNLOADS.remove(tmpFile.getPath());
            }
        }).start();
    }

    /**
     * Below API 26 it uses the older stream-based request with an inline listener that reacts to
     * focus changes the same way as the prebuilt request.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN: if (!exoPlayer.isPlaying()) exoPlayer.play(); break;
                    case AudioManager.AUDIOFOCUS_LOSS: if (exoPlayer.isPlaying()) exoPlayer.pause(); break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: if (exoPlayer.isPlaying()) exoPlayer.pause(); break;
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Only checks that an active network exists, not that it actually reaches the server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        return n != null;
    }

    /**
     * Does nothing when no track is current, leaving the icon as it was.
     */
    private void updatePlayPauseIcon() {
        if (currentIndex == -1) return;
        if (exoPlayer.isPlaying()) playPauseBtn.setImageResource(android.R.drawable.ic_media_pause);
        else playPauseBtn.setImageResource(android.R.drawable.ic_media_play);
    }


    /**
     * The channel is created on every call; creating an existing channel id again leaves its
     * importance unchanged. A null track posts nothing.
     */
    private void showNotification(Musique musique, boolean isPlaying) {
        if (musique == null) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("music_channel", "Lecture Musique", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Notifications de lecture musique");
            if (manager != null) manager.createNotificationChannel(channel);
        }

        Bitmap pochette = null;
        // Glide's submit().get() loads the cover at 256 by 256 pixels and blocks the calling
        // thread until done; on failure the large icon stays null.
        try { pochette = Glide.with(this).asBitmap().load(musique.getPochette_album()).submit(256, 256).get(); }
        catch (Exception e) { e.printStackTrace(); }

        // Each action gets its own broadcast intent and request code, 1 to 4, so the four
        // PendingIntents stay distinct; FLAG_IMMUTABLE is required from API 31.
        PendingIntent playPauseIntent = PendingIntent.getBroadcast(this, 1, new Intent("ACTION_PLAY_PAUSE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent nextIntent = PendingIntent.getBroadcast(this, 2, new Intent("ACTION_NEXT"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent prevIntent = PendingIntent.getBroadcast(this, 3, new Intent("ACTION_PREV"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 4, new Intent("ACTION_CLOSE"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Tapping the notification brings this activity back; CLEAR_TOP with SINGLE_TOP reuses the
        // running instance instead of stacking a new one.
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 5, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int playPauseIcon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;

        // Compact view shows actions 0, 1 and 2, meaning previous, play or pause, and next; close
        // appears only when expanded. setOnlyAlertOnce keeps the frequent updates silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "music_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(musique.getTitre())
                .setContentText(musique.getArtiste())
                .setLargeIcon(pochette)
                .addAction(R.drawable.ic_skip_previous, "Précédent", prevIntent)
                .addAction(playPauseIcon, isPlaying ? "Pause" : "Lecture", playPauseIntent)
                .addAction(R.drawable.ic_skip_next, "Suivant", nextIntent)
                .addAction(R.drawable.ic_close, "Fermer", closeIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
                        .setShowActionsInCompactView(0, 1, 2))
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPendingIntent)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Fixed id 1, so each call replaces the same notification and closeNotification cancels
        // it.
        if (manager != null) manager.notify(1, builder.build());
    }

    private void closeNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(1);
    }

    /**
     * Key for favourites and listened flags: "id_" plus the id when present, so id 42 gives
     * "id_42", otherwise "title_" plus the title. Changing this format would leave stored
     * favourites unmatched.
     */
    private String getMusicKey(Musique musique) {
        try { if (musique.getId() != null) return "id_" + musique.getId(); } catch (Exception ignored) {}
        return "title_" + musique.getTitre();
    }

    /**
     * Read-only check against the stored set; jouerMusique uses it to pick the like icon for the
     * new track.
     */
    private boolean isFavorite(Musique musique) {
        Set<String> favorites = favoritesPrefs.getStringSet("favorites_set", new HashSet<>());
        return favorites.contains(getMusicKey(musique));
    }

    /**
     * The stored set is copied before editing because the instance from getStringSet must not be
     * modified. Alpha and tint show the new state here; the icon image itself is set by
     * updateFavoriteIcon when a track starts.
     */
    private void toggleFavorite() {
        if (currentIndex == -1) return;
        Musique musique = listeMusiquesAffichee.get(currentIndex);

        Set<String> favorites = new HashSet<>(favoritesPrefs.getStringSet("favorites_set", new HashSet<>()));

        String key = getMusicKey(musique);
        boolean isFavoriteNow;

        if (favorites.contains(key)) {
            favorites.remove(key);
            isFavoriteNow = false;
            likeBtn.setAlpha(0.5f);
            likeBtn.setColorFilter(getResources().getColor(R.color.white));
            Toast.makeText(this, "Retiré des favoris", Toast.LENGTH_SHORT).show();
        } else {
            favorites.add(key);
            isFavoriteNow = true;
            likeBtn.setAlpha(1.0f);
            likeBtn.setColorFilter(getResources().getColor(R.color.green_spotify));
            Toast.makeText(this, "Ajouté aux favoris", Toast.LENGTH_SHORT).show();
        }

        SharedPreferences.Editor editor = favoritesPrefs.edit();
        editor.putStringSet("favorites_set", favorites);
        editor.apply();

        // Mirrors the flag onto the track object before the row at currentIndex is redrawn.
        musique.setFavorite(isFavoriteNow);

        if (adapter != null) {
            adapter.notifyItemChanged(currentIndex);
        }
    }


    private void updateFavoriteIcon(boolean liked) {
        likeBtn.setImageResource(liked ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
    }

    /**
     * Only affects playNext over the displayed list; playlist order is fixed when the queue is
     * built.
     */
    private void toggleShuffle() {
        isShuffle = !isShuffle;
        if (isShuffle) {
            shuffleBtn.setAlpha(1.0f);
            shuffleBtn.setColorFilter(getResources().getColor(R.color.green_spotify));
            Toast.makeText(this, "Shuffle activé", Toast.LENGTH_SHORT).show();
        } else {
            shuffleBtn.setAlpha(0.5f);
            shuffleBtn.setColorFilter(getResources().getColor(R.color.white));
            Toast.makeText(this, "Shuffle désactivé", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Read by the activity-wide listener when a track ends, which then replays the current
     * displayed track.
     */
    private void toggleRepeat() {
        isRepeat = !isRepeat;
        if (isRepeat) {
            repeatBtn.setAlpha(1.0f);
            repeatBtn.setColorFilter(getResources().getColor(R.color.green_spotify));
            Toast.makeText(this, "Repeat activé", Toast.LENGTH_SHORT).show();
        } else {
            repeatBtn.setAlpha(0.5f);
            repeatBtn.setColorFilter(getResources().getColor(R.color.white));
            Toast.makeText(this, "Repeat désactivé", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves a public copy to the Downloads folder through DownloadManager, separate from the
     * private cache used for playback. Before API 29 write permission is requested first, and that
     * tap starts no download.
     */
    private void downloadCurrent() {
        if (currentIndex == -1) return;
        Musique musique = listeMusiquesAffichee.get(currentIndex);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return;
        }
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(musique.getFichier_audio());
        // Same character replacement as the cache names in jouerMusique.
        String fileName = musique.getTitre().replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3";
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle(musique.getTitre());
        req.setDescription("Téléchargement en cours...");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        dm.enqueue(req);
        Toast.makeText(this, "Téléchargement de " + musique.getTitre(), Toast.LENGTH_SHORT).show();
    }

    /**
     * A 500 ms loop refreshes the times and the bar from the start; nothing changes while the
     * duration is unknown, that is not positive.
     */
    private void setupProgressBar() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null && exoPlayer.getDuration() > 0) {
                    long position = exoPlayer.getCurrentPosition();
                    long duration = exoPlayer.getDuration();
                    tvCurrentTime.setText(formatTime(position));
                    tvTotalTime.setText(formatTime(duration));
                    // The bar holds a percentage: 90000 ms into a 180000 ms track gives 50.
                    int progress = (int) ((position * 100) / duration);
                    progressBar.setProgress(progress);
                }
                progressHandler.postDelayed(this, 500);
            }
        }, 0);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && exoPlayer.getDuration() > 0) {
                    // A drag converts back: 25 on a 200000 ms track seeks to 50000 ms. The
                    // fromUser check ignores the loop's own setProgress calls.
                    long newPosition = (exoPlayer.getDuration() * progress) / 100;
                    exoPlayer.seekTo(newPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Minutes are not capped at 60: 125000 ms gives "2:05" and 3725000 ms gives "62:05".
     */
    private String formatTime(long millis) {
        int seconds = (int) (millis / 1000);
        int minutes = seconds / 60;
        seconds %= 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Same refresh as the loop in setupProgressBar, started once more on every call.
     */
    private void updateTime() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (exoPlayer != null && exoPlayer.getDuration() > 0) {
                    long position = exoPlayer.getCurrentPosition();
                    long duration = exoPlayer.getDuration();
                    tvCurrentTime.setText(formatTime(position));
                    tvTotalTime.setText(formatTime(duration));
                    progressBar.setProgress((int) ((position * 100) / duration));
                }
                progressHandler.postDelayed(this, 500);
            }
        }, 0);
    }

    /**
     * Network callbacks arrive off the main thread, hence runOnUiThread. onAvailable also fires
     * right after registration when a network is already up, so the toast can appear at launch.
     */
    private void monitorNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder().build();
        // Kept in networkCallback so onDestroy can unregister it.
        cm.registerNetworkCallback(request, networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "Connexion rétablie", Toast.LENGTH_SHORT).show();
                    if (errorLayout.getVisibility() == View.VISIBLE) {
                        errorLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Recovery runs only while the error panel shows: it replays the current
                        // track if it is not playing, otherwise it reloads the catalogue.
                        if (currentIndex != -1 && !exoPlayer.isPlaying()) {
                            jouerMusique(listeMusiquesAffichee.get(currentIndex));
                        } else {
                            chargerMusiques();
                        }
                    }
                });
            }
            @Override public void onLost(Network network) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Connexion perdue", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Stores the displayed-list index, position and play state under player_state; skipped when no
     * track is current, so the previous save stays.
     */
    private void savePlayerState() {
        if (currentIndex == -1) return;

        SharedPreferences prefs = getSharedPreferences("player_state", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("current_index", currentIndex);
        editor.putLong("current_position", exoPlayer.getCurrentPosition());
        editor.putBoolean("is_playing", exoPlayer.isPlaying());
        editor.apply();
    }

    /**
     * Back saves the player state and then finishes the activity in place of the default handling.
     */
    private void setupBackPressedCallback() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                savePlayerState();
                finish();
            }
        });
    }


    /**
     * Applies the saved index to the list just loaded when it is within bounds; a missing save
     * reads as -1 and restores nothing.
     */
    private void restorePlayerState() {
        SharedPreferences prefs = getSharedPreferences("player_state", MODE_PRIVATE);
        int savedIndex = prefs.getInt("current_index", -1);
        long savedPosition = prefs.getLong("current_position", 0);
        boolean wasPlaying = prefs.getBoolean("is_playing", false);

        if (savedIndex != -1 && savedIndex < listeMusiquesAffichee.size()) {
            currentIndex = savedIndex;
            Musique musique = listeMusiquesAffichee.get(currentIndex);

            // Streams from the track's URL and seeks to the saved position; unlike jouerMusique it
            // uses no cached file, starts no service and adds no per-track listener or timeout.
            exoPlayer.clearMediaItems();
            exoPlayer.setMediaItem(MediaItem.fromUri(musique.getFichier_audio()));
            exoPlayer.prepare();
            exoPlayer.seekTo(savedPosition);

            miniTitre.setText(musique.getTitre());
            miniArtiste.setText(musique.getArtiste());
            Glide.with(this).load(musique.getPochette_album()).into(miniAlbum);

            if (wasPlaying) {
                exoPlayer.play();
            } else {
                exoPlayer.pause();
            }
            updatePlayPauseIcon();
        }
    }


    /**
     * Saves whenever the screen leaves view, covering exits other than the back button.
     */
    @Override protected void onStop() {
        super.onStop();
        savePlayerState();
    }
    @Override protected void onStart() {
        super.onStart();
        if (backgroundPauseRunnable != null) backgroundHandler.removeCallbacks(backgroundPauseRunnable);
    }
    /**
     * Clears every handler loop and timeout first so no runnable touches the released player, then
     * releases the player and session, unregisters the receiver and network callback, and removes
     * the notification.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        progressHandler.removeCallbacksAndMessages(null);
        loadingHandler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) exoPlayer.release();
        if (notificationReceiver != null) unregisterReceiver(notificationReceiver);
        if (mediaSession != null) mediaSession.release();
        if (networkCallback != null) ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        closeNotification();
    }
}
