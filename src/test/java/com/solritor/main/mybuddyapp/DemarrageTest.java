/*
 * Checks the startup screen in three situations. With permissions granted and no account stored,
 * it routes to the login screen. Without internet, its retry loop shows one toast per 4.5 s. A
 * denied or interrupted permission request finishes it with an explanation. Each test first points
 * the ping and probe hosts at the loopback address.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.solritor.main.mybuddyapp.activities.Demarrage;
import com.solritor.main.mybuddyapp.activities.LoginActivity;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The first start: permissions, the network wait, and the route by an empty database. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    /**
     * The three permissions the startup screen requests, in the order it requests them; the denial
     * test indexes its results by this order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};

    BuddyApp app;

    @Before
    public void pointProbesHere() {
        // Settings are stored on the application object before any screen starts, so the startup
        // checks read these hosts.
        app = (BuddyApp) RuntimeEnvironment.getApplication();
        app.storeparam(BuddyApp.ParamType.ping_host.name(), "127.0.0.1");
        app.storeparam(BuddyApp.ParamType.probe_host.name(), "127.0.0.1");
    }

    @Test
    public void emptyDatabaseOpensLoginWhoseNextWaitsForBothFields() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AppRunner runner = new AppRunner();
        assertTrue(runner.launch() instanceof Demarrage);

        Activity top = runner.settle();
        assertEquals(LoginActivity.class, top.getClass());
        // Next stays disabled after the login alone is filled, and enables only once both login
        // and password hold text.
        assertFalse(top.findViewById(R.id.next_btn).isEnabled());
        ((EditText) top.findViewById(R.id.login)).setText("cmartin");
        assertFalse(top.findViewById(R.id.next_btn).isEnabled());
        ((EditText) top.findViewById(R.id.password)).setText("secret");
        assertTrue(top.findViewById(R.id.next_btn).isEnabled());
    }

    @Test
    public void withoutInternetOneLoopShowsTheWaitEvery4500Ms() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // An empty ping host makes the reachability ping fail, so the loop keeps reporting no
        // internet.
        app.storeparam(BuddyApp.ParamType.ping_host.name(), ""); // the ping gets no answer
        Demarrage demarrage = (Demarrage) new AppRunner().launch();
        // Two failed checks are fed in, with the looper idled after each, so the retry loop is
        // already running before counting starts.
        demarrage.update("isConnectedButWithoutInternet");
        shadowOf(Looper.getMainLooper()).idle();
        // The loop's next check fails too.
        demarrage.update("isConnectedButWithoutInternet");
        shadowOf(Looper.getMainLooper()).idle();

        // The toasts shown so far are the baseline; within the next 4500 ms exactly one more must
        // appear.
        int shown = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(1, ShadowToast.shownToastCount() - shown);
    }

    @Test
    public void deniedPermissionShowsWhyAndCloses() {
        Demarrage demarrage = Robolectric.buildActivity(Demarrage.class).setup().get();
        // Index 2 of the requested array is the phone-state permission, matching the order in
        // PERMISSIONS.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(demarrage).getLastRequestedPermission().requestedPermissions[2]);
        demarrage.onWindowFocusChanged(true);

        // Request code 22 with the camera result denied: the screen finishes, and its toast begins
        // with the need-permissions text.
        demarrage.onRequestPermissionsResult(22, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertTrue(demarrage.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.need_permissions)));

        // An interrupted request gives no result: it closes too.
        Demarrage interrupted = Robolectric.buildActivity(Demarrage.class).setup().get();
        // Empty arrays are what a cancelled request delivers; this must also finish the screen.
        interrupted.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }
}
