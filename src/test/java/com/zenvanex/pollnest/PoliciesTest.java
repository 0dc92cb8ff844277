/*
 * Robolectric tests for TermsConditionsActivity and its PrivacyPolicyActivity subclass, which
 * render database entries as numbered cards inside llTermsContainer. Each test starts with an
 * empty node to check the empty state, then writes entries of different shapes and checks the
 * resulting cards. They also check that the privacy screen reads only its own node and that a
 * destroyed screen ignores later writes.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.db;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void termsShowEmptyStateThenNumberedCardsOfEachShape() {
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, terms.findViewById(R.id.tvEmptyState).getVisibility());

        // Entries are either a plain string or a map with point, content or text as the body.
        // Entry "3" has a title but no body and is expected to produce no card, leaving 4 cards
        // from 5 entries.
        db().child("terms_conditions").setValue(Map.of(
                "0", "Be honest in every answer.",
                "1", Map.of("title", "Payments", "point", "Rewards are paid monthly."),
                "2", Map.of("content", "One account per person."),
                "3", Map.of("title", "No text"),
                "10", Map.of("text", "Admin may change these terms.")));
        idle();

        LinearLayout cards = terms.findViewById(R.id.llTermsContainer);
        assertEquals(View.GONE, terms.findViewById(R.id.tvEmptyState).getVisibility());
        assertEquals(4, cards.getChildCount());
        assertEquals("Be honest in every answer.", text(cards.getChildAt(0), R.id.tvPointContent));
        // A string entry has no title, so its title view is hidden.
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.tvPointTitle).getVisibility());
        assertEquals("Payments", text(cards.getChildAt(1), R.id.tvPointTitle));
        assertEquals("One account per person.", text(cards.getChildAt(2), R.id.tvPointContent));
        // The number comes from the card's position, not its key. Firebase sorts integer-like keys
        // numerically, so "10" follows "3", and the skipped "3" leaves it fourth.
        assertEquals("4", text(cards.getChildAt(3), R.id.tvPointNumber));
        assertEquals("Admin may change these terms.", text(cards.getChildAt(3), R.id.tvPointContent));
    }

    @Test
    public void privacyPolicyReadsItsOwnNode() {
        // Writing only terms_conditions must leave the privacy screen in its empty state.
        db().child("terms_conditions").child("0").setValue("A term.");
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        idle();
        assertEquals("Privacy Policy", text(privacy.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.tvEmptyState).getVisibility());

        db().child("privacy_policy").child("0").setValue(Map.of("title", "Data", "point", "We never sell your data."));
        idle();

        LinearLayout cards = privacy.findViewById(R.id.llTermsContainer);
        assertEquals(1, cards.getChildCount());
        assertEquals("We never sell your data.", text(cards.getChildAt(0), R.id.tvPointContent));
    }

    @Test
    public void closedTermsStopListening() {
        ActivityController<TermsConditionsActivity> controller = Robolectric.buildActivity(TermsConditionsActivity.class).setup();
        idle();
        controller.pause().stop().destroy();

        db().child("terms_conditions").child("0").setValue("A term.");
        idle();

        // Having no cards after the write shows the listener was detached when the activity was
        // destroyed.
        assertEquals(0, ((LinearLayout) controller.get().findViewById(R.id.llTermsContainer)).getChildCount());
    }
}
