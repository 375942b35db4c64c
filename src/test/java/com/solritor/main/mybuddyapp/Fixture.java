package com.solritor.main.mybuddyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.solritor.main.mybuddyapp.activities.EditUser;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.activities.LoginActivity;
import com.solritor.main.mybuddyapp.activities.Telepresence;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standins.FleetServer;
import standins.RobotStandIn;

/**
 * What the tests share: the fleet replacement and the robot stand-in on this machine, the app's
 * settings pointed at them, the permissions granted, and the host driver. stop() ends them all.
 */
public class Fixture {

    public static final Path SEED = Paths.get("stubs/fleet-seed.json");

    public final BuddyApp app = (BuddyApp) RuntimeEnvironment.getApplication();
    public final AppRunner runner = new AppRunner();
    public final FleetServer fleet = FleetServer.start(0, SEED);
    public final RobotStandIn robots;

    public Fixture() {
        try {
            robots = RobotStandIn.start(SEED);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app.storeparam(BuddyApp.ParamType.api_url.name(), fleet.baseUrl());
        app.storeparam(BuddyApp.ParamType.logs_url.name(), fleet.logsUrl());
        app.storeparam(BuddyApp.ParamType.ping_host.name(), "127.0.0.1");
        app.storeparam(BuddyApp.ParamType.probe_host.name(), "127.0.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Types into the text field of the screen on top. */
    public void type(int field, String text) {
        ((EditText) runner.top().findViewById(field)).setText(text);
    }

    /** Taps the view of the screen on top and lets the app settle. */
    public Activity tap(int view) {
        runner.top().findViewById(view).performClick();
        return runner.settle();
    }

    /**
     * Lets the app run until the condition holds (failing after 30 s), then settles. Server and RTM
     * answers come from other threads and may take longer than a settle's quiet time on a busy machine.
     */
    public Activity until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached; on screen: " + runner.top());
            runner.settle(50, 500);
        }
        return runner.settle();
    }

    /** Lets the app run until this screen is on top. */
    public Activity until(Class<? extends Activity> screen) {
        return until(() -> screen.isInstance(runner.top()));
    }

    /**
     * A new user of the first organisme (two robots) logs in and registers this tablet: the app
     * ends on the robot list.
     */
    public Activity loginAndRegister() {
        runner.launch();
        until(LoginActivity.class);
        type(R.id.login, "cmartin");
        type(R.id.password, "Tilleuls-2024");
        tap(R.id.next_btn);
        until(EditUser.class);
        type(R.id.nom, "Salle");
        type(R.id.prenom, "Tablette");
        tap(R.id.next_btn);
        return until(ListRobots.class);
    }

    /** From the robot list, the user picks the first robot and calls it; the robot accepts. */
    public Activity inCall() {
        ListView list = runner.top().findViewById(R.id.list_robots);
        list.performItemClick(list.getChildAt(0), 0, 0);
        runner.settle();
        tap(R.id.rubrique_1001_appel_txt);
        later(2000);
        return until(Telepresence.class);
    }

    /** Lets the app's clock run on, then lets the app settle. */
    public Activity later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return runner.settle();
    }

    /** Waits up to 5 s for the robot of this channel to receive a message holding this text. */
    public boolean received(String channel, String text) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; runner.settle(50, 200)) {
            for (String message : robots.received(channel)) {
                if (message.contains(text)) return true;
            }
        }
        return false;
    }

    public void stop() {
        runner.stop();
        robots.stop();
        fleet.stop();
    }
}
