/*
 * Extends DataInputStream for big-endian resource files with a zero-terminated string reader and a
 * close step that logs whether every byte was consumed; loadBitmap separately decodes a PNG and
 * scales it by the activity's scaleX and scaleY.
 */
package com.torvetec.lib.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ReadBinStream extends DataInputStream {
	public final String tag = "RBS";
	private boolean loaded = false;

	public ReadBinStream(InputStream stream) {
		super(stream);
		if (stream != null) {
			loaded = true;
		}
	}

	/**
	 * Sizes are truncated to int after scaling: a 100 by 40 image with scaleX 1.5 and scaleY 0.5
	 * becomes 150 by 20.
	 */
	public static Bitmap loadBitmap(String path) throws FileNotFoundException {
		InputStream input = ResourceLoader.open(path, TorvetecConfig.CONF_NORMAL_OPEN_FILE_MODE);
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 对图片大小进行缩放
		return Bitmap.createScaledBitmap(bitmap,
				(int) (bitmap.getWidth() * TorvetecActivity.instance.scaleX),
				(int) (bitmap.getHeight()* TorvetecActivity.instance.scaleY),
				true
		);
	}


	public final void finishLoad(String fileName) throws IOException {
		// The stream is closed whether or not bytes remain; leftovers only change the log line.
		if (this.available() == 0) {
			Log.i("RBS", "RBS -> Load File : " + fileName + " Success!");
		} else {
			Log.w("RBS", "RBS -> Load File : " + fileName
					+ " NotPrefectDone!");
		}

		super.close();
	}


	// Reads a zero-terminated string
	public final String readString() throws IOException {
		ArrayList<Character> list = new ArrayList<Character>();

		char ch;
		do{
			// Each byte becomes one char from 0 to 255; the trailing zero is consumed but left out
			// of the string, and running out of bytes throws EOFException.
			ch = (char) super.readUnsignedByte();
			list.add(Character.valueOf(ch));
		}while(ch != 0);

		// The list still holds the terminator, so "AB" plus zero gives a list of 3 and a string of
		// length 2.
		char [] charArray = new char[list.size() - 1];
		for (int i = 0;i<charArray.length;i++){
			charArray[i] = list.get(i).charValue();
		}
		String str = new String(charArray);

		return str;
	}
}
