/*
 * Plays classic and bomb games through the UI from saved states. Each test puts a save in
 * GameConfig.savedState, continues it from the main menu, taps board cells and lets frames run.
 * Here a save header is read as mode (0 classic, 1 bomb), level, score and two mode-specific
 * values. Boards come from Host.board, whose row 0 holds one planted matching move.
 */
package com.torvetec.jewels.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.torvetec.jewels.free.board.GameConfig;
import com.torvetec.jewels.free.board.JewelBoard;
import com.torvetec.jewels.free.board.LetterTile;
import com.torvetec.lib.audio.Platform;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameModesTest {

	/** Continues a saved game from the main menu's Continue button, as the player would. */
	private static void continueGame(String header, String board, String form) {
		Host.start();
		GameConfig.savedState = new String[] { header, board };
		Host.tap("btn_continue");
		Host.waitFor(form);
		Host.frames(5);
	}

	private static long score() {
		return Long.parseLong(Host.text("label_score"));
	}

	@Test
	public void classicMoveThatMatchesScores() {
		continueGame("0%1%0%-1%1000", Host.board(), "classic");
		LetterTile moved = JewelBoard.board[0][0];
		// Swapping (0,0) and (0,1) moves letter 5 into column 1, which joins columns 1 to 3 into a
		// run of three; the tile that moved must then have been cleared from (0,1).
		Host.tapCell(0, 0);
		Host.tapCell(0, 1);
		Host.frames(120);
		assertTrue("score " + score(), score() >= 30);
		assertTrue(moved != JewelBoard.board[0][1]);
	}

	@Test
	public void classicSwapThatMatchesNothingSwapsBack() {
		continueGame("0%1%0%-1%1000", Host.board(), "classic");
		LetterTile left = JewelBoard.board[7][0];
		LetterTile right = JewelBoard.board[7][1];
		// Row 7 holds 1, 2, 3, 4 by (21 + col) % 5. After the swap, column 0 reads 0, 3, 2 from
		// row 5 down, column 1 reads 1, 4, 1, and row 7 reads 2, 1, 3, 4, so no run of three forms
		// and both tiles must go back.
		Host.tapCell(7, 0);
		Host.tapCell(7, 1);
		Host.frames(30);
		assertSame(left, JewelBoard.board[7][0]);
		assertSame(right, JewelBoard.board[7][1]);
		assertEquals(0, score());
	}

	@Test
	public void classicLightningTileClearsItsRowAndColumn() {
		// Cell (4,4) gets letter 13 and state 4, the tile the test name calls lightning. One tap
		// is enough, and afterward that tile is in no cell of its row or column.
		continueGame("0%1%0%-1%1000", Host.board("4,4=13%4%-1"), "classic");
		LetterTile lightning = JewelBoard.board[4][4];
		Host.tapCell(4, 4);
		Host.frames(120);
		assertTrue("score " + score(), score() >= 150);
		for (int i = 0; i < 8; i++) {
			assertNotSame(lightning, JewelBoard.board[4][i]);
			assertNotSame(lightning, JewelBoard.board[i][4]);
		}
	}

	@Test
	public void classicRunOfFourLeavesABlackHole() {
		// Cell (1,1) gets letter 5, so swapping it up into (0,1) turns row 0 columns 0 to 3 into a
		// run of four; two frames later that cell must be in state 3.
		continueGame("0%1%0%-1%1000", Host.board("1,1=5%0%-1"), "classic");
		Host.tapCell(1, 1);
		Host.tapCell(0, 1);
		Host.frames(2);
		assertEquals(3, JewelBoard.board[0][1].getState());
	}

	@Test
	public void classicReachingTheTargetStartsTheNextLevel() {
		// The score of 990 sits just under the header's last field, 1000; the planted move scored
		// at least 30 in the first test, and 300 frames leave time for the level to change.
		continueGame("0%1%990%-1%1000", Host.board(), "classic");
		Host.tapCell(0, 0);
		Host.tapCell(0, 1);
		Host.frames(300);
		assertEquals("2", Host.text("label_level"));
	}

	@Test
	public void restartAfterContinuingASaveWithoutABoardBeginsAtLevelOne() {
		// A board field of "null" or "" gives no cells to restore. Both saves are at level 2, so
		// the restart's drop to level 1 is visible.
		String[][] saves = { { "0%2%400%-1%1300", "null", "classic" }, { "1%1%90%0%-1", "", "bomb" } };
		for (String[] save : saves) {
			continueGame(save[0], save[1], save[2]);
			assertEquals("2", Host.text("label_level"));
			Host.tap("btn_menu");
			Host.tap("btn_restart");
			Host.frames(3);
			// The form name is the assertion message, so a failure names the mode that did not
			// restart.
			assertEquals(save[2], "1", Host.text("label_level"));
		}
	}

	@Test
	public void newClassicBoardStaysLockedWhileItsOwnRunsClear() {
		// New boards are random, so the game is restarted until one begins with a run of three.
		// The loops check every start position 0 to 5 along each row and column.
		boolean run = false;
		while (!run) {
			Host.start();
			Host.tap("btn_classic");
			Host.waitFor("classic");
			LetterTile[][] b = JewelBoard.board;
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 6; j++) {
					run |= b[i][j].sameLetter(b[i][j + 1]) && b[i][j].sameLetter(b[i][j + 2]);
					run |= b[j][i].sameLetter(b[j + 1][i]) && b[j][i].sameLetter(b[j + 2][i]);
				}
			}
		}
		// Input must still be locked after the opening flag clears, while the board's own runs are
		// being removed.
		while ((Boolean) Host.field(Host.top(), "starting")) {
			Host.frames(1);
		}
		assertTrue((Boolean) Host.field(Host.top(), "inputLocked"));
	}

	@Test
	public void bombClearedCountsTowardTheGoal() {
		// Cell (0,2) keeps letter 5 from the planted move but gets state 6 and counter 10, so the
		// planted swap takes the bomb into the run.
		continueGame("1%1%0%0%-1", Host.board("0,2=5%6%10"), "bomb");
		assertEquals("5", Host.text("label_total"));
		LetterTile bomb = JewelBoard.board[0][2];
		assertEquals(6, bomb.getState());
		Host.tapCell(0, 0);
		Host.tapCell(0, 1);
		Host.frames(120);
		assertTrue(Integer.parseInt(Host.text("label_complete")) >= 1);
		// The bomb object must be gone from every cell, not only from (0,2).
		for (LetterTile[] row : JewelBoard.board) {
			assertTrue(!java.util.Arrays.asList(row).contains(bomb));
		}
	}

	@Test
	public void bombCounterAtZeroEndsTheGameWithTheNameForm() {
		// The bomb at (7,7) starts at counter 1, so one move brings it to zero; the final score is
		// the saved 40 plus that match, hence at least 70.
		continueGame("1%1%40%0%-1", Host.board("7,7=1%6%1"), "bomb");
		Host.tapCell(0, 0);
		Host.tapCell(0, 1);
		Host.waitFor("bobmfailed");
		assertEquals(String.valueOf(GameConfig.finalScore), Host.text("label_score"));
		assertTrue(GameConfig.finalScore >= 70);
		assertEquals(GameConfig.finalScore, GameConfig.bestScore);
	}

	@Test
	public void hintMarksAMovableTileAndPlaysItsSound() throws Exception {
		continueGame("0%1%0%-1%1000", Host.board(), "classic");
		Host.tap("btn_hint");
		List<?> selected = (List<?>) Host.field(Host.top(), "selected");
		assertEquals(1, selected.size());
		// The hint picks (0,0), one of the tiles of the planted move.
		assertSame(JewelBoard.board[0][0], selected.get(0));
		// Platform keeps its SoundPool in a private static field; reflection reads it so the
		// Robolectric shadow can report which resource played.
		java.lang.reflect.Field pool = Platform.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.hint));
	}
}
