/*
 * Builds the paid plan screen: onCreate inflates the layout, fills four feature rows through
 * setupFeature with an icon, text and tint each, then sets the proceed button to open
 * PaymentActivity and the back icon to close the screen.
 */
package com.zenvanex.pollnest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChoosePlanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and
        // setupFeature fails.
        setContentView(R.layout.activity_choose_plan);

        // FEATURE 1 — Earn
        setupFeature(
                findViewById(R.id.featurePaidEarn),
                R.drawable.ic_rupee,
                getString(R.string.paid_feature_earn),
                android.R.color.holo_green_light
        );

        // FEATURE 2 — Ads
        setupFeature(
                findViewById(R.id.featurePaidAds),
                R.drawable.ic_ads,
                getString(R.string.paid_feature_ads),
                android.R.color.holo_green_light
        );

        // FEATURE 3 — Surveys
        setupFeature(
                findViewById(R.id.featurePaidSurveys),
                R.drawable.ic_survey,
                getString(R.string.paid_feature_surveys),
                R.color.brand_blue
        );

        // FEATURE 4 — Lifetime
        setupFeature(
                findViewById(R.id.featurePaidLifetime),
                R.drawable.ic_shield_check,
                getString(R.string.paid_feature_lifetime),
                android.R.color.holo_orange_light
        );

        // ACTION BUTTONS
        findViewById(R.id.btnProceedPaid).setOnClickListener(v -> {
            Intent intent = new Intent(this, PaymentActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }

    /**
     * Lookups run inside the given row, so all four rows can reuse the same child ids
     * ivFeatureIcon and tvFeatureText.
     */
    private void setupFeature(
            View view,
            int iconRes,
            String text,
            int colorRes
    ) {

        ImageView icon = view.findViewById(R.id.ivFeatureIcon);
        TextView tvText = view.findViewById(R.id.tvFeatureText);

        icon.setImageResource(iconRes);
        // The resource id is resolved to an actual color first; passed directly it would be read
        // as a raw ARGB value.
        icon.setColorFilter(getResources().getColor(colorRes));

        tvText.setText(text);
    }

}
