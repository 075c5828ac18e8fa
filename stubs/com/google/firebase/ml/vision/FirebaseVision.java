/*
 * Stand-in for Firebase ML Kit vision (not served here, and nothing served runs its models): the
 * on-device image labeler returns the labels the run gives it, none by default.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.label.FirebaseVisionImageLabeler;

public class FirebaseVision {
    private static final FirebaseVision instance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return instance;
    }

    public FirebaseVisionImageLabeler getOnDeviceImageLabeler() {
        return new FirebaseVisionImageLabeler();
    }
}
