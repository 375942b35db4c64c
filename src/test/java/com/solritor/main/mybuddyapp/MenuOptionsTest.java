/*
 * Exercises the settings screen opened from the login, robot list, home, call, user and account
 * screens. It covers toggles and volume, photo deletion, log upload, edit shortcuts, forced
 * verification, logout and the hidden developer panel. Helpers read the screen on top through the
 * Fixture runner: on() compares a toggle's image, shown() checks visibility, and until() runs the
 * app for up to 20 s. Many settings are checked both on the app object and after closing and
 * reopening the menu.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.AgoraAccountActivity;
import com.solritor.main.mybuddyapp.activities.EditUser;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.activities.LoginActivity;
import com.solritor.main.mybuddyapp.activities.MenuOptions;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.LogTablette;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standins.FleetServer;

/** The settings screen, opened from the screens a user opens it from. */
@RunWith(RobolectricTestRunner.class)
public class MenuOptionsTest {

    Fixture fixture = new Fixture();
    BuddyApp app = fixture.app;
    /**
     * A handle on the app database that tests open themselves before reading; logRows() opens it
     * again at each call.
     */
    LocalDBManager db = new LocalDBManager(app);

    @After
    public void stop() {
        fixture.stop();
    }

    /**
     * Taps the given menu button on the screen on top and returns the settings screen once it is
     * on top.
     */
    private Activity menu(int button) {
        fixture.tap(button);
        return (MenuOptions) fixture.until(MenuOptions.class);
    }

    /** The settings from the login screen, before any account. */
    private Activity menuFromLogin() {
        fixture.runner.launch();
        fixture.until(LoginActivity.class);
        return menu(R.id.login_menu);
    }

    /**
     * A toggle counts as on when its drawable shares constant state with the toggle_on image;
     * drawables loaded from one resource share that state.
     */
    private boolean on(int toggle) {
        Activity screen = fixture.runner.top();
        return ((ImageView) screen.findViewById(toggle)).getDrawable().getConstantState()
                == screen.getDrawable(R.mipmap.toggle_on).getConstantState();
    }

    private boolean shown(int view) {
        return fixture.runner.top().findViewById(view).getVisibility() == View.VISIBLE;
    }

    private String text(int view) {
        return ((TextView) fixture.runner.top().findViewById(view)).getText().toString();
    }

