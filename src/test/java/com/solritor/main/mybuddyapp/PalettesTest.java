/*
 * Drives the in-call palette screens through the shared Fixture: each test first reaches a call,
 * then taps views and checks both what the screen shows and what the robot on channel ROBOT was
 * sent. Every view lookup goes through the fixture runner's top activity, so it reads whatever
 * screen the last tap or settle left in front. Robot messages are matched on exact JSON text with
 * propertyName before propertyValue. The behaviour tests also depend on the filter, search and
 * toggle state of the behaviours page being kept between closing and reopening it.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.solritor.main.mybuddyapp.activities.ActivityPhotoProfile;
import com.solritor.main.mybuddyapp.activities.GeneralBiActivity;
import com.solritor.main.mybuddyapp.activities.PaletteHumeur;
import com.solritor.main.mybuddyapp.activities.PaletteMouvement;
import com.solritor.main.mybuddyapp.activities.Palette_hyperlink;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Moods, movements, behaviours and the hyperlink page, in a call with the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class PalettesTest {

    /**
     * Channel key that the fixture's robots are looked up by in robotGot, playing, endBi and
     * showLink.
     */
    static final String ROBOT = "buddy_salon";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Fixture, which
     * stop releases afterwards.
     */
    Fixture fixture = new Fixture();

    /** A spinner tells its listener of a selection after its layout, as on a device, not at once. */
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void stop() {
        // The system property is process-wide, so it is cleared to keep other test classes on
        // Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        fixture.stop();
    }

    Activity inCall() {
        return fixture.inCall();
    }

    boolean robotGot(String property, String value) {
        // For property "mood" and value "HAPPY" this looks for the text
        // {"propertyName":"mood","propertyValue":"HAPPY"}; the value goes in unescaped, so any
        // change to key order or spacing in the sent messages makes the check fail.
        return fixture.robots.received(ROBOT).contains("{\"propertyName\":\"" + property + "\",\"propertyValue\":\"" + value + "\"}");
    }

    <V extends View> V find(int id) {
        // The generic return lets callers assign the result to any View subtype without a cast; a
        // wrong type fails with ClassCastException at the assignment.
        return fixture.runner.top().findViewById(id);
    }

    int color(int card) {
        // Compares the default colour of the card's background ColorStateList, which the tests
        // check against R.color.blue and R.color.white.
        return ((CardView) find(card)).getCardBackgroundColor().getDefaultColor();
    }

    String text(int view) {
        return ((TextView) find(view)).getText().toString();
    }

    /** Taps the view showing this text (the palettes' arrows have no id). */
    Activity tapText(int string) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the text resolved from the app's string resources; get(0) takes the first match
        // and throws IndexOutOfBoundsException when no view shows that text.
        fixture.runner.top().getWindow().getDecorView().findViewsWithText(found, fixture.app.getString(string), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return fixture.runner.settle();
    }

    @Test
    public void eachMoodCardTellsTheRobotClosesAndStaysHighlighted() {
        Activity call = inCall();
        // cards and moods are parallel arrays: tapping cards[i] must send moods[i].
        int[] cards = {R.id.cardview_scary, R.id.cardview_thinking, R.id.cardview_tired, R.id.cardview_happy,
                R.id.cardview_inlove, R.id.cardview_surprised, R.id.cardview_angry, R.id.cardview_grumpy,
                R.id.cardview_regular, R.id.cardview_sad, R.id.cardview_listening};
        String[] moods = {"SCARED", "THINKING", "TIRED", "HAPPY", "LOVE", "SURPRISED", "ANGRY", "GRUMPY", "NEUTRAL", "SAD", "LISTENING"};
        int blue = fixture.app.getColor(R.color.blue), white = fixture.app.getColor(R.color.white);
        // Makes one more pass than there are cards. Pass i reopens the palette and expects only
        // cards[i-1], the card tapped on the pass before, to be blue: pass 0 expects all white,
        // and pass 3 expects cardview_tired blue before it taps cardview_happy. The last pass
        // checks cardview_listening and breaks before tapping.
        for (int i = 0; i <= cards.length; i++) {
            assertEquals(PaletteHumeur.class, fixture.tap(R.id.palette_btn).getClass());
            View card = find(R.id.cardview_camera);
            // The camera card's height is its width divided by 1.66, truncated: a width of 200
            // gives 120.48, so 120.
            assertEquals((int) (card.getWidth() / 1.66), card.getHeight());
            for (int j = 0; j < cards.length; j++) assertEquals(j == i - 1 ? blue : white, color(cards[j]));
            if (i == cards.length) break;
            // A mood tap closes the palette and returns to the same call activity instance.
            assertSame(call, fixture.tap(cards[i]));
            assertTrue(moods[i], robotGot("mood", moods[i]));
        }
    }

    @Test
    public void theArrowOpensMovementsWhoseCardsPlayOnTheRobotAndTheCameraOpensPhotos() {
        Activity call = inCall();
        fixture.tap(R.id.palette_btn);
        // The arrow from the moods palette switches to the movements palette.
        assertEquals(PaletteMouvement.class, tapText(R.string.vers_mouvements).getClass());
        assertSame(call, fixture.tap(R.id.cardview_seek));
        // Movement cards go out under moodBI, the same property that behaviour cards use, and the
        // robot then reports that movement as playing.
        assertTrue(robotGot("moodBI", "SICK"));
        assertEquals("SICK", fixture.robots.robot(ROBOT).playing());
        // The palette button opens the moods palette again, so the arrow has to be tapped again
        // before the movement card's highlight can be checked.
        fixture.tap(R.id.palette_btn);
        tapText(R.string.vers_mouvements);
        assertEquals(fixture.app.getColor(R.color.blue), color(R.id.cardview_seek));
        assertEquals(PaletteHumeur.class, tapText(R.string.vers_humeurs).getClass());
        assertEquals(ActivityPhotoProfile.class, fixture.tap(R.id.cardview_camera).getClass());
    }

    /**
     * Opens the behaviours page. The page asks the robot for its full list, and the list layout
     * has to be visible before later steps can read the cards.
     */
    void openBehaviours() {
        assertEquals(GeneralBiActivity.class, fixture.tap(R.id.bi_btn).getClass());
        assertTrue(robotGot("askBiListFullNames", "True"));
        assertEquals(View.VISIBLE, find(R.id.list_generalBI_lyt).getVisibility());
    }

    void pickCategory(String category) {
        Spinner spinner = find(R.id.filter_category_generalBI_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // There is no break, so if several entries share the category, the last matching index
            // is selected. Because of realSpinners, the listener only hears of the selection once
            // settle runs.
            if (((Bi) spinner.getItemAtPosition(i)).getCategory().equals(category)) spinner.setSelection(i);
        }
        fixture.runner.settle();
    }

    @Test
    public void behavioursArriveFromTheRobotFilterPageAndAreRemembered() {
        inCall();
        openBehaviours();
        // The counter is compared as the text "<count> / <total>".
        assertEquals("23 / 24", text(R.id.number_generalBI));
        assertEquals("SCARED", text(R.id.item1_txt));
        fixture.tap(R.id.next);
        assertEquals("SAD", text(R.id.item1_txt));
        fixture.tap(R.id.next);
        assertEquals("Les trois petits cochons", text(R.id.item1_txt));
        // Two taps on next reach the page holding the story title; next drops to alpha 0.3 there
        // because no further page follows.
        assertEquals(0.3f, find(R.id.next).getAlpha(), 0);
        fixture.tap(R.id.back);
        assertEquals("SAD", text(R.id.item1_txt));

        pickCategory("Danses");
        assertEquals("3 / 24", text(R.id.number_generalBI));
        assertEquals("Danse de la joie", text(R.id.item1_txt));
        // The search is typed in upper case and still matches "Valse lente".
        fixture.type(R.id.filter_name_generalBI_searchbar_edittext, "VALSE");
        fixture.runner.settle();
        assertEquals("1 / 24", text(R.id.number_generalBI));
        assertEquals("Valse lente", text(R.id.item1_txt));
        fixture.tap(R.id.toggle_deleted_cards);

        // Closing and reopening must bring back the category, the search text, the count and the
        // toggle state unchanged.
        fixture.tap(R.id.btn_close_generalBI_bg);
        openBehaviours();
        assertEquals("Danses", ((Bi) ((Spinner) find(R.id.filter_category_generalBI_spinner)).getSelectedItem()).getCategory());
        assertEquals("VALSE", text(R.id.filter_name_generalBI_searchbar_edittext));
        assertEquals("1 / 24", text(R.id.number_generalBI));
        assertEquals(R.mipmap.toggle_on, shadowOf(((ImageView) find(R.id.toggle_deleted_cards)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCardPlaysOnTheRobotUntilItsEndTheRandomCardPlaysOneAndClosingStopsIt() {
        Activity call = inCall();
        openBehaviours();
        int blue = fixture.app.getColor(R.color.blue), white = fixture.app.getColor(R.color.white);
        fixture.tap(R.id.item2_card);
        assertTrue(robotGot("moodBI", "THINKING"));
        assertEquals("THINKING", fixture.robots.robot(ROBOT).playing());
        assertEquals(blue, color(R.id.item2_card));
        // Once the robot reports the end of the behaviour and the app settles, the card turns
        // white again.
        fixture.robots.endBi(ROBOT);
        fixture.runner.settle();
        assertEquals(white, color(R.id.item2_card));

        fixture.tap(R.id.item_random_card);
        String played = fixture.robots.robot(ROBOT).playing();
        // The random card plays a behaviour that the robot actually holds; its name is checked
        // against the robot's behaviours map.
        assertTrue(played, fixture.robots.robot(ROBOT).behaviours.containsKey(played));
        assertTrue(robotGot("moodBI", played));

        // Closing the page sends stopBi, and the robot then reports nothing playing.
        assertSame(call, fixture.tap(R.id.btn_close_generalBI_bg));
        assertTrue(robotGot("stopBi", "True"));
        assertNull(fixture.robots.robot(ROBOT).playing());
    }

    @Test
    public void aBehaviourTheRobotNoLongerHasShowsItsErrorAndIsUnselected() {
        inCall();
        openBehaviours();
        // SLEEP is removed after the list has arrived, so the card is still shown but the robot no
        // longer has the behaviour. The expected toast is the resource text with "x" replaced by
        // the lower-cased name.
        fixture.robots.robot(ROBOT).behaviours.remove("SLEEP");
        fixture.tap(R.id.item3_card);
        assertEquals(fixture.app.getString(R.string.ERROR_FILE_NOT_FOUND_generalBI).replace("\"x\"", "\"sleep\""),
                ShadowToast.getTextOfLatestToast());
        assertEquals(fixture.app.getColor(R.color.white), color(R.id.item3_card));
    }

    /** A drag, as the card's long click starts it (clip "BLOC_<slot>_<page>"), dropped on the target. */
    void drop(int target, String clip) {
        View view = find(target);
        // DRAG_STARTED is dispatched first so the target's drag listener can accept the drag
        // before DROP arrives. In a clip such as "BLOC_1_0", the first number is the slot and the
        // second is the page.
        view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setClipData(new ClipData("BLOC", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(clip))).build());
        fixture.runner.settle();
    }

    Bi stored(String fullName) {
        // Opens the database fresh for each lookup and closes it after reading, so it sees what
        // the app has written so far.
        LocalDBManager db = new LocalDBManager(fixture.app);
        db.checkBiTableAndOpen();
        List<Bi> bis = db.getAllBis();
        db.close();
        // The Bi is found with indexOf using an object built from the full name alone; if nothing
        // in the list is equal to it, get(-1) throws.
        return bis.get(bis.indexOf(new Bi(null, null, fullName)));
    }

    @Test
    public void labelsHiddenCardsAndMovesAreSavedInTheDatabase() {
        inCall();
        openBehaviours();
        // The label tapped on the first card replaces its shown text and is stored under the full
        // name SCARED.
        fixture.tap(R.id.item1_libelle);
        fixture.type(R.id.label_generalBI_edittext, "Peur");
        fixture.tap(R.id.label_validate_btn);
        assertEquals("Peur", text(R.id.item1_txt));
        assertEquals("Peur", stored("SCARED").getLabel());

        // A long click reveals the trash header. Dropping slot 1 of page 0 there hides THINKING:
        // SLEEP moves up, the count goes from 23 to 22, and the visibility is stored as the string
        // "false".
        assertTrue(find(R.id.item2_card).performLongClick());
        assertEquals(View.VISIBLE, find(R.id.header_trash_generalBI_bg).getVisibility());
        drop(R.id.header_trash_generalBI_bg, "BLOC_1_0");
        assertEquals("SLEEP", text(R.id.item2_txt));
        assertEquals("22 / 24", text(R.id.number_generalBI));
        assertEquals("false", stored("THINKING").getVisibility());
        // With hidden cards shown, tapping THINKING restores it with visibility "true" and sends
        // nothing to the robot.
        fixture.tap(R.id.toggle_deleted_cards);
        assertEquals("THINKING", text(R.id.item2_txt));
        fixture.tap(R.id.item2_card);
        assertEquals("true", stored("THINKING").getVisibility());
        assertFalse(robotGot("moodBI", "THINKING"));

        // Dropping slot 0 onto item3 moves the labelled card to third place. After reopening, the
        // order THINKING, SLEEP, Peur shows that the move was stored.
        find(R.id.item1_card).performLongClick();
        drop(R.id.item3_card, "BLOC_0_0");
        assertEquals("Peur", text(R.id.item3_txt));
        fixture.tap(R.id.btn_close_generalBI_bg);
        openBehaviours();
        assertEquals("THINKING", text(R.id.item1_txt));
        assertEquals("SLEEP", text(R.id.item2_txt));
        assertEquals("Peur", text(R.id.item3_txt));
    }

    @Test
    public void hidingTheOnlyCardOfTheLastPageGoesBackToAFullPage() {
        inCall();
        openBehaviours();
        // With Emotions selected, the second page holds only SAD (slot 0 of page 1). Hiding it
        // empties that page, so the view falls back to the first page, which starts with SCARED.
        pickCategory("Emotions");
        fixture.tap(R.id.next);
        assertEquals("SAD", text(R.id.item1_txt));
        find(R.id.item1_card).performLongClick();
        drop(R.id.header_trash_generalBI_bg, "BLOC_0_1");
        assertEquals("SCARED", text(R.id.item1_txt));
    }

    @Test
    public void aLinkTheRobotReportsOpensItsPageOnceAndClosingTellsTheRobot() {
        Activity call = inCall();
        fixture.tap(R.id.menu_btn);
        // With the hyperlink toggle on, the settings tap closes the menu and returns to the call.
        fixture.tap(R.id.toggle_hyperlink);
        assertSame(call, fixture.tap(R.id.settings_icon_lyt));

        fixture.robots.showLink(ROBOT, "https://atelier.example/programme");
        Activity page = fixture.runner.settle();
        assertEquals(Palette_hyperlink.class, page.getClass());
        assertEquals("https://atelier.example/programme", text(R.id.qrCodeTextView));
        // A second link reported while the page is open leaves that same page on top and does not
        // open another one.
        fixture.robots.showLink(ROBOT, "https://atelier.example/autre");
        assertSame(page, fixture.runner.settle());

        page.findViewById(R.id.palette_lyt_hyperlink).performClick();
        // The page closes after a delay, so the paused main looper is advanced 500 ms before
        // checking that the call is back on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(call, fixture.runner.settle());
        assertTrue(robotGot("hyperLinkPageClosed", "true"));
        // After closing, a new link opens the page again, this time showing the new address.
        fixture.robots.showLink(ROBOT, "https://atelier.example/autre");
        fixture.runner.settle();
        assertEquals("https://atelier.example/autre", text(R.id.qrCodeTextView));
    }
}
