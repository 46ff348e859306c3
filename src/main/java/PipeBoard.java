/*
 * Keeps the whole state of a wrap-around pipe puzzle in static fields and runs it: level loading
 * from a packed resource or procedural generation, tile and board turns, flow tracing from
 * sources, off-screen drawing with scrolling, a pulse animation and record-store saves. Each cells
 * byte keeps the tile kind in its low two bits (0 empty, 1 pipe, 2 drain, 3 source or solid block)
 * and segments, outlets or orientation above them, while cellFlags records which sides the flow
 * reaches. initTileSize and readTransformTables must run before startLevel, generateLevel,
 * loadLevel or loadGame sets up a board. Each player turn reruns updateConnections. paintBoard
 * draws from whichever of two ScreenManager buffers moveView and redrawView keep current.
 * moveCount, tileCount and score each carry a Checksum-derived shadow value, and a mismatch sets
 * GameState2.errorCode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public abstract class PipeBoard {
	/**
	 * Cleared at the start of startLevel and generateLevel and set true at their end, after the
	 * board, cursor and move counter are set up.
	 */
	public static boolean levelReady = false;
	
	/**
	 * Tile bytes indexed [col][row]. Index 0 and the last index form a border ring, and the
	 * playable area is 1..innerCols by 1..innerRows. Pipes keep six segment bits: bit2 up-left,
	 * bit3 up-right, bit4 right-down, bit5 down-left, bit6 left-right, bit7 up-down. Sources use
	 * bits 2-5 as up, right, down and left outlets. Drains keep their open side in bits 2-3 (0 up,
	 * 1 right, 2 down, 3 left), a table variant in bits 4-6 and the pulse in bit 7.
	 */
	private static byte[][] cells;
	/**
	 * Scratch copy for the board rotations, which fill it in the rotated [newCol][newRow] shape
	 * and copy it back through restoreCells.
	 */
	private static byte[][] savedCells;
	/**
	 * Sides of each cell reached by flow: bit0 up, bit1 right, bit2 down, bit3 left.
	 * updateConnections rebuilds them from scratch and the pulse wave toggles them cell by cell;
	 * paintCell folds them into its table index.
	 */
	private static byte[][] cellFlags;
	/**
	 * Previous flags kept by updateConnections(true) so that cells whose flags changed can be
	 * marked dirty; the rotations also use it as scratch.
	 */
	private static byte[][] savedFlags;
	/**
	 * Full sizes including the border ring; every place that sets them also sets innerCols and
	 * innerRows to two less.
	 */
	private static byte cols;
	private static byte rows;
	/**
	 * The inner sizes are the modulus of every wrap formula: the column left of col is (col - 2 +
	 * innerCols) % innerCols + 1 and the one right of it is col % innerCols + 1. With innerCols
	 * 10, column 1 wraps left to 10 and column 10 wraps right to 1.
	 */
	private static byte innerCols;
	private static byte innerRows;
	/**
	 * Thickness in pixels of the scrollbar frame that paintBoard paints on all four screen edges.
	 */
	public static int hudBorder = 5;
	
	/**
	 * Cursor sprite whose frames are two pixels wider and taller than a tile, so it frames the
	 * tile under it; its position eases toward playerX/playerY.
	 */
	private static Sprite player;
	/**
	 * Parallel arrays with one entry per drain, built by updatePulses(true). The shifts and
	 * rotations move these coordinates along with the board so the pulse code keeps hitting the
	 * right cells.
	 */
	private static byte[] drainCols = new byte[0];
	private static byte[] drainRows = new byte[0];
	private static byte[] drainTimers = new byte[0];
	/**
	 * saveScore and loadScore use it as the number of scores entries to write and read. scoreCheck
	 * is its Checksum shadow and is compared before each save.
	 */
	public static int score = 0;
	public static int scoreCheck = new Checksum(0).next();
	/**
	 * Up to 999 values kept by the score record. scoreHash is the XOR of their Checksum hashes and
	 * must equal scoreChecksum() before they are written.
	 */
	public static short[] scores = new short[999];
	public static long scoreHash = scoreChecksum();
	
	/**
	 * Lookup tables filled by readTransformTables for paintCell. Pipes index by 6 segment bits
	 * plus 4 flag bits (1024 entries). Drains index by 5 orientation bits, 4 flag bits and the
	 * pulse bit (1024). Sources index by 4 outlet bits (16). Each entry packs a frame number in
	 * its upper six bits and a quarter-turn count in its low two.
	 */
	private static byte[] pipeTransforms = new byte[1024];
	private static byte[] drainTransforms = new byte[1024];
	private static byte[] sourceTransforms = new byte[16];
	
	/**
	 * Pixel size of one tile frame, set by initTileSize from a tile sheet of 8 frames across and 6
	 * down.
	 */
	public static int tileWidth;
	public static int tileHeight;
	private static Sprite tileSprite;
	
	/**
	 * Target cursor position in board pixels, so the cell under it is playerX / tileWidth. It
	 * starts one tile in, on the first inner cell, and the step methods keep it inside the inner
	 * area.
	 */
	private static int playerX;
	private static int playerY;
	
	/**
	 * Cells to repaint on the next redrawDirtyCells; paintRegion clears an entry whenever it
	 * paints that cell.
	 */
	public static boolean[][] dirty;
	/**
	 * Top-left corner of the visible area in board pixels. On odd frames paintBoard eases the view
	 * toward targetViewX/targetViewY.
	 */
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int targetViewX;
	private static int targetViewY;
	/**
	 * Which of the two ScreenManager images holds the current picture; moveView flips it whenever
	 * it scrolls by copying.
	 */
	private static int bufferIndex;
	/**
	 * Buffer area in use: the view plus one tile of margin on each side, so partly visible edge
	 * tiles are already drawn when the view scrolls.
	 */
	private static int clipWidth;
	private static int clipHeight;
	
	/**
	 * Inner cells counted by countTiles. Its shadow tileCountCheck must equal
	 * Checksum(tileCount).next(), or countTiles and computeScore set an error code.
	 */
	private static int tileCount = 0;
	private static int tileCountCheck = new Checksum(0).next();
	/**
	 * Set by updateConnections when flows collide: two sources with facing outlets, a source
	 * outlet facing flow, or flow reaching a side that flow from the neighbouring cell already
	 * reached.
	 */
	public static boolean conflict;
	/**
	 * Random source for generation and scrambling. loadLevel, generateLevel and startLevel reseed
	 * it, so a seed gives the same board only as long as the draws happen in the same order.
	 */
	private static Checksum rng = new Checksum();
	
	/**
	 * Counted player moves. moveCheck mirrors the count through Checksum and is checked on every
	 * counted move, in computeScore and in saveGame.
	 */
	private static int moveCount = 0;
	private static int moveCheck = new Checksum(0).next();
	
	/**
	 * Cell of the last counted turn, or -1 for none, so turning the same tile again adds no move.
	 * The shifts and rotations carry it along with the board.
	 */
	private static int lastMoveX;
	private static int lastMoveY = 0;
	
	/**
	 * Pulse animation state for updatePulses. pulseOn picks whether the next wave lights or
	 * darkens. changed records whether the last wave step altered a flag. pulseTimer counts the
	 * drain-flash phase and pulseModulus is each drain's flash period.
	 */
	private static boolean pulseOn = false;
	private static boolean changed = false;
	private static int pulseTimer;
	private static int pulseModulus;
	
	/**
	 * Explicit stack shared by settleFlowStack and propagateFlowStack. Both start at index 0, so
	 * neither may run inside the other. Walk depth is bounded by the 2000 entries.
	 */
	private static byte[] stackCol = new byte[2000];
	private static byte[] stackRow = new byte[2000];
	private static byte[] stackDir = new byte[2000];
	private static byte[] stackFlagsA = new byte[2000];
	private static byte[] stackFlagsB = new byte[2000];
	private static byte[] stackState = new byte[2000];
	
	/**
	 * Must run before readTransformTables and any level setup, since sprites, cursor steps and
	 * buffer sizes all depend on these values. A 128 x 96 sheet, for example, gives 16 x 16 tiles.
	 */
	public static void initTileSize() {
		tileWidth = Images.tileImage.getWidth() / 8;
		tileHeight = Images.tileImage.getHeight() / 6;
	}
	
	/**
	 * Expects three blocks, each led by an int that is read and ignored: 1024 pipe bytes, 1024
	 * drain bytes and 16 source bytes, in that order. Also creates the tile and cursor sprites
	 * from the sizes set by initTileSize. Any read failure becomes a RuntimeException.
	 */
	public static void readTransformTables(DataInputStream stream) {
		tileSprite = new Sprite(Images.tileImage, tileWidth, tileHeight);
		player = new Sprite(Images.playerImage, tileWidth + 2, tileHeight + 2);
		try {
			stream.readInt();
			for (int i = 0; i < 1024; ++i) pipeTransforms[i] = stream.readByte();
			stream.readInt();
			for (int i = 0; i < 1024; ++i) drainTransforms[i] = stream.readByte();
			stream.readInt();
			for (int i = 0; i < 16; ++i) sourceTransforms[i] = stream.readByte();
		} catch (Exception e) {
			throw new RuntimeException("Error to read transform table!");
		}
	}
	
	/**
	 * Turns each inner tile 0 to 2 quarter turns, so the result depends on rng's current position.
	 * Math.abs is needed because % keeps the sign of a negative draw.
	 */
	public static void scrambleTiles() {
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				for (int i = 0; i < Math.abs(rng.next() % 3); ++i) {
					rotateTileCounterClockwise(col, row);
				}
			}
		}
	}
	
	/**
	 * Rotates the inner area one column left with wrap. The copy loop moves inner column 1 into
	 * border column 0, then the second loop moves it on to the last inner column and clears the
	 * border again. Drains and the last-moved cell move the same way, then the whole buffer is
	 * repainted.
	 */
	public static void shiftBoardLeft() {
		lastMoveX = (lastMoveX - 1 - 1 + innerCols) % innerCols + 1;
		// Copy all columns to the left
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				cells[col - 1][row] = cells[col][row];
				cellFlags[col - 1][row] = cellFlags[col][row];
			}
		}
		for (int row = 1; row < rows - 1; ++row) {
			cells[cols - 2][row] = cells[0][row];
			cellFlags[cols - 2][row] = cellFlags[0][row];
			cells[0][row] = 0;
			cellFlags[0][row] = 0;
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			drainCols[i] = (byte) ((drainCols[i] - 1 + innerCols - 1) % innerCols + 1);
		}
		redrawView();
	}
	
	/**
	 * Mirror of shiftBoardLeft. Copying from the right end downward keeps each column from being
	 * overwritten before it is read, and the last inner column waits in border column cols - 1
	 * before moving to column 1.
	 */
	public static void shiftBoardRight() {
		lastMoveX = (lastMoveX + 1 - 1) % innerCols + 1;
		// Copy all columns to the right
		for (int col = cols - 2; col > 0; --col) {
			for (int row = 1; row < rows - 1; ++row) {
				cells[col + 1][row] = cells[col][row];
				cellFlags[col + 1][row] = cellFlags[col][row];
			}
		}
		for (int row = 1; row < rows - 1; ++row) {
			cells[1][row] = cells[cols - 1][row];
			cellFlags[1][row] = cellFlags[cols - 1][row];
			cells[cols - 1][row] = 0;
			cellFlags[cols - 1][row] = 0;
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			drainCols[i] = (byte) ((drainCols[i] + 1 - 1) % innerCols + 1);
		}
		redrawView();
	}
	
	/**
	 * Same scheme as shiftBoardLeft along rows: inner row 1 waits in border row 0, then moves to
	 * the last inner row.
	 */
	public static void shiftBoardUp() {
		lastMoveY = (lastMoveY - 1 - 1 + innerRows) % innerRows + 1;
		// Shift all rows back by one
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				cells[col][row - 1] = cells[col][row];
				cellFlags[col][row - 1] = cellFlags[col][row];
			}
		}
		for (int col = 1; col < cols - 1; ++col) {
			cells[col][rows - 2] = cells[col][0];
			cellFlags[col][rows - 2] = cellFlags[col][0];
			cells[col][0] = 0;
			cellFlags[col][0] = 0;
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			drainRows[i] = (byte) ((drainRows[i] - 1 + innerRows - 1) % innerRows + 1);
		}
		redrawView();
	}
	
	/**
	 * Mirror of shiftBoardUp: rows are copied from the bottom up, and the last inner row waits in
	 * border row rows - 1 before moving to row 1.
	 */
	public static void shiftBoardDown() {
		lastMoveY = (lastMoveY + 1 - 1) % innerRows + 1;
		// Shift all rows forward by one
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = rows - 2; row > 0; --row) {
				cells[col][row + 1] = cells[col][row];
				cellFlags[col][row + 1] = cellFlags[col][row];
			}
		}
		for (int col = 1; col < cols - 1; ++col) {
			cells[col][1] = cells[col][rows - 1];
			cellFlags[col][1] = cellFlags[col][rows - 1];
			cells[col][rows - 1] = 0;
			cellFlags[col][rows - 1] = 0;
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			drainRows[i] = (byte) ((drainRows[i] + 1 - 1) % innerRows + 1);
		}
		redrawView();
	}
	
	/**
	 * Turns the whole board a quarter turn. Each tile is turned with rotateTileCounterClockwise
	 * and its flags remapped (up to left, right to up, down to right, left to down). The cell at
	 * (col, row) moves to (row, oldCols - 1 - col); with cols 12, the cell at (3, 5) lands at (5,
	 * 8). Drains, cursor, last move, sizes and view follow the same mapping, then fresh arrays are
	 * filled from savedCells.
	 */
	public static void rotateBoardClockwise() {
		// Allocated with the swapped sizes so that it can later be copied straight into the new
		// arrays.
		savedCells = new byte[rows][cols];
		savedFlags = new byte[rows][cols];
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				rotateTileCounterClockwise(col, row);
				byte f = (byte) (cellFlags[col][row] & 0xFF & 0b00001111);
				cellFlags[col][row] = (byte) (
					((f & 0b0001) != 0 ? 0b1000 : 0) |
					((f & 0b0010) != 0 ? 0b0001 : 0) |
					((f & 0b0100) != 0 ? 0b0010 : 0) |
					((f & 0b1000) != 0 ? 0b0100 : 0)
				);
				savedCells[row][cols - col - 1] = cells[col][row];
				savedFlags[row][cols - col - 1] = cellFlags[col][row];
			}
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			byte col = drainCols[i];
			drainCols[i] = drainRows[i];
			drainRows[i] = (byte) (cols - 1 - col);
		}
		// Update player
		player.setPosition(player.getY(), cols * tileWidth - player.getX() - tileWidth);
		// The target moves to the pixel form of the cell mapping, mirroring the sprite's new
		// position.
		int py = playerY;
		playerY = cols * tileWidth - playerX - tileWidth;
		playerX = py;
		// Skipped while no move has been counted, so the -1 marker survives.
		if (lastMoveX >= 0) {
			int x = lastMoveX;
			lastMoveX = lastMoveY;
			lastMoveY = cols - 1 - x;
		}
		// Update sizes
		byte t = cols;
		cols  = rows;
		rows = t;
		innerCols = (byte) (cols - 2);
		innerRows = (byte) (rows - 2);
		// Update view
		int vx = viewY;
		// The view is mirrored the same way and clamped to the new board, and the target is
		// snapped to it so no easing follows.
		viewY = rows * tileHeight - viewX - viewHeight;
		if (viewY + viewHeight > rows * tileHeight)
			viewY = rows * tileHeight - viewHeight;
		if (viewY < 0) viewY = 0;
		viewX = vx;
		if (viewX + viewWidth > cols * tileWidth)
			viewX = cols * tileWidth - viewWidth;
		if (viewX < 0) viewX = 0;
		targetViewX = viewX;
		targetViewY = viewY;
		// Adjust cell matrices due to sizes changes
		cells = new byte[cols][rows];
		// Fresh arrays at the new size; dirty starts all false, and the redrawView call at the end
		// repaints everything anyway.
		cellFlags = new byte[cols][rows];
		dirty = new boolean[cols][rows];
		// Restore cells
		restoreCells();
		redrawView();
	}
	
	/**
	 * Inverse of rotateBoardClockwise. Tiles turn with rotateTileClockwise and flags map up to
	 * right, right to down, down to left and left to up. The cell at (col, row) moves to (oldRows
	 * - 1 - row, col); with rows 9, the cell at (3, 5) lands at (3, 3).
	 */
	public static void rotateBoardCounterClockwise() {
		savedCells = new byte[rows][cols];
		savedFlags = new byte[rows][cols];
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				rotateTileClockwise(col, row);
				byte f = (byte) (cellFlags[col][row] & 0xFF & 0b00001111);
				cellFlags[col][row] = (byte) (
					((f & 0b0001) != 0 ? 0b0010 : 0) |
					((f & 0b0010) != 0 ? 0b0100 : 0) |
					((f & 0b0100) != 0 ? 0b1000 : 0) |
					((f & 0b1000) != 0 ? 0b0001 : 0)
				);
				savedCells[rows - row - 1][col] = cells[col][row];
				savedFlags[rows - row - 1][col] = cellFlags[col][row];
			}
		}
		// Update drains
		for (int i = 0; i < drainTimers.length; ++i) {
			byte row = drainRows[i];
			drainRows[i] = drainCols[i];
			drainCols[i] = (byte) (rows - 1 - row);
		}
		// Update player
		player.setPosition(rows * tileHeight - player.getY() - tileHeight, player.getX());
		int px = playerX;
		playerX = rows * tileHeight - playerY - tileHeight;
		playerY = px;
		if (lastMoveX >= 0) {
			int y = lastMoveY;
			lastMoveY = lastMoveX;
			lastMoveX = rows - 1 - y;
		}
		// Update sizes
		byte t = cols;
		cols  = rows;
		rows = t;
		innerCols = (byte) (cols - 2);
		innerRows = (byte) (rows - 2);
		// Update view
		int vy = viewX;
		viewX = cols * tileWidth - viewY - viewWidth;
		if (viewX + viewWidth > cols * tileWidth)
			viewX = cols * tileWidth - viewWidth;
		if (viewX < 0) viewX = 0;
		viewY = vy;
		if (viewY + viewHeight > rows * tileHeight)
			viewY = rows * tileHeight - viewHeight;
		if (viewY < 0) viewY = 0;
		targetViewX = viewX;
		targetViewY = viewY;
		// Adjust cell matrices due to sizes changes
		cells = new byte[cols][rows];
		cellFlags = new byte[cols][rows];
		dirty = new boolean[cols][rows];
		// Restore cells
		restoreCells();
		redrawView();
	}
	
	/**
	 * Copies the rotated scratch arrays back; savedCells must already have the current cols x rows
	 * shape.
	 */
	private static void restoreCells() {
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				cells[col][row] = savedCells[col][row];
				cellFlags[col][row] = savedFlags[col][row];
			}
		}
	}
	
	/**
	 * Moves the target one tile left with wrap over the inner columns, in pixels. With tileWidth
	 * 16 and innerCols 10, playerX 16 becomes (0 + 160 - 16) % 160 + 16 = 160, the last inner
	 * column.
	 */
	public static void stepPlayerLeft() {
		playerX = (playerX - tileWidth + innerCols * tileWidth - tileWidth) % (innerCols * tileWidth) + tileWidth;
	}
	
	/**
	 * With tileWidth 16 and innerCols 10, playerX 160 becomes 160 % 160 + 16 = 16, the first inner
	 * column.
	 */
	public static void stepPlayerRight() {
		playerX = (playerX + tileWidth - tileWidth) % (innerCols * tileWidth) + tileWidth;
	}
	
	/**
	 * Vertical counterpart of stepPlayerLeft, wrapping over the inner rows.
	 */
	public static void stepPlayerUp() {
		playerY = (playerY - tileHeight + innerRows * tileHeight - tileHeight) % (innerRows * tileHeight) + tileHeight;
	}
	
	/**
	 * Vertical counterpart of stepPlayerRight; the last inner row wraps to the first.
	 */
	public static void stepPlayerDown() {
		playerY = (playerY + tileHeight - tileHeight) % (innerRows * tileHeight) + tileHeight;
	}
	
	/**
	 * True once the easing in paintBoard has brought the sprite exactly onto the target.
	 */
	public static boolean playerAtTarget() {
		return player.getX() == playerX && player.getY() == playerY;
	}
	
	/**
	 * Moves only the target, by a quarter tile clamped to the board, and does nothing when the
	 * whole width fits. paintBoard moves the view on odd frames, while its even frames reset the
	 * target to the current view.
	 */
	public static void scrollViewLeft() {
		if (viewWidth < cols * tileWidth) {
			targetViewX -= tileWidth / 4;
			if (targetViewX < 0)
				targetViewX = 0;
		}
	}
	
	public static void scrollViewRight() {
		if (viewWidth < cols * tileWidth) {
			targetViewX += tileWidth / 4;
			if (targetViewX > cols * tileWidth - viewWidth)
				targetViewX = cols * tileWidth - viewWidth;
		}
	}
	
	public static void scrollViewUp() {
		if (viewHeight < rows * tileHeight) {
			targetViewY -= tileHeight / 4;
			if (targetViewY < 0)
				targetViewY = 0;
		}
	}
	
	public static void scrollViewDown() {
		if (viewHeight < rows * tileHeight) {
			targetViewY += tileHeight / 4;
			if (targetViewY > rows * tileHeight - viewHeight)
				targetViewY = rows * tileHeight - viewHeight;
		}
	}
	
	/**
	 * Reads one packed level. Every byte and int is XORed with the next value of a Checksum seeded
	 * with 2006. The sizes are inner sizes, to which the border is added, and the cells come row
	 * by row. The hash built from sizes and cells, times (seed + 12345), must equal the trailing
	 * long. Resets cursor, view and move counter, and returns false on any failure. A seed of 0
	 * keeps the stored orientations even when scramble is requested.
	 */
	public static boolean loadLevel(DataInputStream stream, boolean scramble) {
		try {
			Checksum cs = new Checksum(2006);
			long h = 987654321;
			int k = cs.next();
			cols = (byte) (stream.readByte() ^ k);
			// The hash takes the inner sizes before the border is added, starting from a fixed
			// constant.
			h *= cols;
			cols += 2;
			k = cs.next();
			rows = (byte) (stream.readByte() ^ k);
			h *= rows;
			rows += 2;
			innerCols = (byte) (cols - 2);
			innerRows = (byte) (rows - 2);
			cells = new byte[cols][rows];
			savedCells = new byte[cols][rows];
			cellFlags = new byte[cols][rows];
			savedFlags = new byte[cols][rows];
			dirty = new boolean[cols][rows];
			playerX = tileWidth;
			playerY = tileHeight;
			player.setPosition(playerX, playerY);
			setViewSize(ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
			viewX = 0;
			viewY = 0;
			targetViewX = viewX;
			targetViewY = viewY;
			moveCount = 0;
			moveCheck = new Checksum(moveCount).next();
			lastMoveX = -1;
			lastMoveY = -1;
			// Load cells
			long bit = 1;
			// bit doubles for each cell; after 64 doublings the long overflows to 0 and restarts
			// at 1, so the weights repeat every 64 cells.
			for (int row = 1; row < rows - 1; ++row) {
				for (int col = 1; col < cols - 1; ++col) {
					k = cs.next();
					cells[col][row] = (byte) (stream.readByte() ^ k);
					h ^= cells[col][row] * (bit ^ k);
					bit *= 2;
					if (bit == 0) bit = 1;
				}
			}
			// Compute hash
			k = cs.next();
			int seed = stream.readInt() ^ k;
			long hashCheck = h * (seed + 12345);
			// A mismatch makes the close below fail
			if (hashCheck != stream.readLong())	// Compare
				stream = null;
			countTiles();
			stream.close();
			// Reseeding from the level's own seed makes the scramble repeatable for that level.
			rng = new Checksum(seed);
			if (scramble && seed != 0) scrambleTiles();
			// Flags are rebuilt from scratch because the level data holds none.
			updateConnections(false);
			GameState.levelLoaded = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The pack is a run of levels, each led by its byte length. Levels are numbered from 1, and
	 * any number below 2 loads the first entry. The finally block closes the stream on every path,
	 * including after loadLevel has already closed it, and ignores close errors.
	 */
	private static boolean loadLevelResource(int number, boolean scramble) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(tileSprite.getClass().getResourceAsStream("/lvl.pak"));
			// Skip to desired level
			for (int i = 1; i < number; ++i) {
				int size = stream.readInt();
				stream.skipBytes(size);
			}
			// Single level data
			stream.readInt();
			return loadLevel(stream, scramble);
		} catch (Exception e) {
			return false;
		} finally {
			// loadLevel closes the stream only when the level loads
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Builds a random level from seed alone: inner sides of 40 to 80 each, a random border mode
	 * and shape, a pulses value of 1 to 30, full branching and a path budget of 3 to 102. Then
	 * scrambles, puts the cursor on the first inner cell and resets the moves. levelReady stays
	 * false while this runs.
	 */
	public static void generateLevel(long seed) {
		levelReady = false;
		rng = new Checksum(seed);
		int w = 40 + Math.abs(rng.next() % 41);
		int h = 40 + Math.abs(rng.next() % 41);
		// Java evaluates arguments left to right, so the rng draws keep this order; reordering the
		// arguments would change every generated level.
		buildLevel(
			(byte) w,
			(byte) h,
			rng.next() > 0,
			Math.abs(rng.next() % 8),
			1 + Math.abs(rng.next() % 30),
			100,
			3 + Math.abs(rng.next() % 100));
		scrambleTiles();
		player.setPosition(tileWidth, tileHeight);
		playerX = tileWidth;
		playerY = tileHeight;
		updateConnections(false);
		moveCount = 0;
		moveCheck = new Checksum(moveCount).next();
		lastMoveX = -1;
		lastMoveY = -1;
		levelReady = true;
	}
	
	/**
	 * Numbers below 21 come from the resource pack. Other numbers are generated with rng seeded
	 * from number * 4, using fixed parameters for 21 to 50, 998 and 999 and rng-drawn parameters
	 * otherwise. Checksum(number) must equal GameState.seedCheck, or an error code is set; loading
	 * continues either way.
	 */
	public static void startLevel(int number, boolean scramble) {
		levelReady = false;
		if (new Checksum(number).next() != GameState.seedCheck)
			GameState2.errorCode = 17;
		if (number < 21) {
			// Level from the resource pack
			if (!loadLevelResource(number, scramble))
				GameFlow.showError();
		} else {
			// Generated level
			byte w, h;
			int type, modifier, branch, size;
			boolean open;
			// Seeding from number * 4 makes each level number rebuild the same board. A few cases
			// also call rng.reseed with a fixed value before building.
			rng = new Checksum(number * 4);
			switch (number) {
				case 999:
					w = 50; h = 50;
					open = true;
					type = 0;
					modifier = 50;
					branch = 100;
					size = 33;
					break;
				case 998:
					w = 50; h = 50;
					open = false;
					type = 0;
					modifier = 50;
					branch = 100;
					size = 33;
					break;
				case 21:
					w = 11; h = 14;
					open = true;
					type = 2;
					modifier = 5;
					branch = 50;
					size = 10;
					break;
				case 22:
					w = 14; h = 14;
					open = false;
					type = 4;
					modifier = 20;
					branch = 20;
					size = 15;
					break;
				case 23:
					w = 10; h = 10;
					open = true;
					type = 1;
					modifier = 5;
					branch = 100;
					size = 20;
					break;
				case 24:
					w = 15; h = 15;
					open = false;
					type = 6;
					modifier = 10;
					branch = 100;
					size = 5;
					break;
				case 25:
					w = 12; h = 12;
					open = true;
					type = 6;
					modifier = 3;
					branch = 100;
					size = 20;
					break;
				case 26:
					w = 12; h = 8;
					open = true;
					type = 3;
					modifier = 1;
					branch = 100;
					size = 20;
					rng.reseed(1);
					break;
				case 27:
					w = 20; h = 20;
					open = false;
					type = 5;
					modifier = 1;
					branch = 0;
					size = 10;
					break;
				case 28:
					w = 6; h = 18;
					open = true;
					type = 7;
					modifier = 1;
					branch = 50;
					size = 30;
					break;
				case 29:
					w = 20; h = 20;
					open = false;
					type = 1;
					modifier = 1;
					branch = 100;
					size = 20;
					break;
				case 30:
					w = 8; h = 8;
					open = true;
					type = 0;
					modifier = 1;
					branch = 100;
					size = 20;
					break;
				case 31:
					w = 13; h = 13;
					open = true;
					type = 3;
					modifier = 33;
					branch = 100;
					size = 3;
					break;
				case 32:
					w = 14; h = 14;
					open = true;
					type = 5;
					modifier = 15;
					branch = 50;
					size = 20;
					break;
				case 33:
					w = 10; h = 10;
					open = true;
					type = 0;
					modifier = 1;
					branch = 100;
					size = 30;
					break;
				case 34:
					w = 15; h = 15;
					open = false;
					type = 4;
					modifier = 1;
					branch = 0;
					size = 30;
					break;
				case 35:
					w = 25; h = 25;
					open = false;
					type = 2;
					modifier = 5;
					branch = 0;
					size = 30;
					break;
				case 36:
					w = 14; h = 14;
					open = true;
					type = 6;
					modifier = 10;
					branch = 100;
					size = 10;
					break;
				case 37:
					w = 15; h = 15;
					open = true;
					type = 3;
					modifier = 8;
					branch = 100;
					size = 30;
					rng.reseed(3);
					break;
				case 38:
					w = 25; h = 20;
					open = false;
					type = 0;
					modifier = 1;
					branch = 0;
					size = 30;
					break;
				case 39:
					w = 15; h = 15;
					open = true;
					type = 1;
					modifier = 50;
					branch = 100;
					size = 3;
					break;
				case 40:
					w = 9; h = 30;
					open = false;
					type = 2;
					modifier = 1;
					branch = 50;
					size = 10;
					break;
				case 41:
					w = 6; h = 20;
					open = true;
					type = 7;
					modifier = 10;
					branch = 100;
					size = 20;
					rng.reseed(999999);
					break;
				case 42:
					w = 18; h = 18;
					open = true;
					type = 1;
					modifier = 4;
					branch = 100;
					size = 50;
					break;
				case 43:
					w = 16; h = 16;
					open = false;
					type = 4;
					modifier = 5;
					branch = 100;
					size = 50;
					break;
				case 44:
					w = 18; h = 15;
					open = true;
					type = 6;
					modifier = 1;
					branch = 0;
					size = 3;
					break;
				case 45:
					w = 16; h = 6;
					open = true;
					type = 3;
					modifier = 33;
					branch = 100;
					size = 30;
					break;
				case 46:
					w = 25; h = 25;
					open = false;
					type = 5;
					modifier = 2;
					branch = 100;
					size = 100;
					break;
				case 47:
					w = 13; h = 13;
					open = true;
					type = 0;
					modifier = 10;
					branch = 100;
					size = 5;
					break;
				case 48:
					w = 22; h = 22;
					open = true;
					type = 2;
					modifier = 30;
					branch = 0;
					size = 5;
					break;
				case 49:
					w = 15; h = 15;
					open = true;
					type = 3;
					modifier = 1;
					branch = 100;
					size = 5;
					break;
				case 50:
					w = 25; h = 25;
					open = true;
					type = 5;
					modifier = 1;
					branch = 50;
					size = 333;
					break;
				// Borders are open for 9 of the 10 possible residues, and the base size and range
				// grow past 100, 200, 300 and 500. For number 250 with open borders, base is 11
				// and range is 22, so each side is 11 to 32. The path budget scales with area: w
				// 20 and h 15 give 300 / 40 + 1 = 8, so size is 2 to 9.
				default:
					open = false;
					if (Math.abs(rng.next() % 10) != 0) open = true;
					int base = open ? 6 : 8;
					int range = 17;
					if (number > 100) base += 5;
					if (number > 200) range += 5;
					if (number > 300) base += 5;
					if (number > 500) range += 5;
					w = (byte) (base + Math.abs(rng.next()) % range);
					h = (byte) (base + Math.abs(rng.next()) % range);
					modifier = Math.abs(rng.next() % h) + 1;
					type = Math.abs(rng.next() % 8);
					branch = Math.abs(rng.next() % 20) + 80;
					size = Math.abs(rng.next() % (w * h / 40 + 1)) + 2;
					break;
			}
			buildLevel(
				w,
				h,
				open,
				type,
				modifier,
				branch,
				size);
			// The resource path scrambles inside loadLevel instead, so only generated levels
			// scramble here.
			if (scramble) scrambleTiles();
			player.setPosition(tileWidth, tileHeight);
			playerX = tileWidth;
			playerY = tileHeight;
			updateConnections(false);
			moveCount = 0;
			moveCheck = new Checksum(moveCount).next();
			lastMoveX = -1;
			lastMoveY = -1;
		}
		levelReady = true;
	}
	
	/**
	 * Scans column by column for the first drain whose open side (bits 2-3) has no flow flag and
	 * returns one of four fixed codes chosen by that side. Returns 13 when every drain is reached.
	 */
	public static int getNextHintCode() {
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				if ((cells[col][row] & 0b00000011) != 2) continue;
				int code = 0;
				switch (cells[col][row] & 0b00001100) {
					case 0b0000 :
						if ((cellFlags[col][row] & 0b0001) != 0) continue;
						code = 4;
						break;
					case 0b0100 :
						if ((cellFlags[col][row] & 0b0010) != 0) continue;
						code = 64;
						break;
					case 0b1000 :
						if ((cellFlags[col][row] & 0b0100) != 0) continue;
						code = 22;
						break;
					case 0b1100 :
						if ((cellFlags[col][row] & 0b1000) != 0) continue;
						code = 18234;
						break;
				}
				return code;
			}
		}
		return 13;
	}
	
	/**
	 * Gives both buffers the same clip and repaints. scrollViewBy(0, 0) then moves the view to the
	 * board origin and snaps the target, so a caller wanting another position must set viewX/viewY
	 * afterwards.
	 */
	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		clipWidth = viewWidth + 2 * tileWidth;
		clipHeight = viewHeight + 2 * tileHeight;
		ScreenManager.graphicsBuffers[0].setClip(0, 0, clipWidth, clipHeight);
		ScreenManager.graphicsBuffers[1].setClip(0, 0, clipWidth, clipHeight);
		redrawView();
		scrollViewBy(0, 0);
		targetViewX = viewX;
		targetViewY = viewY;
	}
	
	/**
	 * Full repaint of the current buffer, dirty or not, clearing dirty flags as it goes. Board
	 * pixel (viewX - tileWidth, viewY - tileHeight) maps to buffer pixel (0, 0), so the buffer
	 * covers the view plus a one-tile margin.
	 */
	public static void redrawView() {
		ScreenManager.graphicsBuffers[bufferIndex].setClip(0, 0, clipWidth, clipHeight);
		ScreenManager.graphicsBuffers[1-bufferIndex].setClip(0, 0, clipWidth, clipHeight);
		paintRegion(ScreenManager.graphicsBuffers[bufferIndex],	// Buffer graphics
			0,	// Region X
			0,	// Region Y
			viewX - tileWidth,	// Board X
			viewY - tileHeight,	// Board Y
			viewWidth + tileWidth * 2,	// Region width
			viewHeight + tileHeight * 2,	// Region height
			false);	// Only dirty
	}
	
	/**
	 * Same region as redrawView but paints only cells marked dirty, which is how turns and pulses
	 * update the buffer without a full repaint.
	 */
	public static void redrawDirtyCells() {
		paintRegion(ScreenManager.graphicsBuffers[bufferIndex],	// Buffer graphics
			0,	// Region X
			0,	// Region Y
			viewX - tileWidth,	// Board X
			viewY - tileHeight,	// Board Y
			viewWidth + tileWidth * 2,	// Region width
			viewHeight + tileHeight * 2,	// Region height
			true);	// Only dirty
	}
	
	/**
	 * Alternates by frame parity. Even frames ease the cursor sprite toward playerX/playerY, push
	 * the view when the sprite comes within a tile of its edge, and then snap the target to the
	 * view; odd frames ease the view toward its target. Every frame then centres a board smaller
	 * than the view, draws the buffer so its margin falls outside the clip, draws the cursor on
	 * even frames only, and can paint scrollbars for a 176 x 220 screen.
	 */
	public static void paintBoard(Graphics g, int x, int y) {
		if (GameState.frame % 2 == 0) {
			// Move player
			int dx = 0, dy = 0;
			// Within a tile but at least a quarter tile away, the step is a fixed quarter tile;
			// otherwise it is a quarter of the distance, never below one pixel. With tileWidth 16,
			// a sprite 16 px away moves 4, one 40 away moves 10 and one 3 away moves 1.
			if (player.getX() > playerX) {
				dx = playerX - player.getX();
				if (-dx <= tileWidth && -dx >= tileWidth / 4) dx = -tileWidth;
				dx = dx / 4;
				if (dx == 0) dx = -1;
			} else if (player.getX() < playerX) {
				dx = playerX - player.getX();
				if (dx <= tileWidth && dx >= tileWidth / 4) dx = tileWidth;
				dx = dx / 4;
				if (dx == 0) dx = 1;
			}
			if (player.getY() > playerY) {
				dy = playerY - player.getY();
				if (-dy <= tileHeight && -dy >= tileHeight / 4) dy = -tileHeight;
				dy = dy / 4;
				if (dy == 0) dy = -1;
			} else if (player.getY() < playerY) {
				dy = playerY - player.getY();
				if (dy <= tileHeight && dy >= tileHeight / 4) dy = tileHeight;
				dy = dy / 4;
				if (dy == 0) dy = 1;
			}
			player.move(dx, dy);
			// Scroll view if player is pushing against the borders
			if (viewWidth < cols * tileWidth) {
				// Keeps a tile of space between the sprite and the view edge and moves the view at
				// most one tile per frame, so moveView can use its copy path.
				if (player.getX() - tileWidth < viewX) {
					int cdx = player.getX() - tileWidth - viewX;	// Will be negative
					if (cdx < -tileWidth) cdx = -tileWidth;
					moveView(cdx, 0);
				}
				if (player.getX() + tileWidth * 2 > viewX + viewWidth) {
					int cdx = player.getX() + tileWidth * 2 - (viewX + viewWidth);
					if (cdx > tileWidth) cdx = tileWidth;
					moveView(cdx, 0);
				}
			}
			if (viewHeight < rows * tileHeight) {
				if (player.getY() - tileHeight < viewY) {
					int cdy = player.getY() - tileHeight - viewY;	// Will be negative
					if (cdy < -tileHeight) cdy = -tileHeight;
					moveView(0, cdy);
				}
				if (player.getY() + tileHeight * 2 > viewY + viewHeight) {
					int cdy = player.getY() + tileHeight * 2 - (viewY + viewHeight);
					if (cdy > tileHeight) cdy = tileHeight;
					moveView(0, cdy);
				}
			}
			// Snapping here drops any target set by the scrollView methods before an even frame.
			targetViewX = viewX;
			targetViewY = viewY;
		} else {
			// Scroll board
			int dx = 0, dy = 0;
			// X
			if (viewX > targetViewX) {
				// Within a tile of the target, the view moves a third of the gap, at least one
				// pixel; farther away it moves half a tile. With tileWidth 16, a gap of 12 moves
				// 4, a gap of 2 moves 1 and a gap of 40 moves 8.
				dx = targetViewX - viewX;
				if (-dx <= tileWidth) {
					dx = dx / 3;
					if (dx == 0) dx = -1;
				} else {
					dx = -tileWidth / 2;
				}
				if (dx == 0) dx = -1;
			} else if (viewX < targetViewX) {
				dx = targetViewX - viewX;
				if (dx <= tileWidth) {
					dx = dx / 3;
					if (dx == 0) dx = 1;
				} else {
					dx = tileWidth / 2;
				}
			}
			// Y
			if (viewY > targetViewY) {
				dy = targetViewY - viewY;
				if (-dy <= tileHeight) {
					dy = dy / 3;
					if (dy == 0) dy = -1;
				} else {
					dy = -tileHeight / 2;
				}
			} else if (viewY < targetViewY) {
				dy = targetViewY - viewY;
				if (dy <= tileHeight) {
					dy = dy / 3;
					if (dy == 0) dy = 1;
				} else {
					dy = tileHeight / 2;
				}
			}
			if (dx != 0 || dy != 0)
				moveView(dx, dy);
		}
		// Inside board clip
		int sx = viewWidth, sy = viewHeight;
		// A board narrower or shorter than the view is centred and the clip shrunk to its size.
		if (viewWidth > cols * tileWidth) {
			x += (viewWidth - cols * tileWidth) / 2;
			sx = cols * tileWidth;
		}
		if (viewHeight > rows * tileHeight) {
			y += (viewHeight - rows * tileHeight) / 2;
			sy = rows * tileHeight;
		}
		g.clipRect(x, y, sx, sy);
		// The buffer starts one tile before the view, so it is drawn one tile up and to the left.
		g.drawImage(ScreenManager.images[bufferIndex], x - tileWidth, y - tileHeight, 0);
		// Show player 'animation'
		if (GameState.frame % 2 == 0) {
			// Shifts the sprite into screen space for painting and back again, one pixel up and
			// left for its wider frame; drawing only on even frames makes it blink.
			player.move(x - viewX - 1, y - viewY - 1);
			player.paint(g);
			player.nextFrame();
			player.move(-x + viewX + 1, -y + viewY + 1);
		}
		
		// Paint scrollbar
		if (GameFlow.settings.getInt(GameFlow.settings.key(11)) >= 0) {
			// Scrollbars appear when settings key 11 holds a non-negative int. Thumb length is
			// view / board times track length, and its offset is rounded up. With track 166, board
			// 640 and view 176, the thumb is 45 px, and viewX 232 of a 464 px range gives offset
			// ceil(121 * 232 / 464) = 61.
			g.setClip(0, 0, 176, 220);
			g.setColor(0x00006000);
			g.fillRect(1, 1, 174, hudBorder-2);
			g.fillRect(1, 220-hudBorder+1, 174, hudBorder-2);
			g.fillRect(1, 1, hudBorder-2, 218);
			g.fillRect(176-hudBorder+1, 1, hudBorder-2, 218);
			g.setColor(0x00409814);
			g.drawRect(0, 0, 175, hudBorder-1);
			g.drawRect(0, 220-hudBorder, 175, hudBorder-1);
			g.drawRect(0, 0, hudBorder-1, 219);
			g.drawRect(176-hudBorder, 0, hudBorder-1, 219);
			int incX = 176-2*hudBorder;
			int incY = 220-2*hudBorder;
			int sizeX, sizeY;
			int posX = 0, posY = 0;
			// A board no wider than the 176 px screen gets a full-length thumb at offset 0, which
			// also avoids dividing by a zero range.
			if (cols * tileWidth <= 176) {
				sizeX = incX;
			} else {
				sizeX = viewWidth * incX / (cols * tileWidth);
				int max = cols * tileWidth - viewWidth;
				posX = ((incX - sizeX) * viewX + max - 1) / max;
			}
			if (rows * tileHeight <= 220) {
				sizeY = incY;
			} else {
				sizeY = viewHeight * incY / (rows * tileHeight);
				int max = rows * tileHeight - viewHeight;
				posY = ((incY - sizeY) * viewY + max - 1) / max;
			}
			int thumbColor = 0x00C0FFC0;
			g.setColor(thumbColor);
			g.fillRect(hudBorder+posX+1, 1, sizeX-2, hudBorder-2);
			g.fillRect(hudBorder+posX+1, 220-hudBorder+1, sizeX-2, hudBorder-2);
			g.fillRect(1, hudBorder+posY+1, hudBorder-2, sizeY-2);
			g.fillRect(176-hudBorder+1, hudBorder+posY+1, hudBorder-2, sizeY-2);
			g.setColor(0x00006000);
			g.drawRect(hudBorder+posX, 0, sizeX-1, hudBorder-1);
			g.drawRect(hudBorder+posX, 220-hudBorder, sizeX-1, hudBorder-1);
			g.drawRect(0, hudBorder+posY, hudBorder-1, sizeY-1);
			g.drawRect(176-hudBorder, hudBorder+posY, hudBorder-1, sizeY-1);
		}
	}
	
	/**
	 * Empties every cell, border included, and marks every cell dirty so the next paint redraws
	 * the whole board.
	 */
	private static void clearCells() {
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				cells[col][row] = 0;
				cellFlags[col][row] = 0;
				dirty[col][row] = true;
			}
		}
	}
	
	/**
	 * Moves the view to an absolute board position by handing the difference to moveView.
	 */
	private static void scrollViewBy(int x, int y) {
		moveView(x - viewX, y - viewY);
	}
	
	/**
	 * Shifts the view by (dx, dy). A move larger than one tile repaints everything. A smaller move
	 * flips to the other buffer, copies the old picture offset by (-dx, -dy), and repaints the
	 * tile column or row that came into view, but only when a view edge crossed a tile boundary. A
	 * zero-size view or a zero move does nothing.
	 */
	private static void moveView(int dx, int dy) {
		if (viewWidth == 0 || viewHeight == 0) return;
		if (dx == 0 && dy == 0) return;
		viewX += dx;
		viewY += dy;
		if (Math.abs(dx) > tileWidth || Math.abs(dy) > tileHeight) {
			// Full redraw
			redrawView();
			return;
		}
		bufferIndex = 1 - bufferIndex;
		// Copy region to other image buffer
		ScreenManager.graphicsBuffers[bufferIndex].drawImage(ScreenManager.images[1 - bufferIndex],
			-dx, -dy, Graphics.TOP | Graphics.LEFT);
		// Paint new lines/columns
		if (dx < 0) {
			// With tileWidth 16, moving from viewX 20 to 14 crosses from tile column 1 to column
			// 0, so that column is painted; a region one pixel wide selects exactly one column.
			if ((viewX - dx) / tileWidth != viewX / tileWidth) {
				paintRegion(ScreenManager.graphicsBuffers[bufferIndex], tileWidth, 0, viewX, viewY - tileHeight, 1, viewHeight + tileHeight * 2, false);
			}
		}
		if (dx > 0) {
			// Compares the tile under the old and the new right edge in the same way.
			if ((viewX + viewWidth - dx) / tileWidth != (viewX + viewWidth) / tileWidth) {
				paintRegion(ScreenManager.graphicsBuffers[bufferIndex], viewWidth + tileWidth, 0, viewX + viewWidth, viewY - tileHeight, 1, viewHeight + tileHeight * 2, false);
			}
		}
		if (dy < 0) {
			if ((viewY - dy) / tileHeight != viewY / tileHeight) {
				paintRegion(ScreenManager.graphicsBuffers[bufferIndex], 0, tileHeight, viewX - tileWidth, viewY, viewWidth + tileWidth * 2, 1, false);
			}
		}
		if (dy > 0) {
			if ((viewY + viewHeight - dy) / tileHeight != (viewY + viewHeight) / tileHeight) {
				paintRegion(ScreenManager.graphicsBuffers[bufferIndex], 0, viewHeight + tileHeight, viewX - tileWidth, viewY + viewHeight, viewWidth + tileWidth * 2, 1, false);
			}
		}
	}
	
	/**
	 * Turns the tile under the cursor, retraces flow with change tracking and repaints the changed
	 * cells. A move counts only when the tile changed and differs from the last counted cell, so
	 * turning one tile several times in a row costs one move. The moveCheck shadow is verified and
	 * advanced; a mismatch sets an error code, but the count still rises.
	 */
	public static void rotatePlayerTileClockwise() {
		int x = playerX / tileWidth, y = playerY / tileHeight;
		byte saved = cells[x][y];
		rotateTileClockwise(x, y);
		updateConnections(true);
		dirty[x][y] = true;
		redrawDirtyCells();
		if (saved != cells[x][y]) {
			if (lastMoveX < 0 || lastMoveX != x || lastMoveY != y) {
				if (new Checksum(moveCount).next() == moveCheck) {
					moveCheck = new Checksum(moveCount + 1).next();
				} else {
					GameState2.errorCode = 8;
				}
				++moveCount;
				lastMoveX = x;
				lastMoveY = y;
			}
		}
	}
	
	/**
	 * Quarter turn of one tile in place. Pipe segments move to the next corner (up-left to
	 * up-right, up-right to right-down, right-down to down-left, down-left to up-left), and
	 * left-right and up-down swap. Drains add one to the side in bits 2-3, wrapping 3 to 0, and
	 * keep bits 4-6. Source outlets shift up to right, right to down, down to left and left to up.
	 * Example: pipe 0b00000101 (up-left) becomes 0b00001001 (up-right).
	 */
	private static void rotateTileClockwise(int x, int y) {
		switch (cells[x][y] & 0b00000011) {
			case 0 :
				break;
			case 1 :
				int c = cells[x][y] >> 2;
				int v = (c & 0b111) << 1;
				v |= (c & 0b1000) >> 3;
				v |= (c & 0b10000) << 1;
				v |= (c & 0b100000) >> 1;
				cells[x][y] = (byte) ((v << 2) | 0b00000001);
				break;
			case 2 :
				c = cells[x][y] >> 2;
				v = ((c & 0b11) + 1) & 0b11;
				v |= c & 0b11100;
				cells[x][y] = (byte) ((v << 2) | 0b00000010);
				break;
			case 3 :
				c = cells[x][y] >> 2;
				v = (c & 0b111) << 1;
				v |= (c & 0b1000) >> 3;
				cells[x][y] = (byte) ((v << 2) | 0b00000011);
				break;
		}
	}
	
	/**
	 * Mirror of rotatePlayerTileClockwise, with its own error code on a shadow mismatch.
	 */
	public static void rotatePlayerTileCounterClockwise() {
		int x = playerX / tileWidth, y = playerY / tileHeight;
		byte saved = cells[x][y];
		rotateTileCounterClockwise(x, y);
		updateConnections(true);
		dirty[x][y] = true;
		redrawDirtyCells();
		if (saved != cells[x][y]) {
			if (lastMoveX < 0 || lastMoveX != x || lastMoveY != y) {
				if (new Checksum(moveCount).next() == moveCheck) {
					moveCheck = new Checksum(moveCount + 1).next();
				} else {
					GameState2.errorCode = 9;
				}
				++moveCount;
				lastMoveX = x;
				lastMoveY = y;
			}
		}
	}
	
	/**
	 * Inverse of rotateTileClockwise: segments and outlets shift the other way, and drains
	 * subtract one, with (0 - 1) & 3 wrapping up to left (3). Example: pipe 0b00001001 (up-right)
	 * becomes 0b00000101 (up-left).
	 */
	private static void rotateTileCounterClockwise(int x, int y) {
		switch (cells[x][y] & 0b00000011) {
			case 0 :
				break;
			case 1 :
				int c = cells[x][y] >> 2;
				int v = (c & 0b1110) >> 1;
				v |= (c & 0b0001) << 3;
				v |= (c & 0b10000) << 1;
				v |= (c & 0b100000) >> 1;
				cells[x][y] = (byte) ((v << 2) | 0b00000001);
				break;
			case 2 :
				c = cells[x][y] >> 2;
				v = ((c & 0b11) - 1) & 0b11;
				v |= c & 0b11100;
				cells[x][y] = (byte) ((v << 2) | 0b00000010);
				break;
			case 3 :
				c = cells[x][y] >> 2;
				v = (c & 0b1110) >> 1;
				v |= (c & 0b0001) << 3;
				cells[x][y] = (byte) ((v << 2) | 0b00000011);
				break;
		}
	}
	
	/**
	 * Recomputes all flow flags. It clears cellFlags, then for each outlet of each inner source it
	 * flags that side of the source. If the neighbour is a source with a facing outlet it notes a
	 * conflict; otherwise settleFlowStack walks the flow into the neighbour. With onlyDirty the
	 * old flags go to savedFlags first, and afterwards every non-empty cell whose flags changed is
	 * marked dirty.
	 */
	private static void updateConnections(boolean onlyDirty) {
		conflict = false;
		// Reset connections, keeping the old ones when tracking changes
		if (onlyDirty) {
			for (int col = 0; col < cols; ++col) {
				for (int row = 0; row < rows; ++row) {
					savedFlags[col][row] = cellFlags[col][row];
					cellFlags[col][row] = 0;
				}
			}
		} else {
			for (int col = 0; col < cols; ++col) {
				for (int row = 0; row < rows; ++row)
					cellFlags[col][row] = 0;
			}
		}
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				int k = cells[col][row] & 0xFF;
				if ((k & 0b00000011) != 3) continue;
				k &= 0b00111100;
				// Up
				if ((k & 0b00000100) != 0) {
					// Neighbours wrap over the inner area, so an outlet on the top inner row feeds
					// the bottom inner row.
					int nrow = (row - 1 - 1 + innerRows) % innerRows + 1;
					// Connect
					cellFlags[col][row] |= 0b0001;	// Up
					// Detect conflicts from neighbour
					if ((cells[col][nrow] & 0b00000011) == 3) {
						if ((cells[col][nrow] & 0b00010000) != 0)
							conflict = true;
					} else {
						settleFlowStack((byte) col, (byte) nrow, (byte) 0b1000);
					}
				}
				// Right
				if ((k & 0b00001000) != 0) {
					int ncol = (col + 1 - 1) % innerCols + 1;
					// Connect
					cellFlags[col][row] |= 0b0010;	// Right
					// Detect conflicts from neighbour
					if ((cells[ncol][row] & 0b00000011) == 3) {
						if ((cells[ncol][row] & 0b00100000) != 0)
							conflict = true;
					} else {
						settleFlowStack((byte) ncol, (byte) row, (byte) 0b0001);
					}
				}
				// Down
				if ((k & 0b00010000) != 0) {
					int nrow = (row + 1 - 1) % innerRows + 1;
					// Connect
					cellFlags[col][row] |= 0b0100;	// Down
					// Detect conflicts from neighbour
					if ((cells[col][nrow] & 0b00000011) == 3) {
						if ((cells[col][nrow] & 0b00000100) != 0)
							conflict = true;
					} else {
						settleFlowStack((byte) col, (byte) nrow, (byte) 0b0100);
					}
				}
				// Left
				if ((k & 0b00100000) != 0) {
					int ncol = (col - 1 - 1 + innerCols) % innerCols + 1;
					// Connect
					cellFlags[col][row] |= 0b1000;	// Left
					// Detect conflicts from neighbour
					if ((cells[ncol][row] & 0b00000011) == 3) {
						if ((cells[ncol][row] & 0b00001000) != 0)
							conflict = true;
					} else {
						settleFlowStack((byte) ncol, (byte) row, (byte) 0b0010);
					}
				}
			}
		}
		if (onlyDirty) {
			// Compare with savedFlags and update dirty
			for (int col = 0; col < cols; ++col) {
				for (int row = 0; row < rows; ++row) {
					if ((cells[col][row] & 0b00000011) != 0 && savedFlags[col][row] != cellFlags[col][row]) dirty[col][row] = true;
				}
			}
		}
	}
	
	/**
	 * Picks a table entry for the cell, then uses its low two bits as a quarter-turn transform and
	 * the rest as the frame number. Empty inner cells use frame 1 and empty border cells frame 0.
	 * Example: pipe 0b00000101 with flags 0b0011 reads pipeTransforms[1 | 3 << 6], which is entry
	 * 193.
	 */
	private static void paintCell(Graphics g, int col, int row, int x, int y) {
		int frame = 0, flags = 0;
		// Get converted cell index
		switch (cells[col][row] & 0b00000011) {
			case 0 :
				if (col > 0 && row > 0 && col < cols - 1 && row < rows - 1)
					flags = 0b100;
				break;
			case 1 :
				flags = pipeTransforms[((cells[col][row] >> 2) & 0b00111111) | (cellFlags[col][row] << 6)] & 0xFF;
				break;
			case 2 :
				flags = drainTransforms[((cells[col][row] >> 2) & 0b00011111) | (cellFlags[col][row] << 5) | ((cells[col][row] & 0b10000000) != 0 ? 512 : 0)] & 0xFF;
				break;
			case 3 :
				flags = sourceTransforms[(cells[col][row] >> 2) & 0b00001111] & 0xFF;
				break;
		}
		// Transform
		int transform = flags & 0b11;
		frame = flags >> 2;
		switch (transform) {
			case 0 :
				transform = Sprite.TRANS_NONE;
				break;
			case 1 :
				transform = Sprite.TRANS_ROT90;
				break;
			case 2 :
				transform = Sprite.TRANS_ROT180;
				break;
			case 3 :
				transform = Sprite.TRANS_ROT270;
				break;
		}
		tileSprite.setTransform(transform);
		tileSprite.setFrame(frame);
		tileSprite.setPosition(x, y);
		tileSprite.paint(g);
	}
	
	/**
	 * Turns the board rectangle into an inclusive tile range clamped to the arrays and paints each
	 * cell where board point (bx, by) maps to (x, y) in g. A negative bx is clamped to column 0
	 * while the offsets stay correct. With onlyDirty only marked cells are painted, and each
	 * painted cell's dirty flag is cleared.
	 */
	private static void paintRegion(Graphics g, int x, int y, int bx, int by, int w, int h, boolean onlyDirty) {
		// x, y - screen coordinates of region
		// bx, by - board coordinates
		// w, h - size in pixels of the region
		int x1 = bx;
		int y1 = by;
		int x2 = x1 + w - 1;
		int y2 = y1 + h - 1;
		int col1 = x1 / tileWidth;
		int row1 = y1 / tileHeight;
		int col2 = x2 / tileWidth;
		int row2 = y2 / tileHeight;
		if (col1 < 0) col1 = 0;
		if (row1 < 0) row1 = 0;
		if (col2 >= cols) col2 = cols - 1;
		if (row2 >= rows) row2 = rows - 1;
		int offX = -bx + x;
		int offY = -by + y;
		for (int col = col1, tx = offX + col1 * tileWidth; col <= col2; ++col, tx += tileWidth) {
			for (int row = row1, ty = offY + row1 * tileHeight; row <= row2; ++row, ty += tileHeight) {
				if (!dirty[col][row] && onlyDirty) continue;
				dirty[col][row] = false;
				paintCell(g, col, row, tx, ty);
			}
		}
	}
	
	/**
	 * Generation helper asking whether a path could enter (x, y) moving in dir. Outside the inner
	 * area gives false and an empty cell gives true. Without strongRotation anything else blocks.
	 * With strongRotation, a pipe whose segment bits equal exactly one tested mask lets the check
	 * continue, recursively, at the neighbour named in the trailing comment.
	 */
	private static boolean propagateConnection(int x, int y, int dir, boolean strongRotation) {
		// Outside the inner board
		if (x <= 0 || y <= 0 || x >= cols - 1 || y >= rows - 1) return false;
		byte ts = cells[x][y];
		if (ts == 0) return true;	// Not blocked -> good!
		if (!strongRotation) return false;
		if ((ts & 0b00000011) != 1) return false;	// Not bendable
		switch (dir) {
			case 1 :	// Right
				if (((ts ^ 0b1000) >> 2) == 0)
					return propagateConnection(x, (y + 1 - 1) % innerRows + 1, 0b0100, strongRotation);	// Down
				if (((ts ^ 0b10000) >> 2) == 0)
					return propagateConnection(x, (y - 1 - 1 + innerRows) % innerRows + 1, 0b1000, strongRotation);	// Up
				if (((ts ^ 0b10000000) >> 2) == 0)
					return propagateConnection((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, strongRotation);	// Left
				break;
			case 2 :	// Left
				if (((ts ^ 0b0100) >> 2) == 0)
					return propagateConnection(x, (y + 1 - 1) % innerRows + 1, 0b0100, strongRotation);	// Down
				if (((ts ^ 0b100000) >> 2) == 0)
					return propagateConnection(x, (y - 1 - 1 + innerRows) % innerRows + 1, 0b1000, strongRotation);	// Up
				if (((ts ^ 0b10000000) >> 2) == 0)
					return propagateConnection((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, strongRotation);	// Left
				break;
			case 4 :	// Down
				if (((ts ^ 0b100000) >> 2) == 0)
					return propagateConnection((x + 1 - 1) % innerCols + 1, y, 0b0001, strongRotation);	// Right
				if (((ts ^ 0b010000) >> 2) == 0)
					return propagateConnection((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, strongRotation);	// Left
				if (((ts ^ 0b1000000) >> 2) == 0)
					return propagateConnection(x, (y + 1 - 1) % innerRows + 1, 0b0100, strongRotation);	// Down
				break;
			case 8 :	// Up
				if (((ts ^ 0b0100) >> 2) == 0)
					return propagateConnection((x + 1 - 1) % innerCols + 1, y, 0b0001, strongRotation);	// Right
				if (((ts ^ 0b1000) >> 2) == 0)
					return propagateConnection((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, strongRotation);	// Left
				if (((ts ^ 0b1000000) >> 2) == 0)
					return propagateConnection(x, (y - 1 - 1 + innerRows) % innerRows + 1, 0b1000, strongRotation);	// Up
				break;
		}
		return false;
	}
	
	/**
	 * Generates a layout into cells and resizes every array. It applies minimum sizes and places
	 * solid blocks (a bare 3) for the shape, plus a wall round the inner area when borders are
	 * closed. It puts a source at a random free spot and grows a path from it, then keeps
	 * extending pipes and drains into empty cells until nothing changes. Finally it splits some
	 * pipes into extra sources, removes the solid blocks, sets drain variants and counts tiles,
	 * all from rng.
	 */
	public static void buildLevel(byte destCols, byte destRows, boolean allowConnToBorder, int shape, int pulses, int branch, int forwardBlocks) {
		int w = destCols, h = destRows;
		// Check shapes
		if (shape == 5) {
			// Ellipse
			if (allowConnToBorder) {
				if (w < 7) w = 7;
			} else {
				if (w < 9) w = 9;
			}
		} else if (shape == 6) {
			// Central block
			if (!allowConnToBorder) {
				if (w < 7) w = 7;
				if (h < 7) h = 7;
			}
		} else {
			// Rectangle
			if (w < 6) w = 6;
			if (h < 6) h = 6;
		}
		// Diamond and ellipse use w for both sides, so h is ignored for them.
		if (shape == 1 || shape == 5) {
			cols = (byte) (w + 2);
			rows = (byte) (w + 2);
		} else {
			cols = (byte) (w + 2);
			rows = (byte) (h + 2);
		}
		innerCols = (byte) (cols - 2);
		innerRows = (byte) (rows - 2);
		if (shape != 3 && shape != 4) {
			cells = new byte[cols][rows];
			savedCells = new byte[cols][rows];
			// Var inicializadas a 0
			cellFlags = new byte[cols][rows];
			savedFlags = new byte[cols][rows];
			dirty = new boolean[cols][rows];
			clearCells();
		}
		
		// With closed borders the usable area loses the wall ring, and extra offsets shape
		// coordinates past the border (1) or past both border and wall (2).
		int ncols = innerCols - (allowConnToBorder ? 0 : 2);
		int nrows = innerRows - (allowConnToBorder ? 0 : 2);
		int extra = allowConnToBorder ? 1 : 2;
		switch (shape) {
			default :
				break;
			case 1 :
				// Diamond
				for (int row = 0; row < nrows / 2; ++row) {
					// Fills the four corners with mirrored runs of solid blocks, leaving a diamond
					// of free cells; off1 is how far each corner run reaches on that row.
					int off1 = Math.abs(row - (ncols - 1) / 2);
					for (int col = 0; col < off1; ++col) {
						cells[col + extra][row + extra] = 0b00000011;
						cells[ncols - col - 1 + extra][row + extra] = 0b00000011;
						cells[col + extra][nrows - row - 1 + extra] = 0b00000011;
						cells[ncols - col - 1 + extra][nrows - row - 1 + extra] = 0b00000011;
					}
				}
				break;
			case 2 :
				// Corner blocks around a central cross
				int x0 = ncols / 3;
				// Solid blocks fill the four corners around a central cross. x0 is bumped so the
				// remaining width splits evenly: ncols 12 gives x0 4 and corner blocks 4 wide.
				if ((ncols - x0) % 2 != 0) x0 += 1;
				int y0 = nrows / 3;
				if ((nrows - y0) % 2 != 0) y0 += 1;
				int x1 = (ncols - x0) / 2;
				int y1 = (nrows - y0) / 2;
				for (int col = 0; col < x1; ++col) {
					for (int row = 0; row < y1; ++row) {
						cells[col + extra][row + extra] = 0b00000011;
						cells[ncols - col + extra - 1][row + extra] = 0b00000011;
						cells[col + extra][nrows - row + extra - 1] = 0b00000011;
						cells[ncols - col + extra - 1][nrows - row + extra - 1] = 0b00000011;
					}
				}
				break;
			case 3 :
				// Random pulses
				int step = Math.abs(rng.next() % 4) + 2;
				// A grid of single solid blocks every step cells (2 to 5). The inner width is
				// rounded up to a multiple of step (ncols 11 with step 3 gives 12) and all arrays
				// are reallocated at the new size.
				byte vcols = (byte) (((ncols + step - 1) / step) * step);
				byte vrows = (byte) (((nrows + step - 1) / step) * step);
				innerCols = vcols;	// Hack it!
				if (!allowConnToBorder) {
					innerCols += 2;
					innerRows += 2;
				}
				cols = (byte) (innerCols + 2);
				rows = (byte) (innerRows + 2);
				cells = new byte[cols][rows];
				savedCells = new byte[cols][rows];
				// Var inicializadas a 0
				cellFlags = new byte[cols][rows];
				savedFlags = new byte[cols][rows];
				dirty = new boolean[cols][rows];
				clearCells();
				for (int col = 0; col < vcols; col += step) {
					for (int row = 0; row < vrows; row += step)
						cells[col + extra][row + extra] = 0b00000011;
				}
				break;
			case 4 :
				// Blocks
				step = 4;
				// Pairs of diagonal solid blocks on a 4-cell grid, with the same width rounding
				// and reallocation.
				vcols = (byte) (((ncols + step - 1) / step) * step);
				vrows = (byte) (((nrows + step - 1) / step) * step);
				innerCols = vcols;	// Hack it!
				if (allowConnToBorder) {
					innerCols += 2;
					innerRows += 2;
				}
				cols = (byte) (innerCols + 2);
				rows = (byte) (innerRows + 2);
				cells = new byte[cols][rows];
				savedCells = new byte[cols][rows];
				// Var inicializadas a 0
				cellFlags = new byte[cols][rows];
				savedFlags = new byte[cols][rows];
				dirty = new boolean[cols][rows];
				clearCells();
				for (int col = 0; col < vcols; col += step) {
					for (int row = 0; row < vrows; row += step) {
						cells[col + extra][row + extra] = 0b00000011;
						cells[col + extra + 2][row + extra + 2] = 0b00000011;
					}
				}
				break;
			case 5 :
				// Ellipse
				int bdrSize = ncols / 2;
				// Stepped runs of solid blocks along all four edges, shortening by two per ring
				// inward, which leaves a rounded free area; bdrSize is bumped so the runs centre
				// evenly.
				if ((ncols - bdrSize) % 2 != 0) bdrSize += 1;
				int off = (ncols - bdrSize) / 2;
				for (int i = 0; i < (bdrSize + 1) / 2; ++i) {
					for (int ij = 0; ij < bdrSize - i * 2; ++ij) {
						cells[ij + off + i + extra][i + extra] = 0b00000011;
						cells[ij + off + i + extra][nrows - 1 - i + extra] = 0b00000011;
						cells[i + extra][ij + off + i + extra] = 0b00000011;
						cells[ncols - 1 - i + extra][ij + off + i + extra] = 0b00000011;
					}
				}
				break;
			case 6 :
				// Central block
				int w2 = ncols / 2;
				// One centred solid rectangle about half the size of each side; w2 and h2 are
				// trimmed so the margins on both sides are equal.
				if ((ncols - w2) % 2 != 0) w2 -= 1;
				int h2 = nrows / 2;
				if ((nrows - h2) % 2 != 0) h2 -= 1;
				off = (ncols - w2) / 2;
				int off1 = (nrows - h2) / 2;
				for (int i = 0; i < w2; ++i) {
					for (int ij = 0; ij < h2; ++ij) {
						cells[i + off + extra][ij + off1 + extra] = 0b00000011;
					}
				}
				break;
			case 7 :
				// Obstacles
				if (allowConnToBorder) {
					// With open borders, one rng draw picks solid lines along either the top and
					// bottom inner rows or the left and right inner columns.
					if (rng.next() > 0) {
						for (int i = 1; i < cols - 1; ++i) {
							cells[i][1] = 0b00000011;
							cells[i][rows - 2] = 0b00000011;
						}
					} else {
						for (int i = 1; i < rows - 1; ++i) {
							cells[1][i] = 0b00000011;
							cells[cols - 2][i] = 0b00000011;
						}
					}
				}
				break;
		}
		// The wall on the first and last inner rows and columns keeps paths from wrapping around
		// the board.
		if (!allowConnToBorder) {
			for (int i = 1; i < cols - 1; ++i) {
				cells[i][1] = 0b00000011;
				cells[i][rows - 2] = 0b00000011;
			}
			for (int i = 1; i < rows - 1; ++i) {
				cells[1][i] = 0b00000011;
				cells[cols - 2][i] = 0b00000011;
			}
		}
		
		// Que espaço deixar nas margens
		int margin = 2;
		if (allowConnToBorder) margin = 2;
		else margin = 3;
		// Add starting block at some position
		int x = -1, y = -1;
		// Retries random spots until the cell and its four neighbours are free; the margin keeps x
		// ± 1 and y ± 1 inside the arrays.
		do {
			x = Math.abs(rng.next()) % (cols - margin * 2) + margin;
			y = Math.abs(rng.next()) % (rows - margin * 2) + margin;
		} while (cells[x][y] != 0 ||
				cells[x + 1][y] != 0 || cells[x - 1][y] != 0 ||
				cells[x][y + 1] != 0 || cells[x][y - 1] != 0);
		cells[x][y] = 0b00000011;
		boolean flag = false;
		// flag decides whether this path may run through existing single-segment pipes
		// (strongRotation in propagateConnection).
		if (Math.abs(rng.next() % 100) < branch)
			flag = true;
		// The source gets one outlet in a random direction, and the first path starts in the cell
		// beyond it.
		int rdir = Math.abs(rng.next()) % 4;
		switch (rdir) {
			case 0 :
				cells[x][y] |= 0b00000100;
				propagateFlow(x, y - 1, 0b1000, forwardBlocks, flag);
				break;
			case 1 :
				cells[x][y] |= 0b00001000;
				propagateFlow(x + 1, y, 0b0001, forwardBlocks, flag);
				break;
			case 2 :
				cells[x][y] |= 0b00010000;
				propagateFlow(x, y + 1, 0b0100, forwardBlocks, flag);
				break;
			case 3 :
				cells[x][y] |= 0b00100000;
				propagateFlow(x - 1, y, 0b0010, forwardBlocks, flag);
				break;
		}
		// Repeats until a whole round adds nothing: extend pipes into empty neighbours, then
		// regrow drains beside empty cells, then, as a last resort, add source outlets toward
		// empty cells.
		boolean mod = true;
		while (mod) {
			mod = false;
			// Connect singles
			boolean linked;
			do {
				linked = false;
				for (int col = 1; col < cols - 1; ++col) {
					for (int row = 1; row < rows - 1; ++row) {
						flag = false;
						if (Math.abs(rng.next() % 100) < branch)
							flag = true;
						// Connect left
						if (cells[col][row] == 0 && 
							(cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] & 0b00000011) == 1) {
							// The pipe left of the empty cell gains a segment on its right side,
							// left-right if it already touches its left side and up-right
							// otherwise. settleTile completes it, and a new path starts in the
							// empty cell moving right.
							if ((cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] & 0b00100100) != 0) {
								cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] |= 0b01000000;
							} else {
								cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] |= 0b00001000;
							}
							settleTile((col - 1 - 1 + innerCols) % innerCols + 1, row);
							propagateFlow(col, row, 0b0001, forwardBlocks, flag);	// Right
							linked = true;
						}
						// Right
						if (cells[col][row] == 0 && 
							(cells[(col + 1 - 1) % innerCols + 1][row] & 0b00000011) == 1) {
							if ((cells[(col + 1 - 1) % innerCols + 1][row] & 0b00011000) != 0) {
								cells[(col + 1 - 1) % innerCols + 1][row] |= 0b01000000;
							} else {
								cells[(col + 1 - 1) % innerCols + 1][row] |= 0b00000100;
							}
							settleTile((col + 1 - 1) % innerCols + 1, row);
							propagateFlow(col, row, 0b0010, forwardBlocks, flag);	// Left
							linked = true;
						}
						// Up
						if (cells[col][row] == 0 && 
							(cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 1) {
							if ((cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] & 0b00001100) != 0) {
								cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] |= 0b10000000;
							} else {
								cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] |= 0b00100000;
							}
							settleTile(col, (row - 1 - 1 + innerRows) % innerRows + 1);
							propagateFlow(col, row, 0b0100, forwardBlocks, flag);	// Down
							linked = true;
						}
						// Down
						if (cells[col][row] == 0 && 
							(cells[col][(row + 1 - 1) % innerRows + 1] & 0b00000011) == 1) {
							if ((cells[col][(row + 1 - 1) % innerRows + 1] & 0b00110000) != 0) {
								cells[col][(row + 1 - 1) % innerRows + 1] |= 0b10000000;
							} else {
								cells[col][(row + 1 - 1) % innerRows + 1] |= 0b00000100;
							}
							settleTile(col, (row + 1 - 1) % innerRows + 1);
							propagateFlow(col, row, 0b1000, forwardBlocks, flag);	// Up
							linked = true;
						}
					}
				}
			} while (linked);
			// Connect two neighbours
			boolean filled;
			do {
				filled = false;
				for (int col = 1; col < cols - 1; ++col) {
					for (int row = 1; row < rows - 1; ++row) {
						// An empty cell next to a drain lets that drain grow: a random adjacent
						// drain is removed, and a new path starts in its cell in the direction it
						// was first entered, now with room to continue.
						if (cells[col][row] != 0) continue;
						if ((cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 2 ||
							(cells[(col + 1 - 1) % innerCols + 1][row] & 0b00000011) == 2 ||
							(cells[col][(row + 1 - 1) % innerRows + 1] & 0b00000011) == 2 ||
							(cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] & 0b00000011) == 2) {
							mod = true;
						} else continue;
						// Fill neighbor
						int x2 = col, y2 = row;
						boolean flag2;
						// Retries random directions until one points at a drain; the test above
						// guarantees that at least one does.
						do {
							flag2 = false;
							rdir = Math.abs(rng.next()) % 4;
							switch (rdir) {
								case 0 :
									if ((cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 2) {
										y2 = (y2 - 1 - 1 + innerRows) % innerRows + 1;
										flag2 = true;
									}
									break;
								case 1 :
									if ((cells[(col + 1 - 1) % innerCols + 1][row] & 0b00000011) == 2) {
										x2 = (x2 + 1 - 1) % innerCols + 1;
										flag2 = true;
									}
									break;
								case 2 :
									if ((cells[col][(row + 1 - 1) % innerRows + 1] & 0b00000011) == 2) {
										y2 = (y2 + 1 - 1) % innerRows + 1;
										flag2 = true;
									}
									break;
								case 3 :
									if ((cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] & 0b00000011) == 2) {
										x2 = (x2 - 1 - 1 + innerCols) % innerCols + 1;
										flag2 = true;
									}
									break;
							}
						} while (!flag2);
						filled = true;
						flag = false;
						if (Math.abs(rng.next() % 100) < branch) flag = true;
						// Bits 2-3 hold the open side, so case 0 (open up) restarts moving down, 4
						// (right) moving left, 8 (down) moving up and 12 (left) moving right.
						switch ((cells[x2][y2] & 0b00001100)) {
							case 0 :
								cells[x2][y2] = 0;
								propagateFlow(x2, y2, 0b0100, forwardBlocks, flag);
								break;
							case 4 :
								cells[x2][y2] = 0;
								propagateFlow(x2, y2, 0b0010, forwardBlocks, flag);
								break;
							case 8 :
								cells[x2][y2] = 0;
								propagateFlow(x2, y2, 0b1000, forwardBlocks, flag);
								break;
							case 12 :
								cells[x2][y2] = 0;
								propagateFlow(x2, y2, 0b0001, forwardBlocks, flag);
								break;
						}
					}
				}
			} while (filled);
			// Last resource
			if (!mod) {
				// Check dangling pipes
				for (int col = 1; col < cols - 1; ++col) {
					// Runs only when both passes changed nothing: each inner source with at least
					// one outlet gains outlets toward empty neighbours and starts paths there.
					for (int row = 1; row < rows - 1; ++row) {
						if ((cells[col][row] & 0b00000011) != 3 ||
							(cells[col][row] & 0b00111100) == 0) continue;
						if (cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] == 0) {
							// Connect left
							cells[col][row] |= 0b00100000;
							propagateFlow(col - 1, row, 0b0010, forwardBlocks, flag);
							mod = true;
						}
						if (cells[(col + 1 - 1) % innerCols + 1][row] == 0) {
							// Connect right
							cells[col][row] |= 0b00001000;
							propagateFlow(col + 1, row, 0b0001, forwardBlocks, flag);
							mod = true;
						}
						if (cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] == 0) {
							// Connect up
							cells[col][row] |= 0b00000100;
							propagateFlow(col, row - 1, 0b1000, forwardBlocks, flag);
							mod = true;
						}
						if (cells[col][(row + 1 - 1) % innerRows + 1] == 0) {
							// Connect down
							cells[col][row] |= 0b00010000;
							propagateFlow(col, row + 1, 0b0100, forwardBlocks, flag);
							mod = true;
							break;
						}
					}
				}
			}
		}
		
		// Split pipe tiles surrounded by pipes into extra sources
		for (int i = 1; i < pulses; ++i) {
			// Stop when no tile qualifies any more
			boolean caseFound = false;
			// Before each of up to pulses - 1 splits, the scan checks that some pipe qualifies: a
			// pipe with four pipe neighbours where none of the five is a tile isFixedTile accepts.
			// Without one the loop ends, which keeps the random search below from running forever.
			for (int col = 1; col < cols - 1; ++col) {
				for (int row = 1; row < rows - 1; ++row) {
					if (!caseFound && (cells[col][row] & 0b00000011) == 1 && !isFixedTile(col, row) &&
						(cells[col][(row - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 1 &&
						(cells[(col + 1 - 1) % innerCols + 1][row] & 0b00000011) == 1 &&
						(cells[col][(row + 1 - 1) % innerRows + 1] & 0b00000011) == 1 &&
						(cells[(col - 1 - 1 + innerCols) % innerCols + 1][row] & 0b00000011) == 1 &&
						!isFixedTile(col, (row - 1 - 1 + innerRows) % innerRows + 1) &&
						!isFixedTile((col + 1 - 1) % innerCols + 1, row) &&
						!isFixedTile(col, (row + 1 - 1) % innerRows + 1) &&
						!isFixedTile((col - 1 - 1 + innerCols) % innerCols + 1, row))
						caseFound = true;
				}
			}
			if (!caseFound) break;
			// Search possible position
			boolean pass = false;
			int px = -1, py = -1;
			// Same test as the scan, applied at random positions so the split lands in a different
			// place each time.
			while (!pass) {
				px = Math.abs(rng.next() % (cols - 2)) + 1;
				py = Math.abs(rng.next() % (rows - 2)) + 1;
				byte tile;
				if ((tile = cells[px][py]) == 0 || (tile & 0b00000011) != 1 || isFixedTile(px, py)) continue;
				// bnds keeps the removed pipe's segments so each side can be handled after the
				// cell becomes a source.
				int bnds = tile & 0b11111100;
				if ((cells[px][(py - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) != 1 ||
					(cells[(px + 1 - 1) % innerCols + 1][py] & 0b00000011) != 1 ||
					(cells[px][(py + 1 - 1) % innerRows + 1] & 0b00000011) != 1 ||
					(cells[(px - 1 - 1 + innerCols) % innerCols + 1][py] & 0b00000011) != 1 ||
					isFixedTile(px, (py - 1 - 1 + innerRows) % innerRows + 1) ||
					isFixedTile((px + 1 - 1) % innerCols + 1, py) ||
					isFixedTile(px, (py + 1 - 1) % innerRows + 1) ||
					isFixedTile((px - 1 - 1 + innerCols) % innerCols + 1, py)) continue;
				pass = true;
				// Clear tile to see which sides are still fed
				cells[px][py] = 0;
				updateConnections(false);
				// Add side connections
				cells[px][py] = 3;
				// For each side the old pipe touched (the mask lists the segments on that side):
				// if flow does not arrive there from elsewhere, the new source gets an outlet. If
				// it does, that neighbour's segments toward this cell are cut, and a pipe left
				// empty becomes a drain through clearDeadEnd.
				if ((bnds & 0b10001100) != 0) {
					// Up and opposite
					if ((cellFlags[px][py] & 0b0001) == 0) {
						// Connect borders
						cells[px][py] |= 0b00000100;
					} else {
						// Disconnect from neighbour
						cells[px][(py - 1 - 1 + innerRows) % innerRows + 1] &= (~0b10110000) & 0xFF;
						// Check if need to clean
						if ((cells[px][(py - 1 - 1 + innerRows) % innerRows + 1] & 0b11111100) == 0)
							clearDeadEnd(px, (py - 1 - 1 + innerRows) % innerRows + 1);
					}
				}
				if ((bnds & 0b01011000) != 0) {
					// Right and opposite
					if ((cellFlags[px][py] & 0b0010) == 0) {
						// Connect borders
						cells[px][py] |= 0b00001000;
					} else {
						// Disconnect from neighbour
						cells[(px + 1 - 1) % innerCols + 1][py] &= (~0b01100100) & 0xFF;
						// Check if need to clean
						if ((cells[(px + 1 - 1) % innerCols + 1][py] & 0b11111100) == 0)
							clearDeadEnd((px + 1 - 1) % innerCols + 1, py);
					}
				}
				if ((bnds & 0b10110000) != 0) {
					// Down and opposite
					if ((cellFlags[px][py] & 0b0100) == 0) {
						// Connect borders
						cells[px][py] |= 0b00010000;
					} else {
						// Disconnect from neighbour
						cells[px][(py + 1 - 1) % innerRows + 1] &= (~0b10001100) & 0xFF;
						// Check if need to clean
						if ((cells[px][(py + 1 - 1) % innerRows + 1] & 0b11111100) == 0)
							clearDeadEnd(px, (py + 1 - 1) % innerRows + 1);
					}
				}
				if ((bnds & 0b01100100) != 0) {
					// Left and opposite
					if ((cellFlags[px][py] & 0b1000) == 0) {
						// Connect borders
						cells[px][py] |= 0b00100000;
					} else {
						// Disconnect from neighbour
						cells[(px - 1 - 1 + innerCols) % innerCols + 1][py] &= (~0b01011000) & 0xFF;
						// Check if need to clean
						if ((cells[(px - 1 - 1 + innerCols) % innerCols + 1][py] & 0b11111100) == 0)
							clearDeadEnd((px - 1 - 1 + innerCols) % innerCols + 1, py);
					}
				}
			}
		}
		
		// Remove unused solid blocks
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				// Only bare 3 values are removed; sources with outlets stay.
				if (cells[col][row] == 3) cells[col][row] = 0;
			}
		}
		// Drain variants are set once every drain exists, and countTiles refreshes the tile count
		// used for scoring.
		scrambleOrientations(rng);
		countTiles();
	}
	
	/**
	 * Picks 1 to 8 distinct values from 0 to 7 and writes them into bits 4-6 of the drains in
	 * row-major order. With mode true the index steps on every cell, so a drain's value depends on
	 * its position. With mode false it steps only on drains: values {5, 2} give the first drain 5,
	 * the second 2 and the third 5.
	 */
	public static void scrambleOrientations(Checksum rng) {
		// Random rotate all outlets
		int orientCount = Math.abs(rng.next()) % 8 + 1;
		int[] useOrient = new int[orientCount];
		for (int i = 0; i < useOrient.length; ++i) {
			int or;
			do {
				or = Math.abs(rng.next() % 8);
				for (int j = 0; j < i; ++j) {
					if (useOrient[j] == or) or = -1;
				}
			} while (or < 0);
			useOrient[i] = or;
		}
		boolean mode = rng.next() > 0;
		for (int row = 0, ind = 0; row < rows; ++row) {
			for (int col = 0; col < cols; ++col) {
				if ((cells[col][row] & 0b00000011) == 2) {
					// ~0b01110000 as an int keeps its high bits set, so the pulse bit 7 survives
					// the clear.
					cells[col][row] &= ~0b01110000;
					cells[col][row] |= useOrient[ind] << 4;
					if (!mode) ++ind;
				}
				if (mode) ++ind;
				if (ind >= useOrient.length) ind = 0;
			}
		}
	}
	
	/**
	 * Empties (x, y). If a neighbour still feeds it (a pipe segment or source outlet on the facing
	 * side), it puts a drain there facing the first such neighbour in the order up, right, down,
	 * left. propagateFlow with budget 0 on an empty cell always ends in a drain.
	 */
	private static void clearDeadEnd(int x, int y) {
		cells[x][y] = 0;
		if (((cells[x][(y - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 1 &&
			(cells[x][(y - 1 - 1 + innerRows) % innerRows + 1] & 0b10110000) != 0) ||
			((cells[x][(y - 1 - 1 + innerRows) % innerRows + 1] & 0b00000011) == 3 &&
			(cells[x][(y - 1 - 1 + innerRows) % innerRows + 1] & 0b00010000) != 0)) {
			propagateFlow(x, y, 0b0100, 0, false);
			return;
		}
		if (((cells[(x + 1 - 1) % innerCols + 1][y] & 0b00000011) == 1 &&
			(cells[(x + 1 - 1) % innerCols + 1][y] & 0b01100100) != 0) ||
			((cells[(x + 1 - 1) % innerCols + 1][y] & 0b00000011) == 3 &&
			(cells[(x + 1 - 1) % innerCols + 1][y] & 0b00100000) != 0)) {
			propagateFlow(x, y, 0b0010, 0, false);
			return;
		}
		if (((cells[x][(y + 1 - 1) % innerRows + 1] & 0b00000011) == 1 &&
			(cells[x][(y + 1 - 1) % innerRows + 1] & 0b10001100) != 0) ||
			((cells[x][(y + 1 - 1) % innerRows + 1] & 0b00000011) == 3 &&
			(cells[x][(y + 1 - 1) % innerRows + 1] & 0b00000100) != 0)) {
			propagateFlow(x, y, 0b1000, 0, false);
			return;
		}
		if (((cells[(x - 1 - 1 + innerCols) % innerCols + 1][y] & 0b00000011) == 1 &&
			(cells[(x - 1 - 1 + innerCols) % innerCols + 1][y] & 0b01011000) != 0) ||
			((cells[(x - 1 - 1 + innerCols) % innerCols + 1][y] & 0b00000011) == 3 &&
			(cells[(x - 1 - 1 + innerCols) % innerCols + 1][y] & 0b00001000) != 0)) {
			propagateFlow(x, y, 0b0001, 0, false);
			return;
		}
	}
	
	/**
	 * True for pipes holding exactly two segments that share no side: up-left with right-down,
	 * up-right with down-left, or left-right with up-down. A quarter turn maps the first two onto
	 * each other and the crossing onto itself.
	 */
	private static boolean isFixedTile(int x, int y) {
		int k = cells[x][y] & 0b11111100;
		if (k == 0b00010100 ||
			k == 0b00101000 ||
			k == 0b11000000) return true;
		return false;
	}
	
	/**
	 * Grows one random path from (x, y), entered moving in dir, with forwardBlocks more cells to
	 * use. The cell is marked solid while propagateConnection tests its sides, and the side it
	 * came from is skipped. If no side is open, or an empty cell has no budget left, the cell
	 * becomes a drain facing back and the call returns false. Otherwise a random open side gets
	 * its segment and pipe bits, settleTile completes the pipe, and the path continues next door.
	 * Outside the inner area the call returns true.
	 */
	private static boolean propagateFlow(int x, int y, int dir, int forwardBlocks, boolean strongRotation) {
		if (x <= 0 || y <= 0 || x >= cols - 1 || y >= rows - 1) return true;
		boolean []pass = new boolean[4];
		int cl = 0;
		if (forwardBlocks > 0 || cells[x][y] != 0) {
			// Direct connections
			byte ts = cells[x][y];
			cells[x][y] = 3;
			if (dir != 0b0100 && propagateConnection(x, (y - 1 - 1 + innerRows) % innerRows + 1, 0b1000, strongRotation)) {	// Up
				pass[0] = true;
				++cl;
			}
			if (dir != 0b0010 && propagateConnection((x + 1 - 1) % innerCols + 1, y, 0b0001, strongRotation)) {	// Right
				pass[1] = true;
				++cl;
			}
			if (dir != 0b1000 && propagateConnection(x, (y + 1 - 1) % innerRows + 1, 0b0100, strongRotation)) {	// Down
				pass[2] = true;
				++cl;
			}
			if (dir != 0b0001 && propagateConnection((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, strongRotation)) {	// Left
				pass[3] = true;
				++cl;
			}
			cells[x][y] = ts;
		}
		if (cl == 0) {
			// Stop here
			int r = 0;
			// The drain's open side faces where the flow came from: moving down means it entered
			// from above, so r is 0 (up); moving left gives 1 (right), moving up gives 2 (down)
			// and moving right gives 3 (left).
			switch (dir) {
				case 0b0001 :	// Right
					r = 3;
					break;
				case 0b0010 :	// Left
					r = 1;
					break;
				case 0b0100 :	// Down
					r = 0;
					break;
				case 0b1000 :	// Up
					r = 2;
					break;
			}
			cells[x][y] = (byte) (0b00000010 | (r << 2));
			return false;
		} else {
			// Continue through a random open side
			int w;
			do {
				w = Math.abs(rng.next()) % 4;
			} while (!pass[w]);
			switch (w) {
				case 0 :	// Up
					switch (dir) {
						case 0b0001 :	// Right
							// Each OR adds the segment between entry and exit side plus the pipe
							// type bit; entering from the left and leaving up gives 0b00000101,
							// the up-left segment. The empty cases are the side the path came
							// from, which was never marked open.
							cells[x][y] |= 0b00000101;
							break;
						case 0b0010 :	// Left
							cells[x][y] |= 0b00001001;
							break;
						case 0b1000 :	// Up
							cells[x][y] |= 0b10000001;
							break;
						case 0b0100 :	// Down
							break;
					}
					settleTile(x, y);
					propagateFlow(x, (y - 1 - 1 + innerRows) % innerRows + 1, 0b1000, forwardBlocks - 1, strongRotation);
					break;
				case 1 :	// Right
					switch (dir) {
						case 0b0001 :	// Right
							cells[x][y] |= 0b01000001;
							break;
						case 0b0010 :	// Left
							break;
						case 0b0100 :	// Down
							cells[x][y] |= 0b00001001;
							break;
						case 0b1000 :	// Up
							cells[x][y] |= 0b00010001;
							break;
					}
					settleTile(x, y);
					propagateFlow((x + 1 - 1) % innerCols + 1, y, 0b0001, forwardBlocks - 1, strongRotation);
					break;
				case 2 :	// Down
					switch (dir) {
						case 0b0001 :	// Right
							cells[x][y] |= 0b00100001;
							break;
						case 0b0010 :	// Left
							cells[x][y] |= 0b00010001;
							break;
						case 0b0100 :	// Down
							cells[x][y] |= 0b10000001;
							break;
						case 0b1000 :	// Up
							break;
					}
					settleTile(x, y);
					propagateFlow(x, (y + 1 - 1) % innerRows + 1, 0b0100, forwardBlocks - 1, strongRotation);
					break;
				case 3 :	// Left
					switch (dir) {
						case 0b0001 :	// Right
							break;
						case 0b0010 :	// Left
							cells[x][y] |= 0b01000001;
							break;
						case 0b0100 :	// Down
							cells[x][y] |= 0b00000101;
							break;
						case 0b1000 :	// Up
							cells[x][y] |= 0b00100001;
							break;
					}
					settleTile(x, y);
					propagateFlow((x - 1 - 1 + innerCols) % innerCols + 1, y, 0b0010, forwardBlocks - 1, strongRotation);
					break;
			}
			return true;
		}
	}
	
	/**
	 * Normalises a pipe after segments were added. A pipe with no segments becomes empty.
	 * Otherwise any segment implied by two others sharing a side is added until nothing changes:
	 * 0b00001101 (up-left and up-right) gains left-right and becomes 0b01001101. Other tile kinds
	 * and border cells are left alone.
	 */
	private static void settleTile(int x, int y) {
		if (x <= 0 || y <= 0 || x >= cols - 1 || y >= rows - 1) return;
		int k = cells[x][y] & 0xFF;
		boolean mod = true;
		if ((k & 0b00000011) == 1) {
			// If empty, remove
			if ((k & 0b11111100) == 0) {
				cells[x][y] = 0;
				return;
			}
			// Add implied segments until nothing changes
			while (mod) {
				mod = false;
				k &= 0b11111100;
				if ((k & 0b01000000) == 0 && ((k & 0b00001100) == 0b00001100 || ((k & 0b00110000) == 0b00110000))) {
					mod = true;
					k |= 0b01000000;
				}
				if ((k & 0b10000000) == 0 && ((k & 0b00011000) == 0b00011000 || ((k & 0b00100100) == 0b00100100))) {
					mod = true;
					k |= 0b10000000;
				}
				if ((k & 0b00001000) == 0 && ((k & 0b01000100) == 0b01000100 || ((k & 0b10010000) == 0b10010000))) {
					mod = true;
					k |= 0b00001000;
				}
				if ((k & 0b00000100) == 0 && ((k & 0b01001000) == 0b01001000 || ((k & 0b10100000) == 0b10100000))) {
					mod = true;
					k |= 0b00000100;
				}
				if ((k & 0b00010000) == 0 && ((k & 0b01100000) == 0b01100000 || ((k & 0b10001000) == 0b10001000))) {
					mod = true;
					k |= 0b00010000;
				}
				if ((k & 0b00100000) == 0 && ((k & 0b01010000) == 0b01010000 || ((k & 0b10000100) == 0b10000100))) {
					mod = true;
					k |= 0b00100000;
				}
				cells[x][y] = (byte) (k | 0b00000001);
			}
		}
	}
	
	/**
	 * Returns 0 when an error code is already set, or when either shadow disagrees, which also
	 * sets one. Otherwise it gives five points per tile counted twice minus moves, floored at 0:
	 * tileCount 30 with 45 moves gives (60 - 45) * 5 = 75, and with 70 moves gives 0.
	 */
	public static int computeScore() {
		if (GameState2.errorCode != 0) return 0;
		if (new Checksum(tileCount).next() != tileCountCheck ||
			new Checksum(moveCount).next() != moveCheck) {
			GameState2.errorCode = 19;
			return 0;
		}
		int r = (tileCount * 2 - moveCount) * 5;
		if (r < 0) r = 0;
		return r;
	}
	
	/**
	 * Writes one record to the SaveGame store: seed, sizes, cursor, view, moves, last move, inner
	 * cells column by column and the save counter. Each value is XORed with the next output of a
	 * Checksum seeded with 54321, and the trailing long is the product of (value + 1) over them.
	 * Refuses to save when an error code is set or a shadow mismatches. Flow flags and drain
	 * arrays are not stored.
	 */
	public static boolean saveGame() {
		if (GameState2.errorCode != 0) return false;
		if (new Checksum(GameState.seed).next() != GameState.seedCheck ||
			new Checksum(moveCount).next() != moveCheck) {
			GameState2.errorCode = 12;
			return false;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SaveGame", true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			long h = 54321;
			Checksum cs = new Checksum(h);
			// On odd saveCounter the seed slot carries only the mask, so reading it back gives 0,
			// and the hash factor is 1 to match.
			dos.writeInt(cs.next() ^ (GameState.saveCounter % 2 != 0 ? 0 : GameState.seed));
			h *= (GameState.saveCounter % 2 != 0 ? 1 : GameState.seed + 1);
			dos.writeByte(cs.next() ^ cols);
			h *= cols + 1;
			dos.writeByte(cs.next() ^ rows);
			h *= rows + 1;
			dos.writeInt(cs.next() ^ playerX);
			h *= playerX + 1;
			dos.writeInt(cs.next() ^ playerY);
			h *= playerY + 1;
			dos.writeInt(cs.next() ^ viewX);
			h *= viewX + 1;
			dos.writeInt(cs.next() ^ viewY);
			h *= viewY + 1;
			dos.writeInt(cs.next() ^ moveCount);
			h *= moveCount + 1;
			dos.writeByte(cs.next() ^ lastMoveX);
			h *= lastMoveX + 1;
			dos.writeByte(cs.next() ^ lastMoveY);
			h *= lastMoveY + 1;
			for (int col = 1; col < cols - 1; ++col) {
				for (int row = 1; row < rows - 1; ++row) {
					int k = cs.next();
					dos.writeByte(cells[col][row] ^ k);
					h *= (cells[col][row] & 0xFF) + 1;
				}
			}
			int k = cs.next();
			dos.writeInt(GameState.saveCounter ^ k);
			h *= GameState.saveCounter + 1;
			dos.writeLong(h);
			dos.flush();
			byte []data = bas.toByteArray();
			// Record 1 is overwritten when it exists, so the store holds a single save.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("Error saving game!");
			closeStore(rs);
		}
		return false;
	}
	
	/**
	 * Returns the first stored field (the seed slot written by saveGame) after checking the whole
	 * record's hash. Returns 0 when there is no record, the hash differs or reading fails. It
	 * walks every field in saveGame's order without changing any state.
	 */
	public static int readSavedMoves() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SaveGame", true);
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return 0;
			}
			byte []data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			long h = 54321;
			Checksum cs = new Checksum(h);
			int k = dis.readInt() ^ cs.next();
			h *= k + 1;
			// Sizes are read back as signed bytes, as in loadGame, and set how many cell bytes to
			// walk.
			int c = (byte) (dis.readByte() ^ cs.next());	// Cols
			h *= c + 1;
			int r = (byte) (dis.readByte() ^ cs.next());	// Rows
			h *= r + 1;
			h *= (dis.readInt() ^ cs.next()) + 1;	// PlayerX
			h *= (dis.readInt() ^ cs.next()) + 1;	// PlayerY
			h *= (dis.readInt() ^ cs.next()) + 1;	// ViewX
			h *= (dis.readInt() ^ cs.next()) + 1;	// ViewY
			h *= (dis.readInt() ^ cs.next()) + 1;	// MoveCount
			h *= (byte) (dis.readByte() ^ cs.next()) + 1;	// lastMoveX
			h *= (byte) (dis.readByte() ^ cs.next()) + 1;	// lastMoveY
			for (int col = 1; col < c - 1; ++col) {
				for (int row = 1; row < r - 1; ++row) {
					int v = dis.readByte() ^ cs.next();
					h *= (v & 0xFF) + 1;
				}
			}
			long h2 = h * ((dis.readInt() ^ cs.next()) + 1);	// SaveCounter
			long checkHash = dis.readLong();	// Compare hash!
			if (checkHash != h2)
				k = 0;
			dis.close();
			rs.closeRecordStore();
			return k;
		} catch (Exception e) {
			closeStore(rs);
			return 0;
		}
	}
	
	/**
	 * Restores a save written by saveGame, reading fields in the same order with the same
	 * keystream and rebuilding the arrays at the stored size. Fields take effect as they are read,
	 * so on a hash mismatch it returns false with state already replaced. On success it recounts
	 * tiles and recomputes the flow flags.
	 */
	public static boolean loadGame() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SaveGame", true);
			if (rs.getNumRecords() <= 0) {
				rs.closeRecordStore();
				return false;
			}
			byte []data = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			long h = 54321;
			Checksum cs = new Checksum(h);
			int k = dis.readInt() ^ cs.next();
			// Seed and shadow are set together so later checks in saveGame and startLevel agree.
			GameState.seedCheck = new Checksum(k).next();
			GameState.seed = k;
			h *= GameState.seed + 1;
			cols = (byte) (dis.readByte() ^ cs.next());	// Cols
			h *= cols + 1;
			rows = (byte) (dis.readByte() ^ cs.next());	// Rows
			h *= rows + 1;
			innerCols = (byte) (cols - 2);
			innerRows = (byte) (rows - 2);
			cells = new byte[cols][rows];
			savedCells = new byte[cols][rows];
			cellFlags = new byte[cols][rows];
			savedFlags = new byte[cols][rows];
			dirty = new boolean[cols][rows];
			playerX = dis.readInt() ^ cs.next();	// PlayerX
			h *= playerX + 1;
			playerY = dis.readInt() ^ cs.next();	// PlayerY
			h *= playerY + 1;
			player.setPosition(playerX, playerY);
			// setViewSize resets the view to the origin, so it must run before the stored
			// viewX/viewY are applied.
			setViewSize(ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight());
			viewX = dis.readInt() ^ cs.next();	// ViewX
			h *= viewX + 1;
			viewY = dis.readInt() ^ cs.next();	// ViewY
			h *= viewY + 1;
			targetViewX = viewX;
			targetViewY = viewY;
			moveCount = dis.readInt() ^ cs.next();
			moveCheck = new Checksum(moveCount).next();
			h *= moveCount + 1;
			lastMoveX = (byte) (dis.readByte() ^ cs.next());
			h *= lastMoveX + 1;
			lastMoveY = (byte) (dis.readByte() ^ cs.next());
			h *= lastMoveY + 1;
			for (int col = 1; col < cols - 1; ++col) {
				for (int row = 1; row < rows - 1; ++row) {
					cells[col][row] = (byte) (dis.readByte() ^ cs.next());
					h *= (cells[col][row] & 0xFF) + 1;
				}
			}
			GameState.saveCounter = dis.readInt() ^ cs.next();	// SaveCounter
			h *= GameState.saveCounter + 1;
			long checkHash = dis.readLong();	// Compare hash!
			if (checkHash != h) {
				dis.close();
				rs.closeRecordStore();
				return false;
			}
			countTiles();
			dis.close();
			rs.closeRecordStore();
			updateConnections(false);
			GameState.levelLoaded = true;
			return true;
		} catch (Exception e) {
			System.out.print("Error loading game!");
			closeStore(rs);
		}
		return false;
	}
	
	/**
	 * Writes score and then scores[0..score-1] to the SaveScore store, masked like the game save,
	 * with a (value + 1) product hash at the end. An error code or a score shadow mismatch skips
	 * the write but still returns true. A scoreHash mismatch sets an error code and writes only
	 * score and the hash. Returns false only when the store operation fails.
	 */
	public static boolean saveScore() {
		if (GameState2.errorCode != 0) return true;
		if (new Checksum(score).next() != scoreCheck) {
			GameState2.errorCode = 2;
			return true;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SaveScore", true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			long h = 543217;
			Checksum cs = new Checksum(h);
			dos.writeInt(cs.next() ^ score);
			h *= score + 1;	// Base + score
			if (scoreHash != scoreChecksum()) {
				GameState2.errorCode = -1;
			} else {
				for (int i = 0; i < score; ++i) {
					int k = cs.next();
					dos.writeShort(scores[i] ^ k);
					h *= scores[i] + 1;
				}
			}
			dos.writeLong(h);	// Integrity hash
			dos.flush();
			byte data[] = bas.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("Error saving score!");
			closeStore(rs);
		}
		return false;
	}
	
	/**
	 * Reads the score record back and zeroes the entries past score. A missing record, a hash
	 * mismatch or a read failure resets score, scores and both checks to the empty state. Returns
	 * true only for a record whose hash matches.
	 */
	public static boolean loadScore() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SaveScore", true);
			if (rs.getNumRecords() > 0) {
				byte []data = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				long h = 543217;
				Checksum cs = new Checksum(h);
				int k = dis.readInt() ^ cs.next();
				scoreCheck = new Checksum(k).next();
				score = k;
				h *= score + 1;
				for (int i = 0; i < 999; ++i) {
					if (i < score) {
						scores[i] = (short) (dis.readShort() ^ cs.next());
						h *= scores[i] + 1;
					} else {
						scores[i] = 0;
					}
				}
				// scoreHash is recomputed before the hash test and again after any reset, so it
				// matches the array held in memory.
				scoreHash = scoreChecksum();
				long checkHash = dis.readLong();
				if (checkHash != h) {
					scoreCheck = new Checksum(0).next();
					score = 0;
					scores = new short[999];
					scoreHash = scoreChecksum();
					dis.close();
					rs.closeRecordStore();
					return false;
				}
				dis.close();
				rs.closeRecordStore();
				return true;
			} else {
				scoreCheck = new Checksum(0).next();
				score = 0;
				scores = new short[999];
				scoreHash = scoreChecksum();
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.print("Error loading score!");
			closeStore(rs);
			scoreCheck = new Checksum(0).next();
			score = 0;
			scores = new short[999];
			scoreHash = scoreChecksum();
		}
		return false;
	}
	
	/**
	 * Closes a record store that a failed read or write left open; rs is null when opening failed.
	 */
	public static void closeStore(RecordStore rs) {
		// A null rs throws inside the try and is swallowed like any close failure, so error paths
		// never raise a second exception.
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * With start true, indexes the drains, gives each a first flash delay from one of seven
	 * seed-based patterns and recomputes flags. Later calls form a cycle. While pulseTimer runs,
	 * drains flash one tick every pulseModulus ticks. After that, each call advances a wave from
	 * every source outlet through propagateFlowStack, first darkening flags cell by cell, then
	 * relighting them. When a lighting wave changes nothing, 80 ticks of flashing begin again.
	 */
	public static void updatePulses(boolean start) {
		if (start) {
			// Init
			int c = 0;
			for (int row = 1; row < rows - 1; ++row) {
				for (int col = 1; col < cols - 1; ++col) {
					if ((cells[col][row] & 0b00000011) == 2)
						++c;
				}
			}
			drainCols = new byte[c];
			drainRows = new byte[c];
			drainTimers = new byte[c];
			c = 0;
			Checksum r = new Checksum(GameState.seed);
			// GameState.seed drives the pattern, so a given seed always pulses the same way. With
			// pattern 0 and pulseModulus 5, a drain at column 3, row 4 waits (7 % 5) + 1 = 3
			// ticks.
			int rm = Math.abs(r.next()) % 7;	// Random mode
			pulseModulus = Math.abs(r.next() % 10) + 5;
			for (int row = 1; row < rows - 1; ++row) {
				for (int col = 1; col < cols - 1; ++col) {
					if ((cells[col][row] & 0b00000011) == 2) {
						// Clears any pulse bit left over from before.
						cells[col][row] &= ~0b10000000;
						drainCols[c] = (byte) col;
						drainRows[c] = (byte) row;
						switch (rm) {
							case 0 :
								drainTimers[c] = (byte) (((col + row) % pulseModulus) + 1);
								break;
							case 1 :
								drainTimers[c] = (byte) (((col < row) ? col : row) % pulseModulus + 1);
								break;
							case 2 :
								drainTimers[c] = (byte) (col % pulseModulus + 1);
								break;
							case 3 :
								drainTimers[c] = (byte) (row % pulseModulus + 1);
								break;
							case 4 :
								drainTimers[c] = (byte) (((col < row) ? row : col) % pulseModulus + 1);
								break;
							case 5 :
								drainTimers[c] = (byte) ((col * row) % pulseModulus + 1);
								break;
							default :
								drainTimers[c] = (byte) (Math.abs(r.next() % pulseModulus) + 1);
								break;
						}
						++c;
					}
				}
			}
			pulseTimer = 0;
			pulseOn = true;
			updateConnections(false);
		} else {
			// A drain lights for one tick when its timer runs out and goes dark on the next;
			// drains with nothing to change are skipped without being marked dirty.
			if (pulseTimer > 0) {
				--pulseTimer;
				// Update drains
				for (int i = 0; i < drainCols.length; ++i) {
					// Check for new pulse
					if (--drainTimers[i] <= 0) {
						drainTimers[i] = (byte) pulseModulus;
						// Turn on pulse
						cells[drainCols[i]][drainRows[i]] |= 0b10000000;
					} else {
						if ((cells[drainCols[i]][drainRows[i]] & 0b10000000) != 0) {
							// Turn off pulse
							cells[drainCols[i]][drainRows[i]] &= ~0b10000000;
						} else {
							continue;
						}
					}
					dirty[drainCols[i]][drainRows[i]] = true;					
				}
				// Update all dirty tiles
				redrawDirtyCells();
			} else {
				if (pulseTimer == 0) {
					// Clear any pulse left on
					for (int i = 0; i < drainCols.length; ++i) {
						if ((cells[drainCols[i]][drainRows[i]] & 0b10000000) != 0) {
							cells[drainCols[i]][drainRows[i]] &= ~0b10000000;
							dirty[drainCols[i]][drainRows[i]] = true;
						}
					}
				}
				int cell;
				changed = false;
				for (int col = 1; col < cols - 1; ++col) {
					for (int row = 1; row < rows - 1; ++row) {
						// Each source outlet pushes the wave one cell further: propagateFlowStack
						// passes through cells already in the target state and alters only the
						// next cells.
						if (((cell = cells[col][row] & 0xFF) & 0b00000011) != 3) continue;
						cell &= 0b00111100;
						// Left
						if ((cell & 0b00100000) != 0) {
							// Connect
							propagateFlowStack((byte) ((col - 1 - 1 + innerCols) % innerCols + 1),
								(byte) (row),
								(byte) 0b0010, !pulseOn);
						}
						// Right
						if ((cell & 0b00001000) != 0) {
							// Connect
							propagateFlowStack((byte) ((col + 1 - 1) % innerCols + 1),
								(byte) (row),
								(byte) 0b0001, !pulseOn);
						}
						// Up
						if ((cell & 0b00000100) != 0) {
							// Connect
							propagateFlowStack((byte) (col),
								(byte) ((row - 1 - 1 + innerRows) % innerRows + 1),
								(byte) 0b1000, !pulseOn);
						}
						// Down
						if ((cell & 0b00010000) != 0) {
							// Connect
							propagateFlowStack((byte) (col),
								(byte) ((row + 1 - 1) % innerRows + 1),
								(byte) 0b0100, !pulseOn);
						}
					}
				}
				// A lighting pass that changed nothing means the whole network is lit, so the
				// flash phase starts.
				if (!pulseOn && !changed) pulseTimer = 4 * 20;
				// Toggle only when nothing changed
				pulseOn ^= !changed;
				redrawDirtyCells();
			}
		}
	}
	
	/**
	 * Counts inner cells that are not empty, not pipes with both straight segments and not sources
	 * open on all four sides, and stores the count with a fresh shadow. If the old count no longer
	 * matches its shadow, it sets an error code and zeroes the count instead.
	 */
	private static void countTiles() {
		if (new Checksum(tileCount).next() != tileCountCheck) {
			GameState2.errorCode = 17;
			tileCount = 0;
			return;
		}
		boolean mod = false;
		int c = 0;
		for (int col = 1; col < cols - 1; ++col) {
			for (int row = 1; row < rows - 1; ++row) {
				mod = false;
				if ((cells[col][row] & 0b00000011) == 0) mod = true;
				if ((cells[col][row] & 0b00000011) == 1) {
					// Skip fully crossed pipes
					if ((cells[col][row] & 0b01000000) != 0 &&
						(cells[col][row] & 0b10000000) != 0) mod = true;
				}
				if ((cells[col][row] & 0b00000011) == 3) {
					// Skip sources open on all sides
					if ((cells[col][row] & 0b00100000) != 0 &&
						(cells[col][row] & 0b00001000) != 0 &&
						(cells[col][row] & 0b00000100) != 0 &&
						(cells[col][row] & 0b00010000) != 0) mod = true;
				}
				if (!mod) ++c;
			}
		}
		tileCountCheck = new Checksum(c).next();
		tileCount = c;
	}
	
	/**
	 * XOR of Checksum(v).hash() over all 999 entries, so the order of entries does not affect the
	 * result.
	 */
	public static long scoreChecksum() {
		long r = 0;
		for (int i = 0; i < scores.length; ++i) r ^= new Checksum(scores[i]).hash();
		return r;
	}
	
	/**
	 * Iterative depth-first walk of flow entering (startCol, startRow) moving in startDir. Each
	 * visited cell flags its entry side, and a cell already flagged there ends the branch, which
	 * keeps loops finite. Only pipes continue: sides joined to the entry side by segments are
	 * flagged and lead on to their neighbours. A neighbour with flow already on the facing side,
	 * or a source with a facing outlet, sets conflict instead. Drains and empty cells keep just
	 * their entry flag.
	 */
	private static void settleFlowStack(byte startCol, byte startRow, byte startDir) {
		// Iterative walk; stackState holds the next side to visit (1 right, 2 down, 3 left, 4 done)
		stackCol[0] = startCol;
		stackRow[0] = startRow;
		stackDir[0] = startDir;
		stackState[0] = 0;
		int topIndex = 0;
		
		while (topIndex >= 0) {
			// All sides visited
			if (stackState[topIndex] == 4) {
				// Cascade out
				--topIndex;
				continue;
			}
			byte col = stackCol[topIndex];
			byte row = stackRow[topIndex];
			byte dir = stackDir[topIndex];
			// ENTRY CASE:
			if (stackState[topIndex] == 0) {
				// Out of bounds check
				if (col < 0 || col >= cols || row < 0 || row >= rows) {
					// Cascade out
					--topIndex;
					continue;
				}
				// Set flag of the entry side
				byte oldFlags = cellFlags[col][row];
				// dir is the travel direction, so the flag set is the opposite side: moving right
				// enters on the left (bit 3).
				switch (dir) {
					case 0b0001 :	// Right
						cellFlags[col][row] |= 0b1000;
						break;
					case 0b0010 :	// Left
						cellFlags[col][row] |= 0b0010;
						break;
					case 0b0100 :	// Down
						cellFlags[col][row] |= 0b0001;
						break;
					case 0b1000 :	// Up
						cellFlags[col][row] |= 0b0100;
						break;
				}
				// Already connected from this side
				if (cellFlags[col][row] == oldFlags) {
					// Cascade out
					--topIndex;
					continue;
				}
			}
			// Flags after entry
			if (stackState[topIndex] == 0) {
				// flagsA and flagsB are saved per stack entry because an entry resumed after a
				// child returns still needs to know which sides were new on its first visit.
				byte flagsA = (byte) (cellFlags[col][row] & 0xFF & 0b1111);
				stackFlagsA[topIndex] = flagsA;
			}
			byte flagsToCheckA = stackFlagsA[topIndex];
			// Only pipe tiles pass the flow on
			if (stackState[topIndex] == 0 && (cells[col][row] & 0b00000011) != 1) {
				// Cascade out
				--topIndex;
				continue;
			}
			// Sides linked to the entry side
			if (stackState[topIndex] == 0) {
				byte cellStore = (byte) (cells[col][row] & 0b11111100);
				// Segments touching the entry side light their far ends: entering from the left,
				// down-left lights down, up-left lights up and left-right lights right.
				switch (dir) {
					case 0b0001 :	// Right
						if ((cellStore & 0b00100000) != 0)
							cellFlags[col][row] |= 0b0100;
						if ((cellStore & 0b00000100) != 0)
							cellFlags[col][row] |= 0b0001;
						if ((cellStore & 0b01000000) != 0)
							cellFlags[col][row] |= 0b0010;
						break;
					case 0b0010 :	// Left
						if ((cellStore & 0b00010000) != 0)
							cellFlags[col][row] |= 0b0100;
						if ((cellStore & 0b00001000) != 0)
							cellFlags[col][row] |= 0b0001;
						if ((cellStore & 0b01000000) != 0)
							cellFlags[col][row] |= 0b1000;
						break;
					case 0b0100 :	// Down
						if ((cellStore & 0b00000100) != 0)
							cellFlags[col][row] |= 0b1000;
						if ((cellStore & 0b00001000) != 0)
							cellFlags[col][row] |= 0b0010;
						if ((cellStore & 0b10000000) != 0)
							cellFlags[col][row] |= 0b0100;
						break;
					case 0b1000 :	// Up
						if ((cellStore & 0b00100000) != 0)
							cellFlags[col][row] |= 0b1000;
						if ((cellStore & 0b00010000) != 0)
							cellFlags[col][row] |= 0b0010;
						if ((cellStore & 0b10000000) != 0)
							cellFlags[col][row] |= 0b0001;
						break;
				}
			}
			// Flags after linking
			if (stackState[topIndex] == 0) {
				byte flagsB = (byte) (cellFlags[col][row] & 0xFF & 0b1111);
				stackFlagsB[topIndex] = flagsB;
			}
			byte flagsToCheckB = stackFlagsB[topIndex];
			// Follow the newly flagged sides
			switch (stackState[topIndex]) {
				// The cases fall through on purpose. A fresh entry tries up, right, down and left
				// in turn, and an entry resumed after a child returns starts at the side stored in
				// stackState.
				case 0 :
					// Up
					if (dir != 0b0100 && ((flagsToCheckA ^ flagsToCheckB) & 0b0001) != 0) {
						byte nrow = (byte) ((row - 1 - 1 + innerRows) % innerRows + 1);
						// A neighbour already flagged on the facing side means flow meets flow
						// across this edge.
						if ((cellFlags[col][nrow] & 0xFF & 0b1111 & 0b0100) == 0) {
							if ((cells[col][nrow] & 0b00000011) != 3) {
								// Create new entry
								stackState[topIndex] = 1;
								++topIndex;
								stackCol[topIndex] = col;
								stackRow[topIndex] = nrow;
								stackDir[topIndex] = 0b1000;
								stackState[topIndex] = 0;
								continue;
							} else {
								// Source facing this side
								if ((cells[col][nrow] & 0b00010000) != 0) {
									conflict = true;
								}
							}
						} else {
							// Side conflict
							conflict = true;
						}
					}
				case 1 :
					// Right
					if (dir != 0b0010 && ((flagsToCheckA ^ flagsToCheckB) & 0b0010) != 0) {
						byte ncol = (byte) ((col + 1 - 1) % innerCols + 1);
						if ((cellFlags[ncol][row] & 0xFF & 0b1111 & 0b1000) == 0) {
							if ((cells[ncol][row] & 0b00000011) != 3) {
								// Create new entry
								stackState[topIndex] = 2;
								++topIndex;
								stackCol[topIndex] = ncol;
								stackRow[topIndex] = row;
								stackDir[topIndex] = 0b0001;
								stackState[topIndex] = 0;
								continue;
							} else {
								// Source facing this side
								if ((cells[ncol][row] & 0b00100000) != 0) {
									conflict = true;
								}
							}
						} else {
							// Side conflict
							conflict = true;
						}
					}
				case 2 :
					// Down
					if (dir != 0b1000 && ((flagsToCheckA ^ flagsToCheckB) & 0b0100) != 0) {
						byte nrow = (byte) ((row + 1 - 1) % innerRows + 1);
						if ((cellFlags[col][nrow] & 0xFF & 0b1111 & 0b0001) == 0) {
							if ((cells[col][nrow] & 0b00000011) != 3) {
								// Create new entry
								stackState[topIndex] = 3;
								++topIndex;
								stackCol[topIndex] = col;
								stackRow[topIndex] = nrow;
								stackDir[topIndex] = 0b0100;
								stackState[topIndex] = 0;
								continue;
							} else {
								// Source facing this side
								if ((cells[col][nrow] & 0b00000100) != 0) {
									conflict = true;
								}
							}
						} else {
							// Side conflict
							conflict = true;
						}
					}
				case 3 :
					// Left
					if (dir != 0b0001 && ((flagsToCheckA ^ flagsToCheckB) & 0b1000) != 0) {
						byte ncol = (byte) ((col - 1 - 1 + innerCols) % innerCols + 1);
						if ((cellFlags[ncol][row] & 0xFF & 0b1111 & 0b0010) == 0) {
							if ((cells[ncol][row] & 0b00000011) != 3) {
								// Create new entry
								stackState[topIndex] = 4;
								++topIndex;
								stackCol[topIndex] = ncol;
								stackRow[topIndex] = row;
								stackDir[topIndex] = 0b0010;
								stackState[topIndex] = 0;
								continue;
							} else {
								// Source facing this side
								if ((cells[ncol][row] & 0b00001000) != 0) {
									conflict = true;
								}
							}
						} else{
							// Side conflict
							conflict = true;
						}
					}
			}
			// Cascade out
			--topIndex;
		}
	}
	
	/**
	 * One step of the pulse wave from a source outlet, setting flags when turnOn is true and
	 * clearing them otherwise. At each cell the entry flag is changed first. If that changed
	 * something, the cell's linked sides change too and the branch stops, so the wave advances one
	 * cell per call. If nothing changed, the walk goes on through each linked side. Sources end a
	 * branch, and every altered cell sets changed and its dirty flag.
	 */
	private static void propagateFlowStack(byte startCol, byte startRow, byte startDir, boolean turnOn) {
		// Iterative walk; stackState holds the next branch to visit (3 done)
		stackCol[0] = startCol;
		stackRow[0] = startRow;
		stackDir[0] = startDir;
		stackState[0] = 0;
		int topIndex = 0;
		
		boolean mod = false;
		int cellStore;
		byte col, row, dir;
		
		while (topIndex >= 0) {
			// End node if reached EXIT cases
			if (stackState[topIndex] == 3) {
				// Cascade out
				--topIndex;
				continue;
			}
			col = stackCol[topIndex];
			row = stackRow[topIndex];
			dir = stackDir[topIndex];
			mod = false;
			// ENTRY CASE:
			if (stackState[topIndex] == 0) {
				// Out of bounds check
				if (col < 0 || col >= cols || row < 0 || row >= rows) {
					// Cascade out
					--topIndex;
					continue;
				}
				// Non-connectable filled blocks check
				if ((cells[col][row] & 0b00000011) == 3) {
					// Cascade out
					--topIndex;
					continue;
				}
				// Set flag
				byte oldFlags = cellFlags[col][row];
				switch (dir) {
					case 0b0001 :	// Right
						if (turnOn) cellFlags[col][row] |= 0b1000;	// Left
						else cellFlags[col][row] &= 0xFF & ~0b1000;	// Left
						break;
					case 0b0010 :	// Left
						if (turnOn) cellFlags[col][row] |= 0b0010;	// Right
						else cellFlags[col][row] &= 0xFF & ~0b0010;	// Right
						break;
					case 0b0100 :	// Down
						if (turnOn) cellFlags[col][row] |= 0b0001;	// Up
						else cellFlags[col][row] &= 0xFF & ~0b0001;	// Up
						break;
					case 0b1000 :	// Up
						if (turnOn) cellFlags[col][row] |= 0b0100;	// Down
						else cellFlags[col][row] &= 0xFF & ~0b0100;	// Down
						break;
				}
				// Update dirty, check flag diff
				mod = oldFlags != cellFlags[col][row];
				if (mod) {
					changed = true;
					dirty[col][row] = true;
				}
			}
			// Only pipe tiles pass the flow on
			if (stackState[topIndex] != 0 || (cells[col][row] & 0b00000011) == 1) {
				// Resumed entries skip the pipe test because only pipes ever push children.
				cellStore = cells[col][row] & 0xFF & 0b11111100;
				switch (dir) {
					case 0b0001 :	// Right
						// Entering from the left, down-left leads down, up-left leads up and
						// left-right leads right; stackState 1 to 3 records where to resume after
						// each child.
						switch (stackState[topIndex]) {
							case 0 :
								if ((cellStore & 0b00100000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0100;	// Down
										else cellFlags[col][row] &= 0xFF & ~0b0100;	// Down
									} else {
										stackState[topIndex] = 1;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row + 1 - 1) % innerRows + 1);
										stackDir[topIndex] = 0b0100;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 1 :
								if ((cellStore & 0b00000100) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0001;	// Up
										else cellFlags[col][row] &= 0xFF & ~0b0001;	// Up
									} else {
										stackState[topIndex] = 2;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row - 1 - 1 + innerRows) % innerRows + 1);
										stackDir[topIndex] = 0b1000;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 2 :
								if ((cellStore & 0b01000000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0010;	// Right
										else cellFlags[col][row] &= 0xFF & ~0b0010;	// Right
									} else {
										stackState[topIndex] = 3;
										++topIndex;
										stackCol[topIndex] = (byte) ((col + 1 - 1) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0001;
										stackState[topIndex] = 0;
										continue;
									}
								}
						}
						break;
					case 0b0010 :	// Left
						switch (stackState[topIndex]) {
							case 0 :
								if ((cellStore & 0b00010000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0100;	// Down
										else cellFlags[col][row] &= 0xFF & ~0b0100;	// Down
									} else {
										stackState[topIndex] = 1;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row + 1 - 1) % innerRows + 1);
										stackDir[topIndex] = 0b0100;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 1 :
								if ((cellStore & 0b00001000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0001;	// Up
										else cellFlags[col][row] &= 0xFF & ~0b0001;	// Up
									} else {
										stackState[topIndex] = 2;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row - 1 - 1 + innerRows) % innerRows + 1);
										stackDir[topIndex] = 0b1000;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 2 :
								if ((cellStore & 0b01000000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b1000;	// Left
										else cellFlags[col][row] &= 0xFF & ~0b1000;	// Left
									} else {
										stackState[topIndex] = 3;
										++topIndex;
										stackCol[topIndex] = (byte) ((col - 1 - 1 + innerCols) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0010;
										stackState[topIndex] = 0;
										continue;
									}
								}
						}
						break;
					case 0b0100 :	// Down
						switch (stackState[topIndex]) {
							case 0 :
								if ((cellStore & 0b00000100) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b1000;	// Left
										else cellFlags[col][row] &= 0xFF & ~0b1000;	// Left
									} else {
										stackState[topIndex] = 1;
										++topIndex;
										stackCol[topIndex] = (byte) ((col - 1 - 1 + innerCols) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0010;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 1 :
								if ((cellStore & 0b00001000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0010;	// Right
										else cellFlags[col][row] &= 0xFF & ~0b0010;	// Right
									} else {
										stackState[topIndex] = 2;
										++topIndex;
										stackCol[topIndex] = (byte) ((col + 1 - 1) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0001;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 2 :
								if ((cellStore & 0b10000000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0100;	// Down
										else cellFlags[col][row] &= 0xFF & ~0b0100;	// Down
									} else {
										stackState[topIndex] = 3;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row + 1 - 1) % innerRows + 1);
										stackDir[topIndex] = 0b0100;
										stackState[topIndex] = 0;
										continue;
									}
								}
						}
						break;
					case 0b1000 :	// Up
						switch (stackState[topIndex]) {
							case 0 :
								if ((cellStore & 0b00100000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b1000;	// Left
										else cellFlags[col][row] &= 0xFF & ~0b1000;	// Left
									} else {
										stackState[topIndex] = 1;
										++topIndex;
										stackCol[topIndex] = (byte) ((col - 1 - 1 + innerCols) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0010;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 1 :
								if ((cellStore & 0b00010000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0010;	// Right
										else cellFlags[col][row] &= 0xFF & ~0b0010;	// Right
									} else {
										stackState[topIndex] = 2;
										++topIndex;
										stackCol[topIndex] = (byte) ((col + 1 - 1) % innerCols + 1);
										stackRow[topIndex] = row;
										stackDir[topIndex] = 0b0001;
										stackState[topIndex] = 0;
										continue;
									}
								}
							case 2 :
								if ((cellStore & 0b10000000) != 0) {
									if (mod) {
										if (turnOn) cellFlags[col][row] |= 0b0001;	// Up
										else cellFlags[col][row] &= 0xFF & ~0b0001;	// Up
									} else {
										stackState[topIndex] = 3;
										++topIndex;
										stackCol[topIndex] = col;
										stackRow[topIndex] = (byte) ((row - 1 - 1 + innerRows) % innerRows + 1);
										stackDir[topIndex] = 0b1000;
										stackState[topIndex] = 0;
										continue;
									}
								}
						}
						break;
				}
			}
			// Cascade out
			--topIndex;
		}
	}
	
}
