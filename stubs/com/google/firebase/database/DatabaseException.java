// Part of the Firebase Realtime Database stand-in (com.google.firebase.database): thrown when a
// value cannot be turned into the asked class, as the real client does.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
