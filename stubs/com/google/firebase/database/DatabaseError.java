// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database), which
// no registry serves. The local store never refuses a read or write, so none is made.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
