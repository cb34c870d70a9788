package com.torvetec.jewels.free.board;

import android.graphics.Canvas;

import com.torvetec.jewels.free.R;
import com.torvetec.jewels.free.controller.MenuScreenController;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.update.UpdateRegistry;
import com.torvetec.lib.resource.ActionRegistry;
import com.torvetec.lib.resource.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public final class GameBoard extends JewelBoard {
	
	public static void releaseBomb(){
		MenuScreenController.gameScene = null;
		FormManager.open("bobmfailed");
		FormManager.close("bomb", true);
	}
	
	@Override
	public final Boolean findMove(boolean do_move) {
		// Once the goal is reached there is never a move, so no reshuffle follows.
		return goalReached ? Boolean.valueOf(false) : super.findMove(do_move);
	}
	
	@Override
	public final void startGame() {
		this.goalReached = false;
		this.advanced = false;
		
		this.hasMatches = false;
		this.clearedCount = 0;
		this.stage2 = 0;
		
		if (GameConfig.hasSave) {
			String r[] = GameConfig.savedState[0].split("%");
			// An empty saved board means the level ended, so play resumes on the next level with
			// nothing cleared. Otherwise the same level continues with its saved cleared count.
			if (GameConfig.savedState[1].equals("")) {
				this.level = (byte) (Integer.parseInt(r[1]) + 1);
				clearedCount = 0;
			} else {
				this.level = (byte) (Integer.parseInt(r[1]));
				clearedCount = (byte) Integer.parseInt(r[3]);
			}
			this.score = Integer.parseInt(r[2]);
		}
		long hscore = GameConfig.bestScore;
		findByName("label_bestscore").label.setText(String.valueOf(hscore));
		findByName("label_score").label.setText(String.valueOf(score));
		
		// Tiles to clear grow with the level: level 1 needs 5, level 10 needs 23.
		this.goalCount = (byte) (2 * level + 3);
		findByName("label_total").label.setText(String.valueOf(goalCount));
		findByName("label_complete").label.setText(String.valueOf(clearedCount));
		
		super.startGame();
	}
	
	@Override
	public final void markMatches(byte x, byte y) {
		if (board == null || board[x][y] == null) {
			return;
		}
		List<LetterTile> gcache_AA = new ArrayList<LetterTile>();
		List<LetterTile> gcache_bb = new ArrayList<LetterTile>();
		int F = x + 1;
		int i = y - 1;
		int hmxm = y + 1;
		int D = x - 1;
		for (; D >= 0; D--) {
			if (board[x][y].sameLetter(board[D][y])) {
				gcache_bb.add(board[D][y]);
			} else
				break;
		}
		for (; F <= 7; F++) {
			if (board[x][y].sameLetter(board[F][y])) {
				gcache_bb.add(board[F][y]);
			} else
				break;
		}
		for (; i >= 0; i--) {
			if (board[x][y].sameLetter(board[x][i])) {
				gcache_AA.add(board[x][i]);
			} else
				break;
		}
		for (; hmxm <= 7; hmxm++) {
			if (board[x][y].sameLetter(board[x][hmxm])) {
				gcache_AA.add(board[x][hmxm]);
			} else
				break;
		}
		// Each list holds the same-letter neighbours on one axis, so two or more means a line of
		// at least three. A cross (both axes) or a line of five or more turns the centre into
		// state 4. A line of exactly four turns it into state 3. A plain line of three removes the
		// centre. A centre already in state 3 or 6 is removed instead of upgraded, and a state-6
		// tile loses its overlay first.
		if (gcache_AA.size() >= 2 || gcache_bb.size() >= 2) {
			if (gcache_AA.size() >= 2) {
				for (byte t = 0; t < gcache_AA.size(); t++) {
					if (!matches.contains(gcache_AA.get(t)))
						matches.add(gcache_AA.get(t));
				}
			}
			if (gcache_bb.size() >= 2) {
				for (byte t = 0; t < gcache_bb.size(); t++) {
					if (!matches.contains(gcache_bb.get(t)))
						matches.add(gcache_bb.get(t));
				}
			}
			if (gcache_AA.size() >= 2 && gcache_bb.size() >= 2) {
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
				if (gcache_AA.size() >= 3 || gcache_bb.size() >= 3) {
					if (gcache_AA.size() >= 4 || gcache_bb.size() >= 4) {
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
					matches.add(board[x][y]);
				}
				
			}
		}
		matchFound = true;
	}
	
	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);
		
		if (effects2 != null) {
			synchronized (effects2) {
				try {
					byte remain = 0;
					
					// Finished effects are dropped one by one. When none remain, the next row is
					// cleared, so the rows clear in a chain driven by drawing.
					for (byte oo = 0; oo < effects2.length; oo++) {
						if (effects2[oo] != null) {
							effects2[oo].draw(canvas);
							if (effects2[oo].isActionComplete()) {
								effects2[oo] = null;
							} else
								remain++;
						}
					}
					
					if (remain == 0) {
						effects2 = null;
						
						advanceStage();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public final void onBoardReady() {
		LetterTile[][] new_board = new LetterTile[8][8];
		String[] b = GameConfig.savedState[1].split("&");
		// Fewer than 64 saved cells cannot fill the 8x8 board, so a fresh one is built.
		if (b == null || b.length < 64) {
			GameConfig.hasSave = false;
			super.createBoard();
			return;
		}
		
		Widget board_l = findByName("label_block");
		
		// Each saved cell is "letter%state%counter"
		for (byte k = 0; k < b.length; k++) {
			String[] sp = b[k].split("%");
			byte wewe = (byte) Integer.parseInt(sp[0]);
			byte state = (byte) Integer.parseInt(sp[1]);
			byte counter = (byte) Integer.parseInt(sp[2]);
			
			
			// Cell k sits at row k/8 and column k%8. Example: k=13 is row 1, column 5.
			byte x = (byte) (k / 8);
			byte y = (byte) (k % 8);
			
			new_board[x][y] = new LetterTile(this, wewe, board_l.x + (int) ((10 + 57 * y) * TorvetecActivity.instance.scaleX),
					board_l.y + (int) ((10 + 57 * x) * TorvetecActivity.instance.scaleY),
					x, y);
			new_board[x][y].setState(state);
			// A counter of -1 marks a tile saved without one.
			if (counter != -1) {
				new_board[x][y].showCounter(new_board[x][y].x, new_board[x][y].y);
				new_board[x][y].setCounter(counter);
			}
		}
		
		board = new_board;
		
		timerId = TaskScheduler.addTimer(this, 1000, (byte) 2);
		processMatches();
		// Cleared so that a later start does not reload the same save.
		GameConfig.hasSave = false;
	}
	
	@Override
	public final void swapGems(boolean matched) {
		inputLocked = true;
		dragging = false;
		
		byte g1Col = ((LetterTile) selected.elementAt(0)).gridRow;
		byte g1Row = ((LetterTile) selected.elementAt(0)).gridCol;
		byte g2Col = ((LetterTile) selected.lastElement()).gridRow;
		byte g2Row = ((LetterTile) selected.lastElement()).gridCol;
		
		Widget board_l = findByName("label_block");
		
		int stateX1 = board_l.x + (int) ((10 + 57 * g1Row) * TorvetecActivity.instance.scaleX);
		int stateY1 = board_l.y + (int) ((10 + 57 * g1Col) * TorvetecActivity.instance.scaleY);
		int x1 = board_l.x + (int) ((10 + 57 * g2Row) * TorvetecActivity.instance.scaleX);
		int y1 = board_l.y + (int) ((10 + 57 * g2Col) * TorvetecActivity.instance.scaleY);
		
		// Swap the array slots, then rewrite each tile's own grid fields to match. markMatches
		// reads neighbours from the board, so it must run after both steps.
		LetterTile temp = board[g1Col][g1Row];
		board[g1Col][g1Row] = board[g2Col][g2Row];
		board[g2Col][g2Row] = temp;
		
		board[g1Col][g1Row].gridRow = g1Col;
		board[g1Col][g1Row].gridCol = g1Row;
		board[g2Col][g2Row].gridRow = g2Col;
		board[g2Col][g2Row].gridCol = g2Row;
		
		if (matched) {
			markMatches(g1Col, g1Row);
			markMatches(g2Col, g2Row);
		} else {
			selected.clear();
		}
		
		
		MoveToTarget.launch(board[g1Col][g1Row], stateX1, stateY1, 0.04f, matched, false, false);
		
		if (board[g1Col][g1Row].getState() == 6) {
			board[g1Col][g1Row].updateCounterPos(stateX1, stateY1);
		}
		
		MoveToTarget.launch(board[g2Col][g2Row], x1, y1, (float) 0.04, matched, false, false);
		
		if (board[g2Col][g2Row].getState() == 6) {
			board[g2Col][g2Row].updateCounterPos(x1, y1);
		}
	}
	
	@Override
	public final void processMatches() {
		// While the goal is open, any state-6 tile whose counter has reached 0 ends the level at
		// once.
		if (!goalReached) {
			for (byte i = 0; i < 8; i++)
				for (byte j = 0; j < 8; j++) {
					if (board[i][j].getState() == 6 && board[i][j].getCounter() == 0) {
						this.onResume();
						return;
					}
				}
		}
		for (byte x = 0; x < 8; x++)
			for (byte y = 0; y < 8; y++) {
				if (!matches.contains(board[x][y])) {
					markMatches(x, y);
				}
			}
					
		if (matches.size() > 0) {
			hasMatches = true;
			stage++;
			
			if (stripes == null)
				stripes = new EffectSprite[18];
			// Each cascade step fills slots 2*stage-2 and 2*stage-1, so stage 3 uses slots 4 and
			// 5. The 18 slots hold nine steps; later steps show none.
			if (stage > 0 && 2 * stage <= stripes.length) {
				
				Widget board_l = findByName("label_block");
				
				stripes[2 * stage - 2] = new EffectSprite(this, (byte) 0, (byte) 0, board_l.x + (int) (171 * TorvetecActivity.instance.scaleX), board_l.y
						+ (int) (228 * TorvetecActivity.instance.scaleY));
				stripes[2 * stage - 1] = new EffectSprite(this, (byte) 1, stage, board_l.x + (int) (342 * TorvetecActivity.instance.scaleX), board_l.y
						+ (int) (228 * TorvetecActivity.instance.scaleY));
						
				MoveAnimation.start(stripes[2 * stage - 2], board_l.x + (int) (171 * TorvetecActivity.instance.scaleX), board_l.y
						+ (int) (114 * TorvetecActivity.instance.scaleY), 0.5f);
						
				MoveAnimation.start(stripes[2 * stage - 1], board_l.x + (int) (342 * TorvetecActivity.instance.scaleX), board_l.y
						+ (int) (114 * TorvetecActivity.instance.scaleY), 0.5f);
						
			}
			spawnSpecialEffects();
		} else {
			hasMatches = false;
			stage = 0;
			stripes = null;
			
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
		if (!hasMatches) {
			for (byte x = 0; x < 8; x++)
				for (byte y = 0; y < 8; y++) {
					if (board[x][y].getState() == 6) {
						board[x][y].setCounter((byte) -1);
						
						// At counter values 6 and 2, while fewer than five state-6 tiles exist, a
						// random tile in rows 0–3 that is not in state 6, 4 or 3 becomes state 9.
						if ((board[x][y].getCounter() == 6 || board[x][y].getCounter() == 2) && !hasEnoughSpecials()) {
							byte dx = 0;
							byte dy = 0;
							do {
								dx = (byte) (((int) ((Math.random() * 10) % 4)));
								dy = (byte) (((int) ((Math.random() * 10) % 8)));
							} while (board[dx][dy].getState() == 6 ||
									board[dx][dy].getState() == 4 ||
									board[dx][dy].getState() == 3);
							board[dx][dy].setState((byte) 9);
						}
					}
				}
		}
		Widget board_l = findByName("label_block");
		
		effects = new AnimPlayer[matches.size()];
		byte X = 0;
		for (LetterTile value : (List<LetterTile>) matches) {
			int gok_moved = 1;
			byte outCounter = 0;
			if (value.getState() == 6) {
				outCounter = 1;
				value.clearOverlay();
			}
			byte q = value.gridRow;
			byte p = value.gridCol;
			int j = value.x;
			int k = value.y;
			
			// Shift the tiles above the removed one down, counting gaps on the way
			while (q > 0) {
				if (board[q - 1][p] != null) {
					board[q - 1 + gok_moved][p] = board[q - 1][p];
					board[q - 1][p] = null;
					board[q - 1 + gok_moved][p].gridRow = (byte) (q - 1 + gok_moved);
				} else
					gok_moved++;
				q--;
			}
			effects[X++] = new AnimPlayer(AnimCache.getAnim("texiao"), 0);
			effects[X - 1].freeze();
			effects[X - 1].setPosition((j + ((int) (57 * TorvetecActivity.instance.scaleX) >> 1)),
					(k + ((int) (57 * TorvetecActivity.instance.scaleY) >> 1)));
			if (level <= 10) {
				// The refill starts one cell above the board so it falls into row 0. Letters 0–5
				// are used up to level 10, and 0–6 after that.
				board[0][p] = new LetterTile(this, (byte) ((int) ((Math.random() * 10)) % 6), (board_l.x + (int) ((10 + 57 * p) * TorvetecActivity.instance.scaleX)),
						board_l.y - (int) (57 * TorvetecActivity.instance.scaleY), (byte) 0, p);
			} else {
				board[0][p] = new LetterTile(this, (byte) ((int) ((Math.random() * 10)) % 7),(board_l.x + (int) ((10 + 57 * p) * TorvetecActivity.instance.scaleX)),
						board_l.y - (int) (57 * TorvetecActivity.instance.scaleY), (byte) 0, p);
			}
			if (outCounter == 1) {
				if (!hasEnoughSpecials()) {
					byte dx = 0;
					byte dy = 0;
					do {
						dx = (byte) (((int) ((Math.random() * 10) % 4)));
						dy = (byte) (((int) ((Math.random() * 10) % 8)));
					} while (board[dx][dy].getState() == 6 ||
							board[dx][dy].getState() == 4 ||
							board[dx][dy].getState() == 3);
					board[dx][dy].setState((byte) 9);
				}
				// Only removed state-6 tiles count toward the goal. The label stops updating past
				// goalCount, and reaching it exactly ends the level.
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
		// If something matched, the new layout is animated elsewhere.
		if (!matchFound) {
			drawGems();
		}
					
	} 
	
	@Override
	public final void onAnimationDone(boolean fromMove) {
		if (fromMove && board != null) {
			if (starting) {
				Platform.playSound(R.raw.start);
				
				// At the start, one random tile in rows 0–3, any column, becomes state 9.
				byte dx = (byte) (((int) ((Math.random() * 10) % 4)));
				byte dy = (byte) (((int) ((Math.random() * 10) % 8)));
				board[dx][dy].setState((byte) 9);
				
				starting = false;
			}
			if (goalReached) {
				this.onResume();
			} else
				this.processMatches();
		} else {
			// Non-move callbacks arrive once per swapped tile. Only after both have arrived is the
			// swap kept, if it matched, or reversed.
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
		Widget board_l = findByName("label_block");
		for (byte x = 0; x < board.length; x++) {
			for (byte y = 0; y < board[0].length; y++) {
				final int dx =
					board_l.x + (int) ((10 + 57 * y) * TorvetecActivity.instance.scaleX);
				final int dy =
					board_l.y + (int) ((10 + 57 * x) * TorvetecActivity.instance.scaleY);
				// The bottom-right tile is launched last and is the only one with all three flags
				// set. Other bottom-row tiles set just the last flag.
				if (x == (board.length - 1) && y == (board.length - 1)) {
					MoveToTarget.launch(board[x][y], dx, dy, 0.04f, true, true, true);
				} else if (x == (board.length - 1)) {
					MoveToTarget.launch(board[x][y], dx, dy, 0.04f, false, false, true);
				} else {
					MoveToTarget.launch(board[x][y], dx, dy, (float) 0.04, false, false, false);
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
		
		effects2 = null;
		UpdateRegistry.clearAll();
		
		String[] bs = new String[2];
		
		String first = String.valueOf(1);
		String s1 = String.valueOf(level);
		String s2 = String.valueOf(score);
		String s3 = String.valueOf(clearedCount);
		String s4;
		String s5;
		bs[1] = "";
		
		// Saved board: "letter%state%counter&" for every cell
		if (!goalReached) {
			for (byte x = 0; x < 8; x++)
				for (byte y = 0; y < 8; y++) {
					s4 = String.valueOf(board[x][y].getLetter());
					
					s5 = String.valueOf(board[x][y].getState());
					String s6 = "-1";
					if (s5.equals(String.valueOf(6)))
						s6 = String.valueOf(board[x][y].getCounter());
						
					bs[1] += s4 + "%" + s5 + "%" + s6 + "&";
				}
		} else {
			if (advanced) {
				s1 = String.valueOf(Integer.parseInt(s1) - 1);
			}
		}
		
		// Save header is "1%level%score%clearedCount%-1"; startGame reads fields 1, 2 and 3 back.
		// When the goal was reached the board string stays empty and a completed level is stored
		// one lower, because advanceStage already raised it and loading an empty board adds one
		// back. Example: finishing level 4 makes level 5, saves 4, and loads as 5.
		bs[0] = first + "%" + s1 + "%" + s2 + "%" + s3 + "%-1";
		GameConfig.saveSavedState(bs);
		this.clearBoard();
		
		MenuScreenController.gameScene = null;
		FormManager.open("main");
		FormManager.close("bomb", true);
	}
	
	@Override
	public final void clearBoard() {
		for (byte i = 0; i < 8; i++)
			for (byte j = 0; j < 8; j++) {
				if (board[i][j] != null) {
					// State-6 tiles carry an overlay that must be cleared before the tile is
					// dropped.
					if (board[i][j].getState() == 6) {
						board[i][j].clearOverlay();
					}
					board[i][j] = null;
				}
			}
		TaskScheduler.removeTimer(timerId);
	}
	
	/**
	 * This resets to level 1 and score 0 before restarting, though startGame still loads a save if
	 * one is pending.
	 */
	public final void resetGame() {
		selected.clear();
		matches.clear();
		this.score = 0;
		this.targetScore = 0;
		this.level = (byte) 1;
		
		Widget timeLabel = findByName("label_score");
		timeLabel.label.setText(String.valueOf("0"));
		
		this.onReset();
	}
	
	@Override
	public final void onResume() {
		// Input locks and goalReached is set on both win and loss, which stops findMove and
		// further processing.
		this.goalReached = true;
		inputLocked = true;
		Widget board_l = findByName("label_block");
		if (clearedCount == goalCount) {
			advanceStage();
		} else {
			Platform.stopMusic();
			Platform.playSound(R.raw.failed);
			GameConfig.finalScore = this.score;
			
			// The value shown as best score is raised and stored under "b_s" only when it is
			// beaten.
			if (this.score > GameConfig.bestScore) {
				GameConfig.bestScore = this.score;
				ActionRegistry.putStored("b_s", GameConfig.bestScore);
			}
			
			banner = new EffectSprite(this, (byte) 3, (byte) 0, board_l.x + (int) (228 * TorvetecActivity.instance.scaleX), board_l.y
					+ (int) (228 * TorvetecActivity.instance.scaleY));
					
			MoveAnimation.start(banner, board_l.x + (int) (228 * TorvetecActivity.instance.scaleX), board_l.y
					+ (int) (228 * TorvetecActivity.instance.scaleY), 2.0f);
					
		}
	}
	
	private void advanceStage() {
		// Each call clears row stage2 with one effect per tile. The call after row 7 resets the
		// counter and moves to the next level.
		if (stage2 < 8) {
			effects2 = new AnimPlayer[8];
			byte u = 0;
			for (byte k = 0; k < 8; k++) {
				if (board[stage2][k] != null) {
					int jx = board[stage2][k].x;
					int jy = board[stage2][k].y;
					board[stage2][k] = null;
					Animation aa = AnimCache.getAnim("texiao");
					effects2[u++] =
							new AnimPlayer(aa, 0);
					effects2[u - 1].freeze();
					effects2[u - 1].setPosition(
							jx + ((int) (57 * TorvetecActivity.instance.scaleX) >> 1),
							jy + ((int) (57 * TorvetecActivity.instance.scaleY) >> 1));
				}
			}
			Platform.playSound(R.raw.del);
			stage2++;
		} else {
			stage2 = 0;
			Platform.playSound(R.raw.success);
			level++;
			Widget board_l = findByName("label_block");
			banner = new EffectSprite(this, (byte) 2, (byte) 0, board_l.x + (int) (228 * TorvetecActivity.instance.scaleX), board_l.y
					+ (int) (228 * TorvetecActivity.instance.scaleY));
			advanced = true;
			MoveAnimation.start(banner, board_l.x + (int) (228 * TorvetecActivity.instance.scaleX), board_l.y
					+ (int) (228 * TorvetecActivity.instance.scaleY), 2.0f);
					
		}
	}
	
	@Override
	public final void onReset() {
		banner = null;
		effects2 = null;
		UpdateRegistry.clearAll();
		
		clearBoard();
		Platform.resumeMusic();
		startGame();
	}
	
	private static boolean hasEnoughSpecials() {
		byte total = 0;
		for (byte i = 0; i < 8; i++)
			for (byte j = 0; j < 8; j++) {
				if (board[i][j].getState() == 6)
					total++;
			}
		// Five or more state-6 tiles stop new state-9 tiles from being made.
		return total >= 5;
	}
	
	public byte goalCount;
	public byte clearedCount;
	public boolean hasMatches;
	public boolean goalReached;
	public boolean advanced;
	public AnimPlayer[] effects2;
	public byte stage2;
}
