/*
 * Checks the startup path into the main menu, the configuration copied from CONSTANT, choosing the
 * data path from the locale, and reading stored strings.
 */
package com.torvetec.jewels.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.resource.ReadBinStream;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class JewelsActivityTest {

	@Test
	public void startsThroughLoadingIntoMainMenu() {
		Host.start();
		// The "en" message only labels a failure of the default-language check.
		assertEquals("en", CONSTANT.CONF_DEFAULT_LANG, TorvetecConfig.CONF_DEFAULT_LANG);
		assertEquals(CONSTANT.CONF_PIC_PATH, TorvetecConfig.CONF_PIC_PATH);
		assertEquals(CONSTANT.CONF_CB_SEC, TorvetecConfig.CONF_CB_SEC);
		assertEquals(800, TorvetecConfig.CONF_SCREEN_WIDTH);
		assertEquals("[main]", Host.forms().toString());
		assertNotNull(FormManager.resourceCache);
	}

	@Test
	public void aLocaleWithoutACountryPicksItsLanguage() {
		Locale given = Locale.getDefault();
		// The locale has a language and no country; finally restores the default so later tests in
		// the same JVM keep theirs.
		Locale.setDefault(new Locale("en"));
		try {
			Host.start();
			assertEquals("en", TorvetecActivity.dataPath);
		} finally {
			Locale.setDefault(given);
		}
	}

	@Test
	public void storedStringsKeepBytesAbove127() throws Exception {
		// The zero byte ends the string, and 0xE9 must come back as U+00E9 rather than as a
		// sign-extended or replacement character.
		ReadBinStream in = new ReadBinStream(new ByteArrayInputStream(new byte[] { 'P', (byte) 0xE9, 0 }));
		assertEquals("P\u00e9", in.readString());
	}
}
