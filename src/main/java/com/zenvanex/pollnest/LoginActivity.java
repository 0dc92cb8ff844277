/*
 * Signs an existing member in by mobile number and password. login reads the users/<mobile> node
 * once and compares the stored password with the typed one. On a match, startSession saves the
 * mobile number in the PollNestSession preferences and opens HomeActivity in a fresh task.
 * PaymentActivity reuses startSession after registration, so both routes leave the same session
 * behind.
 */
package com.zenvanex.pollnest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {

    private EditText etMobile, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.tvCreateAccount).setOnClickListener(v ->
                startActivity(new Intent(this, ChoosePlanActivity.class)));
    }

    private void login() {
        // The mobile number is trimmed because it becomes the database key. The password is used
        // exactly as typed, so surrounding spaces count.
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (mobile.isEmpty() || password.isEmpty()) {
            showToast("Please enter your mobile number and password");
            return;
        }

        // A single read, not a live listener: the check runs once per tap and does not fire again
        // when the record changes later.
        FirebaseDatabase.getInstance().getReference().child("users").child(mobile)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A missing node gives a null user, so an unknown number and a wrong
                        // password show the same message.
                        User user = snapshot.getValue(User.class);
                        if (user != null && password.equals(user.password)) {
                            startSession(LoginActivity.this, mobile);
                        } else {
                            showToast("Invalid mobile number or password");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        showToast("Login failed: " + error.getMessage());
                    }
                });
    }

    /** Saves the session that SplashActivity reads and opens Home in a new task. */
    static void startSession(Activity activity, String userMobile) {
        activity.getSharedPreferences("PollNestSession", MODE_PRIVATE).edit().putString("userMobile", userMobile).apply();
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("userMobile", userMobile);
        // CLEAR_TASK together with NEW_TASK drops the login or payment screens beneath Home, so
        // Back from Home cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
