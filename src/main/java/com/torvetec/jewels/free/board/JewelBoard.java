/*
 * Runs an 8-by-8 match-three board inside a form widget, where touch input selects and swaps
 * adjacent tiles and animation completions drive each round. A swap calls markMatches on both
 * cells, and onAnimationDone then either fires specials through spawnSpecialEffects or swaps the
 * pair back. draw plays the blast animations; once all finish, collapseColumns removes listed
 * tiles, refills row 0 and re-launches every tile. A drop completion reported to onAnimationDone
 * runs processMatches, which looks for cascades, so the loop repeats until no match is left. The
 * shared state is the static board, the selected stack and the matches list, and inputLocked stays
 * set from a swap until it is reversed or processMatches finds no match and a legal move remains.
 */
package com.torvetec.jewels.free.board;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.torvetec.jewels.free.R;
import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.anim.AnimCache;
import com.torvetec.lib.anim.AnimPlayer;
import com.torvetec.lib.audio.Platform;
import com.torvetec.lib.form.FormManager;
import com.torvetec.lib.form.widget.FormWidget;
import com.torvetec.lib.form.widget.Widget;
import com.torvetec.lib.resource.Callback;
import com.torvetec.lib.resource.Geometry;
import com.torvetec.lib.resource.TaskScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * createBoard passes this object to TaskScheduler.addTimer as its Callback, and onTimerTick
 * handles those ticks.
 */
public class JewelBoard extends FormWidget implements Callback {
    /**
     * Unscaled cell pitch in pixels; every grid-to-screen conversion multiplies it by scaleX or
     * scaleY, so 8 cells span 456 unscaled pixels and 228 is the board's centre line.
     */
    protected static final int GEM_SIZE = 57;
    protected static final int BOARD_ROWS = 8;
    protected static final int BOARD_COLS = 8;
    /**
     * Above 10, new tiles draw from seven letter values instead of six; createBoard also checks it
     * before opening the pingfenjiemian form.
     */
    protected byte level;
	/**
	 * Handle returned by TaskScheduler.addTimer in createBoard; clearBoard removes it, so a
	 * rebuild ends the old timer before a new one is added.
	 */
	protected short timerId;
	/**
	 * Cascade depth within one move: startGame sets -1, processMatches adds 1 on each pass that
	 * finds matches and resets it to 0 on a pass that finds none. It picks the stripe slots and
	 * adds stage*20 points in applyScoreBonus.
	 */
	protected byte stage;
	/**
	 * While true, onTouch leaves the board alone and forwards every event to super.onTouch.
	 */
	protected boolean inputLocked;
	/**
	 * Set by createBoard so that only the first drop completion after a build plays the start
	 * sound.
	 */
	protected boolean starting;
	/**
	 * Indexed [row][col] and static, so every instance shares one grid. Each tile's gridRow and
	 * gridCol must match its slot; swapGems and collapseColumns rewrite them after moving entries.
	 */
	public static LetterTile[][] board;
	/**
	 * Holds at most two tiles in normal play: the first is the picked tile and the last the swap
	 * partner; findMove also leaves its hint tile here.
	 */
	protected Stack selected = new Stack();
	/**
	 * Tiles to clear this round, filled by markMatches, explodeNeighbors and markRowAndColumn and
	 * emptied at the end of collapseColumns.
	 */
	protected List matches = new ArrayList();
	/**
	 * Counts non-drop completions in onAnimationDone and drops back to 0 after every second one.
	 */
	protected byte pendingChecks;
	/**
	 * Set by markMatches; when true, draw calls drawGems after the effects array finishes, and
	 * collapseColumns skips its own call.
	 */
	protected boolean matchFound;
	/**
	 * 18 slots, two per cascade stage, so stages 1 to 9 get stripe sprites and deeper stages get
	 * none.
	 */
	protected EffectSprite[] stripes;
	protected EffectSprite banner;
	/**
	 * One texiao animation per cleared tile, made in collapseColumns; draw nulls finished entries
	 * and then the whole array.
	 */
	protected AnimPlayer[] effects;
	/**
	 * Made in spawnSpecialEffects. When draw finds no active entry it clears the array and calls
	 * collapseColumns, so with no special tiles the collapse happens on the next frame.
	 */
	protected AnimPlayer[] blastEffects;
	protected byte combo;
	protected long score;
	/**
	 * When false, applyScoreBonus adds nothing; explodeNeighbors and markRowAndColumn clear it
	 * after adding a flat bonus, and collapseColumns sets it again.
	 */
	protected boolean scoringPending;
	protected long targetScore;
	/**
	 * Set by a press on a plain tile and cleared by swapGems or a state-4 trigger; onTouch acts on
	 * move events only while it is set.
	 */
	protected boolean dragging;
	
	/**
	 * Starts at level 1 with a zero score; the grid itself is built only by startGame.
	 */
	public JewelBoard()
	{
		super(null);
		this.score = (targetScore = 0L);
		level = 1;
	}
	
	/**
	 * Steps row and column while the cell boundary k*57+15, scaled and measured from the block
	 * corner, still lies before the point. With scale 1 and a local y of 100, row 1 passes (72 <
	 * 100) and row 2 stops (129), giving index 1; points past the last boundary clamp to 7 and
	 * points before the first to 0.
	 */
	private static LetterTile gemAt(int x, int y, int offsetX, int offsetY)
	{
		int row;
		for (row = 1; row < BOARD_ROWS && ((row * GEM_SIZE + 15) * TorvetecActivity.instance.scaleY) < (y - offsetY); row++);
		int col;
		for (col = 1; col < BOARD_COLS && ((col * GEM_SIZE + 15) * TorvetecActivity.instance.scaleX) < (x - offsetX); col++);
		return board[row - 1][col - 1];
	}
	
