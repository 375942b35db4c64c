/*
 * Drives the app under Robolectric through a Fixture and checks two things: what each robot's
 * channel received, and what the robot list and the home screen show. Time moves only through
 * advance, which idles the main looper for the given seconds and then settles the runner, so pings
 * and status refreshes run in those steps. Rows are built from the list's adapter. Status icons
 * are read as the resource their drawable was created from. Messages are counted per channel by
 * substring.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.agora.rtm.RtmClient;

/** The robots over RTM: the service's logins, the robot list's pings and search, the robot's home screen. */
@RunWith(RobolectricTestRunner.class)
public class RobotsTest {

    /**
     * Channels of the two robots present after login; in the unfiltered list, row 0 is Buddy Salon
     * and row 1 is Buddy Jardin.
     */
    static final String SALON = "buddy_salon", JARDIN = "buddy_jardin";

    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture; only static
     * state is shared.
     */
    Fixture fixture = new Fixture();

    @After
    public void stop() {
        // The set is static, so it outlives this instance; clearing it keeps channels added by one
        // test out of the next.
        RtmClient.SEND_TIMEOUT_PEERS.clear();
        fixture.stop();
    }

    @Test
    public void serviceLogsInOneClientPerRobotAndAsksEachWhetherAutoConnectIsAllowed() {
        // Set before login, so this robot answers askAutoConnectAllowed with false, and getDevices
        // records false for it.
        fixture.robots.robot(JARDIN).autoConnectAllowed = false;
        fixture.loginAndRegister();

        assertEquals(1, count(SALON, "askAutoConnectAllowed"));
        assertEquals(1, count(JARDIN, "askAutoConnectAllowed"));
        // Each robot gets its own client object, not one shared client.
        assertNotSame(fixture.app.getRtmClient(SALON), fixture.app.getRtmClient(JARDIN));
        assertEquals(true, fixture.app.getDevices().get(SALON));
        assertEquals(false, fixture.app.getDevices().get(JARDIN));
    }

