/*
 * Routes app start to the first real screen, then finishes itself so it never stays on the back
 * stack. On the login route the userMobile extra is null.
 */
package com.zenvanex.pollnest;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved session goes straight to Home; logging out clears it
        String userMobile = getSharedPreferences("PollNestSession", MODE_PRIVATE).getString("userMobile", null);
        Intent intent = new Intent(this, userMobile != null ? HomeActivity.class : LoginActivity.class);
        intent.putExtra("userMobile", userMobile);
        startActivity(intent);
        finish();
    }
}
