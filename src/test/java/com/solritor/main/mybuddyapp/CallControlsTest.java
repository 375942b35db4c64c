/*
 * Robolectric tests for the call screen's controls. Each test opens a call with the robot SALON
 * and works the controls by taps, key events or synthetic touches. It then checks what the screen
 * shows and the JSON messages the robot received as propertyName and propertyValue pairs. The
 * helpers read those messages back, draw frames, and drag the joystick pads.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solritor.main.mybuddyapp.activities.MenuOptions;
import com.solritor.main.mybuddyapp.utils.JoystickOnTouch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standins.RobotStandIn;

/** The call screen's controls: joysticks, docking, and the robot commands. */
@RunWith(RobolectricTestRunner.class)
public class CallControlsTest {

    static final String SALON = "buddy_salon";

    Fixture fixture = new Fixture();
    RobotStandIn.Robot robot = fixture.robots.robot(SALON);

    @After
    public void stop() {
        fixture.stop();
    }

    /** The values of that property that the robot received, oldest first. */
    private List<String> values(String property) {
        List<String> values = new ArrayList<>();
        for (String text : fixture.robots.received(SALON)) {
            try {
                JSONObject m = new JSONObject(text);
                // optString gives an empty default, so messages without a propertyName are
                // skipped. A matching message without propertyValue throws, and that exception
                // fails the test.
                if (property.equals(m.optString("propertyName"))) values.add(m.getString("propertyValue"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    /** The call screen has asked the robot what it allows (the robot was asked once before, at Accueil). */
    private Activity inCallAsked() {
        Activity call = fixture.inCall();
        // Waits for the second askSwitchSteeringAllowed, then lets pending work settle. This way
        // the call screen has handled the robot's answers before a test checks which controls are
        // shown.
        fixture.until(() -> values("askSwitchSteeringAllowed").size() == 2);
        fixture.runner.settle();
        return call;
    }

    private JSONObject last(String property) throws Exception {
        return new JSONObject(fixture.received(SALON, property));
    }

    /** Android draws the screen (Robolectric does not by itself). */
    private void frame() {
        View screen = fixture.runner.top().getWindow().getDecorView();
        // Draws the whole decor view into a bitmap of its own size, so that work done while
        // drawing has happened before the next step.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event carries the same down time and event time and a single pointer; a frame is
        // drawn after it so the view's response has been rendered.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        frame();
    }

    /** The finger lands on the pad's centre and moves by (dx, dy); the pad is held 300 ms. */
    private void drag(JoystickOnTouch pad, float dx, float dy) {
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        frame();
        // The down and the first move both land on the centre, and the second move goes to centre
        // plus (dx, dy), so the finger's offset from the centre is exactly (dx, dy).
        touch(pad, MotionEvent.ACTION_DOWN, x, y);
        touch(pad, MotionEvent.ACTION_MOVE, x, y);
        touch(pad, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        fixture.later(300);
    }

    private boolean shown(Activity screen, int view) {
        return screen.findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void joysticksDriveTheWheelsAndTheHeadThenTheStaticHead() throws Exception {
        // Joysticks are enabled in the app and dynamic steering is set on the robot before the
        // call opens, so the wheel and head pads show instead of the static one.
        fixture.app.setJoysticksEnable(true);
        robot.staticSteering = false;
        Activity call = fixture.inCall();
        JoystickOnTouch wheels = call.findViewById(R.id.joystick_mobile), head = call.findViewById(R.id.joystick_head);
        assertTrue(fixture.until(() -> shown(call, R.id.joystick_mobile) && shown(call, R.id.joystick_head)));

        // A drag a quarter of the pad's height straight up makes the robot get speed 0.25 and
        // angular velocity 0.00. When the finger lifts, a wheelsMotion with speed 0 follows.
        drag(wheels, 0, -wheels.getHeight() / 4f);
        JSONObject motion = last("wheelsMotion");
        assertEquals("0.25", motion.getString("speed"));
        assertEquals("0.00", motion.getString("angularVelocity"));
        touch(wheels, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(fixture.until(() -> fixture.received(SALON, "wheelsMotion").contains("\"speed\":\"0\"")));
        // A parent that takes the gesture over cancels it: the wheels stop as on up.
        drag(wheels, 0, -wheels.getHeight() / 4f);
        assertEquals("0.25", last("wheelsMotion").getString("speed"));
        touch(wheels, MotionEvent.ACTION_CANCEL, 0, 0);
        assertTrue(fixture.until(() -> fixture.received(SALON, "wheelsMotion").contains("\"speed\":\"0\"")));

        // A drag a quarter of the pad's width to the left gives headNo 45 and headYes 0.
        drag(head, -head.getWidth() / 4f, 0);
        assertEquals("45", last("headNo").getString("propertyValue"));
        assertEquals("0", last("headYes").getString("propertyValue"));
        touch(head, MotionEvent.ACTION_UP, 0, 0);

        // The steering button switches to static steering: the robot is told
        // activateDynamicSteering False, and the static pad replaces the wheel pad.
        fixture.tap(R.id.steering_btn);
        assertEquals("False", last("activateDynamicSteering").getString("propertyValue"));
        assertTrue(fixture.until(() -> shown(call, R.id.joystick_static) && !shown(call, R.id.joystick_mobile)));
        View still = call.findViewById(R.id.joystick_static);
        frame();
        // A touch at three quarters of the width and a quarter of the height, up and right of the
        // centre, sends headNoAbsolute -45 and headYesAbsolute 15.
        touch(still, MotionEvent.ACTION_DOWN, still.getWidth() * 3 / 4f, still.getHeight() / 4f);
        assertEquals("-45", last("headNoAbsolute").getString("propertyValue"));
        assertEquals("15", last("headYesAbsolute").getString("propertyValue"));
    }

    @Test
    public void dockingStartsShowsSearchingIsCancelledThenShowsCharging() throws Exception {
        fixture.app.setDockingEnabled(true);
        Activity call = fixture.inCall();
        View cancel = call.findViewById(R.id.btn_cancel_docking_search);
        int black = call.getColor(R.color.black);
        assertTrue(fixture.until(() -> shown(call, R.id.btn_docking_bg)));
        fixture.tap(R.id.btn_docking_bg);
        // Tapping the docking button sends startDocking True and shows the search layout. The test
        // waits for the cancel button's tint to turn black before going on; cancelling then hides
        // the layout and sends startDocking False.
        assertEquals("True", last("startDocking").getString("propertyValue"));
        assertTrue(shown(call, R.id.docking_search_lyt));
        assertTrue(fixture.until(() -> cancel.getBackgroundTintList().getDefaultColor() == black));

        fixture.tap(R.id.btn_cancel_docking_search);
        assertTrue(fixture.until(() -> !shown(call, R.id.docking_search_lyt)));
        assertEquals("False", last("startDocking").getString("propertyValue"));

        fixture.tap(R.id.btn_docking_bg);
        assertTrue(fixture.until(() -> cancel.getBackgroundTintList().getDefaultColor() == black));
        // When the robot reports CHARGING, the docking layout shows the charging text and the
        // battery level reads 64%. After 3000 ms the layout gives way to the docking animation.
        fixture.robots.send(SALON, null, "dockingState", "CHARGING");
        assertTrue(fixture.until(() -> shown(call, R.id.docking_lyt)));
        assertEquals(call.getString(R.string.docking_charging), ((TextView) call.findViewById(R.id.docking_txt)).getText().toString());
        assertTrue(fixture.until(() -> "64%".equals(((TextView) call.findViewById(R.id.battery_level_txt)).getText().toString())));
        fixture.later(3000);
        assertTrue(!shown(call, R.id.docking_lyt) && shown(call, R.id.animation_docking_bg));
    }

    @Test
    public void raiseHandAndFrontalListeningToggle() {
        // Each button is tapped twice, toggling it on then off. The hand button's tint for its
        // current state differs between the two taps, and the robot gets True then False for both
        // raiseHand and frontalListening.
        fixture.app.setRaiseHandEnabled(true);
        View hand = fixture.inCall().findViewById(R.id.hand_btn);
        fixture.tap(R.id.hand_btn);
        int on = hand.getBackgroundTintList().getColorForState(hand.getDrawableState(), 0);
        fixture.tap(R.id.hand_btn);
        assertNotEquals(on, hand.getBackgroundTintList().getColorForState(hand.getDrawableState(), 0));
        fixture.tap(R.id.beam_btn);
        fixture.tap(R.id.beam_btn);
        fixture.until(() -> values("frontalListening").size() == 2);
        assertEquals(List.of("True", "False"), values("raiseHand"));
        assertEquals(List.of("True", "False"), values("frontalListening"));
    }

    @Test
    public void microphoneThresholdAndZoomAreSent() throws Exception {
        SeekBar micro = fixture.inCall().findViewById(R.id.seekbar_micro);
        // One DPAD_RIGHT key press moves the microphone bar up by its key increment, and the robot
        // must get the bar's new progress as microLevel.
        micro.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        fixture.tap(R.id.zoom_btn);
        assertEquals(String.valueOf(micro.getProgress()), last("microLevel").getString("propertyValue"));
        assertEquals("True", last("activateZoom").getString("propertyValue"));
    }

    @Test
    public void photoIsRequestedAndItsToastShown() {
        Activity call = fixture.inCall();
        assertTrue(fixture.until(() -> shown(call, R.id.photo_btn)));
        fixture.tap(R.id.photo_btn);
        // The requestPhoto message is fetched from what the robot received before the test waits
        // for the toast with the imagePrise text.
        fixture.received(SALON, "requestPhoto");
        assertTrue(fixture.until(() -> call.getString(R.string.imagePrise).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void controlsTheRobotOrTheSettingsDoNotAllowAreHidden() {
        // The robot denies docking, photos and steering switches while the app still enables
        // docking. Every listed control must stay hidden once the robot's answers are in,
        // including the joysticks, which this test does not enable.
        robot.dockingEnabled = false;
        robot.photoAllowed = false;
        robot.switchSteeringAllowed = false;
        fixture.app.setDockingEnabled(true);
        Activity call = inCallAsked();
        for (int control : new int[]{R.id.btn_docking_bg, R.id.photo_btn, R.id.steering_btn, R.id.hand_btn,
                R.id.joystick_head, R.id.joystick_mobile, R.id.joystick_static}) {
            assertTrue(!shown(call, control));
        }
    }

    @Test
    public void settingsSwitchesShowDockingAndRaiseHandDuringTheCall() {
        // With the default settings, docking and raise hand are hidden. Switching both on in the
        // advanced part of the MenuOptions screen makes both buttons show on the call screen.
        Activity call = inCallAsked();
        assertTrue(!shown(call, R.id.btn_docking_bg) && !shown(call, R.id.hand_btn));
        assertTrue(fixture.tap(R.id.menu_btn) instanceof MenuOptions);
        fixture.tap(R.id.toggle_params_avance);
        fixture.tap(R.id.toggle_docking);
        fixture.tap(R.id.toggle_raise_hand);
        assertTrue(shown(call, R.id.btn_docking_bg) && shown(call, R.id.hand_btn));
    }
}
