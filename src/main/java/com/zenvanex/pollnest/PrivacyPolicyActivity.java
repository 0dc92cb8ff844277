package com.zenvanex.pollnest;

import android.os.Bundle;
import android.widget.TextView;

/** The same numbered cards as the terms, read from the database node "privacy_policy". */
public class PrivacyPolicyActivity extends TermsConditionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tvTitle)).setText("Privacy Policy");
    }

    @Override
    protected String getNode() {
        return "privacy_policy";
    }
}
