/*
 * Lets the user choose two storage destinations: a local folder through the system folder picker,
 * and a Google Drive folder through a separate picker activity. Both choices come back in
 * onActivityResult. It shows the folder name, saves the choice in the shared preferences held by
 * Global, and for the Drive folder also writes its id to the Firebase realtime database under the
 * current user. Each time the screen resumes it gets a Drive credential, from the last signed-in
 * account or from a silent sign-in, and then reads the current Drive folder's name on a background
 * thread so it can show it.
 */
package com.alderex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import com.alderex.android.util.DriveServiceHelper;
import com.alderex.android.util.SystemUtils;
import com.alderex.android.util.UriHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.Collections;

public class AlderexSelectStorage extends AppCompatActivity {

    DriveServiceHelper mDriveServiceHelper;

    /**
     * Tappable rows; each one opens one of the two folder pickers.
     */
    LinearLayout lnGGDrive, lnPhone, lnSdcard;
    /**
     * Labels for the chosen folders. The Drive label is set both from the picker result and from
     * the Drive lookup that runs on every resume.
     */
    TextView txtLocalFolderName, txtGGDriveFolderName;

    /**
     * Loaded in onCreate and used for the message of the dialog shown when the chosen local folder
     * cannot be written.
     */
    Typeface appFont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alderex_select_storage);
        // Slide-in animation for opening the screen; onPause plays the matching reverse pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appFont = ResourcesCompat.getFont(this, R.font.asap_regular);

        lnPhone = findViewById(R.id.ln_phone_row);
        lnGGDrive = findViewById(R.id.ln_ggdrive_row);
        txtLocalFolderName = findViewById(R.id.txt_local_folder_name);
        txtGGDriveFolderName = findViewById(R.id.txt_ggdrive_folder_name);

        // Shows a local folder saved earlier. The stored value is the tree URI string written by
        // onActivityResult, so it is turned back into a DocumentFile to get a readable path.
        if (Global.sharedPref.contains("storage_folder_path")) {
            String folderPath = Global.sharedPref.getString("storage_folder_path", "");
            DocumentFile dir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(folderPath));
            txtLocalFolderName.setText(UriHelper.getPath(getApplicationContext(), dir.getUri()));
        }

        lnGGDrive.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens the Drive folder picker. Its result comes back with request code 10002 and
                // carries "name" and "id" extras.
                Thread openGGFileThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(AlderexSelectStorage.this, ActivityOpenGGFile.class);
                        startActivityForResult(intent, 10002);
                    }
                });

                openGGFileThread.start();
            }
        });

        lnPhone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The system folder picker returns the chosen tree URI in the result data under
                // request code 10.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from either picker, so the Drive label is
        // refreshed whenever the screen comes back.
        silentSignInAndInit();
    }

    /**
     * Builds a credential limited to the drive.file scope for the signed-in account and passes it
     * to queryFolderName. It uses the cached last account when there is one. Otherwise it asks for
     * a silent sign-in; if that fails it only prints the stack trace and leaves the Drive label as
     * it was.
     */
    private void silentSignInAndInit() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signedInAccount == null) {
            GoogleSignIn
                    .getClient(this, signInOptions)
                    .silentSignIn()
                    .addOnCompleteListener(
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                GoogleSignInAccount account = task.getResult();

                                // The credential asks for the same single drive.file scope that
                                // the sign-in options request.
                                GoogleAccountCredential credential = GoogleAccountCredential
                                        .usingOAuth2(getApplicationContext(),
                                        Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                                credential.setSelectedAccount(account.getAccount());

                                queryFolderName(credential);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            e.printStackTrace();
                        }
                    });
        } else {
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(getApplicationContext(),
                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(signedInAccount.getAccount());

            queryFolderName(credential);
        }
    }

    /**
     * Builds a Drive client from the credential and fetches the metadata of the folder whose id is
     * in Global.ggDriveFolderID. The call blocks on the network, so it runs on a new thread. The
     * name is posted back through runOnUiThread because views may only be changed on the main
     * thread. An IOException leaves the label unchanged.
     */
    private void queryFolderName(final GoogleAccountCredential credential) {
        final com.google.api.services.drive.Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                new com.google.api.client.http.javanet.NetHttpTransport(),
                new com.google.api.client.json.gson.GsonFactory(),
                credential)
                .setApplicationName("Alderex")
                .build();

        Thread ggDriveQueryFolderName = new Thread(new Runnable() {
            public void run() {
                try {
                    final com.google.api.services.drive.model.File metaData = googleDriveService.files()
                            .get(Global.ggDriveFolderID)
                            .execute();

                    if (metaData != null) {
                        AlderexSelectStorage.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtGGDriveFolderName.setText(metaData.getName());
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ggDriveQueryFolderName.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Plays the reverse slide animation as the screen leaves.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen and returns to the one that opened it.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Drive picker result is accepted whenever data is present, whatever the resultCode.
        // Global is updated first, so the preference and the database both store the new id.
        if (requestCode == 10002 && data != null) {
            txtGGDriveFolderName.setText(data.getStringExtra("name"));
            Global.ggDriveFolderID = data.getStringExtra("id");

            SharedPreferences.Editor editor = Global.sharedPref.edit();
            editor.putString("drive_folder_id", Global.ggDriveFolderID);
            // commit writes the preference synchronously, before the database write starts.
            editor.commit();

            // Copies the folder id to Users/<userid>/drive_folder_id.
            FirebaseDatabase.getInstance().getReference("Users").child(Global.userid).child("drive_folder_id").setValue(Global.ggDriveFolderID);
        }

        // The local picker result is used only when the user confirmed a folder.
        if (resultCode == RESULT_OK && requestCode == 10) {
            Uri uri = data.getData();
            DocumentFile dir = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(uri.toString()));
            // Only a writable folder is saved. Otherwise the earlier choice and label stay in
            // place, and a dialog asks the user to pick another folder.
            if (dir.canWrite()) {
                txtLocalFolderName.setText(UriHelper.getPath(getApplicationContext(), uri));

                SharedPreferences.Editor editor = Global.sharedPref.edit();
                editor.putString("storage_folder_path", uri.toString());
                editor.commit();

            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.SharingDialogTheme);
                adb.setMessage(SystemUtils.typeface(appFont, "Alderex does not have write permission in this folder. Please choose another!"));
                adb.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.create().show();
            }
        }
    }
}
