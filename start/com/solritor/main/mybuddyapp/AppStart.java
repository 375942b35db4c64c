package com.solritor.main.mybuddyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import standins.FleetServer;
import standins.RobotStandIn;

/**
 * The app's start (see README), not a test: runs the app as Android would, under Robolectric, prints
 * the activity on screen once it settles and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Path seed = Paths.get("stubs/fleet-seed.json");
        FleetServer fleet = FleetServer.start(8086, seed);
        RobotStandIn robots = RobotStandIn.start(seed);
        // The SMTP server for the health report, on the app's default mail settings.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        BuddyApp app = (BuddyApp) RuntimeEnvironment.getApplication();
        // The network probes point at this machine.
        app.storeparam(BuddyApp.ParamType.ping_host.name(), "127.0.0.1");
        app.storeparam(BuddyApp.ParamType.probe_host.name(), "127.0.0.1");
        // The user accepts the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);

        AppRunner runner = new AppRunner();
        runner.launch();
        Activity top = runner.settle(2000, 60000);
        System.out.println("On screen: " + top.getClass().getSimpleName());

        View view = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + top.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getPath());
        runner.stop();
        smtp.stop();
        robots.stop();
        fleet.stop();
    }
}
