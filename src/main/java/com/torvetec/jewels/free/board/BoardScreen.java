package com.torvetec.jewels.free.board;

import android.graphics.Canvas;

import com.torvetec.jewels.free.R;
import com.torvetec.jewels.free.controller.MenuScreenController;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.resource.TaskScheduler;
import com.torvetec.lib.update.UpdateRegistry;

/**
 * Board screen that ends a level once score reaches targetScore, clears the tiles one row at a time
 * with effects, then shows the level-up banner.
 */
public final class BoardScreen extends JewelBoard {
    public boolean	levelDone;
    public boolean	levelWon;

	public AnimPlayer[] rowEffects;
    public byte	clearRow;

	/**
	 * Clears one row per call, with clearRow running 0 to 7. draw() calls this again once every
	 * effect in rowEffects has finished. After row 7 it resets clearRow and calls onResume to finish
	 * the level.
	 */
	private void playClearEffects() {
		if( clearRow < BOARD_ROWS ) {
			int index = 0;
			rowEffects = new AnimPlayer[BOARD_COLS];
			for( byte i = 0 ; i < BOARD_COLS ; i++ ) {
				if( board[clearRow][i] != null ) {
					int x = board[clearRow][i].x;
					int y = board[clearRow][i].y;
					board[clearRow][i] = null;
					// The effect is centred on the tile: 57 is the tile size, scaled and halved.
					// With scaleX 1.5 that is 85 >> 1 = 42 px.
					rowEffects[index] = new AnimPlayer( AnimCache.getAnim("texiao"), 0 );
					rowEffects[index++].freeze();
					rowEffects[index-1].setPosition( 
							x+( (int)(GEM_SIZE*TorvetecActivity.instance.scaleX)>>1), 
							y+( (int)(GEM_SIZE*TorvetecActivity.instance.scaleY)>>1));
				}
			}
			// play the delete sound
			Platform.playSound( R.raw.del );
			// Advance now so the next call, made from draw(), handles the next row.
			clearRow++;
		} else {
			clearRow = 0;
			onResume();
		}
	}

	@Override
	public final Boolean findMove(boolean first) {
        // Once the level is done, no move is reported, so the board is not rebuilt during the
        // clear effects.
        return levelDone ? Boolean.valueOf(false) : super.findMove(first);
    }

	@Override
	public final void startGame() {
		// savedState[0] is split on "%": [1] is level, [2] is score, [4] is targetScore, as written
		// by onDestroy. savedState[1] holds the board: text means a saved board, "null" means
		// none, and "" means the level was finished.
		long minimumScoreToReach = 0;
		long reachedScore = 0;
		
		levelDone = false;
		levelWon = false;
		clearRow = 0;
		if (GameConfig.hasSave) {
			String[] data = GameConfig.savedState[0].split("%");
			if( !GameConfig.savedState[1].equals("null") && 
				!GameConfig.savedState[1].equals("") ) {
			/*
				a saved game is provided, use it.
			*/
				level = (byte)Integer.parseInt(data[1]);
				score = (long)Integer.parseInt(data[2]);
				targetScore = (long)Integer.parseInt(data[4]);
				// Points needed for one level: 20L² + 20L + 960. Level 1 needs 1000, level 2 needs
				// 1080, level 3 needs 1200.
				minimumScoreToReach = 20*level*level + 20*level + 960;
				// targetScore ends this level, so the level began at targetScore - minimum.
				// This gives the points already earned within the level.
				reachedScore = score - (targetScore-minimumScoreToReach);
			} else if( GameConfig.savedState[1].equals("null") ) {
				level = (byte)Integer.parseInt(data[1]);
				score = (long)Integer.parseInt(data[2]);
				minimumScoreToReach = 20*level*level + 20*level + 960;
				// With no board saved, the target restarts at one level's worth, and the bar
				// starts empty.
				targetScore = minimumScoreToReach;
			} else if(GameConfig.savedState[1].equals("") ) {
			/*
				empty means the level was finished before leaving,
				so continue with the next level.
			*/
				level = (byte)(Integer.parseInt(data[1])+1);
				score = (long)Integer.parseInt(data[2]);
				targetScore = (long)Integer.parseInt(data[4]);
				minimumScoreToReach = 20*level*level + 20*level + 960;
				// Points earned above the old target carry over into the bar, and the new target
				// is one more level's worth higher.
				reachedScore = score - targetScore;
				targetScore += minimumScoreToReach;				
			}
		} else {
			// Same as the finished-level case: the bar carries score - targetScore, and the target
			// grows by this level's amount.
			reachedScore = score - targetScore;
			minimumScoreToReach = 20*level*level + 20*level + 960; 
			targetScore += minimumScoreToReach;
		}
		findByName( "label_score").label.setText( String.valueOf( score ) );
		((ScoreBar)findByName( "progressbar")).start( minimumScoreToReach );
		((ScoreBar)findByName( "progressbar")).advance( reachedScore );
		// The label and bar must be set before the base class starts the board.
		super.startGame();
	}

