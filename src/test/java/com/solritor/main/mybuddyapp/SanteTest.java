/*
 * Tests the health flow inside a call: the Mintti scan and list, connecting a device, measuring
 * from the palette tiles, the summary and its mail. Each test starts from inCall or connected,
 * which set robot, the called robot's record. Tests change its scan list, timings and measured
 * values, then check what reached its channel. Messages are compared as whole JSON strings built
 * by json. List rows are read back as name&mac&rssi, the same form as the entries in
 * robot.minttis.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solritor.main.mybuddyapp.activities.ListMintti;
import com.solritor.main.mybuddyapp.activities.PaletteSante;
import com.solritor.main.mybuddyapp.activities.ResumeSante;
import com.solritor.main.mybuddyapp.activities.Telepresence;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import jakarta.mail.internet.MimeMessage;
import standins.RobotStandIn;

/** Health in a call: the robot's Mintti devices, their measures and the report by mail. */
@RunWith(RobolectricTestRunner.class)
public class SanteTest {

    Fixture fixture = new Fixture();
    /**
     * Taken from the fixture at construction; robot stays null until inCall runs.
     */
    BuddyApp app = fixture.app;
    RobotStandIn.Robot robot;

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void openingTheListScansOnTheRobotAndListsItsMinttiDevices() {
        inCall();
        Activity list = fixture.tap(R.id.sante_btn);
        // Opening the list sends minttiScan True to the robot.
        assertTrue(got("minttiScan", "True"));
        assertEquals(robot.minttis, rows(list));
    }

    @Test
    public void anEmptyScanSaysNoMinttiAndASwipeScansAgain() throws Exception {
        inCall();
        // Copies the devices before clearing them, so the same entries can be restored below.
        List<String> inReach = new ArrayList<>(robot.minttis);
        robot.minttis.clear();
        Activity list = fixture.tap(R.id.sante_btn);
        assertEquals(View.VISIBLE, list.findViewById(R.id.alm_tv_no_mintti).getVisibility());

        robot.minttis.addAll(inReach);
        // SwipeRefreshLayout keeps its refresh listener in the private mListener field; calling
        // onRefresh directly runs what a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.alm_swipe_refresh_layout))).onRefresh();
        assertEquals(inReach, rows(fixture.runner.settle()));
    }

