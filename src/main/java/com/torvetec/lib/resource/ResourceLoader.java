package com.torvetec.lib.resource;

import com.torvetec.lib.TorvetecActivity;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
	/**
	 * Mode 1 opens an asset path, mode 2 a raw resource id. A missing file gives null.
	 */
	public static InputStream open(Object source, int mode) {
		try {
			if (mode == 2) {
				return TorvetecActivity.instance.getResources().openRawResource(((Integer) source).intValue());
			}
			return TorvetecActivity.instance.getAssets().open((String) source);
		} catch (IOException e) {
			return null;
		}
	}
}