    @Test
    public void robotWithoutRtmCredentialsShowsTheRtmClientNullError() {
        fixture.loginAndRegister();
        // Destroys every activity and service, so the next launch starts over and reads the device
        // added below.
        fixture.runner.stop();
        // Only uid, name, organisation, status and channel are set on this device, unlike the two
        // robots from login.
        Device cuisine = new Device();
        cuisine.setUid("BUDDY-0C31");
        cuisine.setName("Buddy Cuisine");
        cuisine.setOrganisme("Residence Les Tilleuls");
        cuisine.setStatusConnexion("AVAILABLE");
        cuisine.setChannel("buddy_cuisine");
        LocalDBManager db = new LocalDBManager(fixture.app);
        db.open();
        db.addDevice(cuisine);
        db.close();

        fixture.runner.launch();
        ListRobots list = (ListRobots) fixture.runner.settle();
        assertEquals(fixture.app.getString(R.string.fleet_robot_error, "Buddy Cuisine"), ShadowToast.getTextOfLatestToast());

        // Row 2 is this third device, after the two robots from login.
        Activity accueil = tap(list, 2);
        assertEquals("Buddy Cuisine", ((TextView) accueil.findViewById(R.id.robot_name)).getText().toString());
        assertEquals(ErrorMessage.ErrorType.RTM_CLIENT_NULL, ErrorMessage.getCurrentErrorType());
        assertEquals(fixture.app.getString(R.string.fleet_one_robot_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listPingsEachRobotEveryFiveSecondsAndShowsWhichAnswer() {
        ListRobots list = (ListRobots) fixture.loginAndRegister();
        // One five-second round has pinged both robots and both answered, so both rows are blue
        // and show a latency.
        advance(5);
        assertRow(list, 0, "Buddy Salon", R.mipmap.blueconnection);
        assertRow(list, 1, "Buddy Jardin", R.mipmap.blueconnection);

        // Jardin stops answering; on the next round its row turns red and its latency is hidden,
        // while Salon stays blue.
        fixture.robots.setOnline(JARDIN, false);
        advance(5);
        assertRow(list, 0, "Buddy Salon", R.mipmap.blueconnection);
        assertRow(list, 1, "Buddy Jardin", R.mipmap.redconnection);
        // Two rounds of five seconds each send exactly two pings to Salon.
        assertEquals(2, count(SALON, "\"ping\""));
    }

    @Test
    public void searchFiltersByNameOrUidAndThePingsStillReachEachRobot() {
        ListRobots list = (ListRobots) fixture.loginAndRegister();
        // Lower-case "salon" still keeps Buddy Salon, so the name match ignores case.
        fixture.type(R.id.etSearch, "salon");
        assertEquals(1, rows(list).getCount());
        // No ping round has run yet, so the row is red.
        assertRow(list, 0, "Buddy Salon", R.mipmap.redconnection);
        // "0b22" matches no name here, so the remaining row, Jardin, is kept by its uid.
        fixture.type(R.id.etSearch, "0b22");
        assertEquals(1, rows(list).getCount());

        // Only Jardin is listed, yet the round still pings each robot once.
        advance(5);
        assertEquals(1, count(SALON, "\"ping\""));
        assertEquals(1, count(JARDIN, "\"ping\""));
        assertRow(list, 0, "Buddy Jardin", R.mipmap.blueconnection);

        // Position 0 of the filtered list opens Jardin, not the first robot overall.
        Activity accueil = tap(list, 0);
        assertEquals(Accueil.class, accueil.getClass());
        assertEquals("Buddy Jardin", ((TextView) accueil.findViewById(R.id.robot_name)).getText().toString());
    }

    @Test
    public void homeShowsTheRobotsStatusAndLatency() {
        Activity accueil = openAccueil();
        advance(3);
        assertEquals(R.mipmap.connectionstatusblue, status(accueil));
        assertTrue(((TextView) accueil.findViewById(R.id.signal_value)).getText().toString().matches("\\d+ ms"));
        assertTrue(accueil.findViewById(R.id.rubrique_1001_appel_txt).isEnabled());

        // The robot still answers but is marked unavailable; five seconds after opening, the
        // status is orange, not the red of an offline robot.
        fixture.robots.robot(SALON).available = false;
        advance(2);
        assertEquals(R.mipmap.connectionstatusorange, status(accueil));
    }

    @Test
    public void answerModeCardsFollowTheRobotAndTheSettings() {
        Activity accueil = openAccueil();
        // Default settings show set 1001; shownCards also fails if more than one set is visible.
        assertEquals(R.id.rubriques_1001_rlyt, shownCards(accueil));
        fixture.tap(R.id.accueil_menu_lyt);
        fixture.tap(R.id.toggle_params_avance);
        // Auto-answer on gives set 1101; adding direct piloting gives 1111; turning auto-answer
        // off again gives 1011.
        fixture.tap(R.id.toggle_decro_auto);
        assertEquals(R.id.rubriques_1101_rlyt, shownCards(accueil));
        fixture.tap(R.id.toggle_pilot_direct);
        assertEquals(R.id.rubriques_1111_rlyt, shownCards(accueil));
        fixture.tap(R.id.toggle_decro_auto);
        assertEquals(R.id.rubriques_1011_rlyt, shownCards(accueil));

        // Once the robot refuses auto-connect, closing and reopening the settings brings back 1001
        // although direct piloting is still on.
        fixture.robots.robot(SALON).autoConnectAllowed = false;
        fixture.tap(R.id.settings_icon_lyt);
        fixture.tap(R.id.accueil_menu_lyt);
        assertEquals(R.id.rubriques_1001_rlyt, shownCards(accueil));
    }

    @Test
    public void sendToAnUnreachableRobotShowsItNotConnected() {
        Activity accueil = openAccueil();
        fixture.robots.setOnline(SALON, false);
        advance(5);
        assertEquals(R.mipmap.connectionstatusred, status(accueil));
        assertEquals(View.GONE, accueil.findViewById(R.id.signal_value).getVisibility());
        // An unreachable robot also disables the call card's text.
        assertFalse(accueil.findViewById(R.id.rubrique_1001_appel_txt).isEnabled());
    }

    @Test
    public void sendTimeoutMakesTheClientsLogOutAndInAgain() {
        fixture.loginAndRegister();
        // One login entry per robot; % in the pattern is the SQL LIKE wildcard.
        assertEquals(2, logs("Succès du Login de%"));
        // Only for this one round, sends to Salon are in the timeout set; both clients then log
        // out and in again: two logouts and four logins in total.
        RtmClient.SEND_TIMEOUT_PEERS.add(SALON);
        advance(5);
        RtmClient.SEND_TIMEOUT_PEERS.clear();
        assertEquals(2, logs("Succès du Logout"));
        assertEquals(4, logs("Succès du Login de%"));

        // With the set cleared, the next round reaches Salon again and its row turns blue.
        advance(5);
        assertRow(fixture.runner.top(), 0, "Buddy Salon", R.mipmap.blueconnection);
    }

    // ---- helpers

    /** The robot list after one round of pings, and the first robot's home screen opened from it. */
    Activity openAccueil() {
        Activity list = fixture.loginAndRegister();
        advance(5);
        Activity accueil = tap(list, 0);
        assertEquals(Accueil.class, accueil.getClass());
        return accueil;
    }

    /**
     * Returns the id of the one visible card set, or 0 if none is visible; a second visible set
     * fails the assertion because shown is already non-zero.
     */
    static int shownCards(Activity accueil) {
        int shown = 0;
        for (int id : new int[]{R.id.rubriques_1111_rlyt, R.id.rubriques_1101_rlyt, R.id.rubriques_1011_rlyt, R.id.rubriques_1001_rlyt}) {
            if (accueil.findViewById(id).getVisibility() == View.VISIBLE) {
                assertEquals(0, shown);
                shown = id;
            }
        }
        return shown;
    }

    long logs(String like) {
        // The pattern is inserted as-is into the query text, so % and _ act as LIKE wildcards.
        return new LocalDBManager(fixture.app).getLogs("SELECT * FROM log WHERE libelle LIKE '" + like + "'").size();
    }

    void advance(int seconds) {
        // Runs every main-looper task due within that span of looper time, then settles so
        // activities started or finished meanwhile are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        fixture.runner.settle();
    }

    long count(String channel, String part) {
        // Substring match on each message; callers pass "ping" with its quotes so that only the
        // quoted word matches, not longer words containing it.
        return fixture.robots.received(channel).stream().filter(t -> t.contains(part)).count();
    }

    static ListView rows(Activity list) {
        return list.findViewById(R.id.list_robots);
    }

    Activity tap(Activity list, int position) {
        ListView rows = rows(list);
        // The row view comes from the adapter so the click has a view; the position is also passed
        // as the item id. Settling returns the activity that the click opened.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return fixture.runner.settle();
    }

    static void assertRow(Activity list, int position, String name, int status) {
        ListView rows = rows(list);
        // A row built fresh from the adapter reflects the adapter's current data, not a view
        // already on screen.
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(name, ((TextView) row.findViewById(R.id.robotname)).getText().toString());
        assertEquals(status, resId(row, R.id.status_cnx));
        TextView latency = row.findViewById(R.id.vitesse_cnx);
        // The latency must be visible and look like "42ms" exactly when the icon is blue; red rows
        // must hide it or not match.
        assertEquals(status == R.mipmap.blueconnection, latency.getVisibility() == View.VISIBLE
                && latency.getText().toString().matches("\\d+ms"));
    }

    static int status(Activity accueil) {
        return resId(accueil.getWindow().getDecorView(), R.id.status_cnx);
    }

    static int resId(View parent, int image) {
        // Robolectric's drawable shadow gives the resource id the image was created from.
        return shadowOf(((ImageView) parent.findViewById(image)).getDrawable()).getCreatedFromResId();
    }
}
