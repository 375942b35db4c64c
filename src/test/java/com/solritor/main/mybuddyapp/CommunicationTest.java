/*
 * Drives the message screen opened from a live call. Each test starts in a call and taps the
 * message button, then writes, speaks or picks a preset message. It checks the JSON property the
 * robot receives and which screen is on top afterwards. Waits of 500 ms advance the main looper so
 * that delayed screen work runs before the next tap or read.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solritor.main.mybuddyapp.activities.Communication;
import com.solritor.main.mybuddyapp.activities.CommunicationHome;
import com.solritor.main.mybuddyapp.activities.CommunicationMessage;
import com.solritor.main.mybuddyapp.activities.CommunicationMessagePre;
import com.solritor.main.mybuddyapp.activities.Telepresence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages to the robot, from the call screen: written, spoken and preset. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    Fixture fixture = new Fixture();

    @Before
    public void openMessages() {
        // inCall() walks through login, registration, the robot list and a call the robot accepts,
        // so every test begins on the call screen.
        fixture.inCall();
        fixture.tap(R.id.message_btn);
        fixture.later(500);
        assertEquals(Communication.class, fixture.runner.top().getClass());
    }

    @After
    public void stop() {
        fixture.stop();
    }

    /**
     * Types text into the message field of the screen on top and submits it with the keyboard's
     * Done action. It returns whatever screen is on top once the app settles. The half-second wait
     * first lets the editor come up.
     */
    private Activity done(String text) {
        fixture.later(500);
        EditText message = fixture.runner.top().findViewById(R.id.message);
        message.setText(text);
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return fixture.runner.settle();
    }

    /**
     * The fragment now held in the container of the screen on top; the tests tell editor, preset
     * list and home apart by its class.
     */
    private Object visible() {
        return ((FragmentActivity) fixture.runner.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void writtenMessageIsDisplayedByTheRobotAndTheScreenCloses() {
        fixture.tap(R.id.img_msg);
        assertEquals(Telepresence.class, done("Bonjour Marie").getClass());
        // The robot receives a JSON object whose propertyName is displayMessage and whose value is
        // the typed text; received() waits for the last such message.
        assertEquals("{\"propertyName\":\"displayMessage\",\"propertyValue\":\"Bonjour Marie\"}", fixture.received("buddy_salon", "displayMessage"));
    }

    @Test
    public void spokenMessageIsSpokenByTheRobot() {
        fixture.tap(R.id.img_vocal);
        assertEquals(Telepresence.class, done("Il est midi").getClass());
        assertEquals("{\"propertyName\":\"speechMessage\",\"propertyValue\":\"Il est midi\"}", fixture.received("buddy_salon", "speechMessage"));
    }

    @Test
    public void presetsAreSentAndAnEmptySlotIsFilledAndEmptiedAgain() {
        fixture.tap(R.id.img_msg_pre);
        fixture.later(500);
        Activity screen = fixture.runner.top();
        String placeholder = screen.getString(R.string.msgpre_editer);
        assertEquals(screen.getString(R.string.msgpre_bonjour), ((TextView) screen.findViewById(R.id.msg0)).getText().toString());
        // Slot 5 starts empty and shows the edit placeholder instead of a text, while slot 0 holds
        // the built-in greeting.
        assertEquals(placeholder, ((TextView) screen.findViewById(R.id.msg5)).getText().toString());

        // Tapping an empty slot's row opens the editor fragment rather than sending anything;
        // submitting there fills the slot and returns to the list.
        fixture.tap(R.id.rlv10);
        assertTrue(visible() instanceof CommunicationMessage);
        done("Le repas est servi");
        assertTrue(visible() instanceof CommunicationMessagePre);
        fixture.later(500);
        assertEquals("Le repas est servi", ((TextView) fixture.runner.top().findViewById(R.id.msg5)).getText().toString());

        // Tapping a filled slot sends its text as speechAndDisplayMessage and closes the message
        // screen back to the call.
        fixture.tap(R.id.rlv10);
        assertEquals("{\"propertyName\":\"speechAndDisplayMessage\",\"propertyValue\":\"Le repas est servi\"}", fixture.received("buddy_salon", "speechAndDisplayMessage"));
        assertEquals(Telepresence.class, fixture.runner.top().getClass());

        fixture.tap(R.id.message_btn);
        fixture.later(500);
        fixture.tap(R.id.img_msg_pre);
        fixture.later(500);
        // A long click on a filled slot reopens the editor; submitting an empty text clears the
        // slot, which then shows the placeholder again.
        fixture.runner.top().findViewById(R.id.rlv10).performLongClick();
        fixture.runner.settle();
        assertTrue(visible() instanceof CommunicationMessage);
        done("");
        fixture.later(500);
        assertEquals(placeholder, ((TextView) fixture.runner.top().findViewById(R.id.msg5)).getText().toString());
    }

    @Test
    public void backGoesFromEditorToListToHomeAndCloses() {
        fixture.tap(R.id.img_msg_pre);
        fixture.later(500);
        fixture.tap(R.id.rlv11);
        assertTrue(visible() instanceof CommunicationMessage);
        // Each back press pops one level: editor, preset list, home, and finally the message
        // screen itself closes.
        fixture.runner.top().onBackPressed();
        fixture.later(500);
        assertTrue(visible() instanceof CommunicationMessagePre);
        fixture.runner.top().onBackPressed();
        fixture.later(500);
        assertTrue(visible() instanceof CommunicationHome);
        fixture.runner.top().onBackPressed();
        assertEquals(Telepresence.class, fixture.later(500).getClass());

        fixture.tap(R.id.message_btn);
        // Row 0 on the home fragment closes the message screen directly, with no wait needed.
        fixture.tap(R.id.rlv0);
        assertEquals(Telepresence.class, fixture.runner.top().getClass());

        // Closed from the preset list before the list has laid out its texts (300 ms).
        fixture.tap(R.id.message_btn);
        fixture.tap(R.id.img_msg_pre);
        fixture.tap(R.id.rlv0);
        assertEquals(Telepresence.class, fixture.later(500).getClass());
    }
}
