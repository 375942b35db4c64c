package com.solritor.main.mybuddyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;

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
     * A new user of the first organisme (two robots) logs in and registers this tablet: the app
     * ends on the robot list.
     */
    public Activity loginAndRegister() {
        runner.launch();
        runner.settle();
        type(R.id.login, "cmartin");
        type(R.id.password, "Tilleuls-2024");
        next();
        type(R.id.nom, "Salle");
        type(R.id.prenom, "Tablette");
        return next();
    }

    /** Taps next and waits for the fleet server's answer to open the next screen (a slow machine). */
    private Activity next() {
        Activity before = runner.top();
        Activity now = tap(R.id.next_btn);
        for (int i = 0; i < 20 && now == before; i++) now = runner.settle();
        return now;
    }

    public void stop() {
        runner.stop();
        robots.stop();
        fleet.stop();
    }
}
