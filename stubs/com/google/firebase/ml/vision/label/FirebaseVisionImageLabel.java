/* Part of the stand-in for Firebase ML Kit vision (see FirebaseVision). */
package com.google.firebase.ml.vision.label;

public class FirebaseVisionImageLabel {
    private final String text;

    FirebaseVisionImageLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
