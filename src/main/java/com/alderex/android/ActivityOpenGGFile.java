/*
 * Lets the user pick a Google Drive folder and returns it to the caller as the extras "name" and
 * "id". onCreate sets up an empty list. When a Google account is signed in, it builds a Drive
 * client for that account and lists the folders on a background thread. The results reach the UI
 * thread through runOnUiThread, are added to folders, and showFolders puts their names into the
 * adapter in the same order, so row i is folders.get(i). Tapping a row sets the result and
 * finishes.
 */
package com.alderex.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Drive folder picker: the signed-in user's folders, My Drive first. The chosen folder goes
 * back as the extras "name" and "id".
 */
public class ActivityOpenGGFile extends AppCompatActivity {
    private static final String TAG = "ActivityOpenGGFile";

    /**
     * Changed only on the UI thread, in the runOnUiThread block, and read by position in the click
     * listener, so its order must stay the order in which showFolders added names to the adapter.
     */
    private final List<File> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ProgressBar progressBar;
    private TextView txtEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_gg_file);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.choose_drive_folder);
        progressBar = findViewById(R.id.icon_loading);
        txtEmpty = findViewById(R.id.txt_empty);
        ListView listView = findViewById(R.id.list_view);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes folders directly, which holds because showFolders adds
                // one adapter entry per folder in list order and runs once per onCreate.
                File folder = folders.get(position);
                setResult(RESULT_OK, new Intent().putExtra("name", folder.getName()).putExtra("id", folder.getId()));
                finish();
            }
        });
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Without a signed-in account no Drive request is made: folders stays empty, so
        // showFolders only hides the spinner and shows the empty text.
        if (account == null) {
            showFolders();
            return;
        }
        // The Drive scope here is drive.file, which limits the listing to files the app can reach
        // under that scope, so folders made elsewhere in Drive may not appear.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        final Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setApplicationName("Alderex").build();
        // The Drive calls block on the network, which Android does not allow on the main thread,
        // so the listing runs on a plain thread and hands its result back at the end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> found = new ArrayList<>();
                // "root" is Drive's alias for My Drive, added before any request so it is first in
                // the list and still offered when the listing fails.
                found.add(new File().setId("root").setName(getString(R.string.my_drive)));
                try {
                    String pageToken = null;
                    // Pages through the results: the first request has a null token, and each
                    // later one passes the token of the page before, until a page comes back with
                    // no nextPageToken (three pages mean two follow-up tokens).
                    do {
                        // Asks only for folders that are not in the trash, sorted by name, and the
                        // fields mask trims each file to its id and name plus the paging token.
                        FileList page = drive.files().list().setSpaces("drive")
                                .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                                .setOrderBy("name").setFields("nextPageToken, files(id, name)").setPageToken(pageToken).execute();
                        found.addAll(page.getFiles());
                        pageToken = page.getNextPageToken();
                    } while (pageToken != null);
                } catch (IOException e) {
                    // After a failure, My Drive and any pages read before it are still shown,
                    // since the UI step below runs either way.
                    Log.e(TAG, "Listing Drive folders failed", e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // found is handed over only here on the UI thread, so folders and the
                        // adapter are never touched from the background thread.
                        folders.addAll(found);
                        showFolders();
                    }
                });
            }
        }).start();
    }

    private void showFolders() {
        progressBar.setVisibility(View.GONE);
        for (File folder : folders) adapter.add(folder.getName());
        txtEmpty.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
