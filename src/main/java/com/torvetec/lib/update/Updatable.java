package com.torvetec.lib.update;

/**
 * Runs once per drawn frame; returns false when finished, and the registry then drops it.
 */
public interface Updatable {
	boolean update();
}
