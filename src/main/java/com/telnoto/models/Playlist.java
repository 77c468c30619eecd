package com.telnoto.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, stored as Gson JSON in the "playlists_set" of playlists_prefs.
 * createdAt is epoch milliseconds as a decimal string.
 */
public class Playlist {
    private String id;
    private String name;
    private List<Musique> tracks = new ArrayList<>();
    private String createdAt;

    public Playlist() {
    }

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Musique> getTracks() {
        return tracks;
    }

    public void addTrack(Musique musique) {
        tracks.add(musique);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