    /** Runs the app until the condition holds (server answers take time). */
    private void until(BooleanSupplier condition) {
        // The assertion fails the test once 20 s of wall time pass without the condition holding;
        // each round lets the app run a little.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); fixture.runner.settle(100, 500)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /**
     * Asserts that the latest dialog is showing, presses its yes button and lets the app settle.
     */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.oui).performClick();
        fixture.runner.settle();
    }

    /** The rows of the log table, as "id libelle". */
    private List<String> logRows() {
        List<String> rows = new ArrayList<>();
        db.open();
        // Each row becomes its id and libelle separated by one space; the send-logs test strips
        // the id at the first space.
        for (LogTablette row : db.getLogs("SELECT * FROM log")) rows.add(row.getId() + " " + row.getLibelle());
        return rows;
    }

    @Test
    public void callOptionsFromTheRobotScreenAreKeptAndChangeItsCards() {
        ListView list = fixture.loginAndRegister().findViewById(R.id.list_robots);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Accueil home = (Accueil) fixture.until(Accueil.class);
        // Waiting for this request to reach the robot ensures the home screen has asked for its
        // options before the menu opens.
        assertNotNull(fixture.received("buddy_salon", "askShowHeartsAllowed"));
        fixture.later(500);
        menu(R.id.accueil_menu_lyt);
        fixture.later(500);

        assertTrue(on(R.id.toggle_curseurs_joysticks));
        // The joystick toggle starts on; after the tap it shows off while
        // isTabletJoysticksEnable() returns true.
        fixture.tap(R.id.toggle_curseurs_joysticks);
        assertFalse(on(R.id.toggle_curseurs_joysticks));
        assertTrue(app.isTabletJoysticksEnable());

        // The advanced rows are hidden until the advanced toggle is tapped, which shows all six
        // listed.
        assertFalse(shown(R.id.option4));
        fixture.tap(R.id.toggle_params_avance);
        for (int row : new int[]{R.id.option4, R.id.option5, R.id.option6, R.id.option7, R.id.option15, R.id.option17}) {
            assertTrue(shown(row));
        }
        fixture.tap(R.id.toggle_petits_coeurs);
        fixture.tap(R.id.toggle_decro_auto);
        // Turning on auto-answer and direct piloting at once shows their cards on the home screen
        // beneath the menu.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rubriques_1101_rlyt).getVisibility());
        fixture.tap(R.id.toggle_pilot_direct);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rubriques_1111_rlyt).getVisibility());

        // Closing through the settings icon returns to the same home instance. On reopening, the
        // advanced section is collapsed again while the other toggles keep their state.
        fixture.tap(R.id.settings_icon_lyt);
        assertEquals(home, fixture.runner.top());
        menu(R.id.accueil_menu_lyt);
        assertFalse(shown(R.id.option4));
        assertFalse(on(R.id.toggle_curseurs_joysticks));
        assertTrue(on(R.id.toggle_petits_coeurs));
        assertTrue(on(R.id.toggle_decro_auto));
        assertTrue(on(R.id.toggle_pilot_direct));
    }

    @Test
    public void audioDockingHandAndHyperlinkOptionsInACall() {
        // The robot refuses hearts and auto-connect, so the advanced section hides those two
        // option rows.
        fixture.robots.robot("buddy_salon").showHeartsAllowed = false;
        fixture.robots.robot("buddy_salon").autoConnectAllowed = false;
        fixture.inCall();
        menu(R.id.menu_btn);
        fixture.later(500);
        fixture.tap(R.id.toggle_params_avance);
        assertFalse(shown(R.id.option4));
        assertFalse(shown(R.id.option5));
        int[] toggles = {R.id.toggle_delete_echo, R.id.toggle_amplification_auto, R.id.toggle_delete_bruit,
                R.id.toggle_docking, R.id.toggle_raise_hand, R.id.toggle_hyperlink};
        // Each of the six toggles starts off and turns on with one tap; the hyperlink toggle also
        // sends hyperLinkDetection true to the robot.
        for (int toggle : toggles) {
            assertFalse(on(toggle));
            fixture.tap(toggle);
            assertTrue(on(toggle));
        }
        assertEquals("{\"propertyName\":\"hyperLinkDetection\",\"propertyValue\":\"true\"}", fixture.received("buddy_salon", "hyperLinkDetection"));
        assertTrue(app.isAudio_aec() && app.isAudio_agc() && app.isAudio_ns() && app.isDockingEnabled()
                && app.isRaiseHandEnabled() && app.isHyperLinkDetectionEnabled());

        fixture.tap(R.id.settings_icon_lyt);
        menu(R.id.menu_btn);
        for (int toggle : toggles) assertTrue(on(toggle));
    }

    @Test
    public void volumeBarShowsAndSetsTheStreamVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        fixture.inCall();
        // The music stream volume is set before the menu opens, so the bar starts at 3 with the
        // stream's maximum as its range.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        menu(R.id.menu_btn);
        SeekBar bar = fixture.runner.top().findViewById(R.id.seekbar_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(3, bar.getProgress());
        // A right-arrow key moves the bar one step, which sets the stream volume to 4; a reopened
        // menu reads 4 back.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        fixture.tap(R.id.settings_icon_lyt);
        assertEquals(4, ((SeekBar) fixture.runner.top().findViewById(R.id.seekbar_volume)).getProgress());
    }

    @Test
    public void deleteAllPhotosEmptiesTheImagesFolderAfterConfirmation() throws IOException {
        app.createImagesDirectory();
        // The folder the app created under the public Pictures directory; two empty files are made
        // in it.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuddyImages");
        assertTrue(new File(dir, "a.jpg").createNewFile() && new File(dir, "b.jpg").createNewFile());
        menuFromLogin();
        fixture.tap(R.id.btn_delete_pictures);
        confirm();
        // After confirming, the folder is empty and the list-deleted toast shows.
        assertEquals(0, dir.listFiles().length);
        assertEquals(app.getString(R.string.list_supprimee), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllPhotosWithNoneSaysSo() {
        Activity menu = menuFromLogin();
        fixture.tap(R.id.btn_delete_pictures);
        // With no photos, the menu only shows the list-empty toast and asks for no confirmation.
        assertEquals(app.getString(R.string.list_vide), ShadowToast.getTextOfLatestToast());
        // A photo permission request that is interrupted gives no result, and nothing follows.
        menu.onRequestPermissionsResult(111, new String[0], new int[0]);
        assertEquals(app.getString(R.string.list_vide), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendLogsUploadsTheRowsAndEmptiesTheTable() {
        fixture.loginAndRegister();
        // Registration leaves rows in the log table; they are read before the upload so they can
        // be compared afterwards.
        List<String> rows = logRows();
        assertFalse(rows.isEmpty());
        // Reading and counting the rows leave the handle that open() set usable.
        db.countLogs();
        // One more row is added by hand, so the upload must include rows written after the first
        // read.
        LogTablette added = new LogTablette();
        added.setUuidDevice(app.getUid());
        added.setLibelle("Ligne ajoutée");
        db.addLog(added);
        menu(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_sendLogs);
        // The upload sets progressSendLogs to false when it ends, after which the send button is
        // shown again.
        until(() -> app.getparam("progressSendLogs").equals("false"));
        assertTrue(shown(R.id.btn_sendLogs));
        List<String> received = new ArrayList<>();
        for (JsonObject row : fixture.fleet.logs()) received.add(row.get("libelle").getAsString());
        assertTrue(received.contains("Ligne ajoutée"));
        // Each earlier row's libelle reached the server, and no row with the same id and libelle
        // remains locally.
        for (String row : rows) {
            assertTrue(received.contains(row.substring(row.indexOf(' ') + 1)));
            assertFalse(logRows().contains(row));
        }
    }

    @Test
    public void sendLogsWithARefusedTokenShowsItsErrorAndKeepsTheRows() {
        // A wrong client secret makes the token request fail with 401.
        app.storeparam(BuddyApp.ParamType.client_secret.name(), "secret-faux");
        List<String> messages = new ArrayList<>();
        // The messages the app broadcasts to observers are collected, and the token failure
        // arrives as APILogTokenError.
        app.registerObserver(messages::add);
        menuFromLogin();
        List<String> rows = logRows();
        fixture.tap(R.id.btn_sendLogs);
        until(() -> app.getparam("progressSendLogs").equals("false"));
        assertTrue(messages.contains("APILogTokenError"));
        assertTrue(shown(R.id.btn_sendLogs));
        // Nothing reaches the server, the earlier rows are kept, and a new row records the 401.
        assertTrue(fixture.fleet.logs().isEmpty());
        assertTrue(logRows().containsAll(rows));
        assertTrue(logRows().toString().contains("insertLog (token) : 401"));
    }

    @Test
    public void editUserAndAgoraAccountOpenInEditMode() {
        fixture.loginAndRegister();
        menu(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_modif_user);
        fixture.until(EditUser.class);
        assertEquals("Salle", text(R.id.nom));
        // The user screen has its own menu button, and the account edit opens from there
        // pre-filled with the stored app ID.
        menu(R.id.user_menu_lyt);
        fixture.tap(R.id.btn_modif_agoraAccount);
        fixture.until(AgoraAccountActivity.class);
        assertEquals("4a1f7c2e9b3d4e5f8a6b0c1d2e3f4a5b", text(R.id.appID));
    }

    @Test
    public void forceVerificationChecksTheTabletAndReloadsTheRobots() {
        fixture.accueil();
        // The screens open before verification; all of them must be destroyed once a new robot
        // list is on top.
        List<Activity> old = fixture.runner.screens();
        menu(R.id.accueil_menu_lyt);
        fixture.tap(R.id.btn_modif_agoraAccount);
        fixture.until(AgoraAccountActivity.class);
        menu(R.id.agoraAccount_menu_lyt);
        fixture.tap(R.id.btn_forcer_verification);
        until(() -> fixture.runner.top() instanceof ListRobots && !old.contains(fixture.runner.top()));
        for (Activity screen : old) assertTrue(screen.isDestroyed());
    }

    @Test
    public void forceVerificationOfATabletTheFleetMovedToAnotherOrganismeSaysSoAndKeepsTheRobots() throws IOException {
        Activity robots = fixture.loginAndRegister();
        // The fleet as it stands once it attached this tablet to organisme 23.
        Path seed = Files.createTempFile("fleet-seed", ".json");
        // A copy of the seed whose empty tablets list is replaced by one record for this UID under
        // organisme 23.
        Files.write(seed, new String(Files.readAllBytes(Fixture.SEED), StandardCharsets.UTF_8).replace("\"tablets\": []",
                "\"tablets\": [{\"ID\": \"90\", \"uid\": \"" + app.getUid() + "\", \"Organisme\": \"23\","
                        + " \"Nom\": \"Salle\", \"Prenom\": \"Tablette\", \"Etat\": \"AVAILABLE\"}]").getBytes(StandardCharsets.UTF_8));
        // A second server on a free port serves that copy. The app's API URL is switched to it,
        // and the server is stopped in the finally block.
        FleetServer fleet = FleetServer.start(0, seed);
        try {
            app.storeparam(BuddyApp.ParamType.api_url.name(), fleet.baseUrl());
            Activity menu = menu(R.id.list_menu_lyt);
            fixture.tap(R.id.btn_forcer_verification);
            // The verification refuses with the already-attached toast, and both the menu and the
            // robot list stay open.
            until(() -> app.getString(R.string.tablet_already_attached).equals(ShadowToast.getTextOfLatestToast()));
            fixture.later(500);
            assertEquals(menu, fixture.runner.top());
            assertFalse(robots.isDestroyed());
        } finally {
            fleet.stop();
        }
    }

    @Test
    public void disconnectDeletesTheAccountAndOpensTheLoginAlone() {
        Activity robots = fixture.loginAndRegister();
        menu(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_disconnect);
        confirm();
        fixture.until(LoginActivity.class);
        assertTrue(robots.isDestroyed());
        // After logout, the tablet and account tables are both empty.
        assertTrue(db.open());
        assertTrue(db.isTabletEmpty() && db.isAgoraAccountEmpty());
    }

    @Test
    public void developerPanelStoresItsFieldsAndANewApiUrlWipesTheAccount() {
        Activity robots = fixture.loginAndRegister();
        menu(R.id.list_menu_lyt);
        // Seven taps on this row leave the developer panel hidden; the eighth opens it.
        for (int i = 0; i < 7; i++) fixture.runner.top().findViewById(R.id.option10).performClick();
        assertFalse(shown(R.id.mainLayout_dev_mode));
        fixture.tap(R.id.option10);
        assertTrue(shown(R.id.mainLayout_dev_mode));
        assertEquals(fixture.fleet.baseUrl(), text(R.id.editText_api_url));
        fixture.type(R.id.editText_temps_refresh, "10");
        fixture.type(R.id.editText_mail_destination, "equipe@tilleuls.example");
        fixture.tap(R.id.save_icon);
        // Saving stores the refresh time and mail destination and returns to the main layout,
        // keeping the account.
        assertEquals("10", app.getStoredParams(BuddyApp.ParamType.temps_refresh));
        assertEquals("equipe@tilleuls.example", app.getStoredParams(BuddyApp.ParamType.mail_destination));
        assertTrue(shown(R.id.mainLayout));
        assertFalse(db.isTabletEmpty());

        for (int i = 0; i < 8; i++) fixture.runner.top().findViewById(R.id.option10).performClick();
        // The same server under another host name: a changed API URL wipes the account and returns
        // to login.
        String url = fixture.fleet.baseUrl().replace("127.0.0.1", "localhost");
        fixture.type(R.id.editText_api_url, url);
        fixture.tap(R.id.save_icon);
        fixture.until(LoginActivity.class);
        assertEquals(url, app.getStoredParams(BuddyApp.ParamType.api_url));
        assertTrue(robots.isDestroyed());
        assertTrue(db.isTabletEmpty());
    }

    @Test
    public void versionAndUidAreShown() {
        menuFromLogin();
        assertEquals("2.3.10", text(R.id.value_version_app));
        // The UID row shows the same value as getUid().
        assertEquals(app.getUid(), text(R.id.value_uuid));
    }
}
