/*
 * Drives the menus and dialogs as a player would: sound toggles, the in-game menu, saving and
 * continuing, the name entry and ranking forms, store links, the back key with and without a
 * network, leaving the app, and the ad banner. restart and Host.start share the app's data file,
 * so a value saved in one run of the activity can be read back in the next.
 */
package com.torvetec.jewels.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.torvetec.jewels.free.board.GameConfig;
import com.torvetec.jewels.free.board.JewelBoard;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.widget.EditNode;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MenusTest {

	private static int image(String name) {
		// The image id of a widget on the top form; the tests compare it with the ids a button
		// shows in each state.
		return Host.top().findByName(name).imgId;
	}

	/** Leaves the app (which saves), then starts it again on the same data file. */
	private static void restart() {
		// Host.start resets the library's statics before building a new activity, so anything that
		// survives must come from the saved file.
		Host.controller.pause().stop().destroy();
		Host.start();
	}

	@Test
	public void launchPlaysTheMenuMusicAndReadsBackTheSavedRecords() {
		Host.start();
		// The main menu's music must be the current source right after launch.
		assertTrue(Platform.isCurrentSource(Integer.valueOf(R.raw.main)));
		GameConfig.bestScore = 1234L;
		// The best score is written under "b_s" and must be read back into GameConfig after the
		// restart.
		com.torvetec.lib.resource.ActionRegistry.putStored("b_s", Long.valueOf(1234L));
		restart();
		assertEquals(1234L, GameConfig.bestScore);
		assertEquals(5, GameConfig.localRanking.size());
	}

	@Test
	public void soundButtonsSwitchOffAndOnAndTheChoiceSurvivesARestart() {
		Host.start();
		Host.tap("btn_music");
		Host.tap("btn_sound");
		assertFalse(Platform.musicEnabled);
		assertFalse(Platform.soundEnabled);
		restart();
		assertFalse(Platform.musicEnabled);
		assertFalse(Platform.soundEnabled);
		// The ids the buttons must show while music and sound are off; 32 and 31 below are the ids
		// for on.
		assertEquals(61, image("btn_music"));
		assertEquals(60, image("btn_sound"));
		Host.tap("btn_music");
		Host.tap("btn_sound");
		assertTrue(Platform.musicEnabled);
		assertTrue(Platform.soundEnabled);
		assertEquals(32, image("btn_music"));
		assertEquals(31, image("btn_sound"));
		// Plays a sound with sound switched back on; the test only needs the call to return
		// without throwing.
		Platform.playSound(R.raw.del);
	}

	@Test
	public void inGameMenuPausesResumesRestartsAndGoesBackToMainWithASave() {
		Host.start();
		GameConfig.savedState = new String[] { "0%3%400%-1%1300", Host.board() };
		// skipPrompt is the flag the rating button sets in ratingPromptStoreLinksAndHelp.
		GameConfig.skipPrompt = true;
		Host.tap("btn_continue");
		Host.waitFor("classic");
		Host.frames(5);
		Host.tap("btn_menu");
		assertEquals(Arrays.asList("main", "classic", "menu"), Host.forms());
		// Opening the in-game menu must pause the scheduler, and closing it must put the stack
		// back to main and classic.
		assertTrue((Boolean) Host.field(com.torvetec.lib.resource.TaskScheduler.class, "paused"));
		Host.tap("btn_resume");
		assertEquals(Arrays.asList("main", "classic"), Host.forms());
		Host.tapCell(7, 0);
		// The first tap on a cell selects one tile; the second tap on the same cell happens before
		// the menu opens and is not checked.
		assertEquals(1, ((java.util.List<?>) Host.field(Host.top(), "selected")).size());
		Host.tapCell(7, 0);

		Host.tap("btn_menu");
		Host.tap("btn_main");
		assertEquals(Arrays.asList("main"), Host.forms());
		// Going back to main saves the game, and the header keeps mode, level and score from the
		// save.
		assertTrue(GameConfig.savedState[0].startsWith("0%3%400%"));
		String board = GameConfig.savedState[1];
		Host.tap("btn_continue");
		Host.waitFor("classic");
		assertEquals("3", Host.text("label_level"));
		assertEquals("400", Host.text("label_score"));
		// Cell 9 of the "&"-separated board is row 1, column 1 (1 * 8 + 1), and its first "%"
		// field is the letter that must be restored.
		assertEquals(Integer.parseInt(board.split("&")[9].split("%")[0]), JewelBoard.board[1][1].getLetter());

		Host.tap("btn_menu");
		Host.tap("btn_restart");
		Host.frames(3);
		assertEquals("1", Host.text("label_level"));
		assertEquals("0", Host.text("label_score"));
	}

	@Test
	public void bombGameIsSavedFromTheMenuAndContinued() {
		Host.start();
		// Cell (5,5) becomes a bomb with counter 9, so the round trip must keep both the state and
		// the counter.
		GameConfig.savedState = new String[] { "1%2%90%3%-1", Host.board("5,5=2%6%9") };
		Host.tap("btn_continue");
		Host.waitFor("bomb");
		Host.frames(5);
		Host.tap("btn_menu");
		Host.tap("btn_main");
		assertTrue(GameConfig.savedState[0].startsWith("1%2%90%3%"));
		Host.tap("btn_continue");
		Host.waitFor("bomb");
		assertEquals("2", Host.text("label_level"));
		// Complete comes from the header's fourth field, 3; the total for level 2 is 7.
		assertEquals("3", Host.text("label_complete"));
		assertEquals("7", Host.text("label_total"));
		assertEquals(6, JewelBoard.board[5][5].getState());
		assertEquals(9, JewelBoard.board[5][5].getCounter());
	}

	@Test
	public void rankingTakesTheNameAtItsScoresPlace() {
		Host.start();
		GameConfig.finalScore = 70;
		Host.tap("btn_ranking");
		// The ranking form is visited once and left before the name form opens.
		Host.tap("btn_back");
		com.torvetec.lib.form.FormManager.open("bobmfailed");
		Host.frames(2);
		// Two frames let the name form attach its EditText to a parent view.
		assertNotNull(EditNode.editText.getParent());
		EditNode.editText.setText("Alexander");
		Host.tap("btn_submit");
		assertEquals("ranking", Host.top().name);
		// The name is stored cut to its first four letters.
		assertEquals("Alex", ((String[]) GameConfig.localRanking.get(0))[0]);
		assertEquals("70", Host.text("label_score1"));
		// The ids the two tabs must show for the local list, then for the global list.
		assertEquals(71, image("btn_local"));
		Host.tap("btn_global");
		assertEquals(73, image("btn_global"));
		assertEquals(72, image("btn_local"));
		assertEquals("player1", Host.top().findByName("label_name1").label.toString());
		Host.tap("btn_local");
		assertEquals("Alex", Host.top().findByName("label_name1").label.toString());

		com.torvetec.lib.form.FormManager.open("bobmfailed");
		Host.frames(2);
		EditNode.editText.setText("");
		Host.tap("btn_submit");
		// An empty name is stored as "Player". It lands at index 1 with the same score of 70, so
		// the earlier entry stays first.
		assertEquals("Player", ((String[]) GameConfig.localRanking.get(1))[0]);
		com.torvetec.lib.form.FormManager.open("bobmfailed");
		Host.tap("btn_skip");
		assertEquals("pingfenjiemian", Host.top().name);
		com.torvetec.lib.form.FormManager.open("bobmfailed");
		// From the name form, skip opens the rating form and again starts a new bomb game.
		Host.tap("btn_again");
		assertEquals("bomb", Host.waitFor("bomb").name);
	}

	@Test
	public void ratingPromptStoreLinksAndHelp() {
		Host.start();
		// Level 2 with score 2070 just below 2080; the planted move passes it, and the next screen
		// is the rating form with level 3 on the classic form under it.
		GameConfig.savedState = new String[] { "0%2%2070%-1%2080", Host.board() };
		Host.tap("btn_continue");
		Host.waitFor("classic");
		Host.tapCell(0, 0);
		Host.tapCell(0, 1);
		assertEquals("pingfenjiemian", Host.waitFor("pingfenjiemian").name);
		// Stack index 1 is the classic form under the rating form.
		assertEquals("3", Host.stack().get(1).findByName("label_level").label.toString());
		Host.tap("btn_rate");
		assertTrue(GameConfig.skipPrompt);
		// The rate button must set skipPrompt and start a view intent for the game's store page.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.torvetec.jewels.free",
				store.getDataString());
		Host.tap("btn_menu");
		Host.tap("btn_main");
		// With an empty board and skipPrompt set, continuing must leave just main and classic on
		// the stack.
		GameConfig.savedState = new String[] { "0%2%0%-1%1080", "" };
		Host.tap("btn_continue");
		Host.frames(3);
		assertEquals(Arrays.asList("main", "classic"), Host.forms());
		Host.tap("btn_menu");
		Host.tap("btn_main");

		Host.tap("btn_more");
		Host.tap("btn_get");
		assertEquals("https://play.google.com/store/apps/details?id=com.torvetec.jewels",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		Host.tap("btn_help");
		assertEquals("help", Host.top().name);
		Host.tap("btn_close");
		assertEquals(Arrays.asList("main"), Host.forms());
	}

	@Test
	public void backKeyShowsTheExitDialogWhoseYesSavesAndEndsTheProcess() {
		// With no active network, the back key must open the exit dialog at once.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host.start();
		Host.controller.get().onBackPressed();
		assertEquals("exit", Host.top().name);
		Host.tap("btn_no");
		assertEquals(Arrays.asList("main"), Host.forms());
		Host.controller.get().onBackPressed();
		final int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
		});
		try {
			Host.tap("btn_yes");
		} catch (SecurityException e) {
			assertEquals("exit", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Yes must have written the "jewels" save file before exiting with status 0.
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("jewels").exists());
	}

	@Test
	public void backKeyWithTheNetworkUpShowsTheInterstitialThenTheExitDialog() {
		Host.start();
		// Host.start sets networkAvailable to false, so true here shows that startup found the
		// network up.
		assertTrue(GameConfig.networkAvailable);
		assertNotNull(com.torvetec.lib.ads.AdManager.airpush);
		int shown = com.torvetec.lib.ads.AdManager.airpush.shown;
		Host.controller.get().onBackPressed();
		assertEquals(shown + 1, com.torvetec.lib.ads.AdManager.airpush.shown);
		assertEquals("main", Host.top().name);
		// The exit dialog comes from Game's timer tick, which runs off the real clock, so the test
		// waits a little over five seconds of real time.
		Host.waitReal(5100);
		assertEquals("exit", Host.top().name);
	}

	@Test
	public void leavingTheAppPausesAndSavesAndClosingThePauseFormResumes() {
		Host.start();
		GameConfig.savedState = new String[] { "0%1%0%-1%1000", Host.board() };
		Host.tap("btn_continue");
		Host.waitFor("classic");
		android.media.MediaPlayer music = (android.media.MediaPlayer) Host.field(Platform.class, "player");
		assertTrue(music.isPlaying());
		// Pausing the activity opens the pause form, pauses the scheduler, stops the music and
		// writes the save file.
		Host.controller.pause();
		assertEquals("pause", Host.top().name);
		assertTrue((Boolean) Host.field(com.torvetec.lib.resource.TaskScheduler.class, "paused"));
		assertFalse(music.isPlaying());
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("jewels").exists());
		Host.controller.resume();
		// Continue on the pause form closes it, unpauses the scheduler and restarts the same
		// player.
		Host.tap("btn_continue");
		assertEquals("classic", Host.top().name);
		assertFalse((Boolean) Host.field(com.torvetec.lib.resource.TaskScheduler.class, "paused"));
		assertTrue(music.isPlaying());
	}

	@Test
	public void bannerCloseButtonHidesItForAMinuteAndChartboostStartsAirpush() {
		Host.start();
		// The banner is a private static field of AdManager, attached to the activity's layout;
		// its first child is its close button.
		View banner = (View) Host.field(com.torvetec.lib.ads.AdManager.class, "adView");
		assertEquals(TorvetecActivity.layout, banner.getParent());
		View close = ((android.view.ViewGroup) banner).getChildAt(0);
		close.performClick();
		assertEquals(View.INVISIBLE, banner.getVisibility());
		// The banner must stay hidden after 58 s and be visible again after 61 s, so this test
		// takes over a minute of real time.
		Host.waitReal(58000);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		Host.waitReal(3000);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(com.torvetec.lib.ads.AdManager.airpush);
	}
}
