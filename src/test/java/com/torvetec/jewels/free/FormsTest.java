/*
 * Checks that each form the game opens by name loads and holds the widgets that game code looks up
 * by name, that the classic and bomb boards draw coloured tiles, and that StyledText splits text
 * into lines. Each form is opened and closed over the main menu, so every form starts from the
 * same stack.
 */
package com.torvetec.jewels.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.StyledText;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class FormsTest {
	/**
	 * The ranking form must hold the two list tabs plus a rank, name and score label for each of
	 * five places.
	 */
	private static final String[] RANKING = { "btn_local", "btn_global", "label_rank1", "label_name1",
			"label_score1", "label_rank2", "label_name2", "label_score2", "label_rank3", "label_name3",
			"label_score3", "label_rank4", "label_name4", "label_score4", "label_rank5", "label_name5",
			"label_score5" };

	/**
	 * The assertion message is the form name, or "form/widget", so a failure names what was not
	 * found.
	 */
	private static void check(FormWidget form, String name, String... widgets) {
		assertNotNull(name, form);
		assertEquals(name, form.name);
		for (String w : widgets) {
			assertNotNull(name + "/" + w, form.findByName(w));
		}
	}

	private static void openAndClose(String name, String... widgets) {
		check(FormManager.open(name), name, widgets);
		FormManager.close(name, true);
	}

	@Test
	public void everyFormOpensWithTheWidgetsTheCodeLooksUp() {
		Host.start();
		check(Host.top(), "main", "btn_music", "btn_sound");
		openAndClose("loading");
		openAndClose("ranking", RANKING);
		openAndClose("help");
		openAndClose("tanchu12");
		openAndClose("exit");
		openAndClose("pause");
		openAndClose("pingfenjiemian");
		openAndClose("bobmfailed", "label_score", "textbox_name");

		// The classic form stays open for 80 frames while its board draws, and the in-game menu is
		// opened over it; it is closed before bomb opens, so the second sample comes from the bomb
		// board.
		check(FormManager.open("Classic", "classic"), "classic", "label_level", "label_score", "label_block",
				"progressbar");
		Host.frames(80);
		assertTileColours();
		check(FormManager.open("menu"), "menu", "btn_music", "btn_sound");
		FormManager.close("menu", true);
		FormManager.close("classic", true);

		check(FormManager.open("Bomb", "bomb"), "bomb", "label_level", "label_score", "label_block",
				"label_bestscore", "label_total", "label_complete");
		Host.frames(80);
		assertTileColours();
	}

	/** The board shows tiles of several of the seven letters' colours, one per cell. */
	private static void assertTileColours() {
		// Only exact matches count, so a cell whose centre pixel is covered or blended adds
		// nothing.
		Set<Integer> tileColours = new HashSet<Integer>(Arrays.asList(0xffe03030, 0xfff08c1e, 0xffe6d22a,
				0xff32b43c, 0xff28c8d2, 0xff3250e6, 0xffa03cd2));
		Set<Integer> seen = new HashSet<Integer>();
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// Samples each of the 64 cell centres with the layout Host.tapCell uses: cell (0,
				// 0) at (348, 40), cell (7, 7) at (747, 439), all inside the 800x480 bitmap.
				int pixel = Host.screen.getPixel(310 + 10 + col * 57 + 28, 2 + 10 + row * 57 + 28);
				if (tileColours.contains(pixel)) {
					seen.add(pixel);
				}
			}
		}
		// At least four of the seven colours must appear, so a board drawn in one colour, or not
		// drawn at all, fails.
		assertTrue("tile colours seen: " + seen.size(), seen.size() >= 4);
	}

	@Test
	public void textLaysOutInANarrowAreaAndOnManyLines() {
		Host.start();
		StyledText narrow = new StyledText("Score", new Paint());
		// At 8 px wide each letter of "Score" gets its own line, giving 5 lines.
		narrow.layout(0, 0, 8, 30);
		assertEquals(5, ((String[]) Host.field(narrow, "lines")).length);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 200; i++) {
			text.append('W');
		}
		StyledText tall = new StyledText(text.toString(), new Paint());
		// 200 letters in a 40x30 area need more lines than 30 px can hold; the checks require that
		// no character is dropped and that the last line is not empty.
		tall.layout(0, 0, 40, 30);
		String[] lines = (String[]) Host.field(tall, "lines");
		assertEquals("W", lines[lines.length - 1].substring(0, 1));
		assertEquals(200, String.join("", lines).length());
	}
}
