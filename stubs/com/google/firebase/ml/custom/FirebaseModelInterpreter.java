/*
 * Stand-in for Firebase ML Kit custom models (not served here, and no TensorFlow Lite runs here): a
 * run fails, as it would on a phone without the model.
 */
package com.google.firebase.ml.custom;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;

public class FirebaseModelInterpreter {

    public static FirebaseModelInterpreter getInstance(FirebaseModelOptions options) {
        return new FirebaseModelInterpreter();
    }

    public Task<FirebaseModelOutputs> run(FirebaseModelInputs inputs, FirebaseModelInputOutputOptions options) {
        return Tasks.forException(new FirebaseMLException("No model interpreter on this device"));
    }
}
