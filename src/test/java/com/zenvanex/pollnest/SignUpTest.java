/*
 * Walks the sign-up path from the login screen through plan choice to the payment form. It checks
 * what the submit writes: a pending user record with the transaction ID and a referral code, a
 * saved session, and a HomeActivity Intent carrying the mobile. The helpers hand each started
 * Intent to the next activity, so extras carry over as in the running app. submit returns null
 * whenever the form is refused.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /** Builds the activity that the given one started last. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric takes the Intent off the shadow's queue here, so each started activity can
        // be read only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fills the five fields in the order of both arrays, so values[i] must match ids[i]; the
     * returned Intent is null when the form started nothing.
     */
    private static Intent submit(PaymentActivity payment, String mobile, String utr) {
        String[] values = {"Asha Rao", "asha@example.com", mobile, "secret", utr};
        int[] ids = {R.id.etFullName, R.id.etEmail, R.id.etMobile, R.id.etPassword, R.id.etUtr};
        for (int i = 0; i < ids.length; i++) ((EditText) payment.findViewById(ids[i])).setText(values[i]);
        payment.findViewById(R.id.btnSubmitPayment).performClick();
        idle();
        return shadowOf(payment).getNextStartedActivity();
    }

    @Test
    public void choosePlanShowsFeatureRowsAndProceeds() {
        ChoosePlanActivity plan = Robolectric.buildActivity(ChoosePlanActivity.class).setup().get();
        // Each pair holds an included row's id and the string resource that its tvFeatureText
        // should show.
        int[][] rows = {{R.id.featurePaidEarn, R.string.paid_feature_earn}, {R.id.featurePaidAds, R.string.paid_feature_ads},
                {R.id.featurePaidSurveys, R.string.paid_feature_surveys}, {R.id.featurePaidLifetime, R.string.paid_feature_lifetime}};
        for (int[] row : rows) {
            assertEquals(plan.getString(row[1]), ((TextView) plan.findViewById(row[0]).findViewById(R.id.tvFeatureText)).getText().toString());
        }

        plan.findViewById(R.id.btnProceedPaid).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
        // Proceeding keeps the plan screen open beneath the payment one; only the back arrow
        // finishes it.
        assertFalse(plan.isFinishing());
        plan.findViewById(R.id.ivBack).performClick();
        assertTrue(plan.isFinishing());
    }

    @Test
    public void memberSignsUpFromLoginAndWaitsForApproval() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvCreateAccount).performClick();
        ChoosePlanActivity plan = next(login, ChoosePlanActivity.class);
        plan.findViewById(R.id.btnProceedPaid).performClick();
        PaymentActivity payment = next(plan, PaymentActivity.class);

        Intent home = submit(payment, MOBILE, "123456789012");

        User user = TestData.read("users/" + MOBILE).getValue(User.class);
        assertEquals("pending", user.paymentStatus);
        assertEquals("123456789012", user.transactionId);
        // Worked example: the first four letters of Asha Rao give ASHA and the last four digits of
        // 9876543210 give 3210.
        assertEquals("ASHA3210", user.referralCode);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(MOBILE, home.getStringExtra("userMobile"));
        // StartTest sets the same preferences file and key to make the launcher open HomeActivity
        // instead of the login screen.
        assertEquals(MOBILE, payment.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).getString("userMobile", null));
    }

    @Test
    public void signUpRefusesEmptyFieldShortUtrAndTakenMobile() {
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();

        assertNull(submit(payment, "", "123456789012"));
        assertEquals("Please fill in all the fields", ShadowToast.getTextOfLatestToast());
        assertNull(submit(payment, MOBILE, "12345678901"));
        assertEquals("Transaction ID must be 12 digits", ShadowToast.getTextOfLatestToast());
        // Neither refused submit wrote anything, so the users node is still absent.
        assertNull(TestData.read("users").getValue());

        TestData.member("approved");
        assertNull(submit(payment, MOBILE, "123456789012"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already registered"));
        // The existing member's record is left as it was rather than overwritten with a new
        // pending one.
        assertEquals("approved", TestData.read("users/" + MOBILE + "/paymentStatus").getValue());
    }
}
