/*
 * Runs one level of the letter-matching game on top of JewelBoard: the player must clear goalCount
 * tiles in state 6, and the level ends in success when that many are gone or in failure when a
 * state-6 tile's counter reaches 0. swapGems and markMatches collect matched tiles, processMatches
 * rescans the whole board, and collapseColumns removes tiles and drops new ones in from above.
 * onAnimationDone re-enters processMatches until a scan finds nothing. On success, onResume and
 * advanceStage clear the board row by row, with draw() starting each next row once the previous
 * row's effects finish. onDestroy writes level, score, progress and every cell into GameConfig,
 * and startGame and onBoardReady read them back.
 */
package com.torvetec.jewels.free.board;

import android.graphics.Canvas;

import com.torvetec.jewels.free.R;
import com.torvetec.jewels.free.controller.MenuScreenController;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.update.UpdateRegistry;
import com.torvetec.lib.resource.ActionRegistry;
import com.torvetec.lib.resource.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public final class GameBoard extends JewelBoard {
	
	/**
	 * Drops the scene reference, opens the "bobmfailed" form and closes "bomb"; unlike onDestroy
	 * it writes no save.
	 */
	public static void releaseBomb(){
		MenuScreenController.gameScene = null;
		FormManager.open("bobmfailed");
		FormManager.close("bomb", true);
	}
	
	/**
	 * Reports no move once goalReached is set, whatever the board holds; the result is boxed to
	 * match the superclass signature.
	 */
	@Override
	public final Boolean findMove(boolean highlight) {
		return goalReached ? Boolean.valueOf(false) : super.findMove(highlight);
	}
	
	@Override
	public final void startGame() {
		// The per-level flags are reset before anything is restored, so a save can only override
		// level, score and clearedCount.
		this.goalReached = false;
		this.advanced = false;
		
		this.hasMatches = false;
		this.clearedCount = 0;
		this.clearRow = 0;
		
		// A save header is "mode%level%score%cleared%-1" as written by onDestroy. An empty board
		// part means the level had been finished, so play resumes at the next level with nothing
		// cleared; e.g. header level 3 with an empty board starts level 4.
		if (GameConfig.hasSave) {
			String[] header = GameConfig.savedState[0].split("%");
			if (GameConfig.savedState[1].equals("")) {
				this.level = (byte) (Integer.parseInt(header[1]) + 1);
				clearedCount = 0;
			} else {
				this.level = (byte) (Integer.parseInt(header[1]));
				clearedCount = (byte) Integer.parseInt(header[3]);
			}
			this.score = Integer.parseInt(header[2]);
		}
		findByName("label_bestscore").label.setText(String.valueOf(GameConfig.bestScore));
		findByName("label_score").label.setText(String.valueOf(score));
		
		// Tiles to clear grow by two per level: level 1 needs 5, level 4 needs 11.
		this.goalCount = (byte) (2 * level + 3);
		findByName("label_total").label.setText(String.valueOf(goalCount));
		findByName("label_complete").label.setText(String.valueOf(clearedCount));
		
		super.startGame();
	}
	
	@Override
	public final void markMatches(byte x, byte y) {
		// x is the row and y the column; nothing is done for a missing board or an empty centre
		// cell.
		if (board == null || board[x][y] == null) {
			return;
		}
		// Each list holds the same-letter run on both sides of the centre tile, excluding the
		// centre itself, so a size of 2 means a line of three.
		List<LetterTile> horizontalMatches = new ArrayList<LetterTile>();
		List<LetterTile> verticalMatches = new ArrayList<LetterTile>();
		int below = x + 1;
		int left = y - 1;
		int right = y + 1;
		int above = x - 1;
		// Each walk stops at the first different letter or at the board edge.
		for (; above >= 0; above--) {
			if (board[x][y].sameLetter(board[above][y])) {
				verticalMatches.add(board[above][y]);
			} else
				break;
		}
		for (; below <= BOARD_ROWS - 1; below++) {
			if (board[x][y].sameLetter(board[below][y])) {
				verticalMatches.add(board[below][y]);
			} else
				break;
		}
		for (; left >= 0; left--) {
			if (board[x][y].sameLetter(board[x][left])) {
				horizontalMatches.add(board[x][left]);
			} else
				break;
		}
		for (; right <= BOARD_COLS - 1; right++) {
			if (board[x][y].sameLetter(board[x][right])) {
				horizontalMatches.add(board[x][right]);
			} else
				break;
		}
		// Neighbours enter matches without duplicates because one cell can be reached from several
		// scans; the centre tile is handled below according to the shape.
		if (horizontalMatches.size() >= 2 || verticalMatches.size() >= 2) {
			if (horizontalMatches.size() >= 2) {
				for (byte t = 0; t < horizontalMatches.size(); t++) {
					if (!matches.contains(horizontalMatches.get(t)))
						matches.add(horizontalMatches.get(t));
				}
			}
			if (verticalMatches.size() >= 2) {
				for (byte t = 0; t < verticalMatches.size(); t++) {
					if (!matches.contains(verticalMatches.get(t)))
						matches.add(verticalMatches.get(t));
				}
			}
			// Two crossing lines (an L, T or plus shape): a centre already in state 3 or 6 is
			// removed with the rest, otherwise it stays on the board, restarted in state 4.
			if (horizontalMatches.size() >= 2 && verticalMatches.size() >= 2) {
				if (board[x][y].getState() == 3) {
					matches.add(board[x][y]);
				} else if (board[x][y].getState() == 6) {
					board[x][y].clearOverlay();
					matches.add(board[x][y]);
				} else {
					board[x][y].resetAnim();
					board[x][y].setState((byte) 4);
				}
			}
			else {
				if (horizontalMatches.size() >= 3 || verticalMatches.size() >= 3) {
					// Four or more neighbours on one side line (a line of five) treat the centre
					// like a crossing.
					if (horizontalMatches.size() >= 4 || verticalMatches.size() >= 4) {
						if (board[x][y].getState() == 3) {
							matches.add(board[x][y]);
						} else if (board[x][y].getState() == 6) {
							board[x][y].clearOverlay();
							matches.add(board[x][y]);
						} else {
							board[x][y].resetAnim();
							board[x][y].setState((byte) 4);
						}
					}
					else {
						// Exactly a line of four removes a centre in state 6 or 3, otherwise keeps
						// it and turns it into state 3.
						if (board[x][y].getState() == 6) {
							board[x][y].clearOverlay();
							matches.add(board[x][y]);
						} else if (board[x][y].getState() == 3) {
							matches.add(board[x][y]);
						} else {
							board[x][y].setState((byte) 3);
						}
					}
				}
				else {
					// A plain line of three removes the centre too.
					matches.add(board[x][y]);
				}
				
			}
		}
		// Set on every call that passes the null check, whether or not a match was found;
		// collapseColumns reads it to decide whether to call drawGems.
		matchFound = true;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		// Row-clearing effects are drawn over the board after the superclass frame.
		super.draw(canvas);
		
		if (rowEffects != null) {
			synchronized (rowEffects) {
				try {
					byte remain = 0;
					
					// Finished players are nulled as they complete; remain counts the ones still
					// running.
					for (byte i = 0; i < rowEffects.length; i++) {
						if (rowEffects[i] != null) {
							rowEffects[i].draw(canvas);
							if (rowEffects[i].isActionComplete()) {
								rowEffects[i] = null;
							} else
								remain++;
						}
					}
					
					// When every effect of the row is done, the next row is started or the level
					// advanced from here, so rows clear one after another at the pace of their
					// animations.
					if (remain == 0) {
						rowEffects = null;
						
						advanceStage();
					}
				} catch (Exception e) {
					// Any exception while drawing effects is printed and dropped, so the frame
					// still completes.
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public final void onBoardReady() {
		LetterTile[][] new_board = new LetterTile[BOARD_ROWS][BOARD_COLS];
		String[] b = GameConfig.savedState[1].split("&");
		// A saved board needs 64 cells; anything shorter is discarded and a fresh board is built.
		// The trailing "&" written by onDestroy adds no empty entry because String.split drops
		// trailing empty strings.
		if (b == null || b.length < 64) {
			GameConfig.hasSave = false;
			super.createBoard();
			return;
		}
		
		Widget block = findByName("label_block");
		
		// Each saved cell is "letter%state%counter"
		for (byte k = 0; k < b.length; k++) {
			String[] sp = b[k].split("%");
			byte letter = (byte) Integer.parseInt(sp[0]);
			byte state = (byte) Integer.parseInt(sp[1]);
			byte counter = (byte) Integer.parseInt(sp[2]);
			
			
			// Cells are stored row by row, so index k = row * BOARD_COLS + col, the order
			// onDestroy writes them in.
			byte x = (byte) (k / BOARD_COLS);
			byte y = (byte) (k % BOARD_COLS);
			
			// Pixel position is 10 units of padding plus GEM_SIZE per cell, scaled by the
			// activity's scale factors and offset from the label_block widget; swapGems and
			// drawGems use the same formula.
			new_board[x][y] = new LetterTile(this, letter, block.x + (int) ((10 + GEM_SIZE * y) * TorvetecActivity.instance.scaleX),
					block.y + (int) ((10 + GEM_SIZE * x) * TorvetecActivity.instance.scaleY),
					x, y);
			new_board[x][y].setState(state);
			// A counter of -1 marks a cell without a counter overlay.
			if (counter != -1) {
				new_board[x][y].showCounter(new_board[x][y].x, new_board[x][y].y);
				new_board[x][y].setCounter(counter);
			}
		}
		
		board = new_board;
		
		// The timer id is kept so clearBoard can remove it.
		timerId = TaskScheduler.addTimer(this, 1000, (byte) 2);
		// Matches left in the restored board are resolved at once, and hasSave is cleared so a
		// later startGame does not restore again.
		processMatches();
		GameConfig.hasSave = false;
	}
	
	@Override
	public final void swapGems(boolean matched) {
		// Input stays locked until onAnimationDone or processMatches unlocks it.
		inputLocked = true;
		dragging = false;
		
		byte fromRow = ((LetterTile) selected.elementAt(0)).gridRow;
		byte fromCol = ((LetterTile) selected.elementAt(0)).gridCol;
		byte toRow = ((LetterTile) selected.lastElement()).gridRow;
		byte toCol = ((LetterTile) selected.lastElement()).gridCol;
		
		Widget block = findByName("label_block");
		
		// Targets come from each cell's coordinates, so after the swap each tile slides to the
		// cell it now occupies.
		int fromPixelX = block.x + (int) ((10 + GEM_SIZE * fromCol) * TorvetecActivity.instance.scaleX);
		int fromPixelY = block.y + (int) ((10 + GEM_SIZE * fromRow) * TorvetecActivity.instance.scaleY);
		int toPixelX = block.x + (int) ((10 + GEM_SIZE * toCol) * TorvetecActivity.instance.scaleX);
		int toPixelY = block.y + (int) ((10 + GEM_SIZE * toRow) * TorvetecActivity.instance.scaleY);
		
		LetterTile temp = board[fromRow][fromCol];
		board[fromRow][fromCol] = board[toRow][toCol];
		board[toRow][toCol] = temp;
		
		// The tiles' own grid coordinates must follow the array swap, since markMatches walks the
		// array while later swaps read gridRow and gridCol from the selected tiles.
		board[fromRow][fromCol].gridRow = fromRow;
		board[fromRow][fromCol].gridCol = fromCol;
		board[toRow][toCol].gridRow = toRow;
		board[toRow][toCol].gridCol = toCol;
		
		// A forward swap marks matches around both cells; the reverse swap issued from
		// onAnimationDone passes false and empties the selection.
		if (matched) {
			markMatches(fromRow, fromCol);
			markMatches(toRow, toCol);
		} else {
			selected.clear();
		}
		
		
		MoveToTarget.launch(board[fromRow][fromCol], fromPixelX, fromPixelY, 0.04f, matched, false, false);
		
		// A state-6 tile's counter overlay is moved along with the tile.
		if (board[fromRow][fromCol].getState() == 6) {
			board[fromRow][fromCol].updateCounterPos(fromPixelX, fromPixelY);
		}
		
		MoveToTarget.launch(board[toRow][toCol], toPixelX, toPixelY, 0.04f, matched, false, false);
		
		if (board[toRow][toCol].getState() == 6) {
			board[toRow][toCol].updateCounterPos(toPixelX, toPixelY);
		}
	}
	
	@Override
	public final void processMatches() {
		// A state-6 tile whose counter reached 0 ends the round before any matching; onResume then
		// fails the level unless clearedCount equals goalCount.
		if (!goalReached) {
			for (byte i = 0; i < BOARD_ROWS; i++)
				for (byte j = 0; j < BOARD_COLS; j++) {
					if (board[i][j].getState() == 6 && board[i][j].getCounter() == 0) {
						this.onResume();
						return;
					}
				}
		}
		for (byte x = 0; x < BOARD_ROWS; x++)
			for (byte y = 0; y < BOARD_COLS; y++) {
				// Cells already collected are skipped so a run is not re-evaluated from each of
				// its tiles.
				if (!matches.contains(board[x][y])) {
					markMatches(x, y);
				}
			}
					
		// stage counts successive cascade steps and returns to 0 once a scan finds nothing.
		if (matches.size() > 0) {
			hasMatches = true;
			stage++;
			
			if (stripes == null)
				stripes = new EffectSprite[18];
			// Each cascade step fills slots 2*stage-2 and 2*stage-1, so stage 3 uses slots 4 and
			// 5. The 18 slots hold nine steps; later steps show none.
			if (stage > 0 && 2 * stage <= stripes.length) {
				
				Widget block = findByName("label_block");
				
				stripes[2 * stage - 2] = new EffectSprite(this, (byte) 0, (byte) 0, block.x + (int) (171 * TorvetecActivity.instance.scaleX), block.y
						+ (int) (228 * TorvetecActivity.instance.scaleY));
				stripes[2 * stage - 1] = new EffectSprite(this, (byte) 1, stage, block.x + (int) (342 * TorvetecActivity.instance.scaleX), block.y
						+ (int) (228 * TorvetecActivity.instance.scaleY));
						
				MoveAnimation.start(stripes[2 * stage - 2], block.x + (int) (171 * TorvetecActivity.instance.scaleX), block.y
						+ (int) (114 * TorvetecActivity.instance.scaleY), 0.5f);
						
				MoveAnimation.start(stripes[2 * stage - 1], block.x + (int) (342 * TorvetecActivity.instance.scaleX), block.y
						+ (int) (114 * TorvetecActivity.instance.scaleY), 0.5f);
						
			}
			spawnSpecialEffects();
		} else {
			hasMatches = false;
			stage = 0;
			stripes = null;
			
			// No matches left: a finished level goes to onResume, a board with a move unlocks
			// input, and a board without one is cleared and rebuilt.
			if (goalReached) {
				this.onResume();
			} else
				if (findMove(false)) {
					inputLocked = false;
				} else {
					clearBoard();
					createBoard();
				}
		}
	}
	
	@Override
	public final void collapseColumns() {
		if (board == null)
			return;
		// Counters tick only while hasMatches is false; processMatches sets it true before each
		// cascade step it starts, so removals from those steps leave the counters alone.
		if (!hasMatches) {
			for (byte x = 0; x < BOARD_ROWS; x++)
				for (byte y = 0; y < BOARD_COLS; y++) {
					if (board[x][y].getState() == 6) {
						// Each state-6 tile's counter is updated with -1; when it then reads 6 or
						// 2 and fewer than five state-6 tiles exist, a random tile becomes state
						// 9.
						board[x][y].setCounter((byte) -1);
						
						if ((board[x][y].getCounter() == 6 || board[x][y].getCounter() == 2) && !hasEnoughSpecials()) {
							byte dx = 0;
							byte dy = 0;
							do {
								// (int)(random * 10 % 4) lands in rows 0 to 3, e.g. 7.3 % 4 = 3.3
								// gives row 3; the loop retries until the cell is not in state 6,
								// 4 or 3.
								dx = (byte) (((int) ((Math.random() * 10) % 4)));
								dy = (byte) (((int) ((Math.random() * 10) % BOARD_COLS)));
							} while (board[dx][dy].getState() == 6 ||
									board[dx][dy].getState() == 4 ||
									board[dx][dy].getState() == 3);
							board[dx][dy].setState((byte) 9);
						}
					}
				}
		}
		Widget block = findByName("label_block");
		
		// One effect per matched tile, placed at the tile's centre, half a scaled GEM_SIZE in from
		// its corner.
		effects = new AnimPlayer[matches.size()];
		byte counter = 0;
		for (LetterTile tile : (List<LetterTile>) matches) {
			int gap = 1;
			byte outCounter = 0;
			// Removing a state-6 tile counts toward the goal; its overlay is cleared first.
			if (tile.getState() == 6) {
				outCounter = 1;
				tile.clearOverlay();
			}
			byte row = tile.gridRow;
			byte col = tile.gridCol;
			int tileX = tile.x;
			int tileY = tile.y;
			
			// Shift the tiles above the removed one down, counting gaps on the way
			while (row > 0) {
				// The first step overwrites the removed tile's own cell. E.g. removing row 3 moves
				// rows 2, 1 and 0 down to 3, 2 and 1; an empty cell on the way raises gap so the
				// tiles above it drop one cell further.
				if (board[row - 1][col] != null) {
					board[row - 1 + gap][col] = board[row - 1][col];
					board[row - 1][col] = null;
					board[row - 1 + gap][col].gridRow = (byte) (row - 1 + gap);
				} else
					gap++;
				row--;
			}
			// Tile pixel positions are not changed here; drawGems later animates each tile to its
			// new cell.
			effects[counter++] = new AnimPlayer(AnimCache.getAnim("texiao"), 0);
			effects[counter - 1].freeze();
			effects[counter - 1].setPosition((tileX + ((int) (GEM_SIZE * TorvetecActivity.instance.scaleX) >> 1)),
					(tileY + ((int) (GEM_SIZE * TorvetecActivity.instance.scaleY) >> 1)));
			// The refill tile starts one cell above the grid's top edge in the same column. Levels
			// up to 10 draw letters 0 to 5; from level 11 on, letter 6 can also appear.
			if (level <= 10) {
				board[0][col] = new LetterTile(this, (byte) ((int) ((Math.random() * 10)) % 6), (block.x + (int) ((10 + GEM_SIZE * col) * TorvetecActivity.instance.scaleX)),
						block.y - (int) (GEM_SIZE * TorvetecActivity.instance.scaleY), (byte) 0, col);
			} else {
				board[0][col] = new LetterTile(this, (byte) ((int) ((Math.random() * 10)) % 7),(block.x + (int) ((10 + GEM_SIZE * col) * TorvetecActivity.instance.scaleX)),
						block.y - (int) (GEM_SIZE * TorvetecActivity.instance.scaleY), (byte) 0, col);
			}
			if (outCounter == 1) {
				// A removed counter tile may be followed by a new state-9 tile in the top four
				// rows, under the same five-tile cap.
				if (!hasEnoughSpecials()) {
					byte dx = 0;
					byte dy = 0;
					do {
						dx = (byte) (((int) ((Math.random() * 10) % 4)));
						dy = (byte) (((int) ((Math.random() * 10) % BOARD_COLS)));
					} while (board[dx][dy].getState() == 6 ||
							board[dx][dy].getState() == 4 ||
							board[dx][dy].getState() == 3);
					board[dx][dy].setState((byte) 9);
				}
				// The label is only updated up to the goal; reaching it exactly, e.g. the fifth
				// clear on level 1, sets goalReached.
				clearedCount++;
				if (clearedCount <= goalCount) {
					findByName("label_complete").label.setText(String.valueOf(clearedCount));
					if (clearedCount == goalCount) {
						goalReached = true;
					}
				}
			}
		}
		Platform.playSound(R.raw.del);
		applyScoreBonus();
		matches.clear();
		if (!matchFound) {
			drawGems();
		}
					
	} 
	
	@Override
	public final void onAnimationDone(boolean fromMove) {
		// With fromMove set, the first call after starting plays the start sound and marks a
		// random tile in rows 0 to 3 as state 9, then the cascade goes on through processMatches
		// unless the level is over.
		if (fromMove && board != null) {
			if (starting) {
				Platform.playSound(R.raw.start);
				
				byte dx = (byte) (((int) ((Math.random() * 10) % 4)));
				byte dy = (byte) (((int) ((Math.random() * 10) % BOARD_COLS)));
				board[dx][dy].setState((byte) 9);
				
				starting = false;
			}
			if (goalReached) {
				this.onResume();
			} else
				this.processMatches();
		} else {
			// Other calls are counted, and the second one decides: collected matches are kept and
			// effects spawned, or the pair is swapped back with swapGems(false) and input unlocked
			// unless the level is over.
			pendingChecks++;
			if (pendingChecks == 2) {
				if (matches.size() > 0) {
					selected.clear();
					this.spawnSpecialEffects();
				} else {
					this.swapGems(false);
					if (!goalReached)
						inputLocked = false;
				}
				pendingChecks = 0;
			}
		}
	}
	
	@Override
	public final void drawGems() {
		// Every tile, including refill tiles placed above the grid, is sent to the pixel position
		// of its cell.
		Widget block = findByName("label_block");
		for (byte x = 0; x < board.length; x++) {
			for (byte y = 0; y < board[0].length; y++) {
				final int dx =
					block.x + (int) ((10 + GEM_SIZE * y) * TorvetecActivity.instance.scaleX);
				final int dy =
					block.y + (int) ((10 + GEM_SIZE * x) * TorvetecActivity.instance.scaleY);
				// Only the cell at (board.length - 1, board.length - 1) passes true for all three
				// flags; the rest of the last row passes true only for the third.
				if (x == (board.length - 1) && y == (board.length - 1)) {
					MoveToTarget.launch(board[x][y], dx, dy, 0.04f, true, true, true);
				} else if (x == (board.length - 1)) {
					MoveToTarget.launch(board[x][y], dx, dy, 0.04f, false, false, true);
				} else {
					MoveToTarget.launch(board[x][y], dx, dy, 0.04f, false, false, false);
				}
				if (board[x][y].overlay != null) {
					board[x][y].updateCounterPos(dx, dy);
				}
			}
		}
	}
	
	@Override
	public final void onDestroy() {
		MenuScreenController.gameScene = null;
		
		// Row effects are dropped and UpdateRegistry emptied before the board is written out and
		// cleared.
		rowEffects = null;
		UpdateRegistry.clearAll();
		
		String[] saved = new String[2];
		
		String mode = String.valueOf(1);
		String levelText = String.valueOf(level);
		String scoreText = String.valueOf(score);
		String clearedText = String.valueOf(clearedCount);
		String letter;
		String state;
		saved[1] = "";
		
		// Saved board: "letter%state%counter&" for every cell
		if (!goalReached) {
			for (byte x = 0; x < BOARD_ROWS; x++)
				for (byte y = 0; y < BOARD_COLS; y++) {
					letter = String.valueOf(board[x][y].getLetter());
					
					state = String.valueOf(board[x][y].getState());
					String counter = "-1";
					// Only state-6 cells keep their counter; all others store -1, which
					// onBoardReady reads as no counter. A letter-2 tile in state 6 with counter 5
					// is written "2%6%5&".
					if (state.equals(String.valueOf(6)))
						counter = String.valueOf(board[x][y].getCounter());
						
					saved[1] += letter + "%" + state + "%" + counter + "&";
				}
		} else {
			// A finished level stores no board. If advanceStage already incremented level, the
			// earlier value is saved, since startGame adds one for an empty board; finishing level
			// 3 therefore saves 3 either way and resumes at 4.
			if (advanced) {
				levelText = String.valueOf(Integer.parseInt(levelText) - 1);
			}
		}
		
		// Header fields are mode 1, level, score, cleared count and -1; startGame reads indexes 1
		// to 3.
		saved[0] = mode + "%" + levelText + "%" + scoreText + "%" + clearedText + "%-1";
		GameConfig.saveSavedState(saved);
		this.clearBoard();
		
		MenuScreenController.gameScene = null;
		FormManager.open("main");
		FormManager.close("bomb", true);
	}
	
	@Override
	public final void clearBoard() {
		// Needs a non-null board. Counter overlays are cleared before their tiles are dropped, and
		// the timer from onBoardReady is removed.
		for (byte i = 0; i < BOARD_ROWS; i++)
			for (byte j = 0; j < BOARD_COLS; j++) {
				if (board[i][j] != null) {
					if (board[i][j].getState() == 6) {
						board[i][j].clearOverlay();
					}
					board[i][j] = null;
				}
			}
		TaskScheduler.removeTimer(timerId);
	}
	
	/**
	 * Starts over at level 1 with zero score; clearedCount and the goal are reset by startGame
	 * through onReset.
	 */
	public final void resetGame() {
		selected.clear();
		matches.clear();
		this.score = 0;
		this.targetScore = 0;
		this.level = (byte) 1;
		
		Widget scoreLabel = findByName("label_score");
		scoreLabel.label.setText("0");
		
		this.onReset();
	}
	
	/**
	 * Ends the round either way: goalReached and the input lock stop further moves. With the goal
	 * met, row-by-row clearing starts; otherwise the failure sound plays, the best score is
	 * updated and stored under "b_s", and a type-3 banner is shown.
	 */
	@Override
	public final void onResume() {
		this.goalReached = true;
		inputLocked = true;
		Widget block = findByName("label_block");
		if (clearedCount == goalCount) {
			advanceStage();
		} else {
			Platform.stopMusic();
			Platform.playSound(R.raw.failed);
			GameConfig.finalScore = this.score;
			
			if (this.score > GameConfig.bestScore) {
				GameConfig.bestScore = this.score;
				ActionRegistry.putStored("b_s", GameConfig.bestScore);
			}
			
			banner = new EffectSprite(this, (byte) 3, (byte) 0, block.x + (int) (228 * TorvetecActivity.instance.scaleX), block.y
					+ (int) (228 * TorvetecActivity.instance.scaleY));
					
			MoveAnimation.start(banner, block.x + (int) (228 * TorvetecActivity.instance.scaleX), block.y
					+ (int) (228 * TorvetecActivity.instance.scaleY), 2.0f);
					
		}
	}
	
	private void advanceStage() {
		// Each call clears row clearRow with one effect per tile. The call after row 7 resets the
		// counter and moves to the next level.
		if (clearRow < BOARD_ROWS) {
			// Slots are filled from 0 for non-null tiles only, so an empty row leaves every slot
			// null and draw() moves on at its next frame.
			rowEffects = new AnimPlayer[BOARD_COLS];
			byte index = 0;
			for (byte k = 0; k < BOARD_COLS; k++) {
				if (board[clearRow][k] != null) {
					int x = board[clearRow][k].x;
					int y = board[clearRow][k].y;
					board[clearRow][k] = null;
					rowEffects[index++] =
							new AnimPlayer(AnimCache.getAnim("texiao"), 0);
					rowEffects[index - 1].freeze();
					rowEffects[index - 1].setPosition(
							x + ((int) (GEM_SIZE * TorvetecActivity.instance.scaleX) >> 1),
							y + ((int) (GEM_SIZE * TorvetecActivity.instance.scaleY) >> 1));
				}
			}
			Platform.playSound(R.raw.del);
			clearRow++;
		} else {
			clearRow = 0;
			Platform.playSound(R.raw.success);
			level++;
			Widget block = findByName("label_block");
			banner = new EffectSprite(this, (byte) 2, (byte) 0, block.x + (int) (228 * TorvetecActivity.instance.scaleX), block.y
					+ (int) (228 * TorvetecActivity.instance.scaleY));
			// Marks that level already counts the finished level, which onDestroy undoes when
			// saving.
			advanced = true;
			MoveAnimation.start(banner, block.x + (int) (228 * TorvetecActivity.instance.scaleX), block.y
					+ (int) (228 * TorvetecActivity.instance.scaleY), 2.0f);
					
		}
	}
	
	/**
	 * Restarts play: startGame keeps level as set by resetGame or advanceStage, unless a save is
	 * pending.
	 */
	@Override
	public final void onReset() {
		banner = null;
		rowEffects = null;
		UpdateRegistry.clearAll();
		
		clearBoard();
		Platform.resumeMusic();
		startGame();
	}
	
	/**
	 * Static yet reads board, so board is a static field of the superclass. Caps state-6 tiles at
	 * five for the state-9 placements in collapseColumns.
	 */
	private static boolean hasEnoughSpecials() {
		byte total = 0;
		for (byte i = 0; i < BOARD_ROWS; i++)
			for (byte j = 0; j < BOARD_COLS; j++) {
				if (board[i][j].getState() == 6)
					total++;
			}
		return total >= 5;
	}
	
	/**
	 * State-6 tiles to clear this level, 2 * level + 3.
	 */
	public byte goalCount;
	/**
	 * State-6 tiles cleared so far; saved as the fourth header field.
	 */
	public byte clearedCount;
	/**
	 * True from a processMatches scan that found matches until a scan finds none.
	 */
	public boolean hasMatches;
	/**
	 * Set when the goal is met and also by onResume on failure; blocks moves and keeps onDestroy
	 * from saving the board.
	 */
	public boolean goalReached;
	public boolean advanced;
	/**
	 * Effects of the row being cleared; null when no row clearing is in progress.
	 */
	public AnimPlayer[] rowEffects;
	/**
	 * Next row advanceStage clears, from 0 up to BOARD_ROWS.
	 */
	public byte clearRow;
}
