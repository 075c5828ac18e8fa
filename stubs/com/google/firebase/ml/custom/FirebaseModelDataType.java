/* Part of the stand-in for Firebase ML Kit custom models (see FirebaseModelInterpreter). */
package com.google.firebase.ml.custom;

public class FirebaseModelDataType {
    public static final int FLOAT32 = 1;
}
