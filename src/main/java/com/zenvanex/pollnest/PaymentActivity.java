/*
 * Registers a new member after payment. register checks the form, then reads users/<mobile> once
 * to refuse a number that already exists. Otherwise it writes a new User record built from the
 * form, the current month and the transaction reference, and signs the member in through
 * LoginActivity.startSession.
 */
package com.zenvanex.pollnest;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PaymentActivity extends AppCompatActivity {

    private EditText etFullName, etEmail, etMobile, etPassword, etUtr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        etFullName = findViewById(R.id.etFullName);
        etEmail = findViewById(R.id.etEmail);
        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        etUtr = findViewById(R.id.etUtr);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmitPayment).setOnClickListener(v -> register());
    }

    private void register() {
        String fullName = etFullName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString();
        String utr = etUtr.getText().toString().trim();

        // Every field must be non-empty. The checks stop at the first failure and show a single
        // toast.
        if (fullName.isEmpty() || email.isEmpty() || mobile.isEmpty() || password.isEmpty() || utr.isEmpty()) {
            showToast("Please fill in all the fields");
            return;
        }
        // The reference must be exactly 12 characters long: 12 passes, while 11 or 13 stop here
        // before any database read.
        if (utr.length() != 12) {
            showToast("Transaction ID must be 12 digits");
            return;
        }

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(mobile);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An existing node means the number is taken. Nothing is overwritten, and the user
                // is sent to log in instead.
                if (snapshot.exists()) {
                    showToast("This mobile number is already registered. Please log in.");
                    return;
                }
                // memberSince is the full month name and four-digit year, formatted in the device
                // locale.
                String memberSince = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date());
                // setValue is not awaited: the toast and the session start right away, before the
                // write is confirmed.
                userRef.setValue(new User(fullName, email, mobile, password, memberSince, "₹ 0", "Paid", utr));
                showToast("🎉 Registration submitted! Waiting for Admin verification.");
                LoginActivity.startSession(PaymentActivity.this, mobile);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showToast("Registration failed: " + error.getMessage());
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
