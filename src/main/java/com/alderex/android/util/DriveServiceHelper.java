package com.alderex.android.util;

import com.google.api.services.drive.Drive;

/**
 * Holds the signed-in Drive client for the screen that built it.
 */
public class DriveServiceHelper {
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }
}
