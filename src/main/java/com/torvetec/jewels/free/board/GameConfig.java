/*
 * Holds game settings and saved progress as static fields shared by the board screens. The two
 * save methods set a field and also store it through ActionRegistry under "r_m" or "l_g_s".
 */
package com.torvetec.jewels.free.board;

import com.torvetec.lib.resource.ActionRegistry;

import java.util.ArrayList;

public final class GameConfig {
	public static byte stageIndex;
	public static byte lastStage;
	public static long bestScore;
	public static long finalScore;
	public static String[] savedState;
	public static boolean hasSave;
	public static ArrayList localRanking;
	public static String rankingMode;
	public static Boolean skipPrompt;
	public static Boolean flagJ;
	public static boolean networkAvailable;

	public static void saveRankingMode( String mode ) {
		rankingMode = mode;
		ActionRegistry.putStored( "r_m", rankingMode );
	}

	/**
	 * savedState[0] holds the level line and savedState[1] the board cells, in the form
	 * BoardScreen.onDestroy writes them.
	 */
	public static void saveSavedState( String[] savedState ) {
		GameConfig.savedState = savedState;
		ActionRegistry.putStored( "l_g_s", GameConfig.savedState );
	}
}
