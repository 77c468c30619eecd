/*
 * Binds a list of Playlist objects to RecyclerView rows, each showing the playlist name. The
 * adapter keeps the caller's list reference itself, and getItemCount and onBindViewHolder read it
 * on every layout pass. updatePlaylists swaps that reference and redraws every row. The listener
 * passed to the constructor receives whichever Playlist the tapped row was bound to last.
 */
package com.example.telnoto.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.telnoto.R;
import com.telnoto.models.Playlist;

import java.util.List;

/**
 * One row per playlist, built from R.layout.item_playlist. A tap and a long press are handed to
 * the listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    /**
     * Held by reference, so a caller that edits this list in place must also notify the adapter. A
     * null list throws on the first size or get call.
     */
    private List<Playlist> playlists;
    private OnPlaylistClickListener listener;

    public interface OnPlaylistClickListener {
        void onPlaylistClick(Playlist playlist);

        void onPlaylistLongClick(Playlist playlist);
    }

    public PlaylistAdapter(List<Playlist> playlists, OnPlaylistClickListener listener) {
        this.playlists = playlists;
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every visible row with no per-item animation, so any size
     * change, reorder or edit is picked up.
     */
    public void updatePlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        holder.name.setText(playlist.getName());
        // Click listeners are set again on each bind because holders are recycled; each lambda
        // captures this position's Playlist, so a reused row reports the playlist it now shows.
        holder.itemView.setOnClickListener(v -> listener.onPlaylistClick(playlist));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onPlaylistLongClick(playlist);
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        public PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.playlistName);
        }
    }
}
