/*
 * Uploads one media file per intent from local storage into a Google Drive folder. When the
 * account's free quota is too small, it first makes room by deleting the oldest non-favorite media
 * in that folder. onHandleIntent reads the folder id and file path, starts the work, then blocks
 * on a latch, because the work finishes on callbacks. After a silent sign-in, three steps run in
 * order on a single-thread executor: read the free quota, pick and delete files, then upload. Each
 * step receives the previous step's result. The local file is deleted only after Drive returns the
 * created file.
 */
package com.alderex.android;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlderexService extends IntentService {
    final static String TAG = "AlderexService";

    /**
     * One worker thread runs the three chained steps one after another, off the main thread. It is
     * shut down in onDestroy.
     */
    Executor mExecutor = Executors.newSingleThreadExecutor();

    final static int BUFFERSIZE = 512 * 1024;

    /** Set for each intent; onHandleIntent waits on it, so the service lives until the upload ends. */
    CountDownLatch uploadDone;

    public AlderexService() {
        super("AlderexService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // "folderid" is the Drive parent folder id; "filepath" is the local path of the file to
        // upload.
        String folderid = intent.getStringExtra("folderid");
        String filepath = intent.getStringExtra("filepath");

        // A new latch is made for each intent. IntentService handles intents one at a time, so the
        // field is not replaced while an earlier upload is still waiting.
        uploadDone = new CountDownLatch(1);
        uploadVideoToDrive(folderid, filepath);
        try {
            // Released either by the chain's completion listener or by the branch where silent
            // sign-in failed.
            uploadDone.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ExecutorService) mExecutor).shutdown();
    }

    /**
     * Signs in silently with the drive.file scope, builds a Drive client from the account, then
     * chains getSpace, checkFreeSpace and uploadToDrive on mExecutor.
     */
    private void uploadVideoToDrive(final String folderid, final String filePath) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestIdToken("YOUR_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();

        GoogleSignIn
                .getClient(this, signInOptions)
                .silentSignIn()
                .addOnCompleteListener(
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            GoogleSignInAccount account = task.getResult();

                            GoogleAccountCredential credential = GoogleAccountCredential
                                    .usingOAuth2(getApplicationContext(),
                                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                            credential.setSelectedAccount(account.getAccount());

                            final com.google.api.services.drive.Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                                    new com.google.api.client.http.javanet.NetHttpTransport(),
                                    new com.google.api.client.json.gson.GsonFactory(),
                                    credential)
                                    .setApplicationName("Alderex")
                                    .build();

                            // The same File object is used for the size checks, as the upload
                            // content, and for the final local delete.
                            final java.io.File uploadFile = new java.io.File(filePath);

                            // Free bytes are the quota limit minus the usage; only storageQuota is
                            // requested. For example, a limit of 15,000,000,000 and usage of
                            // 14,900,000,000 give 100,000,000.
                            Callable<Long> getSpace = new Callable<Long>() {
                                @Override
                                public Long call() throws Exception {
                                    com.google.api.services.drive.model.About about = googleDriveService.about().get().setFields("storageQuota").execute();
                                    long limit = about.getStorageQuota().getLimit();    //Total quota available
                                    long used = about.getStorageQuota().getUsage();     //Total used quota

                                    Log.e(TAG, "Limit: " + limit + " Used: " + used);

                                    return (limit - used);
                                }
                            };

                            // Returns -1 when the file already fits and 0 when it does not fit and
                            // deleting every non-favorite file would still not make room. Otherwise
                            // it returns the total size of the files deleted. A failure in getSpace
                            // is rethrown by task.getResult().
                            Continuation<Long, Long> checkFreeSpace = new Continuation<Long, Long>() {
                                @Override
                                public Long then(@NonNull Task<Long> task) throws Exception {
                                    // Starts at -1, which means the file fits. Any nonzero value
                                    // lets uploadToDrive go ahead.
                                    Long result = -1L;
                                    Long freespace = task.getResult();
                                    ArrayList<com.google.api.services.drive.model.File> deleteFiles = new ArrayList<>();
                                    Log.e(TAG, folderid + " File size " + uploadFile.length());

                                    // Check whether we have enough space for the upload file
                                    if (uploadFile.length() > freespace) {  // We don't have enough free space for the upload file
                                        // Let me find out some file to delete
                                        result = 0L;    // If there is no file to be delete, automatically we dont have enough space
                                        String nextPageToken = null;

                                        // Pages through the folder's video and image files that
                                        // are not in the trash, sorted by createdTime, so the
                                        // oldest are chosen first.
                                        do {    // Query file till we find out the file to be delete
                                            com.google.api.services.drive.Drive.Files.List listFiles = googleDriveService.files().list();
                                            listFiles.setSpaces("drive");
                                            listFiles.setQ("(mimeType contains 'video/' or mimeType contains 'image/') and '" + folderid + "' in parents and trashed=false");
                                            listFiles.setOrderBy("createdTime");
                                            // appProperties is needed for the favorite check, and
                                            // size is needed to add up the bytes that would be
                                            // freed.
                                            listFiles.setFields("nextPageToken, files(id, name, mimeType, size, appProperties)");
                                            listFiles.setPageToken(nextPageToken);

                                            Log.e(TAG, "Start query file list");

                                            com.google.api.services.drive.model.FileList queryResult = listFiles.execute();

                                            Log.e(TAG, "Query result " + queryResult.size());

                                            for (com.google.api.services.drive.model.File file : queryResult.getFiles()) {
                                                // A file is picked only when it has no "favorite"
                                                // key and space is still short. For example, with
                                                // 100 MB free, a 150 MB upload, and old files of 30,
                                                // 40 and 50 MB: 30 gives 130, still short, so 40 is
                                                // taken too; that gives 170, so the 50 MB file is
                                                // skipped and 70 MB is returned.
                                                if ((file.getAppProperties() == null || !file.getAppProperties().containsKey("favorite"))
                                                        && (result + freespace) < uploadFile.length()) {    // Not consider those with property favorite
                                                    deleteFiles.add(file);
                                                    result += file.getSize();
                                                }
                                            }

                                            // Stops paging once there is more than enough room. On
                                            // exact equality it keeps paging, but the check above
                                            // then adds no more files.
                                            if ((result + freespace) > uploadFile.length()) {
                                                break;
                                            }

                                            nextPageToken = queryResult.getNextPageToken();
                                        } while (nextPageToken != null);

                                        // When all the candidates together still leave too little
                                        // space, none is deleted and the upload is skipped.
                                        if ((result + freespace) < uploadFile.length()) {
                                            deleteFiles.clear();
                                            result = 0L;
                                        }
                                    }

                                    // Delete the files
                                    for (com.google.api.services.drive.model.File file : deleteFiles) {
                                        googleDriveService.files().delete(file.getId()).execute();
                                    }

                                    return result;
                                }
                            };

                            Continuation<Long, com.google.api.services.drive.model.File> uploadToDrive = new Continuation<Long, com.google.api.services.drive.model.File>() {
                                @Override
                                public com.google.api.services.drive.model.File then(@NonNull Task<Long> task) throws Exception {
                                    // Throws here if an earlier step failed, so that failure
                                    // carries through to the end of the chain.
                                    Long folderFreeSpace = task.getResult();

                                    // 0 means there is no room. Both -1 and a positive number of
                                    // freed bytes lead to the upload.
                                    if (folderFreeSpace != 0) { // Enough space for storing the upload file
                                        String mimeType;
                                        // The MIME type is chosen by extension: ".mp4" is sent as
                                        // video/mp4 and anything else as image/jpeg. Both match
                                        // the list query's filter, so this upload can be picked
                                        // for deletion in later runs.
                                        if (filePath.endsWith(".mp4")) {
                                            mimeType = "video/mp4";
                                        } else {
                                            mimeType = "image/jpeg";
                                        }

                                        com.google.api.services.drive.model.File googleapiFile = new com.google.api.services.drive.model.File()
                                                .setParents(Collections.singletonList(folderid)) // Folder ID
                                                .setMimeType(mimeType)
                                                .setName(Global.name.replace("_", "-") + "_" + filePath.substring(filePath.lastIndexOf("/") + 1));

                                        // Tags the upload with "device" set to Global.imei and
                                        // "seen" set to "false". It gets no "favorite" key, so it
                                        // stays a deletion candidate.
                                        Map<String, String> appProp = new HashMap<>();
                                        appProp.put("device", Global.imei);
                                        appProp.put("seen", "false");
                                        googleapiFile.setAppProperties(appProp);

                                        com.google.api.client.http.FileContent content = new com.google.api.client.http.FileContent(mimeType, uploadFile);

                                        // Uploads the whole file and blocks until Drive returns
                                        // the created file's metadata.
                                        return googleDriveService.files().create(googleapiFile, content).execute();
                                    }

                                    // With no room the chain still succeeds, with a null result,
                                    // so the local file is kept.
                                    return null;
                                }
                            };

                            Tasks
                                    .call(mExecutor, getSpace)
                                    .continueWith(mExecutor, checkFreeSpace)
                                    .continueWith(mExecutor, uploadToDrive)
                                    .addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
                                        @Override
                                        public void onSuccess(com.google.api.services.drive.model.File file) {
                                            // The local copy is removed only when Drive returned a
                                            // created file.
                                            if (file != null) {
                                                uploadFile.delete();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            e.printStackTrace();
                                        }
                                    })
                                    .addOnCompleteListener(new OnCompleteListener<com.google.api.services.drive.model.File>() {
                                        @Override
                                        public void onComplete(@NonNull Task<com.google.api.services.drive.model.File> upload) {
                                            // Runs after either success or failure, which lets
                                            // onHandleIntent return.
                                            uploadDone.countDown();
                                        }
                                    });
                        } else {
                            // A failed silent sign-in starts no chain, so the latch is released
                            // here instead.
                            uploadDone.countDown();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Only logs the error; the complete listener above has already released
                        // the latch for this task.
                        e.printStackTrace();
                    }
                });
    }
}
