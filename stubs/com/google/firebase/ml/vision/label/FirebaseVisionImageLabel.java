/* Part of the stand-in for Firebase ML Kit vision (see FirebaseVision): none is made, as the labeler finds none. */
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private FirebaseVisionImageLabel() {
    }

    public String getText() {
        return "";
    }
}