	/**
	 * Returns true at the first pattern that one swap would turn into three in a line. With
	 * highlight set it also plays the hint sound and leaves the tile to move in selected at state
	 * 1. Any earlier selection is reset to state 0 in both modes, so the silent check in
	 * processMatches also drops a pending hint.
	 */
	protected Boolean findMove(boolean highlight)
	{
		if (highlight)
			Platform.playSound(R.raw.hint);
		if (this.selected.size() > 0)
		{
			((LetterTile)this.selected.firstElement()).setState((byte)0);
			if (this.selected.size() > 1)
				((LetterTile)this.selected.lastElement()).setState((byte)0);
			this.selected.clear();
		}
		byte row;
		// Horizontal pairs at col and col+1: the third letter may sit diagonally beside either
		// end, or two cells beyond along the row.
		for (row = 0; row < BOARD_ROWS; row++)
			for (byte col = 0; col < BOARD_COLS - 1; col++)
				if (board[row][col].sameLetter(board[row][col + 1]))
				{
					if ((row - 1 >= 0) && (col - 1 >= 0) && board[row][col].sameLetter(board[row - 1][col - 1]))
					{
						if (highlight)
						{
							selected.add(board[row - 1][col - 1]);
							board[row - 1][col - 1].setState((byte)1);
						}
						return true;
					}
					if ((row - 1 >= 0) && (col + 2 < BOARD_COLS) && board[row][col].sameLetter(board[row - 1][col + 2]))
					{
						if (highlight)
						{
							this.selected.add(board[row - 1][col + 2]);
							board[row - 1][col + 2].setState((byte)1);
						}
						return true;
					}
					if ((col - 2 >= 0) && board[row][col].sameLetter(board[row][col - 2]))
					{
						if (highlight)
						{
							this.selected.add(board[row][col - 2]);
							board[row][col - 2].setState((byte)1);
						}
						return true;
					}
					if ((col + 3 < BOARD_COLS) && board[row][col].sameLetter(board[row][col + 3]))
					{
						if (highlight)
						{
							this.selected.add(board[row][col + 3]);
							board[row][col + 3].setState((byte)1);
						}
						return true;
					}
					if ((row + 1 < BOARD_ROWS) && (col - 1 >= 0) && board[row][col].sameLetter(board[row + 1][col - 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 1][col - 1]);
							board[row + 1][col - 1].setState((byte)1);
						}
						return true;
					}
					if ((row + 1 < BOARD_ROWS) && (col + 2 < BOARD_COLS) && board[row][col].sameLetter(board[row + 1][col + 2]))
					{
						if (highlight) {
							this.selected.add(board[row + 1][col + 2]);
							board[row + 1][col + 2].setState((byte)1);
						}
						return true;
					}
				}
				else if ((col + 2 < BOARD_COLS) && board[row][col].sameLetter(board[row][col + 2]))
				{
					if ((row - 1 >= 0) && board[row][col].sameLetter(board[row - 1][col + 1]))
					{
						if (highlight) {
							this.selected.add(board[row - 1][col + 1]);
							board[row - 1][col + 1].setState((byte)1);
						}
						return true;
					}
					if ((row + 1 < BOARD_ROWS) && board[row][col].sameLetter(board[row + 1][col + 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 1][col + 1]);
							board[row + 1][col + 1].setState((byte)1);
						}
						return true;
					}
					// col-1 and col pair up, so moving the col+2 tile into col+1 completes three;
					// that tile is the one highlighted.
					if ((col - 1 >= 0) && board[row][col].sameLetter(board[row][col - 1]))
					{
						if (highlight) {
							this.selected.add(board[row][col + 2]);
							board[row][col + 2].setState((byte)1);
						}
						return true;
					}
					// col+2 and col+3 pair up, so the col tile is the one to move into col+1.
					if ((col + 3 < BOARD_COLS) && board[row][col].sameLetter(board[row][col + 3]))
					{
						if (highlight) {
							this.selected.add(board[row][col]);
							board[row][col].setState((byte)1);
						}
						return true;
					}
				}
		// Vertical pass, the same patterns with rows and columns exchanged.
		for (byte col = 0; col < BOARD_COLS; col++)
			for (row = 0; row < BOARD_ROWS - 1; row++)
				if (board[row][col].sameLetter(board[row + 1][col]))
				{
					if ((row - 2 >= 0) && board[row][col].sameLetter(board[row - 2][col]))
					{
						if (highlight)
						{
							this.selected.add(board[row - 2][col]);
							board[row - 2][col].setState((byte)1);
						}
						return true;
					}
					if ((row - 1 >= 0) && (col - 1 >= 0) && board[row][col].sameLetter(board[row - 1][col - 1]))
					{
						if (highlight) {
							this.selected.add(board[row - 1][col - 1]);
							board[row - 1][col - 1].setState((byte)1);
						}
						return true;
					}
					if ((row - 1 >= 0) && (col + 1 < BOARD_COLS) && board[row][col].sameLetter(board[row - 1][col + 1]))
					{
						if (highlight) {
							this.selected.add(board[row - 1][col + 1]);
							board[row - 1][col + 1].setState((byte)1);
						}
						return true;
					}
					if ((row + 2 < BOARD_ROWS) && (col - 1 >= 0) && board[row][col].sameLetter(board[row + 2][col - 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 2][col - 1]);
							board[row + 2][col - 1].setState((byte)1);
						}
						return true;
					}
					if ((row + 2 < BOARD_ROWS) && (col + 1 < BOARD_COLS) && board[row][col].sameLetter(board[row + 2][col + 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 2][col + 1]);
							board[row + 2][col + 1].setState((byte)1);
						}
						return true;
					}
					if ((row + 3 < BOARD_ROWS) && board[row][col].sameLetter(board[row + 3][col]))
					{
						if (highlight) {
							this.selected.add(board[row + 3][col]);
							board[row + 3][col].setState((byte)1);
						}
						return true;
					}
				}
				else if ((row + 2 < BOARD_ROWS) && board[row][col].sameLetter(board[row + 2][col]))
				{
					if ((col - 1 >= 0) && board[row][col].sameLetter(board[row + 1][col - 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 1][col - 1]);
							board[row + 1][col - 1].setState((byte)1);
						}
						return true;
					}
					if ((col + 1 < BOARD_COLS) && board[row][col].sameLetter(board[row + 1][col + 1]))
					{
						if (highlight) {
							this.selected.add(board[row + 1][col + 1]);
							board[row + 1][col + 1].setState((byte)1);
						}
						return true;
					}
					if ((row - 1 >= 0) && board[row][col].sameLetter(board[row - 1][col]))
					{
						if (highlight) {
							this.selected.add(board[row + 2][col]);
							board[row + 2][col].setState((byte)1);
						}
						return true;
					}
					if ((row + 3 < BOARD_ROWS) && board[row][col].sameLetter(board[row + 3][col]))
					{
						if (highlight) {
							this.selected.add(board[row][col]);
							board[row][col].setState((byte)1);
						}
						return true;
					}
				}
		// A tile with letter value 13 counts as a move on its own.
		for (row = 0; row < BOARD_ROWS; row++)
			for (byte col = 0; col < BOARD_COLS; col++)
				if (board[row][col].getLetter() == 13)
				{
					if (highlight)
					{
						selected.add(board[row][col]);
						board[row][col].setState((byte)1);
					}
					return true;
				}
		return false;
	}
	
	/**
	 * stage starts at -1, so an initial board that already holds matches raises it only to 0 and
	 * shows no stripes.
	 */
	public void startGame()
	{
		this.dragging = (this.inputLocked = this.matchFound = false);
		this.scoringPending = true;
		this.combo = 0;
		this.pendingChecks = 0;
		this.stage = -1;
		findByName("label_level").label.setText(String.valueOf(this.level));
		// A saved game skips the build and calls onBoardReady instead.
		if (GameConfig.hasSave == true) {
			this.onBoardReady();
		}else{
			this.createBoard();
		}
	}
	
	/**
	 * Does nothing here, so after a saved-game start the static board keeps whatever grid it
	 * already held.
	 */
	protected void onBoardReady() {
		
	}

	/**
	 * Counts equal letters outward from (row, col) in all four directions, not counting the tile
	 * itself, and adds runs of two or more others to matches without duplicates. A plain three
	 * clears the centre too, but longer or crossing runs keep it as a special: a row of four (3
	 * others) gives state 3, and a row of five or an L or T shape gives state 4. A centre already
	 * in state 3 is listed for clearing instead.
	 */
	protected void markMatches(byte row, byte col)
	{
		if (board == null)
			return;
		if (board[row][col] == null)
			return;
		List verticalMatches = new ArrayList();
		List horizontalMatches = new ArrayList();
		int below = row + 1;
		int left = col - 1;
		int right = col + 1;
		int above = row - 1;
		while (above >= 0) {   //向上找相同消子
			if (!board[row][col].sameLetter(board[above][col]))
				break;
			verticalMatches.add(board[above][col]);
			above--;
		}
		while (below <= BOARD_ROWS -1) {   //向下找相同消子
			if (!board[row][col].sameLetter(board[below][col]))
				break;
			verticalMatches.add(board[below][col]);
			below ++;
		}
		while (left >= 0) {  //向左找相同消子
			if (!board[row][col].sameLetter(board[row][left]))
				break;
			horizontalMatches.add(board[row][left]);
			left --;
		}
		while (right <= BOARD_COLS - 1) {  //向右找相同消子
			if (!board[row][col].sameLetter(board[row][right]))
				break;
			horizontalMatches.add(board[row][right]);
			right ++;
		}
		// No run of three passes through this tile, so it stays where it is.
		if ((horizontalMatches.size() < 2) && (verticalMatches.size() < 2))
		{
			this.matchFound = true;
			return;
		}
		else
		{
			if (horizontalMatches.size() >= 2) {
				for (int i = 0; i < horizontalMatches.size(); i ++) {
					if (!this.matches.contains(horizontalMatches.get(i)))
						this.matches.add((LetterTile)horizontalMatches.get(i));
				}
			}
			if (verticalMatches.size() >= 2) {
				for (int i = 0; i < verticalMatches.size(); i ++) {
					if (!this.matches.contains(verticalMatches.get(i)))
						this.matches.add((LetterTile)verticalMatches.get(i));
				}
			}
		}
		if ((horizontalMatches.size() >= 2) && (verticalMatches.size() >= 2))  //横竖都超过两个同色-变炸弹
		{
			if (board[row][col].getState() == 3)
				this.matches.add(board[row][col]);
			else {
				// resetAnim runs before the change to state 4; the state-3 path below does not
				// call it.
				board[row][col].resetAnim();
				board[row][col].setState((byte)4);
			}
		}
		else if ((horizontalMatches.size() >= 3) || (verticalMatches.size() >= 3)) //满4个同色-变黑洞
		{
			// Five or more in a line takes the same state-4 path as a crossing.
			if ((horizontalMatches.size() >= 4) || (verticalMatches.size() >= 4))
			{
				if (this.board[row][col].getState() == 3)
					this.matches.add(board[row][col]);
				else {
					board[row][col].resetAnim();
					board[row][col].setState((byte)4);
				}
			}
			else if (board[row][col].getState() == 3)
				this.matches.add(this.board[row][col]);
			else
				this.board[row][col].setState((byte)3);
		}
		else {
			this.matches.add(board[row][col]);
		}
		this.matchFound = true;
	}
	
	/**
	 * Draws in layers: the background image centred on the widget, child widgets, tiles, then the
	 * blast, effect, stripe and banner animations. Emptying the blast and effect arrays also
	 * triggers collapseColumns and drawGems, so the round advances only as frames are drawn.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		int sx = this.width >> 1;
		int sy = this.height >> 1;
		FormManager.resourceCache.drawAction(canvas, this.imgId, sx, sy);
		for (int i = 0; i < getChildCount(); i++)
			getChild(i).draw(canvas);
		for (byte r = 0; r < board.length; r++)
			for (byte c = 0; c < board[0].length; c++)
				if (board[r][c] != null)
					board[r][c].draw(canvas);
		if (this.blastEffects != null)
			synchronized (this.blastEffects)
			{
				try
				{
					byte active = 0;
					for (byte i = 0; i < this.blastEffects.length; i++)
						if (this.blastEffects[i] == null)
							continue;
						else
						{
							this.blastEffects[i].draw(canvas);
							if (this.blastEffects[i].isActionComplete())
								this.blastEffects[i] = null;
							else
								active++;
						}
					// All blasts are done, or none were made; the array is nulled first so later
					// frames do not collapse again.
					if (active == 0)
					{
						this.blastEffects = null;
						collapseColumns();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		if (this.effects != null) {
			synchronized (this.effects)
			{
				try
				{
					byte active = 0;
					for (byte i = 0; i < this.effects.length; i++)
						if (this.effects[i] == null)
							continue;
						else
						{
							this.effects[i].draw(canvas);
							if (this.effects[i].isActionComplete())
								this.effects[i] = null;
							else {
								active++;
							}
						}
					if (active == 0) {
						this.effects = null;
						// Runs drawGems once the texiao animations end, then clears the flag so it
						// runs only once.
						if ((this.matchFound) && (board != null)) {
							this.drawGems();
							this.matchFound = false;
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (this.stripes != null)
		{
			synchronized (this.stripes)
			{
				try
				{
					for (byte i = 0; i < this.stripes.length; i++)
						if (this.stripes[i] != null)
						{
							this.stripes[i].draw(canvas);
						}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		if (this.banner != null)
		{
			synchronized (this.banner)
			{
				try
				{
					this.banner.draw(canvas);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Actions 0, 2 and 1 are press, move and release as MotionEvent defines them. Presses inside
	 * label_block pick, swap or fire tiles, and moves during a drag swap with the first orthogonal
	 * neighbour reached. Releases, events outside the block and all events while input is locked
	 * go to super.onTouch.
	 */
	@Override
	public final void onTouch(MotionEvent motionEvent)
	{
		boolean captured = false;
		int gridCol = -1;
		int gridRow = -1;
		int mx = (int)motionEvent.getX();
		int my = (int)motionEvent.getY();
		int action = motionEvent.getAction();
		if (!this.inputLocked)
		{
			// A finished pair, or a letter-13 hint left by findMove, is dropped before the new
			// event is handled.
			if (this.selected.size() == 2)
			{
				((LetterTile)this.selected.firstElement()).setState((byte)0);
				((LetterTile)this.selected.lastElement()).setState((byte)0);
				this.selected.clear();
			}
			else if ((this.selected.size() == 1) && (((LetterTile)this.selected.firstElement()).getLetter() == 13))
			{
				((LetterTile)this.selected.firstElement()).setState((byte)0);
				this.selected.clear();
			}
			switch (action)
			{
			case 0:
				Widget block = findByName("label_block");
				if (!Geometry.pointInRect(mx, my, block.x, block.y, block.x + block.width, block.y + block.height)) break;
				captured = true;
				LetterTile tile = gemAt(mx, my, block.x, block.y);
				if (this.selected.size() == 0)
				{
					// Pressing a state-4 tile with nothing selected fires it at once: state 8, and
					// its row and column join matches.
					if (tile.getState() == 4)
					{
						this.inputLocked = true;
						tile.setState((byte)8);
						markRowAndColumn(tile.gridRow, tile.gridCol);
					}
					else {
						this.dragging = true;
						this.selected.add(tile);
						tile.setState((byte)1);
					}
				}
				else if (!this.selected.contains(tile))
				{
					gridRow = ((LetterTile)this.selected.firstElement()).gridRow;
					gridCol = ((LetterTile)this.selected.firstElement()).gridCol;
					// Grid sums must differ by exactly 1 and each axis by at most 1, which only
					// orthogonal neighbours pass. From (3,4), (3,5) gives sums 7 and 8 and passes;
					// diagonal (4,5) gives 7 and 9 and (4,3) gives 7 and 7, both rejected.
					if ((Math.abs(gridCol + gridRow - (tile.gridRow + tile.gridCol)) == 1) && (Math.abs(((LetterTile)this.selected.firstElement()).gridRow - tile.gridRow) <= 1) && (Math.abs(((LetterTile)this.selected.firstElement()).gridCol - tile.gridCol) <= 1))
					{
						this.board[((LetterTile)this.selected.firstElement()).gridRow][((LetterTile)this.selected.firstElement()).gridCol].setState((byte)0);
						this.selected.add(tile);
						if (tile.getState() == 4)
						{
							this.inputLocked = true;
							tile.setState((byte)8);
							markRowAndColumn(tile.gridRow, tile.gridCol);
						}
						else {
							swapGems(true);
						}

					}
					else
					{
						// Not a neighbour: the new tile replaces the selection instead of swapping
						// with it.
						this.board[((LetterTile)this.selected.firstElement()).gridRow][((LetterTile)this.selected.firstElement()).gridCol].setState((byte)0);
						this.selected.clear();
						if (tile.getState() == 4)
						{
							this.inputLocked = true;
							tile.setState((byte)8);
							markRowAndColumn(tile.gridRow, tile.gridCol);
						}
						else {
							this.selected.add(tile);
							tile.setState((byte)1);
						}

					}

				}
				else
				{
					((LetterTile)this.selected.firstElement()).setState((byte)0);
					// Pressing the selected tile again deselects it.
					this.selected.clear();
				}
				break;
			case 2:
				block = findByName("label_block");
				if (!Geometry.pointInRect(mx, my, block.x, block.y, block.x + block.width, block.y + block.height)) break;
				captured = true;
				tile = gemAt(mx, my, block.x, block.y);
				// Moves act only during a drag and only on a tile not yet selected; a
				// non-neighbour is ignored so the drag can go on.
				if ((!this.dragging) || (this.selected.contains(tile))) break;
				if (this.selected.size() == 0)
				{
					if (tile.getState() == 4)
					{
						this.inputLocked = true;
						this.dragging = false;
						tile.setState((byte)8);
						markRowAndColumn(tile.gridRow, tile.gridCol);
					}
					else {
						this.selected.add(tile);
						tile.setState((byte)1);
					}

				}
				else if (!this.selected.contains(tile))
				{
					gridRow = ((LetterTile)this.selected.firstElement()).gridRow;
					gridCol = ((LetterTile)this.selected.firstElement()).gridCol;
					if ((Math.abs(gridCol + gridRow - (tile.gridRow + tile.gridCol)) == 1) && (Math.abs(((LetterTile)this.selected.firstElement()).gridRow - tile.gridRow) <= 1) && (Math.abs(((LetterTile)this.selected.firstElement()).gridCol - tile.gridCol) <= 1))
					{
						this.board[((LetterTile)this.selected.firstElement()).gridRow][((LetterTile)this.selected.firstElement()).gridCol].setState((byte)0);
						this.selected.add(tile);
						if (tile.getState() == 4)
						{
							this.inputLocked = true;
							tile.setState((byte)8);
							markRowAndColumn(tile.gridRow, tile.gridCol);
						}
						else {
							swapGems(true);
						} 
					}
				}
				break;
			case 1:
			default:
			}
		}
		// Only presses and moves inside the block are kept from the parent widget.
		if (!captured)
			super.onTouch(motionEvent);
	}
	
	/**
	 * Each tick puts one random tile into state 2. Math.random()*10 truncates to 0..9 and %8 maps
	 * that to 0..7, with 0 and 1 twice as likely as the rest.
	 */
	@Override
	public final void onTimerTick(short timerId)
	{
		byte col = (byte)((int)(Math.random() * 10.0D) % BOARD_COLS);
		byte row = (byte)((int)(Math.random() * 10.0D) % BOARD_ROWS);
		if (board[row][col] != null)
			board[row][col].setState((byte)2);
	}
	
	/**
	 * Adds the up to eight tiles around a state-3 tile, skipping cells off the board or already
	 * listed; a corner adds three and an edge five. It then scores a flat 100 and clears
	 * scoringPending, so applyScoreBonus adds no per-tile points this round.
	 */
	protected void explodeNeighbors(byte tileRow, byte tileCol)
	{
		if ((tileRow - 1) >= 0)
		{
			if (((tileCol - 1) >= 0) && (!this.matches.contains(board[(tileRow - 1)][(tileCol - 1)]))) {
				this.matches.add(board[(tileRow - 1)][(tileCol - 1)]);
			}
			if (!this.matches.contains(board[(tileRow - 1)][tileCol])) {
				this.matches.add(board[(tileRow - 1)][tileCol]);
			}
			if (((tileCol + 1) <= BOARD_COLS - 1) && (!this.matches.contains(board[(tileRow - 1)][(tileCol + 1)]))) {
				this.matches.add(board[(tileRow - 1)][(tileCol + 1)]);
			}
		}
		if (((tileCol - 1) >= 0) && (!this.matches.contains(board[tileRow][(tileCol - 1)]))) {
			this.matches.add(board[tileRow][(tileCol - 1)]);
		}
		if (((tileCol + 1) <= BOARD_COLS - 1) && (!this.matches.contains(board[tileRow][(tileCol + 1)]))) {
			this.matches.add(board[tileRow][(tileCol + 1)]);
		}
		if ((tileRow + 1) <= BOARD_ROWS - 1)
		{
			if (((tileCol - 1) >= 0) && (!this.matches.contains(board[(tileRow + 1)][(tileCol - 1)]))) {
				this.matches.add(board[(tileRow + 1)][(tileCol - 1)]);
			}
			if (!this.matches.contains(board[(tileRow + 1)][tileCol])) {
				this.matches.add(board[(tileRow + 1)][tileCol]);
			}
			if (((tileCol + 1) <= BOARD_ROWS - 1) && (!this.matches.contains(board[(tileRow + 1)][(tileCol + 1)]))) {
				this.matches.add(board[(tileRow + 1)][(tileCol + 1)]);
			}
		}
		this.score += 100L;
		findByName("label_score").label.setText(String.valueOf(this.score));
		this.scoringPending = false;
	}
	
	/**
	 * Exchanges the first and last selected tiles and animates each to the other's old cell.
	 * Target pixels are computed before the exchange, so the partner, now at
	 * board[fromRow][fromCol], moves to the from cell. With markingPass false the selection is
	 * cleared and the call undoes the earlier swap, because both tiles' grid fields already hold
	 * their swapped positions.
	 */
	protected void swapGems(boolean markingPass)
	{
		this.inputLocked = true;
		this.dragging = false;
		byte toRow = 0;
		byte fromCol = 0;
		byte toCol = 0;
		byte fromRow = ((LetterTile)this.selected.elementAt(0)).gridRow;
		fromCol = ((LetterTile)this.selected.elementAt(0)).gridCol;
		toRow = ((LetterTile)this.selected.lastElement()).gridRow;
		toCol = ((LetterTile)this.selected.lastElement()).gridCol;
		Widget block = findByName("label_block");
		int fromPixelX = block.x + (int)((fromCol * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX);
		int fromPixelY = block.y + (int)((fromRow * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY);
		int toPixelX = block.x + (int)((toCol * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX);
		int toPixelY = block.y + (int)((toRow * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY);
		LetterTile temp = board[fromRow][fromCol];
		board[fromRow][fromCol] = board[toRow][toCol];
		board[toRow][toCol] = temp;
		// markMatches, collapseColumns and onTouch all read these fields, so they are rewritten
		// before any of them can run.
		this.board[fromRow][fromCol].gridRow = fromRow;
		this.board[fromRow][fromCol].gridCol = fromCol;
		this.board[toRow][toCol].gridRow = toRow;
		this.board[toRow][toCol].gridCol = toCol;
		if (markingPass)
		{
			markMatches(fromRow, fromCol);
			markMatches(toRow, toCol);
		}
		else {
			selected.clear();
		}
		MoveToTarget.launch(this.board[fromRow][fromCol], fromPixelX, fromPixelY, 0.04F, markingPass, false, false);
		MoveToTarget.launch(this.board[toRow][toCol], toPixelX, toPixelY, 0.04F, markingPass, false, false);
	}
	
	/**
	 * Marks every tile not already listed, so cascades from the refill are found. With matches it
	 * advances stage, adds a stripe pair for stages 1 to 9 and fires specials; without, it ends
	 * the move, unlocking input if findMove finds a legal swap or rebuilding the board if none
	 * exists.
	 */
	protected void processMatches()
	{
		for (byte r = 0; r < BOARD_ROWS; r++)
			for (byte c = 0; c < BOARD_COLS; c++)
				if (!this.matches.contains(board[r][c]))
					markMatches(r, c);
		if (this.matches.size() > 0)
		{
			stage++;
			if (this.stripes == null)
				this.stripes = new EffectSprite[18];
			// Stage 3 fills slots 4 and 5; stage 10 would need slot 19 and is skipped.
			if (this.stage > 0 && this.stage * 2 <= this.stripes.length)
			{
				Widget block = findByName("label_block");
				// Sprites start at x 171 and 342 (3 and 6 cells) on the centre line y 228 and move
				// up to y 114 with a value of 0.5.
				this.stripes[(this.stage * 2 - 2)] = new EffectSprite(this, (byte)0, (byte)0, block.x + (int)(171.0F * TorvetecActivity.instance.scaleX), block.y + (int)(228.0F * TorvetecActivity.instance.scaleY));
				this.stripes[(this.stage * 2 - 1)] = new EffectSprite(this, (byte)1, this.stage, block.x + (int)(342.0F * TorvetecActivity.instance.scaleX), block.y + (int)(228.0F * TorvetecActivity.instance.scaleY));
				MoveAnimation.start(this.stripes[(this.stage * 2 - 2)], block.x + (int)(171.0F * TorvetecActivity.instance.scaleX), block.y + (int)(114.0F * TorvetecActivity.instance.scaleY), 0.5F);
				MoveAnimation.start(this.stripes[(this.stage * 2 - 1)], block.x + (int)(342.0F * TorvetecActivity.instance.scaleX), block.y + (int)(114.0F * TorvetecActivity.instance.scaleY), 0.5F);
			}
			spawnSpecialEffects();
		}
		else
		{
			this.stage = 0;
			this.stripes = null;
			if (findMove(false).booleanValue())
				this.inputLocked = false;
			else
			{
				// clearBoard removes the old timer before createBoard adds a new one, so one timer
				// is left running.
				clearBoard();
				createBoard();
			}
		}
	}
	
	/**
	 * For each listed tile, shifts the tiles above it down one row, overwriting the cleared tile,
	 * and puts a new random tile in row 0 just above the block. List order is safe because each
	 * shift updates gridRow, so a later listed tile in the same column is found at its new row. It
	 * then scores the round, re-launches the tiles unless draw will, and empties matches.
	 */
	protected void collapseColumns()
	{
		if (board == null)
			return;
		Widget block = findByName("label_block");
		this.effects = new AnimPlayer[this.matches.size()];
		byte counter = 0;
		for (Iterator iterator = this.matches.iterator(); iterator.hasNext();)
		{
			LetterTile tile = (LetterTile)iterator.next();
			int fromRow = tile.gridRow;
			byte fromCol = tile.gridCol;
			int fromPixelX = tile.x;
			int fromPixelY = tile.y;
			byte gap = 1;
			int i = fromRow;
			// Example: a tile cleared at row 3 moves rows 2, 1 and 0 to 3, 2 and 1, leaving row 0
			// null for the refill. A null above raises gap, so tiles further up fall that much
			// further.
			for (; i > 0; i--)
				if (board[(i - 1)][fromCol] != null)
				{
					board[(i + gap - 1)][fromCol] = board[(i - 1)][fromCol];
					board[(i - 1)][fromCol] = null;
					board[(i + gap - 1)][fromCol].gridRow = (byte)(i + gap - 1);
				}
				else {
					gap++;
				}

			// The effect is centred on the cleared cell: its pixel corner plus half a scaled cell.
			this.effects[counter] = new AnimPlayer(AnimCache.getAnim("texiao"), 0);
			this.effects[(counter++)].freeze();
			this.effects[(counter - 1)].setPosition(fromPixelX + ((int)(GEM_SIZE * TorvetecActivity.instance.scaleX) >> 1), fromPixelY + ((int)(GEM_SIZE * TorvetecActivity.instance.scaleY) >> 1));
			// Math.random()*10 truncates to 0..9; %6 gives letters 0..5 with 0 to 3 twice as
			// likely as 4 and 5, and above level 10 %7 gives 0..6 with 0 to 2 doubled.
			if (this.level <= 10)
				board[0][fromCol] = new LetterTile(
						this, (byte)((int)(Math.random() * 10.0D) % 6), block.x + (int)((fromCol * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y - (int)(GEM_SIZE * TorvetecActivity.instance.scaleY), (byte)0, fromCol);
			else {
				board[0][fromCol] = new LetterTile(this, (byte)((int)(Math.random() * 10.0D) % 7), block.x + (int)((fromCol * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y - (int)(GEM_SIZE * TorvetecActivity.instance.scaleY), (byte)0, fromCol);
			}
		}

		Platform.playSound(R.raw.del);
		// With matchFound set, draw makes this call after the texiao effects end.
		if (!this.matchFound)
			drawGems();
		// Scored before matches is cleared, since applyScoreBonus counts its size.
		applyScoreBonus();
		this.scoringPending = true;
		this.matches.clear();
	}
	
	/**
	 * Fires a state-4 tile: every tile sharing its row or column joins matches (15 tiles on an
	 * empty list), a flat 150 is scored and per-tile scoring is off for the round.
	 * spawnSpecialEffects then rebuilds blastEffects from the whole list, so specials caught in
	 * the lines fire in turn, while this tile, already in state 8, is not fired again.
	 */
	protected void markRowAndColumn(byte rowHint, byte colHint)
	{
		for (byte r = 0; r < BOARD_ROWS; r++)
			for (byte c = 0; c < BOARD_COLS; c++)
				if (((r == rowHint) || (c == colHint)) && (!this.matches.contains(board[r][c])))
					this.matches.add(board[r][c]);
		this.score += 150L;
		findByName("label_score").label.setText(String.valueOf(this.score));
		this.scoringPending = false;
		spawnSpecialEffects();
	}
	
	/**
	 * Non-drop completions are counted in pairs, one per swapped tile. The second one decides
	 * whether the swap stands or is reversed. A drop completion runs processMatches, which unlocks
	 * input once no match is left. The first one after createBoard also plays the start sound.
	 */
	protected void onAnimationDone(boolean isColumnDrop)
	{
		// A missing board also lands here, so such completions only feed the pair count.
		if ((!isColumnDrop) || (board == null))
		{
			this.pendingChecks++;
			if (this.pendingChecks == 2)
			{
				// The swap made a line, so the pair stays and specials fire; otherwise
				// swapGems(false) moves both tiles back and input reopens.
				if (this.matches.size() > 0) {
					this.selected.clear();
					this.spawnSpecialEffects();
				} else {
					swapGems(false);
					this.inputLocked = false;
				}
				this.pendingChecks = 0;
			}
		}
		else
		{
			if (this.starting) {
				Platform.playSound(R.raw.start);
				this.starting = false;
			}
			this.processMatches();
		}
	}
	
	/**
	 * Sends every tile toward its cell at (col*57+10, row*57+10), scaled from the block corner.
	 * Only the bottom row gets the last flag set, and only the bottom-right tile gets all three.
	 */
	protected void drawGems()
	{
		Widget block = findByName("label_block");
		for (byte row = 0; row < BOARD_ROWS; row++)
			for (byte col = 0; col < BOARD_COLS; col++)
			{
				int pixelX = block.x + (int)((col * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX);
				int pixelY = block.y + (int)((row * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY);
				if ((row == board.length - 1) && (col == board.length - 1))
					MoveToTarget.launch(board[row][col], pixelX, pixelY, 0.04F, true, true, true);
				else if (row == board.length - 1)
					MoveToTarget.launch(board[row][col], pixelX, pixelY, 0.04F, false, false, true);
				else {
					MoveToTarget.launch(board[row][col], pixelX, pixelY, 0.04F, false, false, false);
				}
			}
	}
	
	/**
	 * The array keeps its rows with every cell nulled, and the tick timer is removed.
	 */
	protected void clearBoard()
	{
		for (byte r = 0; r < BOARD_ROWS; r++)
			for (byte c = 0; c < BOARD_COLS; c++)
				board[r][c] = null;
		TaskScheduler.removeTimer(this.timerId);
	}
	
	protected void onResume()
	{
	}
	
	/**
	 * Pausing stops the board's timers and music and opens the in-game menu over it.
	 */
	public final void setPaused(boolean paused)
	{
		if (paused) {
			TaskScheduler.pause();
			Platform.pauseMusic();
			FormManager.open("menu");
		} else {
			TaskScheduler.resume();
			Platform.resumeMusic();
		}
	}
	
	/**
	 * setPaused(false) resumes the scheduler and music and calls no FormManager method.
	 */
	public final void resumeGame()
	{
		setPaused(false);
	}
	
	protected void onDestroy()
	{
	}
	
	protected void onReset()
	{
	}
	
	/**
	 * Adds 10 per listed tile plus 20 per cascade stage above 0; three tiles at stage 2 score 30 +
	 * 40 = 70. Rounds that ran explodeNeighbors or markRowAndColumn skip this, having scored a
	 * flat amount.
	 */
	protected void applyScoreBonus()
	{
		if (this.scoringPending)
		{
			this.score += this.matches.size() * 10;
			if (this.stage > 0) {
				this.score += this.stage * 2 * 10L;
			}
			findByName("label_score").label.setText(String.valueOf(this.score));
		}
	}
	
	/**
	 * Builds a new random grid with each tile starting above the block at (8 - row + 2*col)*57 +
	 * 10, scaled: row 7 col 0 starts 67 above and row 0 col 7 starts 1264 above, so right-hand
	 * columns start higher. Input stays locked until processMatches confirms a legal move.
	 */
	protected final void createBoard()
	{
		this.inputLocked = true;
		LetterTile[][] newBoard = new LetterTile[BOARD_ROWS][];
		Widget block = findByName("label_block");
		for (byte row = 0; row < BOARD_ROWS; row++)
		{
			newBoard[row] = new LetterTile[BOARD_COLS];
			for (byte col = 0; col < BOARD_COLS; col++)
				if (this.level <= 10)
					newBoard[row][col] = new LetterTile(
							this, (byte)((int)(Math.random() * 10.0D) % 6), block.x + (int)((col * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y - (int)(((8 - row + col * 2) * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY), row, col);
				else
					newBoard[row][col] = new LetterTile(
							this, (byte)((int)(Math.random() * 10.0D) % 7), block.x + (int)((col * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y - (int)(((8 - row + col * 2) * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY), row, col);
		}
		board = newBoard;
		this.inputLocked = true;
		this.starting = true;
		block = findByName("label_block");
		for (byte r = 0; r < BOARD_ROWS; r++)
			for (byte c = 0; c < BOARD_COLS; c++)
				if ((r == BOARD_ROWS - 1) && (c == BOARD_COLS - 1))
					MoveToTarget.launch(board[r][c], block.x + (int)((c * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y + (int)((r * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY), 0.4F + 0.1F * c, true, true, true);
				else if (r == BOARD_ROWS - 1)
					MoveToTarget.launch(board[r][c], block.x + (int)((c * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y + (int)((r * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY), 0.4F + 0.1F * c, false, false, true);
				else {
					MoveToTarget.launch(board[r][c], block.x + (int)((c * GEM_SIZE + 10) * TorvetecActivity.instance.scaleX), block.y + (int)((r * GEM_SIZE + 10) * TorvetecActivity.instance.scaleY), 0.4F + 0.1F * c, false, false, false);
				}
		// board[0][0] gets a second launch to its own cell with a value of 0.01.
		MoveToTarget.launch(board[0][0], block.x + (int)(10.0F * TorvetecActivity.instance.scaleX), block.y + (int)(10.0F * TorvetecActivity.instance.scaleY), 0.01F, false, false, false);
		// This timer drives onTimerTick; its handle is kept for clearBoard.
		this.timerId = TaskScheduler.addTimer(this, 1000, (byte)2);
		// Odd levels from 3 on open the pingfenjiemian form until the player went to rate.
		if (!GameConfig.skipPrompt)
			if ((this.level > 2) && (this.level % 2 == 1)) {
				FormManager.open("pingfenjiemian");
			}
	}
	
	/**
	 * The first pass fires specials in matches: state 3 becomes 7 and lists its neighbours, state
	 * 4 becomes 8 and lists its row and column. The loop re-reads the list size, so tiles added by
	 * these calls are also visited. The second pass creates one heidong animation per state-7 tile
	 * and two shandian animations per state-8 tile, and draw collapses the board once all of them
	 * end.
	 */
	protected final void spawnSpecialEffects()
	{
		if (board == null)
			return;
		for (byte i = 0; i < this.matches.size(); i++)
		{
			LetterTile tile = (LetterTile)this.matches.get(i);
			int r = tile.gridRow;
			int c = tile.gridCol;
			if (this.board[r][c].getState() == 3)
			{
				this.combo++;
				this.board[r][c].setState((byte)7);
				this.explodeNeighbors((byte)r, (byte)c);
			}
			else if (this.board[r][c].getState() == 4)
			{
				this.combo = (byte)(this.combo + 2);
				this.board[r][c].setState((byte)8);
				this.markRowAndColumn((byte)r, (byte)c);
			}
		}
		// 100 slots; each state-7 tile uses one and each state-8 tile two.
		this.blastEffects = new AnimPlayer[100];
		this.combo = 0;
		byte counter = 0;
		for (byte i = 0; i < this.matches.size(); i++)
		{
			LetterTile tile = (LetterTile)this.matches.get(i);
			int r = tile.gridRow;
			int c = tile.gridCol;
			if (this.board[r][c].getState() == 7)
			{
				this.blastEffects[(counter++)] = new AnimPlayer(AnimCache.getAnim("heidong"), 0);
				this.blastEffects[(counter - 1)].freeze();
				this.blastEffects[(counter - 1)].setPosition(tile.x + ((int)(GEM_SIZE * TorvetecActivity.instance.scaleX) >> 1), tile.y + ((int)(GEM_SIZE * TorvetecActivity.instance.scaleY) >> 1));
				Platform.playSound(R.raw.blackhole);
			}
			else if (this.board[r][c].getState() == 8)
			{
				Widget block = findByName("label_block");
				this.blastEffects[(counter++)] = new AnimPlayer(AnimCache.getAnim("shandian"), 0);
				this.blastEffects[(counter - 1)].freeze();
				// 28 is half of GEM_SIZE rounded down, centring the effect on the column; 228 is
				// half of 8*57, the board's middle.
				this.blastEffects[(counter - 1)].setPosition(block.x + (int)((tile.gridCol * GEM_SIZE + 28) * TorvetecActivity.instance.scaleX), block.y + (int)(228.0F * TorvetecActivity.instance.scaleY));
				this.blastEffects[(counter++)] = new AnimPlayer(AnimCache.getAnim("shandian"), 1);
				this.blastEffects[(counter - 1)].freeze();
				this.blastEffects[(counter - 1)].setPosition(block.x + (int)(228.0F * TorvetecActivity.instance.scaleX), block.y + (int)((tile.gridRow * GEM_SIZE + 28) * TorvetecActivity.instance.scaleY));
				Platform.playSound(R.raw.lightning);
			}
		}
	}
}
