/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.common.modeldownload;

public class FirebaseModelManager {
    private static final FirebaseModelManager instance = new FirebaseModelManager();

    public static FirebaseModelManager getInstance() {
        return instance;
    }

    public boolean registerLocalModel(FirebaseLocalModel model) {
        return true;
    }
}
