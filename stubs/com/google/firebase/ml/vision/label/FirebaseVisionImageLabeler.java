/* Part of the stand-in for Firebase ML Kit vision (see FirebaseVision): no model, so no labels. */
package com.google.firebase.ml.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.Collections;
import java.util.List;

public class FirebaseVisionImageLabeler {

    public Task<List<FirebaseVisionImageLabel>> processImage(FirebaseVisionImage image) {
        return Tasks.forResult(Collections.<FirebaseVisionImageLabel>emptyList());
    }
}
