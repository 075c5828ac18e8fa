/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.common.modeldownload;

public class FirebaseLocalModel {
    final String name;

    FirebaseLocalModel(String name) {
        this.name = name;
    }

    public static class Builder {
        private final String name;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setAssetFilePath(String path) {
            return this;
        }

        public FirebaseLocalModel build() {
            return new FirebaseLocalModel(name);
        }
    }
}
