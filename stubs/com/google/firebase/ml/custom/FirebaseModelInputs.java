/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.custom;

public class FirebaseModelInputs {
    public static class Builder {
        public Builder add(Object input) {
            return this;
        }

        public FirebaseModelInputs build() {
            return new FirebaseModelInputs();
        }
    }
}
