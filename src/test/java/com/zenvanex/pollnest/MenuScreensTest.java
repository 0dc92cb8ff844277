/*
 * Robolectric tests for the referral, contact, refund and poll-notification flows, each started
 * with TestData.MOBILE as the userMobile extra where it needs one. Tests write to the database
 * through TestData.db and call idle() so reads can deliver. They then check views, toasts, started
 * intents, stored values and posted notifications.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.db;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * The activities under test only read the userMobile extra from this intent.
     */
    private static final Intent MEMBER = new Intent().putExtra("userMobile", MOBILE);

    @Test
    public void referShowsCodeAndSharesIt() {
        // The record has a full name but no referralCode, so the screen shows the generated code,
        // expected here to be RAVI3210.
        db().child("users").child(MOBILE).setValue(Map.of("fullName", "Ravi Kumar"));
        ReferAndEarnActivity refer = Robolectric.buildActivity(ReferAndEarnActivity.class, MEMBER).setup().get();
        idle();
        assertEquals("RAVI3210", ((TextView) refer.findViewById(R.id.tvReferralCode)).getText().toString());

        // Once a referralCode is stored, a fresh screen uses it instead of generating one, and the
        // share intent carries it.
        db().child("users").child(MOBILE).child("referralCode").setValue("RAVI0001");
        refer = Robolectric.buildActivity(ReferAndEarnActivity.class, MEMBER).setup().get();
        idle();
        refer.findViewById(R.id.btnShare).performClick();

        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("RAVI0001"));
    }

    @Test
    public void contactUsOpensMailToSupport() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.tvSupportEmail).performClick();

        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail target is checked against the same string resource the screen reads, so
        // changing the address needs no test change.
        assertEquals("mailto:" + contact.getString(R.string.support_email), mail.getDataString());
    }

    /**
     * Opens the refund screen, waits for the user read, taps the button and waits for the write.
     * Each call builds a new activity.
     */
    private static RequestRefundActivity requestRefund() {
        RequestRefundActivity refund = Robolectric.buildActivity(RequestRefundActivity.class, MEMBER).setup().get();
        idle();
        refund.findViewById(R.id.btnRequestRefund).performClick();
        idle();
        return refund;
    }

    @Test
    public void refundIsRequestedOnceAndOnlyWithBankDetails() {
        TestData.member("approved");
        // An empty bankName is expected to make the profile incomplete, so nothing is written and
        // the screen stays open.
        db().child("users").child(MOBILE).child("bankName").setValue("");
        assertFalse(requestRefund().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("complete your profile"));
        assertEquals("none", TestData.read("users/" + MOBILE + "/refundStatus").getValue());

        db().child("users").child(MOBILE).child("bankName").setValue("State Bank");
        assertTrue(requestRefund().isFinishing());
        assertEquals("requested", TestData.read("users/" + MOBILE + "/refundStatus").getValue());

        // A third visit reads the stored "requested" status, shows it and refuses a second
        // request.
        RequestRefundActivity again = requestRefund();
        assertEquals("Refund status: requested", ((TextView) again.findViewById(R.id.tvRefundStatus)).getText().toString());
        assertFalse(again.isFinishing());
        assertEquals("Your refund has already been requested.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceAnnouncesOnlyPollsAddedAfterItStarted() {
        db().child("livePolls").child("poll1").child("question").setValue("Tea or coffee?");
        // Started directly, without Home. poll1 already exists and must not produce a
        // notification.
        Robolectric.buildService(PollNotificationService.class).create().startCommand(0, 1);
        idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        db().child("livePolls").child("poll2").child("question").setValue("Bus or train?");
        idle();

        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("New Surveys Available", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open SplashActivity, which then chooses between Home and
        // Login.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