    @Test
    public void aKeyDuringTheScanStopsIt() {
        inCall();
        // A one-minute scan keeps the scan dialog open, so the back key arrives while the scan
        // runs.
        robot.minttiScanMillis = 60000;
        assertEquals(ListMintti.class, fixture.tap(R.id.sante_btn).getClass());
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Telepresence.class, fixture.runner.settle().getClass());
        // Back on the scan dialog leaves the list for Telepresence and tells the robot minttiScan
        // False.
        assertTrue(got("minttiScan", "False"));
    }

    @Test
    public void aTapConnectsTheDeviceAndTheLastOneIsConnectedAgainAtTheNextScan() {
        inCall();
        // Entries are name&mac&rssi, so split("&")[1] is the MAC, compared with the device
        // robot.mintti() reports as connected.
        String a = robot.minttis.get(0), b = robot.minttis.get(1);
        assertEquals(PaletteSante.class, tapRow(fixture.tap(R.id.sante_btn), 1).getClass());
        assertEquals(b.split("&")[1], robot.mintti());
        assertTrue(app.isMinttiDeviceConnected());
        fixture.tap(R.id.health_lyt);

        // b is off: the scan finds a alone, so connecting b again fails, and a tap on a fails (a just went off too)
        robot.minttis.remove(b);
        Activity list = fixture.tap(R.id.sante_btn);
        robot.minttis.remove(a);
        // The tap fails and the list stays on screen.
        assertEquals(ListMintti.class, tapRow(list, 0).getClass());
        fixture.tap(R.id.mintiilist_lyt);

        // With both devices in reach, the scan reconnects b, the last one connected, and opens the
        // palette with no tap; the check is repeated below.
        robot.minttis.add(a);
        robot.minttis.add(b);
        assertEquals(PaletteSante.class, fixture.tap(R.id.sante_btn).getClass());
        assertEquals(b.split("&")[1], robot.mintti());
        fixture.tap(R.id.health_lyt);
        assertEquals(PaletteSante.class, fixture.tap(R.id.sante_btn).getClass());
        assertEquals(b.split("&")[1], robot.mintti());
    }

    @Test
    public void eachTileMeasuresShowsTheRobotsValueAndStopsOnASecondTap() {
        // Each call gives the palette's format for the robot's raw value: blood pressure shows the
        // part before ":"; SpO2 and temperature go through Double.parseDouble, so "98" shows as
        // "98.0 %"; the respiratory rate gets " cycles".
        Activity palette = connected();
        measure(palette, R.id.health_ll_bloodpressure, "bloodPressure", "bpMeasureResult", R.id.health_tv_systolic_value, v -> v.split(":")[0]);
        measure(palette, R.id.health_ll_heartrate, "heartRate", "hrMeasureResult", R.id.ps_tv_hr_val, v -> v);
        measure(palette, R.id.health_ll_spo2, "sPO2", "spo2MeasureResult", R.id.ps_tv_spo2_val, v -> Double.parseDouble(v) + " %");
        measure(palette, R.id.health_ll_temperature, "temperature", "btMeasureResult", R.id.ps_tv_bt_val, v -> Double.parseDouble(v) + " °C");
        measure(palette, R.id.health_ll_respiratoryrate, "breathingRate", "rrMeasureResult", R.id.ps_tv_rr_val, v -> v + " cycles");

        // A single tap starts heart rate again, so its result reaches the report; SpO2 was stopped
        // and reads "SpO2 0.0%".
        fixture.tap(R.id.health_ll_heartrate);
        Activity summary = fixture.tap(R.id.health_ll_full_report);
        assertEquals(ResumeSante.class, summary.getClass());
        assertEquals(robot.measured.get("hrMeasureResult"), text(summary, R.id.rs_tv_heartrate));
        assertEquals("SpO2 0.0%", text(summary, R.id.rs_tv_spo2));
    }

    @Test
    public void aKeyCancelsTheMeasureAndTheNextTapMeasuresAgain() {
        connected();
        // A one-minute measure keeps the dialog open, so the back key cancels a measure that is
        // still running.
        robot.measureMillis = 60000;
        fixture.tap(R.id.health_ll_heartrate);
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fixture.runner.settle();
        assertTrue(got("stopMeasures", "True") && got("heartRate", "False"));

        fixture.tap(R.id.health_ll_heartrate);
        // The second tap sends heartRate True again, two in all, and the palette stays on screen.
        assertEquals(2, Collections.frequency(fixture.robots.received(robot.channel), json("heartRate", "True")));
        assertEquals(PaletteSante.class, fixture.runner.top().getClass());
    }

    @Test
    public void theSummaryMailsTheReportAndTheRobotsDisconnectClosesIt() throws Exception {
        // Port 0 with dynamicPort takes a free port; the port actually bound is stored as the
        // app's SMTP port.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            app.storeparam(BuddyApp.ParamType.mail_smtp_port.name(), String.valueOf(smtp.getSmtp().getPort()));
            connected();
            fixture.tap(R.id.health_ll_temperature);
            fixture.tap(R.id.health_ll_full_report);
            fixture.tap(R.id.rs_cl_report);
            // Waits up to ten seconds for exactly one mail.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(app.getStoredParams(BuddyApp.ParamType.mail_destination), mail.getAllRecipients()[0].toString());
            assertEquals(app.getString(R.string.mail_subject), mail.getSubject());
            // The body holds the temperature as parsed double text; for a raw "37" it contains " :
            // 37.0<br/>".
            assertTrue(((String) mail.getContent()).contains(" : " + Double.parseDouble(robot.measured.get("btMeasureResult")) + "<br/>"));

            // A message from the robot on its channel closes the health screens and drops the
            // Mintti connection.
            fixture.robots.send(robot.channel, null, "closeMinttiActivity", "True");
            assertEquals(Telepresence.class, fixture.runner.settle().getClass());
            assertFalse(app.isMinttiDeviceConnected());
        } finally {
            // Stops the SMTP server even when an assertion fails.
            smtp.stop();
        }
    }

    /** Logs in, calls the first robot, and is in a call with it. */
    private void inCall() {
        fixture.inCall();
        // The robot record is looked up by the robotId param the app stored during the call.
        robot = fixture.robots.robot(app.getparam("robotId"));
    }

    /** In a call, the first Mintti device listed connected: the health palette. */
    private Activity connected() {
        inCall();
        return tapRow(fixture.tap(R.id.sante_btn), 0);
    }

    /** Taps the tile: the robot's value shows; taps it again: the robot stops measuring. */
    private void measure(Activity palette, int tile, String request, String result, int value, UnaryOperator<String> shown) {
        fixture.tap(tile);
        assertTrue(got(request, "True"));
        assertEquals(shown.apply(robot.measured.get(result)), text(palette, value));
        fixture.tap(tile);
        assertTrue(got(request, "False"));
    }

    /**
     * Each row must be bound: findViewHolderForAdapterPosition returns null for a position without
     * a bound holder.
     */
    private List<String> rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.alm_recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(row, R.id.im_tv_name) + "&" + text(row, R.id.im_tv_mac) + "&" + text(row, R.id.im_tv_rssi));
        }
        return rows;
    }

    private Activity tapRow(Activity list, int row) {
        ((RecyclerView) list.findViewById(R.id.alm_recyclerView)).findViewHolderForAdapterPosition(row).itemView.performClick();
        return fixture.runner.settle();
    }

    private boolean got(String property, String value) {
        // Exact match on a whole message, so spacing and field order must be the same as in json.
        return fixture.robots.received(robot.channel).contains(json(property, value));
    }

    private static String json(String property, String value) {
        // Example: json("minttiScan", "True") gives
        // {"propertyName":"minttiScan","propertyValue":"True"}, with no spaces.
        return "{\"propertyName\":\"" + property + "\",\"propertyValue\":\"" + value + "\"}";
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
