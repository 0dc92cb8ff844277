/*
 * Drives ProfileActivity against the in-memory database. A member saved without address or bank
 * details must open straight into edit mode. The save button must refuse the form until all four
 * detail fields are filled. It then stores the complete profile, starts HomeActivity and finishes.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.db;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Each profile field is an included layout whose input is the inner etValue, so the field id
     * alone does not reach the EditText.
     */
    private static void type(ProfileActivity profile, int field, String text) {
        ((EditText) profile.findViewById(field).findViewById(R.id.etValue)).setText(text);
    }

    @Test
    public void incompleteProfileOpensInEditModeAndSavesOnlyWhenFull() {
        db().child("users").child(MOBILE).setValue(new User("Asha Rao", "asha@example.com", MOBILE, "secret", "January 2026", "₹ 0", "Paid", "123456789012"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userMobile", MOBILE)).setup().get();
        // Runs the main looper so the database callbacks posted there reach the activity before
        // anything is asserted.
        idle();

        assertEquals("Asha Rao", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.fieldBankName).findViewById(R.id.etValue).getVisibility());
        assertEquals("Save Profile Changes 💾", ((TextView) profile.findViewById(R.id.tvBtnUpdateText)).getText().toString());
        EditText email = profile.findViewById(R.id.fieldEmail).findViewById(R.id.etValue);
        // Only the class bits are compared, so an email variation flag on top of plain text still
        // passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);

        type(profile, R.id.fieldAddress, "12 MG Road, Pune");
        type(profile, R.id.fieldBankName, "State Bank");
        type(profile, R.id.fieldIFSC, "SBIN0001234");
        profile.findViewById(R.id.btnUpdateProfile).performClick();
        idle();
        // Address, bank name and IFSC are filled but the account number is still empty, so the
        // save is refused and the activity stays open.
        assertEquals("All profile & bank details are mandatory to fill!", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        type(profile, R.id.fieldAccount, "001122334455");
        profile.findViewById(R.id.btnUpdateProfile).performClick();
        idle();
        User saved = TestData.read("users/" + MOBILE).getValue(User.class);
        assertTrue(saved.isProfileComplete());
        assertEquals("State Bank", saved.bankName);
        assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }
}
