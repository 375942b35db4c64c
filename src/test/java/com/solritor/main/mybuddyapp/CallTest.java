/*
 * Robolectric tests of the call flows with two robots, SALON and JARDIN. They cover outgoing calls
 * from the Accueil cards through Connexion, incoming calls through PopUpCall, and the Telepresence
 * call screen. Each test drives the screens with taps, keys and time passing, then checks the JSON
 * messages each robot received and which activity is on top. The fixture is stopped after every
 * test.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.Connexion;
import com.solritor.main.mybuddyapp.activities.PopUpCall;
import com.solritor.main.mybuddyapp.activities.Telepresence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls: outgoing (Connexion), incoming (PopUpCall) and the call screen (Telepresence). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    static final String SALON = "buddy_salon", JARDIN = "buddy_jardin";

    Fixture fixture = new Fixture();

    @After
    public void stop() {
        fixture.stop();
    }

    /**
     * Returns the callType field of the latest callType message SALON received, such as standard,
     * Auto or Immediat.
     */
    private String callType() throws Exception {
        return new JSONObject(fixture.received(SALON, "callType")).getString("callType");
    }

    private void back() {
        // Only a key-down event is dispatched, and pending work is then settled.
        fixture.runner.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fixture.runner.settle();
    }

    @Test
    public void standardCardCallsTheRobotWhichAcceptsAndTheCallScreenOpens() throws Exception {
        // A plain call sends callType standard with the tablet's name and its liaison channel as
        // channelId. The call screen then asks the robot about static steering.
        assertTrue(fixture.inCall() instanceof Telepresence);
        JSONObject call = new JSONObject(fixture.received(SALON, "callType"));
        assertEquals("standard", call.getString("callType"));
        assertEquals("Tablette Salle", call.getString("userName"));
        assertEquals(fixture.app.getDevice().getLiaison_channel(), call.getString("channelId"));
        assertNotNull(fixture.received(SALON, "askStaticSteering"));
    }

    @Test
    public void autoAndImmediatCardsShowWhenTheOptionsAndTheRobotAllowThem() throws Exception {
        // With both answer options stored, the Auto and Immediat cards show. Each card's callType
        // is checked once 1500 ms have passed, and hanging up between the two calls returns to the
        // cards.
        fixture.app.storeBooleanParam("isDecrochageAuto", true);
        fixture.app.storeBooleanParam("isDecrochageImmediat", true);
        Activity accueil = fixture.accueil();
        assertTrue(fixture.until(() -> accueil.findViewById(R.id.rubriques_1111_rlyt).getVisibility() == View.VISIBLE));
        fixture.tap(R.id.rubrique_1111_decro_auto_txt);
        fixture.later(1500);
        assertEquals("Auto", callType());
        fixture.until(Telepresence.class);
        fixture.tap(R.id.hangup);
        fixture.tap(R.id.rubrique_1111_pilot_direct_txt);
        fixture.later(1500);
        assertEquals("Immediat", callType());
        assertTrue(fixture.until(Telepresence.class) instanceof Telepresence);
    }

    @Test
    public void robotRefusesTheCallOrDoesNotAllowAutoAnswer() {
        fixture.app.storeBooleanParam("isDecrochageAuto", true);
        // Here the robot allows no auto-answer and refuses calls. After askShowHeartsAllowed has
        // reached it and pending work has settled, the auto card group is GONE. A standard call
        // then ends on the noconnexion text with the cross shown, and the app returns to Accueil
        // after 3000 ms.
        fixture.robots.robot(SALON).autoConnectAllowed = false;
        fixture.robots.robot(SALON).acceptsCalls = false;
        Activity accueil = fixture.accueil();
        fixture.received(SALON, "askShowHeartsAllowed");
        fixture.runner.settle();
        assertEquals(View.GONE, accueil.findViewById(R.id.rubriques_1111_rlyt).getVisibility());
        Activity connexion = fixture.tap(R.id.rubrique_1001_appel_txt);
        fixture.later(1500);
        assertTrue(fixture.until(() -> connexion.findViewById(R.id.croix).getVisibility() == View.VISIBLE));
        assertEquals(connexion.getString(R.string.noconnexion), ((TextView) connexion.findViewById(R.id.txt_cnx)).getText().toString());
        assertTrue(fixture.later(3000) instanceof Accueil);
    }

    @Test
    public void standardCallWithNoAnswerIsCancelledAfterAMinute() {
        fixture.accueil();
        Activity connexion = fixture.tap(R.id.rubrique_1001_appel_txt);
        // The robot goes offline right after the call starts. After 1500 ms and a further minute
        // without an answer, the noconnexion text shows, and 3000 ms later the app is back on
        // Accueil. Once back online, the robot gets cancelCall and no longer has a call peer.
        fixture.robots.setOnline(SALON, false);
        fixture.later(1500);
        fixture.later(60000);
        assertEquals(connexion.getString(R.string.noconnexion), ((TextView) connexion.findViewById(R.id.txt_cnx)).getText().toString());
        assertTrue(fixture.later(3000) instanceof Accueil);
        fixture.robots.setOnline(SALON, true);
        assertNotNull(fixture.received(SALON, "cancelCall"));
        assertTrue(fixture.until(() -> fixture.robots.robot(SALON).callPeer() == null));
    }

    @Test
    public void cancelButtonAndBackKeyCancelTheCallBeforeItLeaves() {
        fixture.accueil();
        fixture.tap(R.id.rubrique_1001_appel_txt);
        // Both ways out, the cancel button and the back key, return to Accueil. The robot receives
        // cancelCall, keeps no call peer and never gets a callType.
        fixture.tap(R.id.cancelCall_lyt);
        assertTrue(fixture.later(1000) instanceof Accueil);
        assertTrue(fixture.tap(R.id.rubrique_1001_appel_txt) instanceof Connexion);
        back();
        assertTrue(fixture.later(1500) instanceof Accueil);
        assertNotNull(fixture.received(SALON, "cancelCall"));
        assertNull(fixture.robots.robot(SALON).callPeer());
        assertFalse(fixture.robots.received(SALON).stream().anyMatch(m -> m.contains("callType")));
    }

    @Test
    public void robotCallsOverTheListTheUserAcceptsAndTheCallScreenOpensForThatRobot() {
        fixture.loginAndRegister();
        // JARDIN calls while the robot list is shown after login, and the popup shows the caller's
        // name while the app rings. Accepting answers True, makes JARDIN the device's channel and
        // stops the ringing.
        fixture.robots.send(JARDIN, null, "callRequest", "Mme Dupont");
        Activity popup = fixture.until(PopUpCall.class);
        assertEquals("Mme Dupont", ((TextView) popup.findViewById(R.id.nom)).getText().toString());
        assertTrue(fixture.app.getRinging());
        assertTrue(fixture.tap(R.id.accept) instanceof Telepresence);
        assertTrue(fixture.received(JARDIN, "callRequestAnswer").contains("True"));
        assertEquals(JARDIN, fixture.app.getDevice().getChannel());
        assertFalse(fixture.app.getRinging());
    }

    @Test
    public void robotCallsOverItsHomeScreenTheUserRejects() {
        fixture.accueil();
        // Rejecting from the home screen answers False, returns to Accueil, clears the robot's
        // call peer and stops the ringing.
        fixture.robots.send(SALON, null, "callRequest", "Mme Dupont");
        fixture.until(PopUpCall.class);
        assertTrue(fixture.tap(R.id.reject) instanceof Accueil);
        assertTrue(fixture.received(SALON, "callRequestAnswer").contains("False"));
        assertTrue(fixture.until(() -> fixture.robots.robot(SALON).callPeer() == null));
        assertFalse(fixture.app.getRinging());
    }

    @Test
    public void incomingCallClosesUnansweredAfterAMinuteOrWhenTheRobotStopsIt() {
        fixture.accueil();
        fixture.robots.send(SALON, null, "callRequest", "Mme Dupont");
        fixture.until(PopUpCall.class);
        // An unanswered popup closes after 60000 ms, and a second request is closed by the robot's
        // stopCall True. The ringing stops both times.
        assertTrue(fixture.later(60000) instanceof Accueil);
        assertFalse(fixture.app.getRinging());
        fixture.robots.send(SALON, null, "callRequest", "Mme Dupont");
        fixture.until(PopUpCall.class);
        fixture.robots.send(SALON, null, "stopCall", "True");
        assertTrue(fixture.until(Accueil.class) instanceof Accueil);
        assertFalse(fixture.app.getRinging());
    }

    @Test
    public void hangingUpTellsTheRobotAndTheRobotEndingTheCallClosesIt() {
        fixture.inCall();
        // Hanging up returns to Accueil and sends cancelCall; in a second call, the robot's
        // stopCall closes the call screen.
        assertTrue(fixture.tap(R.id.hangup) instanceof Accueil);
        assertNotNull(fixture.received(SALON, "cancelCall"));
        assertTrue(fixture.until(() -> fixture.robots.robot(SALON).callPeer() == null));
        fixture.tap(R.id.rubrique_1001_appel_txt);
        fixture.later(1500);
        fixture.until(Telepresence.class);
        fixture.robots.send(SALON, null, "stopCall", "True");
        assertTrue(fixture.until(Accueil.class) instanceof Accueil);
    }

    @Test
    public void volumeBarSetsTheStreamVolume() {
        SeekBar volume = fixture.inCall().findViewById(R.id.seekbar_volume);
        AudioManager audio = (AudioManager) fixture.app.getSystemService(Context.AUDIO_SERVICE);
        // One DPAD_RIGHT press raises the bar above 0. The music stream volume must then equal the
        // bar's progress, so bar steps map one to one onto volume steps.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(volume.getProgress() > 0);
        assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
