// Stand-in for the Firebase Realtime Database SDK, which no registry here serves; see FirebaseDatabase.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
