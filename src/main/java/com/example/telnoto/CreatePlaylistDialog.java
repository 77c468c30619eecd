package com.example.telnoto;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for a playlist name. Create hands the typed name to the listener and closes; an empty name
 * is refused on the field. Cancel closes.
 */
public class CreatePlaylistDialog extends Dialog {

    public interface OnPlaylistNameListener {
        void onPlaylistName(String name);
    }

    private final OnPlaylistNameListener listener;

    public CreatePlaylistDialog(Context context, OnPlaylistNameListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_playlist);

        EditText nameInput = findViewById(R.id.playlistNameInput);
        findViewById(R.id.createBtn).setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                nameInput.setError("Entrez un nom");
                return;
            }
            listener.onPlaylistName(name);
            dismiss();
        });
        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
    }
}
