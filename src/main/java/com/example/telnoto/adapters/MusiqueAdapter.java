/*
 * Shows a list of Musique records in a RecyclerView, building each row in code instead of
 * inflating a layout. onCreateViewHolder assembles a horizontal row holding a cover image and a
 * vertical title/artist column, then passes those child views straight to the view holder, so
 * binding never has to search for them. onBindViewHolder copies one record's title and artist into
 * the row, starts a Glide load for its cover and wires a click that passes the record to the
 * optional listener. The list given to the constructor is kept by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.example.telnoto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.telnoto.R;
import com.telnoto.models.Musique;

import java.util.List;

public class MusiqueAdapter extends RecyclerView.Adapter<MusiqueAdapter.MusiqueViewHolder> {

    private Context context;
    private List<Musique> musiques;
    private OnMusiqueClickListener listener;

    public interface OnMusiqueClickListener {
        void onMusiqueClick(Musique musique);
    }

    public MusiqueAdapter(Context context, List<Musique> musiques, OnMusiqueClickListener listener) {
        this.context = context;
        this.musiques = musiques;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MusiqueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 1. Créer le layout programmatique
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The padding, the 100x100 image size and the margins below are raw pixels, not dp, so
        // their physical size changes with screen density.
        itemLayout.setPadding(16, 16, 16, 16);
        itemLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // Définir explicitement la largeur
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemLayout.setLayoutParams(mainLayoutParams);
        itemLayout.setBackgroundColor(Color.WHITE);

        // 2. ImageView pour la pochette d'album
        ImageView pochetteImageView = new ImageView(context);
        pochetteImageView.setId(View.generateViewId());

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(100, 100);
        imageParams.setMargins(0, 0, 16, 0);
        pochetteImageView.setLayoutParams(imageParams);
        pochetteImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        itemLayout.addView(pochetteImageView);

        // 3. LinearLayout pour contenir le texte
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);

        // Spécifier la largeur pour le textLayout avec weight
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                0,  // Largeur 0 = utiliser weight
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f  // Weight = 1
        );
        // With zero width and weight 1, the text column takes whatever width the image and its
        // 16-pixel margin leave, so long text is cut short instead of widening the row.
        textLayout.setLayoutParams(textLayoutParams);

        // 4. Titre
        TextView titreTextView = new TextView(context);
        titreTextView.setId(View.generateViewId());
        titreTextView.setTextColor(Color.parseColor("#333333"));
        titreTextView.setTextSize(16);
        // A single line ending in an ellipsis keeps every row the same height whatever the title
        // length.
        titreTextView.setSingleLine(true);
        titreTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textLayout.addView(titreTextView);

        // 5. Artiste
        TextView artisteTextView = new TextView(context);
        artisteTextView.setId(View.generateViewId());
        artisteTextView.setTextColor(Color.parseColor("#666666"));
        artisteTextView.setTextSize(14);
        artisteTextView.setSingleLine(true);
        artisteTextView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textLayout.addView(artisteTextView);

        itemLayout.addView(textLayout);
        return new MusiqueViewHolder(itemLayout, pochetteImageView, titreTextView, artisteTextView);
    }

    @Override
    public void onBindViewHolder(@NonNull MusiqueViewHolder holder, int position) {
        // Text, cover and click handler are all set again on each bind because RecyclerView reuses
        // rows. Glide drops any earlier load into the recycled ImageView, and the launcher icon
        // shows while the cover loads.
        Musique musique = musiques.get(position);
        holder.titre.setText(musique.getTitre());
        holder.artiste.setText(musique.getArtiste());

        // Charger la pochette
        Glide.with(context)
                .load(musique.getPochette_album())
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.pochette);

        // Clic sur l'item
        holder.itemView.setOnClickListener(v -> {
            // The listener may be null, and then taps do nothing. The lambda captures the record
            // bound here, so the callback receives the song shown in the row.
            if (listener != null) {
                listener.onMusiqueClick(musique);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor makes this throw a NullPointerException.
        return musiques.size();
    }

    /**
     * Holds direct references to the row's image and text views, which onCreateViewHolder supplies
     * instead of looking them up by id.
     */
    public static class MusiqueViewHolder extends RecyclerView.ViewHolder {
        ImageView pochette;
        TextView titre, artiste;

        public MusiqueViewHolder(@NonNull View itemView, ImageView pochette, TextView titre, TextView artiste) {
            super(itemView);
            this.pochette = pochette;
            this.titre = titre;
            this.artiste = artiste;
        }
    }
}
