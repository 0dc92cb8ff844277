/*
 * Shows the member's referral code and lets them share it. onCreate reads users/<mobile> once and
 * takes the stored referralCode. When none is stored, it uses one generated by
 * User.generateReferralCode from the full name and mobile. shareCode sends that code through the
 * system share sheet.
 */
package com.zenvanex.pollnest;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ReferAndEarnActivity extends AppCompatActivity {

    /**
     * Null until the database read returns a user record; shareCode does nothing while it is null.
     */
    private String referralCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer_and_earn);

        String userMobile = getIntent().getStringExtra("userMobile");
        TextView tvReferralCode = findViewById(R.id.tvReferralCode);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnShare).setOnClickListener(v -> shareCode());

        FirebaseDatabase.getInstance().getReference().child("users").child(userMobile)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        User user = snapshot.getValue(User.class);
                        if (user != null) {
                            // A generated code is only displayed, not written back, so it is
                            // computed again on each visit until a code is stored.
                            referralCode = user.referralCode != null ? user.referralCode
                                    : User.generateReferralCode(user.fullName, userMobile);
                            tvReferralCode.setText(referralCode);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    private void shareCode() {
        if (referralCode == null) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, "Join PollNest, answer live polls and earn rewards! Use my referral code: " + referralCode);
        // createChooser asks the member to pick the target app each time.
        startActivity(Intent.createChooser(send, "Share your referral code"));
    }
}
