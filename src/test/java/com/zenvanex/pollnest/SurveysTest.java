/*
 * Exercises SurveysActivity over polls written straight into the in-memory database. A poll under
 * livePolls is either a single question with options at its top level or a questions map of such
 * entries. Polls already marked for the member under userCompletedPolls are left out. Each listed
 * poll becomes a card in llSurveysContainer, and its start button opens a dialog that steps
 * through the questions. The last submit credits the reward to the member's record and removes the
 * card.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.db;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    private static SurveysActivity openSurveys() {
        SurveysActivity surveys = Robolectric.buildActivity(SurveysActivity.class,
                new Intent().putExtra("userMobile", MOBILE)).setup().get();
        idle();
        return surveys;
    }

    private static String title(LinearLayout cards, int index) {
        return ((TextView) cards.getChildAt(index).findViewById(R.id.tvSurveyTitle)).getText().toString();
    }

    @Test
    public void listsUnansweredPollsOfBothShapes() {
        TestData.member("approved");
        db().child("livePolls").child("a").setValue(Map.of("question", "Tea or coffee?",
                "options", Map.of("0", "Tea", "1", "Coffee"), "reward", "₹ 20"));
        db().child("livePolls").child("b").child("questions").setValue(Map.of(
                "0", Map.of("question", "Bus or train?", "options", Map.of("0", "Bus", "1", "Train")),
                "1", Map.of("question", "Rain or sun?", "options", Map.of("0", "Rain", "1", "Sun"))));
        db().child("livePolls").child("c").setValue(Map.of("question", "Answered?", "options", Map.of("0", "Yes")));
        // Poll c is marked answered by this member, so of the three polls only a and b are listed.
        db().child("userCompletedPolls").child(MOBILE).child("c").setValue(true);

        SurveysActivity surveys = openSurveys();

        LinearLayout cards = surveys.findViewById(R.id.llSurveysContainer);
        assertEquals(2, cards.getChildCount());
        // Cards follow key order, a before b, which is the order the in-memory database keeps
        // children in.
        assertEquals("Tea or coffee?", title(cards, 0));
        assertEquals("₹ 20", ((TextView) cards.getChildAt(0).findViewById(R.id.tvSurveyReward)).getText().toString());
        assertEquals("Bus or train?", title(cards, 1));
        // Poll b carries a questions map of two entries, hence the count in the description.
        assertEquals("Answer 2 questions in this poll to earn reward.",
                ((TextView) cards.getChildAt(1).findViewById(R.id.tvSurveyDesc)).getText().toString());
        assertEquals(View.GONE, surveys.findViewById(R.id.tvEmptySurveys).getVisibility());
    }

    @Test
    public void showsEmptyStateWithoutPolls() {
        TestData.member("approved");
        assertEquals(View.VISIBLE, openSurveys().findViewById(R.id.tvEmptySurveys).getVisibility());
    }

    private static void answer(boolean choose) {
        // The latest dialog is the survey dialog opened by the start button; with choose false
        // nothing is checked before Next is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup options = dialog.findViewById(R.id.rgOptionsContainer);
        // Checks the second option by its view id, so the dialog's option buttons must carry ids
        // for this to select anything.
        if (choose) options.check(options.getChildAt(1).getId());
        dialog.findViewById(R.id.btnNextSubmit).performClick();
        idle();
    }

    @Test
    public void takingSurveyNeedsAnswersAndCreditsReward() {
        TestData.member("approved");
        db().child("livePolls").child("b").setValue(Map.of("reward", "₹ 30", "questions", Map.of(
                "0", Map.of("question", "Bus or train?", "options", Map.of("0", "Bus", "1", "Train")),
                "1", Map.of("question", "Rain or sun?", "options", Map.of("0", "Rain", "1", "Sun")))));
        SurveysActivity surveys = openSurveys();
        LinearLayout cards = surveys.findViewById(R.id.llSurveysContainer);

        cards.getChildAt(0).findViewById(R.id.btnStartSurvey).performClick();
        answer(false);
        assertEquals("Please select an answer to proceed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(true);
        assertEquals("Question 2 of 2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvStepIndicator)).getText().toString());
        answer(true);

        DataSnapshot user = TestData.read("users/" + MOBILE);
        // Worked example: the member starts with ₹ 50.00 and poll b pays ₹ 30, giving ₹ 80.00 with
        // two decimals.
        assertEquals("₹ 80.00", user.child("totalEarnings").getValue());
        // Whole numbers come back as Long because the in-memory database keeps them that way;
        // surveysCompleted rises from the member's 3 to 4.
        assertEquals(4L, user.child("surveysCompleted").getValue());
        assertEquals(9L, user.child("surveysAvailable").getValue());
        assertEquals(true, TestData.read("userCompletedPolls/" + MOBILE + "/b").getValue());
        // The answered poll's card is gone without reopening the activity.
        assertEquals(0, cards.getChildCount());
    }

    /**
     * Under the de-DE locale, which writes decimals with a comma, two rewards of ₹ 12.5 on a ₹
     * 50.00 balance must still add up to ₹ 75.00 written with a dot.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void decimalRewardsAddUpInACommaLocale() {
        TestData.member("approved");
        for (String key : new String[]{"a", "b"}) {
            db().child("livePolls").child(key).setValue(Map.of("question", "Tea or coffee?",
                    "options", Map.of("0", "Tea", "1", "Coffee"), "reward", "₹ 12.5"));
        }
        LinearLayout cards = openSurveys().findViewById(R.id.llSurveysContainer);

        for (int i = 0; i < 2; i++) {
            // Index 0 each time, because the card of the poll just answered is removed and the
            // other one moves up.
            cards.getChildAt(0).findViewById(R.id.btnStartSurvey).performClick();
            answer(true);
        }
        assertEquals("₹ 75.00", TestData.read("users/" + MOBILE + "/totalEarnings").getValue());
    }

    @Test
    public void closedSurveysStopListening() {
        TestData.member("approved");
        ActivityController<SurveysActivity> controller = Robolectric.buildActivity(SurveysActivity.class,
                new Intent().putExtra("userMobile", MOBILE)).setup();
        idle();
        // Runs the activity to destroyed before a poll is written, so any listener still attached
        // would be called by the following idle.
        controller.pause().stop().destroy();

        db().child("livePolls").child("a").setValue(Map.of("question", "Tea or coffee?", "options", Map.of("0", "Tea")));
        idle();

        // The container stays empty, so no card was added after destruction.
        assertEquals(0, ((LinearLayout) controller.get().findViewById(R.id.llSurveysContainer)).getChildCount());
    }
}
