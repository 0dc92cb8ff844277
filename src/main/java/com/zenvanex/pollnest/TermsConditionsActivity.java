/*
 * Shows a numbered list of text cards read live from one Realtime Database node, chosen by getNode
 * so a subclass can point the same screen at another node. onCreate binds the views and attaches a
 * persistent listener, and onDestroy detaches it. Each data change rebuilds all cards from
 * scratch. A child becomes a card when it is a plain string, or a map carrying non-blank text
 * under point, content or text.
 */
package com.zenvanex.pollnest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

public class TermsConditionsActivity extends AppCompatActivity {

    private static final String TAG = "TermsConditionsActivity";

    private LinearLayout llTermsContainer;
    private ProgressBar progressBar;
    private TextView tvEmptyState;
    /**
     * Points at the getNode() child, so the listener and its removal both use that node.
     */
    private DatabaseReference mDatabase;
    private ValueEventListener termsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        llTermsContainer = findViewById(R.id.llTermsContainer);
        progressBar = findViewById(R.id.progressBar);
        tvEmptyState = findViewById(R.id.tvEmptyState);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        // Initialize Realtime Database reference
        mDatabase = FirebaseDatabase.getInstance().getReference().child(getNode());

        // Bind data listener
        listenRealtimeTermsConditions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDatabase.removeEventListener(termsListener);
    }

    /** The database node that the cards come from; PrivacyPolicyActivity reads its own. */
    protected String getNode() {
        return "terms_conditions";
    }

    private void listenRealtimeTermsConditions() {
        progressBar.setVisibility(View.VISIBLE);

        termsListener = mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                progressBar.setVisibility(View.GONE);
                // Every callback clears and redraws, so edits in the database replace the list
                // rather than append to it.
                llTermsContainer.removeAllViews();

                if (snapshot.exists() && snapshot.getChildrenCount() != 0) {
                    tvEmptyState.setVisibility(View.GONE);
                    // Counts only children that produce a card, so numbering has no gaps: a map
                    // with none of the text keys followed by "A" and "B" gives card 1 "A" and card
                    // 2 "B".
                    int index = 1;

                    for (DataSnapshot child : snapshot.getChildren()) {
                        String title = "";
                        String cardPoint = "";

                        Object val = child.getValue();

                        // Values of other types, such as numbers or lists, leave cardPoint empty
                        // and are skipped.
                        if (val instanceof String) {
                            // Handle case where the value is directly a String
                            cardPoint = (String) val;
                        } else if (val instanceof Map) {
                            // Handle case where the value is a HashMap
                            Map<?, ?> map = (Map<?, ?>) val;
                            if (map.containsKey("title") && map.get("title") != null) {
                                // String.valueOf turns non-string values into text, so a numeric
                                // title 3 shows as "3".
                                title = String.valueOf(map.get("title"));
                            }
                            // Support matching "point", "content" and "text" keywords
                            if (map.containsKey("point") && map.get("point") != null) {
                                // Keys are checked in this order and the first non-null one wins.
                                cardPoint = String.valueOf(map.get("point"));
                            } else if (map.containsKey("content") && map.get("content") != null) {
                                cardPoint = String.valueOf(map.get("content"));
                            } else if (map.containsKey("text") && map.get("text") != null) {
                                cardPoint = String.valueOf(map.get("text"));
                            }
                        }

                        if (cardPoint != null && !cardPoint.trim().isEmpty()) {
                            addTermsCard(index++, title, cardPoint);
                        }
                    }

                    // Show empty state if children are somehow unparseable
                    if (llTermsContainer.getChildCount() == 0) {
                        tvEmptyState.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvEmptyState.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, "Database error: " + error.getMessage());
                Toast.makeText(TermsConditionsActivity.this, "Failed to load terms: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void addTermsCard(int index, String title, String content) {
        // Inflated against the container for its layout params, but attached only by addView
        // below.
        View cardView = getLayoutInflater().inflate(R.layout.item_policy_point, llTermsContainer, false);

        TextView tvPointNumber = cardView.findViewById(R.id.tvPointNumber);
        TextView tvPointTitle = cardView.findViewById(R.id.tvPointTitle);
        TextView tvPointContent = cardView.findViewById(R.id.tvPointContent);

        tvPointNumber.setText(String.valueOf(index));

        // Handle Optional Point Title
        if (title != null && !title.trim().isEmpty()) {
            tvPointTitle.setVisibility(View.VISIBLE);
            tvPointTitle.setText(title);
        } else {
            // Hiding the title view when it is blank keeps string-only entries from leaving an
            // empty line.
            tvPointTitle.setVisibility(View.GONE);
        }

        tvPointContent.setText(content);

        llTermsContainer.addView(cardView);
    }
}
