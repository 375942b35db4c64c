package com.solritor.main.mybuddyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.EditUser;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.activities.LoginActivity;
import com.solritor.main.mybuddyapp.activities.Telepresence;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        // The tablet's ringtone, 5 s long, and its ringer volume.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /** Types into the text field of the screen on top. */
    public void type(int field, String text) {
        ((EditText) runner.top().findViewById(field)).setText(text);
    }

    /** Taps the view of the screen on top as a finger would (a disabled view takes no tap), and lets the app settle. */
    public Activity tap(int view) {
        View button = runner.top().findViewById(view);
        if (button.isEnabled()) button.performClick();
        return runner.settle();
    }

    /** Lets the app run until the condition holds (robots and servers may answer late), or 30 s. */
    public boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            runner.settle(100, 1000);
        }
        return true;
    }

    /** Lets the app run until this screen is on top. */
    public Activity until(Class<? extends Activity> screen) {
        if (!until(() -> screen.isInstance(runner.top()))) throw new AssertionError("waited for " + screen.getSimpleName() + ", on screen: " + runner.top());
        return runner.top();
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

    /** The last message with that property name that the robot received, waiting for it; or null. */
    public String received(String robot, String property) {
        String[] last = new String[1];
        until(() -> {
            for (String text : robots.received(robot)) if (text.contains("\"" + property + "\"")) last[0] = text;
            return last[0] != null;
        });
        return last[0];
    }

    /** The user taps the first robot of the list, Buddy Salon: the app ends on its home screen. */
    public Activity accueil() {
        ((ListView) loginAndRegister().findViewById(R.id.list_robots)).performItemClick(null, 0, 0);
        return until(Accueil.class);
    }

    /** Time passes on the app's clock (its delayed tasks run), then the app settles. */
    public Activity later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return runner.settle();
    }

    /** From Buddy Salon's home screen, a standard call that the robot accepts: the call screen. */
    public Activity inCall() {
        accueil();
        tap(R.id.rubrique_1001_appel_txt);
        later(1500);
        return until(Telepresence.class);
    }

    public void stop() {
        runner.stop();
        robots.stop();
        fleet.stop();
    }
}
