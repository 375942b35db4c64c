/*
 * Runs the app against the fixture's fleet server and checks what each server exchange leaves
 * behind. That covers local database rows, the screen on top, toasts, and records read back from
 * the server. Login, account setup and tablet registration are driven through the UI. onServer()
 * then queries the server directly with a token gained from the stored refresh token, client id
 * and client secret. The server's copy is then compared with the local one. Each test builds a new
 * Fixture and stops it afterwards.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.AgoraAccountActivity;
import com.solritor.main.mybuddyapp.activities.EditUser;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.activities.LoginActivity;
import com.solritor.main.mybuddyapp.activities.NonAppairee;
import com.solritor.main.mybuddyapp.activities.Telepresence;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.application.BuddyApp.ParamType;
import com.solritor.main.mybuddyapp.utils.ApiEndpointInterface;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiFunction;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The fleet server's jobs: login, Agora account, tablet registration, device list, daily re-login. */
@RunWith(RobolectricTestRunner.class)
public class FleetTest {

    /**
     * Two app ID and certificate pairs. The first is what a login to the first organisme stores.
     * APP_ID_2 is accepted only with CERTIFICATE_2; paired with CERTIFICATE_1 it is refused.
     */
    static final String APP_ID_1 = "4a1f7c2e9b3d4e5f8a6b0c1d2e3f4a5b", CERTIFICATE_1 = "7e2d9c4b1a3f5e6d8c0b2a4f6e8d1c3b";
    static final String APP_ID_2 = "c05e8a3f71d24b9e86a0f5d3c2b1e4a7", CERTIFICATE_2 = "e91b4d6c8a2f3e5d7c0b9a1f2e4d6c8b";

    Fixture fixture = new Fixture();
    /**
     * The same application object the fixture configured, so stored params and the UID match what
     * the app uses.
     */
    BuddyApp app = fixture.app;

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void loginStoresUserOrganismeAndAgoraAccountThenChecksTheTablet() throws Exception {
        // A wrong password leaves the login screen on top and shows the invalid-account toast.
        login("cmartin", "Glycines-2024");
        assertTrue(fixture.until(() -> toast(R.string.compte_invalide)));
        assertEquals(LoginActivity.class, fixture.runner.top().getClass());

        fixture.type(R.id.password, "Tilleuls-2024");
        fixture.tap(R.id.next_btn);
        fixture.until(EditUser.class);
        // A fresh handle on the local database reads what the successful login stored: the user,
        // the organisme, and its account with ID 5.
        LocalDBManager db = db();
        assertEquals("cmartin", db.getUser().getIdentifier());
        assertEquals("Residence Les Tilleuls", db.getOrganisme().getNom());
        assertEquals(APP_ID_1, db.getAgoraAccount().getAppID());
        assertEquals("5", db.getAgoraAccount().getAgoraAccount_ID());

        // Next with empty name fields stays on the user screen and registers nothing, so the
        // tablet table stays empty.
        assertEquals(EditUser.class, fixture.tap(R.id.next_btn).getClass());
        assertTrue(db().isTabletEmpty());

        // Registered, logged out, logged in again: the fleet's record of the tablet is stored again.
        fixture.type(R.id.nom, "Infirmerie");
        fixture.type(R.id.prenom, "Poste 3");
        fixture.tap(R.id.next_btn);
        fixture.until(ListRobots.class);
        // Logging out through the menu and confirming the dialog returns to login. Logging in
        // again must restore the tablet record from the fleet, which the following call proves.
        fixture.tap(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_disconnect);
        ShadowDialog.getLatestDialog().findViewById(R.id.oui).performClick();
        fixture.until(LoginActivity.class);
        fixture.type(R.id.login, "cmartin");
        fixture.type(R.id.password, "Tilleuls-2024");
        fixture.tap(R.id.next_btn);
        ((ListView) fixture.until(ListRobots.class).findViewById(R.id.list_robots)).performItemClick(null, 0, 0);
        fixture.until(Accueil.class);
        fixture.tap(R.id.rubrique_1001_appel_txt);
        fixture.later(1500);
        // The call request carries the tablet's first and last name, in that order, as userName,
        // so the record fetched again is the one in use.
        assertEquals("Poste 3 Infirmerie", new JSONObject(fixture.received("buddy_salon", "callType")).getString("userName"));
        fixture.until(Telepresence.class);
        // The user screen opened in edit mode shows the restored first name.
        fixture.tap(R.id.menu_btn);
        fixture.tap(R.id.btn_modif_user);
        assertEquals("Poste 3", ((EditText) fixture.until(EditUser.class).findViewById(R.id.prenom)).getText().toString());
    }

