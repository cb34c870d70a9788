package com.torvetec.lib.resource;

import com.torvetec.jewels.free.R;
import com.torvetec.lib.TorvetecConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class DeviceInfo {
	private static String langCache = null;

	/**
	 * The langs list is read once and cached lowercased. Matching is a substring test: country
	 * code first, then language code, then the configured default. An empty code never matches.
	 */
	public static String detectLanguage() {
		if (langCache == null) {
			InputStream inputStream = ResourceLoader.open(R.raw.langs, (byte) 2);
			try {
				byte[] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				inputStream.close();
				langCache = new String(bytes).toLowerCase();
			} catch (IOException e) {
				e.printStackTrace();
				langCache = TorvetecConfig.CONF_DEFAULT_LANG;
			}
		}

		String lang = Locale.getDefault().getCountry().toLowerCase();
		if (lang.length() == 0 || !langCache.contains(lang)) {
			lang = Locale.getDefault().getLanguage().toLowerCase();
			if (lang.length() == 0 || !langCache.contains(lang)) {
				lang = TorvetecConfig.CONF_DEFAULT_LANG;
			}
		}

		return lang;
	}
}
