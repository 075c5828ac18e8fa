/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.custom;

public class FirebaseModelOptions {
    public static class Builder {
        public Builder setLocalModelName(String name) {
            return this;
        }

        public FirebaseModelOptions build() {
            return new FirebaseModelOptions();
        }
    }
}