    /** Organisme 23 has no Agora account: it is checked by an RTM login, created, and the tablet has no robot. */
    @Test
    public void agoraAccountIsCheckedCreatedAndTheTabletWithoutRobotShowsItsUid() throws Exception {
        login("pdurand", "Glycines-2024");
        fixture.until(AgoraAccountActivity.class);
        // Tapping Next with both fields empty shows no toast and sends nothing.
        fixture.tap(R.id.next_btn);
        assertEquals(0, ShadowToast.shownToastCount());
        fixture.type(R.id.appID, APP_ID_2);
        // Next is enabled only once both the app ID and the certificate fields hold text.
        assertFalse(fixture.runner.top().findViewById(R.id.next_btn).isEnabled());
        fixture.type(R.id.appCertificate, CERTIFICATE_1);
        assertTrue(fixture.runner.top().findViewById(R.id.next_btn).isEnabled());
        // APP_ID_2 with the first certificate fails the check, as the invalid-account toast shows.
        fixture.tap(R.id.next_btn);
        assertTrue(fixture.until(() -> toast(R.string.compte_agora_invalide)));

        fixture.type(R.id.appCertificate, CERTIFICATE_2);
        fixture.tap(R.id.next_btn);
        fixture.until(EditUser.class);
        // The accepted account is stored both locally and on the server, read back through the
        // user-connect report.
        assertEquals(APP_ID_2, db().getAgoraAccount().getAppID());
        assertEquals(APP_ID_2, agoraAppIdOnServer("pdurand", "Glycines-2024"));

        fixture.type(R.id.nom, "Accueil");
        fixture.type(R.id.prenom, "Tablette");
        fixture.tap(R.id.next_btn);
        // With no robot linked, registration ends on the unpaired screen, which shows the UID both
        // as text and as a QR code.
        Activity screen = fixture.until(NonAppairee.class);
        assertEquals("UID : " + app.getUid(), ((TextView) screen.findViewById(R.id.android_id)).getText().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.scan)).getDrawable()).getBitmap();
        // The QR bitmap's pixels are copied into an ARGB int array and decoded with ZXing; the
        // decoded text must equal the UID.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(app.getUid(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void agoraAccountEditUpdatesItOnTheServerAndLocally() throws Exception {
        fixture.loginAndRegister();
        fixture.tap(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_modif_agoraAccount);
        // The edit screen opens pre-filled with the stored app ID of pair 1.
        assertEquals(APP_ID_1, ((EditText) fixture.runner.top().findViewById(R.id.appID)).getText().toString());
        fixture.type(R.id.appID, APP_ID_2);
        fixture.type(R.id.appCertificate, CERTIFICATE_2);
        fixture.tap(R.id.next_btn);
        fixture.until(ListRobots.class);
        assertTrue(toast(R.string.update_success));
        assertEquals(APP_ID_2, db().getAgoraAccount().getAppID());
        assertEquals(APP_ID_2, agoraAppIdOnServer("cmartin", "Tilleuls-2024"));
        // Pair 1 is written back through updateAgoraAccount on the same handle, which checks that
        // the row is updated by its account ID.
        LocalDBManager db = db();
        db.updateAgoraAccount(APP_ID_1, CERTIFICATE_1, db.getAgoraAccount().getAgoraAccount_ID());
        assertEquals(APP_ID_1, db.getAgoraAccount().getAppID());
    }

    /** Registration, then the device list: the robots are stored and the list opens. */
    @Test
    public void newUserLogsInRegistersTheTabletAndSeesTheRobots() throws Exception {
        Activity list = fixture.loginAndRegister();
        assertEquals(ListRobots.class, list.getClass());
        // The first organisme has two robots, and each device's liaison channel is the tablet UID
        // joined to the robot name, here _buddy_salon for the first.
        assertEquals(2, ((ListView) list.findViewById(R.id.list_robots)).getCount());
        LocalDBManager db = db();
        assertEquals("Salle", db.getTablette().getNom());
        assertEquals(app.getUid() + "_buddy_salon", db.getDevices().get(0).getLiaison_channel());
        // The server's tablet record has organisme 17 and the same ID that the local tablet row
        // holds.
        JsonObject tablet = tabletOnServer();
        assertEquals("17", tablet.get("Organisme").getAsString());
        assertEquals(db.getTablette().getID_tablette(), tablet.get("ID").getAsString());
    }

    @Test
    public void tabletNameEditRetriesAFailedUpdate() throws Exception {
        fixture.loginAndRegister();
        fixture.tap(R.id.list_menu_lyt);
        fixture.tap(R.id.btn_modif_user);
        assertEquals("Salle", ((EditText) fixture.runner.top().findViewById(R.id.nom)).getText().toString());
        fixture.type(R.id.nom, "Hall");
        String apiUrl = app.getStoredParams(ParamType.api_url);
        // Nothing answers on port 9 of the loopback address, so the first update fails. The real
        // URL is restored right after the tap so that the retry succeeds.
        app.storeparam(ParamType.api_url.name(), "http://127.0.0.1:9/api/"); // nothing answers there
        fixture.tap(R.id.next_btn);
        app.storeparam(ParamType.api_url.name(), apiUrl);
        assertTrue(fixture.until(() -> {
            // Each round advances the looper's clock by one second, so the retry scheduled 5 s
            // later comes due well within the 30 s limit of until().
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the retry comes 5 s later
            return fixture.runner.top() instanceof ListRobots;
        }));
        assertTrue(toast(R.string.update_success));
        assertEquals("Hall", db().getTablette().getNom());
        assertEquals("Hall", tabletOnServer().get("Nom").getAsString());
        // The local update leaves the handle that open() set usable.
        LocalDBManager db = db();
        db.updateTablet("Salle", "Tablette", db.getTablette().getID_tablette());
        assertEquals("Salle", db.getTablette().getNom());
    }

    /** The swipe goes back through Demarrage, which reloads the list and opens one fresh screen. */
    @Test
    public void swipeRefreshReloadsTheDeviceListOnOneFreshScreen() throws Exception {
        Activity before = fixture.loginAndRegister();
        LocalDBManager db = db();
        // With the device rows deleted and the handle closed, only a reload from the server can
        // bring the two robots back.
        db.deleteData("device");
        db.close();
        SwipeRefreshLayout swipe = before.findViewById(R.id.swipe_container);
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so
        // that onRefresh() can be called as a real swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The old list screen must be destroyed with a new list on top, and the runner must hold
        // only that one screen.
        assertTrue(fixture.until(() -> before.isDestroyed() && fixture.runner.top() instanceof ListRobots));
        assertEquals(1, fixture.runner.screens().size());
        assertNotSame(before, fixture.runner.top());
        assertEquals(2, db().getDevices().size());
    }

    @Test
    public void loginOfAnotherDayReconnectsAndStoresToday() {
        fixture.loginAndRegister();
        // The runner is stopped before the date is changed, so the next launch begins at the
        // startup screen and reads the old login date.
        fixture.runner.stop();
        LocalDBManager db = db();
        db.updateLoginDate("14-07-2024 09:30:00");
        assertEquals("14-07-2024 09:30:00", db.getUser().getLoginDate());

        fixture.runner.launch();
        fixture.until(ListRobots.class);
        // The stored date is in dd-MM-yyyy form, so a prefix match on today's date shows that a
        // new login took place.
        assertTrue(db().getUser().getLoginDate().startsWith(
                new SimpleDateFormat("dd-MM-yyyy", Locale.FRANCE).format(new Date())));
    }

    /**
     * Launches the app, waits for the login screen and submits the given credentials, without
     * waiting for the outcome.
     */
    void login(String identifier, String password) {
        fixture.runner.launch();
        fixture.until(LoginActivity.class);
        fixture.type(R.id.login, identifier);
        fixture.type(R.id.password, password);
        fixture.tap(R.id.next_btn);
    }

    /**
     * True only when the latest toast's text equals the given string resource; earlier toasts are
     * not looked at.
     */
    boolean toast(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * A new handle opened on the app's database at each call, so reads see the rows as they are
     * now.
     */
    LocalDBManager db() {
        LocalDBManager db = new LocalDBManager(app);
        db.open();
        return db;
    }

    /** The first record of a fleet server report, asked for as another client would. */
    JsonObject onServer(BiFunction<ApiEndpointInterface, String, Call<JsonObject>> report) throws IOException {
        // A separate Retrofit client of the same endpoint interface, aimed at the fixture's
        // server, so the app's own client state is not involved.
        ApiEndpointInterface server = new Retrofit.Builder().baseUrl(fixture.fleet.baseUrl())
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiEndpointInterface.class);
        // Exchanges the app's stored refresh token, client ID and secret for an access token with
        // the refresh_token grant.
        String token = server.getAccessToken(app.getStoredParams(ParamType.refresh_token), app.getStoredParams(ParamType.client_id),
                app.getStoredParams(ParamType.client_secret), "refresh_token").execute().body().get("access_token").getAsString();
        // Calls the report with a Bearer header and returns the first element of its data array;
        // an empty array makes the test fail.
        return report.apply(server, "Bearer " + token).execute().body().getAsJsonArray("data").get(0).getAsJsonObject();
    }

    JsonObject tabletOnServer() throws IOException {
        // Looks the tablet up by its UID, passed as a JSON string.
        return onServer((server, token) -> server.checkTablet(token, "{\"uid\":\"" + app.getUid() + "\"}"));
    }

    String agoraAppIdOnServer(String identifier, String password) throws IOException {
        // Logs the user in through the report and reads the organisme's app ID from the flattened
        // Organisme.AppID key.
        return onServer((server, token) -> server.userConnect(token, "{\"identifiant\":\"" + identifier
                + "\",\"mot_de_passe\":\"" + password + "\"}")).get("Organisme.AppID").getAsString();
    }
}
