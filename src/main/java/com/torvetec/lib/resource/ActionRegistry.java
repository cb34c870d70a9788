/*
 * Keeps two string-keyed maps: values, which saveToFile and loadFromFile move to and from a
 * private app file, and tempValues, which lives only in memory. The file holds a Short entry count
 * followed by that many key and value objects in Java serialization.
 */
package com.torvetec.lib.resource;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class ActionRegistry {
	private static HashMap tempValues = new HashMap();
	private static HashMap values = new HashMap();

	public static Object getStored(String key) {
		return values.get(key);
	}

	public static Object getTemp(String key) {
		return tempValues.get(key);
	}

	public static boolean hasStored(String key) {
		return values.containsKey(key);
	}

	/**
	 * 加载数据
	 */
	public static void loadFromFile() {
		try {
			ObjectInputStream input = new ObjectInputStream(TorvetecActivity.instance.openFileInput(TorvetecConfig.CONF_DATA_FILE));
			// Entries are put into the existing map, so file values replace same-named keys
			// already set, and a read that fails midway keeps the entries read before it.
			int count = ((Short) input.readObject()).intValue();

			for(int remaining = count - 1; remaining >= 0; --remaining) {
				String key = (String)input.readObject();
				Object value = input.readObject();
				values.put(key, value);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putStored(String key, Object value) {

		values.put(key, value);

	}

	public static void putTemp(String key, Object value) {
		tempValues.put(key, value);
	}

	public static void removeTemp(String key) {
		tempValues.remove(key);
	}

	/**
	 * 保存数据
	 */
	public static void saveToFile() {
		try {
			// Everything is written to memory first, so a failed write leaves the file as it was.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(buffer);
			// The count is cast to short, so it holds up to 32767 entries; every value must be
			// serializable or writeObject throws and nothing is saved.
			output.writeObject(new Short((short)values.size()));
			Iterator keys = values.keySet().iterator();

			while(true) {
				if (!keys.hasNext()) {
					output.flush();
					break;
				}

				String key = (String)keys.next();
				Object value = values.get(key);
				output.writeObject(key);
				output.writeObject(value);
			}
			// Mode 0 replaces the file's contents instead of appending.
			FileOutputStream fileOutput = TorvetecActivity.instance.openFileOutput(TorvetecConfig.CONF_DATA_FILE, 0);
			fileOutput.write(buffer.toByteArray());
			fileOutput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
