// Stand-in for the Firebase Realtime Database SDK, which no registry here serves; see FirebaseDatabase.
// The in-memory tree never refuses a read, so nothing raises an error; listeners still name the type.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
