package com.alderex.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Turns a folder chosen through the system picker into a path a person can read, such as
 * /storage/emulated/0/DCIM/Alderex.
 */
public class UriHelper {
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String documentId;
        if (DocumentsContract.isTreeUri(uri)) documentId = DocumentsContract.getTreeDocumentId(uri);
        else if (DocumentsContract.isDocumentUri(context, uri)) documentId = DocumentsContract.getDocumentId(uri);
        else return uri.getPath();
        if (!EXTERNAL_STORAGE.equals(uri.getAuthority())) return uri.getPath();
        // External storage document ids are "<volume>:<path inside the volume>".
        String[] split = documentId.split(":", 2);
        String inside = split.length > 1 ? split[1] : "";
        String volume = "primary".equalsIgnoreCase(split[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + split[0];
        return inside.isEmpty() ? volume : volume + "/" + inside;
    }
}
