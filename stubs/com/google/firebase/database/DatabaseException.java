/* Part of the stand-in for the Firebase Realtime Database: the unchecked error it throws. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
