/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.custom;

public class FirebaseModelInputOutputOptions {
    public static class Builder {
        public Builder setInputFormat(int index, int type, int[] dims) {
            return this;
        }

        public Builder setOutputFormat(int index, int type, int[] dims) {
            return this;
        }

        public FirebaseModelInputOutputOptions build() {
            return new FirebaseModelInputOutputOptions();
        }
    }
}
