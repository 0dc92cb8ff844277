/*
 * Lists live polls from the Firebase Realtime Database as cards, walks the user through a poll's
 * questions in a chain of dialogs, and then credits the poll's reward to the user's record.
 * loadLivePolls seeds a set of answered poll keys from SharedPreferences and attaches two
 * persistent listeners. Each of their callbacks calls fetchAndRenderLivePolls, which reads
 * livePolls once and rebuilds every card, skipping keys in that set. A card's button starts
 * startSurveyFlow, which shows one question per dialog by calling itself again and calls
 * creditRewardToUser after the last question. Crediting writes the completion marks that, through
 * the userCompletedPolls listener, make the card disappear on the next render.
 */
package com.zenvanex.pollnest;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SurveysActivity extends AppCompatActivity {

    /**
     * Holds one inflated card per displayed poll; it is cleared and refilled on every render.
     */
    private LinearLayout llSurveysContainer;
    /**
     * Shown only when a render finds no poll with at least one usable question.
     */
    private View tvEmptySurveys;
    /**
     * Mobile number from the launching Intent; it keys both the SharedPreferences set and the
     * per-user database nodes. When it is null or empty, no answered keys are loaded, no
     * completion listener is attached, and crediting stops with a toast.
     */
    private String userMobile;
    private DatabaseReference mDatabase;
    private SharedPreferences prefs;
    /**
     * Kept so onDestroy can detach them; completedPollsListener stays null when no mobile number
     * was passed.
     */
    private ValueEventListener livePollListener, completedPollsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surveys);

        userMobile = getIntent().getStringExtra("userMobile");
        mDatabase = FirebaseDatabase.getInstance().getReference();
        prefs = getSharedPreferences("PollNestPrefs", MODE_PRIVATE);

        llSurveysContainer = findViewById(R.id.llSurveysContainer);
        tvEmptySurveys = findViewById(R.id.tvEmptySurveys);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());

        loadLivePolls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // livePollListener is always assigned because onCreate calls loadLivePolls, while the
        // second listener exists only when a mobile number was given, hence the null check.
        mDatabase.child("livePolls").removeEventListener(livePollListener);
        if (completedPollsListener != null) mDatabase.child("userCompletedPolls").child(userMobile).removeEventListener(completedPollsListener);
    }

    private void loadLivePolls() {
        android.util.Log.d("SurveysActivity", "loadLivePolls called. userMobile: " + userMobile);
        // One set shared by both listeners and passed to every render; it only grows, combining
        // keys saved on this device with keys found in the database.
        Set<String> completedPollKeys = new HashSet<>();

        if (userMobile != null && !userMobile.isEmpty()) {
            // Same key that creditRewardToUser writes, so polls finished on this device are hidden
            // even before the database answers.
            Set<String> localSet = prefs.getStringSet("completed_" + userMobile, new HashSet<>());
            if (localSet != null) {
                completedPollKeys.addAll(localSet);
            }
        }

        livePollListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The snapshot delivered here is not used; any change under livePolls triggers a
                // fresh single read inside fetchAndRenderLivePolls.
                fetchAndRenderLivePolls(completedPollKeys);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                android.util.Log.e("SurveysActivity", "cancelled: " + error.getMessage());
            }
        };
        // Firebase fires this once right away with the current data, so a first render happens
        // even without a user.
        mDatabase.child("livePolls").addValueEventListener(livePollListener);

        if (userMobile != null && !userMobile.isEmpty()) {
            // This listener also fires at once, so with a user the list is normally rendered twice
            // at start; later, a completion written by creditRewardToUser arrives here and removes
            // that poll's card.
            completedPollsListener = mDatabase.child("userCompletedPolls").child(userMobile)
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                for (DataSnapshot item : snapshot.getChildren()) {
                                    if (item.getKey() != null) {
                                        // Keys are added and never removed, so a poll stays hidden
                                        // for the life of this activity even if its database mark
                                        // is later deleted.
                                        completedPollKeys.add(item.getKey());
                                    }
                                }
                            }
                            fetchAndRenderLivePolls(completedPollKeys);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                        }
                    });
        }
    }

    private void fetchAndRenderLivePolls(Set<String> completedPollKeys) {
        mDatabase.child("livePolls").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot livePollsSnapshot) {
                // Clearing first keeps repeated renders from stacking duplicate cards.
                llSurveysContainer.removeAllViews();
                boolean hasAvailableSurveys = false;

                if (livePollsSnapshot.exists()) {
                    for (DataSnapshot pollSnapshot : livePollsSnapshot.getChildren()) {
                        String pollKey = pollSnapshot.getKey();
                        if (pollKey != null && completedPollKeys.contains(pollKey)) {
                            continue; // Skip answered polls
                        }

                        String reward = pollSnapshot.child("reward").getValue(String.class);

                        List<QuestionModel> questions = new ArrayList<>();

                        DataSnapshot questionsTableSnapshot = pollSnapshot.child("questions");
                        // Multi-question form: each child needs a question string and at least one
                        // non-blank option, otherwise that child is dropped.
                        if (questionsTableSnapshot.exists() && questionsTableSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot qSnap : questionsTableSnapshot.getChildren()) {
                                String qText = qSnap.child("question").getValue(String.class);
                                List<String> qOptions = new ArrayList<>();
                                DataSnapshot optSnap = qSnap.child("options");
                                if (optSnap.exists()) {
                                    for (DataSnapshot child : optSnap.getChildren()) {
                                        String optVal = child.getValue(String.class);
                                        // Null or blank options are skipped, e.g. options "Yes", "
                                        // ", "No" give two radio buttons.
                                        if (optVal != null && !optVal.trim().isEmpty()) {
                                            qOptions.add(optVal);
                                        }
                                    }
                                }
                                if (qText != null && !qOptions.isEmpty()) {
                                    questions.add(new QuestionModel(qText, qOptions));
                                }
                            }
                        }

                        // Falls back to the single-question form, with question and options
                        // directly on the poll, only when the questions subtree produced nothing
                        // usable.
                        if (questions.isEmpty()) {
                            String questionText = pollSnapshot.child("question").getValue(String.class);
                            List<String> questionOptions = new ArrayList<>();
                            DataSnapshot singleOptSnap = pollSnapshot.child("options");
                            if (singleOptSnap.exists()) {
                                for (DataSnapshot child : singleOptSnap.getChildren()) {
                                    String optVal = child.getValue(String.class);
                                    if (optVal != null && !optVal.trim().isEmpty()) {
                                        questionOptions.add(optVal);
                                    }
                                }
                            }
                            if (questionText != null && !questionOptions.isEmpty()) {
                                questions.add(new QuestionModel(questionText, questionOptions));
                            }
                        }

                        // A poll where neither form yields a usable question gets no card; a
                        // missing reward is shown as the fixed default text.
                        if (!questions.isEmpty()) {
                            hasAvailableSurveys = true;
                            addSurveyCard(pollKey, questions, reward != null ? reward : "₹ 50");
                        }
                    }
                }

                if (!hasAvailableSurveys) {
                    tvEmptySurveys.setVisibility(View.VISIBLE);
                } else {
                    tvEmptySurveys.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                android.util.Log.e("SurveysActivity", "livePolls error: " + error.getMessage());
                Toast.makeText(SurveysActivity.this, "Failed to load surveys: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds one card whose button captures this poll's key, questions and reward, so each card
     * starts its own flow from question 0.
     */
    private void addSurveyCard(String pollKey, List<QuestionModel> questions, String reward) {
        View cardView = getLayoutInflater().inflate(R.layout.item_survey_card, llSurveysContainer, false);
        
        TextView tvSurveyTitle = cardView.findViewById(R.id.tvSurveyTitle);
        TextView tvSurveyReward = cardView.findViewById(R.id.tvSurveyReward);
        TextView tvSurveyDesc = cardView.findViewById(R.id.tvSurveyDesc);
        Button btnStartSurvey = cardView.findViewById(R.id.btnStartSurvey);
        
        // The first question's text doubles as the card title; the list is never empty here
        // because fetchAndRenderLivePolls only calls this with a non-empty list.
        tvSurveyTitle.setText(questions.get(0).question);
        tvSurveyReward.setText(reward);
        // One question with 3 options reads "Answer this poll with 3 options ...", while 4
        // questions read "Answer 4 questions ...".
        if (questions.size() == 1) {
            tvSurveyDesc.setText("Answer this poll with " + questions.get(0).options.size() + " options to earn reward.");
        } else {
            tvSurveyDesc.setText("Answer " + questions.size() + " questions in this poll to earn reward.");
        }
        
        btnStartSurvey.setOnClickListener(v -> startSurveyFlow(pollKey, questions, reward, 0));
        
        llSurveysContainer.addView(cardView);
    }

    /**
     * Shows question currentIndex in a new dialog; Next dismisses it and calls this method again
     * with currentIndex + 1, so creditRewardToUser runs only after every question had a selection.
     * Cancel at any step ends the chain with nothing credited or recorded.
     */
    private void startSurveyFlow(String pollKey, List<QuestionModel> questions, String reward, int currentIndex) {
        if (currentIndex >= questions.size()) {
            creditRewardToUser(reward, pollKey);
            return;
        }

        QuestionModel currentQ = questions.get(currentIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_take_survey, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own background show, and the dim
            // plus, on API level S and above, a blur darken the card list behind.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(0.75f);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.getWindow().getAttributes().setBlurBehindRadius(25);
            }
        }

        TextView tvStepIndicator = dialogView.findViewById(R.id.tvStepIndicator);
        TextView tvRewardBadge = dialogView.findViewById(R.id.tvRewardBadge);
        ProgressBar pbSurveyProgress = dialogView.findViewById(R.id.pbSurveyProgress);
        
        TextView tvDialogQuestion = dialogView.findViewById(R.id.tvDialogQuestion);
        RadioGroup rgOptionsContainer = dialogView.findViewById(R.id.rgOptionsContainer);
        TextView btnCancelSurvey = dialogView.findViewById(R.id.btnCancelSurvey);
        Button btnNextSubmit = dialogView.findViewById(R.id.btnNextSubmit);

        tvStepIndicator.setText("Question " + (currentIndex + 1) + " of " + questions.size());
        tvRewardBadge.setText("Reward: " + reward);
        
        // Progress counts the shown question as done: question 2 of 3 gives (2/3)*100 = 66.67,
        // truncated to 66, and the last question always gives 100.
        int progressPercent = (int) (((float) (currentIndex + 1) / questions.size()) * 100f);
        pbSurveyProgress.setProgress(progressPercent);

        tvDialogQuestion.setText(currentQ.question);
        rgOptionsContainer.removeAllViews();

        for (int i = 0; i < currentQ.options.size(); i++) {
            String optionText = currentQ.options.get(i);
            RadioButton rb = new RadioButton(this);
            // A generated id lets the RadioGroup report which button is checked through
            // getCheckedRadioButtonId.
            rb.setId(View.generateViewId());
            rb.setText(optionText);
            rb.setTextColor(android.graphics.Color.parseColor("#222222"));
            rb.setTextSize(15f);
            rb.setPadding(36, 28, 36, 28);
            rb.setBackgroundResource(R.drawable.bg_survey_option);
            // Removes the radio circle, so the background drawable alone has to show the choice.
            rb.setButtonDrawable(null);
            
            RadioGroup.LayoutParams rbParams = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            rbParams.setMargins(0, 0, 0, 16);
            rb.setLayoutParams(rbParams);
            
            rgOptionsContainer.addView(rb);
        }

        btnNextSubmit.setText(currentIndex == questions.size() - 1 ? "Submit Survey 🎉" : "Next Question →");
        btnNextSubmit.setOnClickListener(v -> {
            // Only checks that some option is chosen; which option it was is not passed on.
            int checkedId = rgOptionsContainer.getCheckedRadioButtonId();
            if (checkedId == View.NO_ID) {
                Toast.makeText(SurveysActivity.this, "Please select an answer to proceed", Toast.LENGTH_SHORT).show();
                return;
            }
            
            dialog.dismiss();
            startSurveyFlow(pollKey, questions, reward, currentIndex + 1);
        });

        btnCancelSurvey.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void creditRewardToUser(String rewardStr, String pollKey) {
        // Without a user, nothing is recorded and the poll stays listed.
        if (userMobile == null || userMobile.isEmpty()) {
            Toast.makeText(SurveysActivity.this, "User session not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. Add to shared preferences so user can only answer this poll once on this device
        Set<String> completed = prefs.getStringSet("completed_" + userMobile, new HashSet<>());
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        Set<String> newCompleted = new HashSet<>(completed);
        newCompleted.add(pollKey);
        prefs.edit().putStringSet("completed_" + userMobile, newCompleted).apply();

        // 2. Mark survey as completed in Realtime Database to prevent repetition across devices
        mDatabase.child("userCompletedPolls").child(userMobile).child(pollKey).setValue(true);

        // 3. Parse earning amount (e.g., "₹ 50" -> 50, "₹ 12.5" -> 12.5)
        double earnings = 50;
        try {
            // Everything except digits and dots is stripped; if no digits remain, or the result
            // has two dots such as "1.2.3" so that parseDouble throws, the default of 50 stays.
            String cleanStr = rewardStr.replaceAll("[^0-9.]", "");
            if (!cleanStr.isEmpty()) {
                earnings = Double.parseDouble(cleanStr);
            }
        } catch (Exception ignored) {}

        final double finalReward = earnings;

        // Read once, then updated from that copy.
        DatabaseReference userRef = mDatabase.child("users").child(userMobile);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the user node is missing or does not map to User, no earnings change and no
                // toast appears, while the completion marks written above remain.
                if (snapshot.exists()) {
                    User user = snapshot.getValue(User.class);
                    if (user != null) {
                        double currentEarningsVal = 0;
                        try {
                            // Same stripping as for the reward, so a stored "₹ 100.00" parses to
                            // 100.0; a null total counts as zero.
                            String cleanEarn = user.totalEarnings != null ? user.totalEarnings.replaceAll("[^0-9.]", "") : "0";
                            if (!cleanEarn.isEmpty()) {
                                currentEarningsVal = Double.parseDouble(cleanEarn);
                            }
                        } catch (Exception ignored) {}

                        double newTotalEarnings = currentEarningsVal + finalReward;
                        // Locale.US fixes the decimal point as '.', which the stripping above
                        // keeps on the next credit; e.g. 100.0 + 12.5 is stored as "₹ 112.50".
                        String updatedTotalEarningsStr = "₹ " + String.format(Locale.US, "%.2f", newTotalEarnings);

                        int newSurveysCompleted = user.surveysCompleted + 1;
                        // Clamped so the count never goes below zero.
                        int newSurveysAvailable = Math.max(0, user.surveysAvailable - 1);

                        // Each field is written with its own setValue.
                        userRef.child("totalEarnings").setValue(updatedTotalEarningsStr);
                        userRef.child("surveysCompleted").setValue(newSurveysCompleted);
                        userRef.child("surveysAvailable").setValue(newSurveysAvailable);

                        // The toast repeats the reward text as given, not the parsed number.
                        Toast.makeText(SurveysActivity.this, "🎉 Survey submitted! " + rewardStr + " added to your wallet.", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(SurveysActivity.this, "Failed to credit reward: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plain holder for one question's text and its non-blank options, built only by
     * fetchAndRenderLivePolls.
     */
    public static class QuestionModel {
        public String question;
        public List<String> options;
        public QuestionModel(String question, List<String> options) {
            this.question = question;
            this.options = options;
        }
    }
}
