/* Part of the stand-in for Firebase ML Kit vision (see FirebaseVision): labels come from the run. */
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionImageLabeler {

    private static volatile String[] labels = new String[0];

    /** The run's part: the labels every later image gets. */
    public static void setLabels(String... texts) {
        labels = texts.clone();
    }

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        List<FirebaseVisionImageLabel> result = new ArrayList<>();
        for (String text : labels) result.add(new FirebaseVisionImageLabel(text));
        return Tasks.forResult(result);
    }
}
