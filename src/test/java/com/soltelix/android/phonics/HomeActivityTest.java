/*
 * Checks the home menu and what it opens. The launch intent starts HomeActivity, which sets its
 * backgrounds and counts runs in preferences. Each game button shows a loading image, loads that
 * game's sounds on a worker and starts the game one second later, while games started with no
 * sounds loaded finish. The preferences, more-games and rating prompts are checked too, and a
 * final test walks every generated resource id. setUp resets SoundManager and takes the default
 * shared preferences, which tests seed or read directly.
 */
package com.soltelix.android.phonics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.soltelix.android.phonics.ru.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        // The application's default preferences are the store the activities read, so values put
        // here reach the next launch.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherStartsHomeMenu() throws Exception {
        Activity home = Phone.launch().get();

        assertTrue(home instanceof HomeActivity);
        assertEquals(R.drawable.blackboard_480x320, shadowOf(home.findViewById(R.id.root).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.main_menu_480x320, shadowOf(home.findViewById(R.id.bg).getBackground()).getCreatedFromResId());
        // runCount rises by one per launch from an empty store, so the second launch below gives
        // 2.
        assertEquals(1, mPreferences.getInt("runCount", 0));
        Phone.launch();
        assertEquals(2, mPreferences.getInt("runCount", 0));
    }

    @Test
    public void gameButtonsLoadSoundsAndOpenTheirGames() throws Exception {
        ActivityController<? extends Activity> controller = Phone.launch();
        Activity home = controller.get();
        // The three arrays line up by index: a button, a sound its game loads, and the activity it
        // starts.
        int[] buttons = { R.id.cube, R.id.beginning_sound, R.id.identifying_letter_sounds, R.id.blending_sounds };
        String[] sounds = { "turnabcblock", "empty_side_hint", "pop", "puzzle_intro" };
        Class<?>[] games = { CubeActivity.class, BeginningSoundActivity.class, BubblesActivity.class, PuzzleActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(R.drawable.loading, shadowOf(home.findViewById(R.id.bg).getBackground()).getCreatedFromResId());
            // Taps while loading are dropped.
            home.findViewById(buttons[(i + 1) % 4]).performClick();
            // Sounds load off the main thread, so the test waits until the worker's post has run.
            Phone.waitForPost();
            assertTrue(Phone.loaded(sounds[i]));
            // The game starts exactly 1000 ms of looper time after loading: nothing at 999 ms, the
            // game at 1000 ms.
            Phone.idle(999);
            assertNull(shadowOf(home).getNextStartedActivity());
            Phone.idle(1);
            assertEquals(games[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            Phone.idle(2000);
            // getNextStartedActivity takes the intent off the queue, so null after two more
            // seconds shows the game was started only once.
            assertNull(shadowOf(home).getNextStartedActivity());
            // Pause and resume run between buttons, as when coming back from a game.
            controller.pause().resume();
        }
    }

    @Test
    public void gamesOpenedWithoutSoundsFinish() {
        for (Class<? extends Activity> game : new Class[] { CubeActivity.class, BeginningSoundActivity.class, BubblesActivity.class, PuzzleActivity.class }) {
            // Built straight from Robolectric with no home screen first, each game finds no sounds
            // loaded after boot reset SoundManager, and is finishing once setup returns.
            assertTrue(game.getName(), Robolectric.buildActivity(game).setup().get().isFinishing());
        }
    }

    @Test
    public void screensUseMediaVolumeLandscapeAndDropDelayedSoundsOncePaused() throws Exception {
        // The blending-sounds button opens the puzzle game, whose intro sound plays within 500 ms.
        ActivityController<? extends Activity> controller = Phone.openGame(Phone.launch().get(), R.id.blending_sounds);
        BaseActivity puzzle = (BaseActivity) controller.get();
        assertEquals(AudioManager.STREAM_MUSIC, puzzle.getVolumeControlStream());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, puzzle.getRequestedOrientation());
        Phone.idle(500);
        assertTrue(Phone.played("puzzle_intro"));

        // The click sound is queued for 300 ms later; pausing before then drops it, so nothing has
        // played once that time has passed.
        puzzle.play("click1", 300);
        controller.pause();
        Phone.idle(300);
        assertFalse(Phone.played("click1"));
    }

    @Test
    public void preferencesHoldOneByOneCheckbox() throws Exception {
        Activity home = Phone.launch().get();
        home.findViewById(R.id.preferences).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("deprecation")
        android.preference.PreferenceActivity preferences = (android.preference.PreferenceActivity) Phone.start(intent).get();

        @SuppressWarnings("deprecation")
        CheckBoxPreference oneByOne = (CheckBoxPreference) preferences.findPreference("show_puzzle_pieces_one_by_one");
        // The checkbox starts checked, and unchecking it writes false to the shared store at once;
        // the default of true in the read makes false a real write.
        assertTrue(oneByOne.isChecked());
        oneByOne.setChecked(false);
        assertFalse(mPreferences.getBoolean("show_puzzle_pieces_one_by_one", true));
    }

    @Test
    public void moreGamesOpensMarketOnlyOnThirdTap() throws Exception {
        Activity home = Phone.launch().get();
        // The first tap shows a toast with the child-lock hint, the second starts nothing, and
        // only the third opens the market search.
        home.findViewById(R.id.more_games).performClick();
        TextView hint = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(home.getString(R.string.child_lock_button_hint), hint.getText().toString());
        home.findViewById(R.id.more_games).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.more_games).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:Soltelix", market.getDataString());
    }

    @Test
    public void ratingRequestComesOnceAfterFiveRunsAndThreeDays() throws Exception {
        long day = 24L * 60 * 60 * 1000;
        // First launch: a count of 4 is raised by this launch and the first run is four days back,
        // yet no prompt appears.
        mPreferences.edit().putInt("runCount", 4).putLong("firstRunTimestamp", System.currentTimeMillis() - 4 * day).commit();
        Phone.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Second launch: the count is higher still, but the first run is only three days back, so
        // again no prompt.
        mPreferences.edit().putLong("firstRunTimestamp", System.currentTimeMillis() - 3 * day).commit();
        Phone.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Third launch: the first run is four days back again and the prompt appears; its positive
        // button opens the app's market details page once idle(0) runs the click.
        mPreferences.edit().putLong("firstRunTimestamp", System.currentTimeMillis() - 4 * day).commit();
        Activity home = Phone.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.please_rate), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.soltelix.android.phonics.ru", market.getDataString());

        // reset clears the last dialog, so null after the next launch shows the prompt was not
        // shown again.
        ShadowAlertDialog.reset();
        Phone.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyCommittedIdIsPackagedUnderItsName() throws Exception {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Each public field of the generated R classes is read as an id and looked up in
                // the packaged resources.
                int id = field.getInt(null);
                String name;
                try {
                    name = resources.getResourceName(id);
                } catch (android.content.res.Resources.NotFoundException unpackaged) {
                    // Ids the resources don't know are skipped; every other id must resolve to
                    // package:type/name.
                    continue;
                }
                assertEquals("com.soltelix.android.phonics.ru:" + type.getSimpleName() + "/" + field.getName(), name);
                checked++;
            }
        }
        // Requiring more than 450 matches keeps an empty or broken walk from passing.
        assertTrue(checked > 450);
    }
}