	@Override
    public final void draw( Canvas canvas ) {
    	super.draw(canvas);
    	// Counts effects still running. When none remain, including an empty row with no effects,
    	// the next row is cleared.
    	if( rowEffects != null ) {
    		byte numDone = 0;
    		synchronized( rowEffects ) {
	    		try {
		    		for( byte i = 0; i < rowEffects.length; i++ ) {
		    			if( rowEffects[i] != null  ) {
		    				rowEffects[i].draw( canvas );
		    				//  check if it's ready.
		    				if( rowEffects[i].isActionComplete() ) {
		    					rowEffects[i] = null;
		    				} else {
		    					numDone++;
		    				}
		    			}
		    		}
		    		if( numDone == 0 ) {
		    			rowEffects = null;
		    			playClearEffects();
		    		}			
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
    		}
    	}
	}
	
	// restore the board from the saved state.
	@Override
	public final void onBoardReady() {
		int i;
		LetterTile[][] tiles = new LetterTile[BOARD_ROWS][BOARD_COLS];
		String[] cells = GameConfig.savedState[1].split("&"); 
		if( cells != null && cells.length >= 64 ) {
			byte letter;
			byte state;
			Widget block = findByName("label_block");
			for( i = 0; i < cells.length; i++ ) {
				String content[] = cells[i].split("%");
				letter = (byte)Integer.parseInt( content[0] );
				state = (byte)Integer.parseInt( content[1] );
				byte row = (byte)(i / BOARD_COLS);
				byte col = (byte)(i % BOARD_COLS);
				tiles[row][col] = new LetterTile(
					this, 
					letter, 
					(int)(( col*GEM_SIZE + 10) * TorvetecActivity.instance.scaleX) + block.x, 
					(int)(( row*GEM_SIZE + 10) * TorvetecActivity.instance.scaleY) + block.y, 
					row, col);
				tiles[row][col].setState(state);
			}
			board = tiles;
			timerId = TaskScheduler.addTimer( this, 1000, (byte)2 );
			// The restored board may already hold matches, so resolve them first.
			processMatches();
		} else {
			super.createBoard();
		}
		// Cleared whether or not a board was restored, so the next startGame uses the live fields.
		GameConfig.hasSave = false;
    }

	// override this method to update target score.
	@Override
	public final void explodeNeighbors(byte tileRow, byte tileCol) {
        super.explodeNeighbors(tileRow, tileCol);
        ScoreBar progressBar = (ScoreBar)findByName( "progressbar");
        // The bar moves a fixed 100 per call, separately from applyScoreBonus.
        progressBar.advance( 100 );
    }
	    
	// override this method to update target score. 
	@Override
	public final void markRowAndColumn( byte rowHint, byte colHint) {
		super.markRowAndColumn( rowHint, colHint );
		ScoreBar progressBar = (ScoreBar)findByName( "progressbar");
		// The bar moves a fixed 150 per call.
		progressBar.advance( 150 );	
	}

	@Override
	public final void processMatches() {
		// Tiles already in matches are skipped, so each match is marked once.
		for( byte i = 0; i < BOARD_ROWS; i++ ) {
			for( byte j = 0; j < BOARD_COLS; j++ ) {
				if( !matches.contains( board[i][j] ) ) {
					markMatches( i, j );
				}
			}
		}
		if( matches.size() > 0 ) {
			// stage counts chained cascades. It returns to 0 when a pass finds no match.
			stage++;
			if( stripes == null ) {
				// Two sprites per stage, so 18 slots cover stages 1 to 9. Stage 1 uses slots 0 and
				// 1; stage 9 uses slots 16 and 17. Later stages show none.
				stripes = new EffectSprite[18];
			}
			if( stage > 0 && stage*2 <= stripes.length ) {
				Widget block = findByName("label_block");
				// Both sprites start at y 228 and slide to y 114 over 0.5 s. The second one shows
				// the stage number as its image id.
				stripes[stage*2-2] = new EffectSprite( this, (byte)0, (byte)0, 
					block.x + ((int)(171*TorvetecActivity.instance.scaleX)), 
					block.y + ((int)(228*TorvetecActivity.instance.scaleY)) );
				stripes[stage*2-1] = new EffectSprite( this, (byte)1, (byte)stage, 
					block.x + ((int)(342*TorvetecActivity.instance.scaleX)), 
					block.y + ((int)(228*TorvetecActivity.instance.scaleY)) );
				MoveAnimation.start( stripes[stage*2-2], 
					block.x+( (int)(171*TorvetecActivity.instance.scaleX)), 
					block.y+( (int)(114*TorvetecActivity.instance.scaleY)), 0.5f );
				MoveAnimation.start( stripes[stage*2-1], 
					block.x+( (int)(342*TorvetecActivity.instance.scaleX)), 
					block.y+( (int)(114*TorvetecActivity.instance.scaleY)), 0.5f);
			}
			spawnSpecialEffects();
		} else {
			stage = 0;
			stripes = null;
			// The level ends here only once all cascades have settled.
			if( levelDone || score >= targetScore ) {
				levelDone = true;
				playClearEffects();
			} else {
				if( findMove(false) == true ) {
					inputLocked = false;
				} else {
					// With no move left, the board is rebuilt rather than leaving the player
					// stuck.
					clearBoard();
					createBoard();
				}
			}
		}
	}

	// overrides this method to update "score"'s progress bar.
	@Override
	public final void applyScoreBonus() {
		if( scoringPending ) {
			// 10 points per matched tile plus 20 per stage. 3 tiles at stage 2 give 30 + 40 = 70.
			// The label and the bar get the same amount.
			long bonus = 10*matches.size(); 
			score += bonus;
			if( stage > 0 ) {
		    	score += 10 * stage * 2;
		    	bonus += 10 * stage*2;
			}
			findByName( "label_score").label.setText( String.valueOf( score ) );
			((ScoreBar)findByName( "progressbar")).advance( bonus );
		}
	}

	@Override
    public final void onResume() {
    	// Acts as the level-complete step. The level-up banner's onFinished calls onReset, which
    	// starts the next level.
    	levelDone = true;
    	inputLocked = true;
    	Platform.playSound( R.raw.success );
    	banner = null;
    	Widget block = findByName("label_block");
    	// level is raised here, so onDestroy saves level - 1 while levelWon is set, and startGame
    	// adds 1 back.
    	level++;
    	banner = new EffectSprite(
    		this, (byte)2, (byte)0,
			block.x + ((int)(228*TorvetecActivity.instance.scaleX)), 
			block.y + ((int)(228*TorvetecActivity.instance.scaleY)) );
    	levelWon = true;
		MoveAnimation.start( banner, 
			block.x+( (int)(228*TorvetecActivity.instance.scaleX)), 
			block.y+( (int)(228*TorvetecActivity.instance.scaleY)), 2.0f );    
	}

    /**
     * With targetScore at 0, startGame's last branch sets the level 1 target to 1000.
     */
    public final void resetGame() {
    	selected.clear();
    	matches.clear();
    	score = 0;
    	targetScore = 0;
		level = 1;
    	onReset();
    }

	@Override
	public final void onDestroy() {
		MenuScreenController.gameScene = null;
		rowEffects = null;
		UpdateRegistry.clearAll();
		// saved[0] is "0%level%score%-1%targetScore", matching the indexes startGame reads.
		String[] saved = new String[2];
		String mode = String.valueOf( 0 );
		String levelText = String.valueOf( level );
		String scoreText = String.valueOf( score );
		String targetText = String.valueOf( targetScore );
		// "" tells startGame to continue at the next level; a full board is written only while the
		// level is running.
		saved[1] = "";
		if( !levelDone ) {
			for( byte i = 0; i < BOARD_ROWS; i++ ) {
				for( byte j = 0; j < BOARD_COLS; j++ ) {
					// Every cell must hold a tile here.
					String letter = String.valueOf( board[i][j].getLetter() );
					String state = String.valueOf( board[i][j].getState() );
					saved[1] += letter + "%" + state + "%" + "-1&";
				}
			}
		} else if( levelWon ) {
			levelText = String.valueOf(Integer.parseInt( levelText )-1);
		}

		saved[0] = mode + "%" + levelText + "%" + scoreText + "%" + "-1" + "%" + targetText;
		GameConfig.saveSavedState( saved );
		// The board is read for saving before it is cleared.
		clearBoard();
		FormManager.open("main");
		FormManager.close("classic", true);
	}
	
	@Override
    public final void onReset() {
		banner = null;
		rowEffects = null;
		// Old effects and registered moves are dropped so none act on the new board.
		UpdateRegistry.clearAll();
		clearBoard();
		Platform.resumeMusic();
    	levelWon = false;
    	startGame();
    }

}
