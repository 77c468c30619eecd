/*
 * Declares a Retrofit GET of musiques.php, relative to the base URL, returning a Musique list.
 */
package com.telnoto.api;

import com.telnoto.models.Musique;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {
    @GET("musiques.php")
    Call<List<Musique>> getMusiques();
}
