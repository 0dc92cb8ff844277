package com.zenvanex.pollnest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/** Writes and reads the database as the admin does in its console; each test starts with an empty one. */
final class TestData {
    static final String MOBILE = "9876543210";

    static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A member with complete bank details and the given payment status. */
    static User member(String paymentStatus) {
        User user = new User("Asha Rao", "asha@example.com", MOBILE, "secret", "January 2026", "₹ 50.00", "Paid", "123456789012");
        user.paymentStatus = paymentStatus;
        user.address = "12 MG Road, Pune";
        user.bankName = "State Bank";
        user.ifscCode = "SBIN0001234";
        user.accountNumber = "001122334455";
        user.surveysCompleted = 3;
        db().child("users").child(MOBILE).setValue(user);
        idle();
        return user;
    }

    static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
        idle();
        return result[0];
    }

    /** The first view of the type under root, for views that the code makes without an id. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private TestData() {}
}
