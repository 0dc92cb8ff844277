/*
 * Shows the contact screen: the back icon closes it, and tapping the support address hands a
 * mailto URI, built from the support_email string resource, to whichever mail app handles
 * ACTION_SENDTO.
 */
package com.zenvanex.pollnest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvSupportEmail).setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)))));
    }
}
