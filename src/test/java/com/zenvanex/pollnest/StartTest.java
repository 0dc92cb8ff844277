/*
 * Checks where the app goes on launch and how login treats credentials. launch() resolves the
 * launcher Intent from the manifest, builds SplashActivity with it and returns the Intent it
 * forwards to. logIn() types credentials, clicks and returns the started Intent or null. A session
 * is the userMobile string in the PollNestSession preferences, which both the splash routing and a
 * successful login rely on.
 */
package com.zenvanex.pollnest;

import static com.zenvanex.pollnest.TestData.MOBILE;
import static com.zenvanex.pollnest.TestData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the app from its launcher activity; the README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and the in-memory database
     * both start empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash screen finishes during setup instead of staying open.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherOpensLoginWithoutSessionAndHomeWithOne() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());

        // commit() writes synchronously, so the second launch already reads the session.
        app.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).edit().putString("userMobile", MOBILE).commit();
        Intent home = launch();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(MOBILE, home.getStringExtra("userMobile"));
    }

    private Intent logIn(LoginActivity login, String mobile, String password) {
        ((EditText) login.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Lets the posted database read answer before the started Intent is inspected.
        idle();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void loginWithRightPasswordSavesSessionAndOpensHome() {
        TestData.member("approved");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent home = logIn(login, MOBILE, "secret");

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(MOBILE, home.getStringExtra("userMobile"));
        // The Intent must clear the task, so the login screen is not left behind HomeActivity.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(MOBILE, app.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).getString("userMobile", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldWrongPasswordAndUnknownMobile() {
        TestData.member("approved");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertNull(logIn(login, MOBILE, ""));
        assertEquals("Please enter your mobile number and password", ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, MOBILE, "wrong"));
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        // An unknown mobile gets the same message as a wrong password.
        assertNull(logIn(login, "9000000000", "secret"));
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts saved a session.
        assertNull(app.getSharedPreferences("PollNestSession", Context.MODE_PRIVATE).getString("userMobile", null));
    }
}
