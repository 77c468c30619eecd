package com.telnoto.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of the web API, read by Gson with these field names. Two copies of a track are equal
 * when their ids are, so a track that came back from another screen or a playlist is found with
 * indexOf.
 */
public class Musique implements Parcelable {
    private String id;
    private String titre;
    private String artiste;
    private String fichier_audio;
    private String pochette_album;
    private boolean favorite;

    protected Musique(Parcel in) {
        id = in.readString();
        titre = in.readString();
        artiste = in.readString();
        fichier_audio = in.readString();
        pochette_album = in.readString();
        favorite = in.readByte() != 0;
    }

    public static final Creator<Musique> CREATOR = new Creator<Musique>() {
        @Override
        public Musique createFromParcel(Parcel in) {
            return new Musique(in);
        }

        @Override
        public Musique[] newArray(int size) {
            return new Musique[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(titre);
        dest.writeString(artiste);
        dest.writeString(fichier_audio);
        dest.writeString(pochette_album);
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getTitre() {
        return titre;
    }

    public String getArtiste() {
        return artiste;
    }

    public String getFichier_audio() {
        return fichier_audio;
    }

    public String getPochette_album() {
        return pochette_album;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Musique && Objects.equals(id, ((Musique) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
