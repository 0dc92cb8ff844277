/*
 * Lets a member ask for a refund. onCreate reads users/<mobile> once into the user field and shows
 * its refundStatus. requestRefund then uses that snapshot to either refuse or set refundStatus to
 * "requested".
 */
package com.zenvanex.pollnest;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class RequestRefundActivity extends AppCompatActivity {

    private DatabaseReference userRef;
    /**
     * Snapshot from the one-time read. Taps that arrive before it, or when no record exists, are
     * ignored.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_refund);

        userRef = FirebaseDatabase.getInstance().getReference().child("users").child(getIntent().getStringExtra("userMobile"));
        TextView tvRefundStatus = findViewById(R.id.tvRefundStatus);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRequestRefund).setOnClickListener(v -> requestRefund());

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                user = snapshot.getValue(User.class);
                if (user != null) {
                    // A missing status is shown as "none".
                    tvRefundStatus.setText("Refund status: " + (user.refundStatus != null ? user.refundStatus : "none"));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void requestRefund() {
        if (user == null) return;
        // Checked before profile completeness, so a member who has already asked gets the
        // "already" message even with missing details.
        if ("requested".equals(user.refundStatus) || "refunded".equals(user.refundStatus)) {
            showToast("Your refund has already been " + user.refundStatus + ".");
        } else if (!user.isProfileComplete()) {
            showToast("Please complete your profile & bank details first, so the refund can be paid out.");
        } else {
            // Only the status field is written, leaving the rest of the record untouched. The
            // local user snapshot is not updated, but finish closes the screen right after.
            userRef.child("refundStatus").setValue("requested");
            showToast("Refund requested. Your account is locked while it is processed.");
            finish();
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
