/*
 * Robolectric tests for HomeActivity, driven by a member record that TestData.member prepares with
 * a given payment status. startHome grants the notification permission, launches Home with
 * TestData.MOBILE as the userMobile extra, and calls idle() so pending database callbacks can
 * deliver. Tests then read views, dialogs, toasts, notifications and started activities or
 * services through Robolectric shadows. Each test changes the database and checks how Home reacts,
 * including that a destroyed Home no longer reacts.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.db;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private ActivityController<HomeActivity> startHome() {
        // Grants POST_NOTIFICATIONS before launch so the notification checks do not depend on a
        // missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent().putExtra("userMobile", MOBILE);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // idle() follows setup() so pending database callbacks can deliver before the caller
        // asserts.
        idle();
        return home;
    }

    private HomeActivity openHome() {
        return startHome().get();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> notificationTitles(Context context) {
        List<String> titles = new ArrayList<>();
        // Collects the title extra of every notification still posted, in the order the shadow
        // manager returns them.
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void dashboardShowsMemberAndActiveUsers() {
        TestData.member("approved");
        db().child("app_config").child("active_users_count").setValue("1,204");
        HomeActivity home = openHome();

        assertEquals("Hello, Asha Rao!", text(home, R.id.tvHello));
        assertEquals("₹ 50.00", text(home, R.id.tvBalance));
        // The completed-surveys stat uses a shared layout, so its value view is looked up inside
        // statCompleted.
        assertEquals("3", ((TextView) home.findViewById(R.id.statCompleted).findViewById(R.id.tvStatValue)).getText().toString());
        assertEquals("1,204\nActive Users", text(home, R.id.tvActiveCount));
        // Home is expected to start PollNotificationService on launch.
        assertEquals(PollNotificationService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        home.findViewById(R.id.btnParticipate).performClick();
        assertEquals(SurveysActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingPaymentBlocksSurveys() {
        TestData.member("pending");
        HomeActivity home = openHome();

        home.findViewById(R.id.btnParticipate).performClick();

        assertTrue(message(latestDialog()).contains("under review"));
        // A null next activity shows the click was blocked outright, not just preceded by a
        // dialog.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void rejectedPaymentAsksForNewTwelveDigitUtr() {
        TestData.member("rejected");
        HomeActivity home = openHome();
        // A rejected status both posts a warning notification and opens a dialog asking for a new
        // reference.
        assertTrue(notificationTitles(home).contains("⚠️ Payment Verification Rejected"));

        AlertDialog dialog = latestDialog();
        // A five-character reference is refused: the toast appears, paymentStatus stays
        // "rejected", and the dialog stays open for another try.
        TestData.first(dialog.getWindow().getDecorView(), EditText.class).setText("12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Transaction ID must be 12 digits", ShadowToast.getTextOfLatestToast());
        assertEquals("rejected", TestData.read("users/" + MOBILE + "/paymentStatus").getValue());

        dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // A 12-character reference is saved as transactionId, resets paymentStatus to "pending"
        // and closes the dialog.
        TestData.first(dialog.getWindow().getDecorView(), EditText.class).setText("998877665544");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> user = (Map<?, ?>) TestData.read("users/" + MOBILE).getValue();
        assertEquals("998877665544", user.get("transactionId"));
        assertEquals("pending", user.get("paymentStatus"));
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void closedHomeStopsListening() {
        TestData.member("approved");
        ActivityController<HomeActivity> controller = startHome();
        // After destroy, changes to the user, the active-user count and livePolls must not reach
        // the views or raise a notification. Unchanged texts show the listeners were removed.
        controller.pause().stop().destroy();

        db().child("users").child(MOBILE).child("fullName").setValue("Ravi Kumar");
        db().child("app_config").child("active_users_count").setValue("9");
        db().child("livePolls").child("poll1").child("question").setValue("Tea or coffee?");
        idle();

        HomeActivity home = controller.get();
        assertEquals("Hello, Asha Rao!", text(home, R.id.tvHello));
        // assertNotEquals is used because this test never sets the count shown before the change.
        assertNotEquals("9\nActive Users", text(home, R.id.tvActiveCount));
        assertFalse(notificationTitles(home).contains("New Surveys Available"));
    }

    @Test
    public void refundLocksAccount() {
        TestData.member("approved");
        // A refundStatus of "requested" locks the dashboard: the balance is masked, and both
        // Participate and Invite open a dialog instead of a screen.
        db().child("users").child(MOBILE).child("refundStatus").setValue("requested");
        HomeActivity home = openHome();

        assertEquals("🔒 LOCKED", text(home, R.id.tvBalance));
        home.findViewById(R.id.btnParticipate).performClick();
        assertTrue(message(latestDialog()).contains("refund request"));
        // Dismissing first means the isShowing check below can only pass if Invite opens a dialog
        // of its own.
        latestDialog().dismiss();
        home.findViewById(R.id.btnInvite).performClick();
        assertTrue(latestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void approvalRaisesNotificationAndDialog() {
        TestData.member("pending");
        HomeActivity home = openHome();
        assertTrue(notificationTitles(home).isEmpty());

        // Changing the live status from pending to approved must reach Home through its listener
        // and produce exactly one approval notification.
        db().child("users").child(MOBILE).child("paymentStatus").setValue("approved");
        idle();

        assertEquals(List.of("🎉 Account Approved!"), notificationTitles(home));
        assertTrue(message(latestDialog()).contains("approved by Admin"));
    }

    @Test
    public void onlyPollsAddedLaterRaiseOneNotification() {
        TestData.member("pending");
        db().child("livePolls").child("poll1").child("question").setValue("Tea or coffee?");
        HomeActivity home = openHome();
        // The service is built from the intent Home started and run by hand, because Robolectric
        // records started services without running them.
        Robolectric.buildService(PollNotificationService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // poll1 existed before the service started, so it is marked without a notification.
        assertTrue(notificationTitles(home).isEmpty());

        db().child("livePolls").child("poll2").child("question").setValue("Bus or train?");
        idle();

        assertEquals(List.of("New Surveys Available"), notificationTitles(home));
    }

    @Test
    public void doubleBackExits() {
        HomeActivity home = openHome();

        // The first press must leave Home running with a warning toast; only the second press
        // finishes it.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit PollNest", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void menuOpensEachScreenAndLogsOut() {
        TestData.member("approved");
        HomeActivity home = openHome();
        // commit writes the session synchronously, so the final assertion can see that logout
        // removed it.
        home.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).edit().putString("userMobile", MOBILE).commit();
        // Each row pairs a menu entry with the activity it must start. Logout comes last because
        // it also finishes Home.
        Object[][] items = {
                {R.id.menuProfile, ProfileActivity.class}, {R.id.menuSurveys, SurveysActivity.class},
                {R.id.menuRefer, ReferAndEarnActivity.class}, {R.id.menuPrivacyPolicy, PrivacyPolicyActivity.class},
                {R.id.menuTerms, TermsConditionsActivity.class}, {R.id.menuContactUs, ContactUsActivity.class},
                {R.id.menuRequestRefund, RequestRefundActivity.class}, {R.id.menuLogout, LoginActivity.class}};

        for (Object[] item : items) {
            // The menu is reopened every round, and getLatestDialog picks up the newly shown one.
            home.findViewById(R.id.ivMenu).performClick();
            ShadowDialog.getLatestDialog().findViewById((int) item[0]).performClick();
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(home.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).getString("userMobile", null));
        assertTrue(home.isFinishing());
    }
}
