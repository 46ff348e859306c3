/*
 * Shows a scrollable level-select map: a grid of numbered cells, one per level, ringed by a
 * one-cell border, where only cells whose level is at most PipeBoard.score + 1 are unlocked. init
 * sizes the grid from the score, puts the cursor on the newest unlocked cell and pushes the
 * screen; keyEvent and update move a target cell, and each paint glides the cursor sprite toward
 * it. Scrolling follows the cursor and uses two off-screen buffers, so most frames copy the old
 * image and draw only a newly exposed edge. All state is static and shared between the static
 * helpers and the single instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapScreen extends GameScreen {
  /**
   * Cells per row and per row count of the level grid, without the border ring; level L sits at
   * column (L-1) % columns + 1, row (L-1) / columns + 1.
   */
  private static int columns;
  private static int rows;
  /**
   * Grid size including the one-cell border on each side, so the border cells are column 0, column
   * gridWidth - 1, row 0 and row gridHeight - 1.
   */
  private static int gridWidth;
  private static int gridHeight;
  private static MapScreen instance = new MapScreen();
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static boolean upHeld;
  private static boolean downHeld;
  /**
   * Ticks left before a held direction key starts repeating; set to 8 on each direction press, and
   * once it reaches zero the move repeats every tick.
   */
  private static int repeatDelay;
  /**
   * Map-space pixel of the view's top-left corner.
   */
  public static int scrollX;
  public static int scrollY;
  private static int viewWidth;
  private static int viewHeight;
  /**
   * Buffer size: the view plus one tile on every side, so buffer pixel (0,0) is map pixel (scrollX
   * - tileWidth, scrollY - tileHeight).
   */
  private static int bufferWidth;
  private static int bufferHeight;
  /**
   * Which of the two buffers holds the current map image; scroll flips it.
   */
  private static int bufferIndex;
  private static Sprite cursor;
  /**
   * Map-space pixel position of the target cell, always a whole multiple of the tile size; the
   * cursor sprite glides toward it.
   */
  private static int targetX;
  private static int targetY;
  private static boolean infoVisible;
  public static boolean fullRedraw = false;
  /**
   * Y of the title text, starting at the screen height and rising 2 pixels per frame until it is a
   * font height above the top.
   */
  private static int titleY;

  private MapScreen() {
    super.stepDelay = 40;
  }

  public final void prepare() {
    ScreenManager.pauseScreens();
    // One tile row is kept back under the view for the info bar that drawMap draws at viewHeight.
    setViewSize(ScreenManager.getScreenWidth(), ScreenManager.getScreenHeight() - PipeBoard.tileHeight);
    redrawBuffer();
    titleY = GameScreen.screenHeight();
    instance.rightHint = 2;
    fullRedraw = true;
    ScreenManager.resumeScreens();
  }

  public final void invalidate() {
    fullRedraw = true;
  }

  public final void keyEvent(int key, boolean pressed) {
    if (pressed) {
      switch (key) {
        case 0:
          leftHeld = true;
          moveLeft();
          rightHeld = upHeld = downHeld = false;
          break;
        case 1:
          rightHeld = true;
          moveRight();
          leftHeld = upHeld = downHeld = false;
          break;
        case 2:
          upHeld = true;
          moveUp();
          leftHeld = rightHeld = downHeld = false;
          break;
        case 3:
          downHeld = true;
          moveDown();
          leftHeld = rightHeld = upHeld = false;
          break;
        default:
          switch (key) {
            case 4:
            case 7:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
              // level number of the cell under the cursor
              int column = targetX / PipeBoard.tileWidth;
              int row = targetY / PipeBoard.tileHeight;
              int level = column - 1 + ((row - 1) * columns) + 1;
              // A score that fails its checksum sets status 4 and picks no level.
              if ((new Checksum(PipeBoard.score)).next() != PipeBoard.scoreCheck) {
                GameState2.status = 4;
                return;
              }

              // Border cells and locked levels (level - 1 above the score) do nothing.
              if (column <= 0 || row <= 0 || column >= gridWidth - 1 || row >= gridHeight - 1 || level - 1 > PipeBoard.score) {
                return;
              }

              // Same level number as level, recomputed from the target.
              int selected = targetX / PipeBoard.tileWidth - 1 + ((targetY / PipeBoard.tileHeight - 1) * columns) + 1;
              // If the saved game belongs to this level and it loads, the level resumes from the
              // save; if loading fails, the level starts fresh through setLevel.
              if (PipeBoard.readSavedMoves() == selected) {
                if (PipeBoard.loadGame()) {
                  GameState.resetLevel();
                  return;
                }

                level = selected;
              }

              GameState.setLevel(level);
              return;
            case 8:
            case Canvas.KEY_POUND:
              GameFlow.showHelp();
              return;
            default:
              return;
          }
      }

      // Only direction presses get here; every other key returns above.
      repeatDelay = 8;
    } else {
      switch (key) {
        case 0:
          leftHeld = false;
          break;
        case 1:
          rightHeld = false;
          break;
        case 2:
          upHeld = false;
          break;
        case 3:
          downHeld = false;
          return;
      }
    }

  }

  public final void update() {
    // Key repeat waits until the sprite has reached the target cell, so held keys never move the
    // target faster than the glide.
    if (cursorArrived()) {
      --repeatDelay;
      if (repeatDelay <= 0) {
        if (leftHeld && !rightHeld) {
          moveLeft();
        } else if (rightHeld && !leftHeld) {
          moveRight();
        }

        if (upHeld && !downHeld) {
          moveUp();
        } else if (downHeld && !upHeld) {
          moveDown();
        }
      }
    }

    GameScreen.tick();
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    // The whole background is cleared while a full redraw is pending and on every frame while the
    // title is still moving.
    if (fullRedraw || titleY > -Fonts.hudFont.getHeight()) {
      graphics.setColor(4233236);
      graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
      fullRedraw = false;
    }

    drawMap(graphics, 0, 0);
  }

  public static void init() {
    ScreenManager.pauseScreens();
    // A failing score checksum marks status 5 but the map still opens.
    if ((new Checksum(PipeBoard.score)).next() != PipeBoard.scoreCheck) {
      GameState2.status = 5;
    }

    // smallest grid that holds every unlocked level
    for (columns = 5; columns < 33 && columns * columns < PipeBoard.score + 1; ++columns) {
    }

    // Rows then shrink while one row fewer would still fit score + 1 cells: with 7 columns, 6 rows
    // (42 cells) fit 41 but 5 rows (35) do not, so rows ends at 6; it never goes below 5.
    for (rows = columns; (rows - 1) * columns >= PipeBoard.score + 1 && rows > 5; --rows) {
    }

    // Above 999 cells the grid is fixed at 37 by 27, exactly 999 cells.
    if (columns * rows > 999) {
      columns = 37;
      rows = 27;
    }

    gridWidth = columns + 2;
    gridHeight = rows + 2;
    // The cursor starts on level score + 1, clamped to the last of the 999 cells; for score 40 and
    // 7 columns that is column 6, row 6.
    int lastLevel = PipeBoard.score;
    if (lastLevel >= 999) {
      lastLevel = 998;
    }

    targetX = ((lastLevel % columns) + 1) * PipeBoard.tileWidth;
    targetY = ((lastLevel / columns) + 1) * PipeBoard.tileHeight;
    // The sprite frame is two pixels larger than a tile, giving a one-pixel rim on each side.
    cursor = new Sprite(Images.cursorImage, PipeBoard.tileWidth + 2, PipeBoard.tileHeight + 2);
    cursor.setPosition(targetX, targetY);
    ScreenManager.pushScreen(instance);
    ScreenManager.resumeScreens();
  }

  /**
   * Both buffer graphics get a clip covering the whole enlarged buffer.
   */
  private static void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
    bufferWidth = viewWidth + 2 * PipeBoard.tileWidth;
    bufferHeight = viewHeight + 2 * PipeBoard.tileHeight;
    ScreenManager.graphicsBuffers[0].setClip(0, 0, bufferWidth, bufferHeight);
    ScreenManager.graphicsBuffers[1].setClip(0, 0, bufferWidth, bufferHeight);
  }

  /**
   * Sets the left soft key hint to 0 when the target is an unlocked level cell and to -1
   * otherwise, using the same test as keyEvent's selection.
   */
  private static void updateSelection() {
    int column = targetX / PipeBoard.tileWidth;
    int row = targetY / PipeBoard.tileHeight;
    int level = column - 1 + ((row - 1) * columns) + 1;
    if (column > 0 && row > 0 && column < gridWidth - 1 && row < gridHeight - 1 && level - 1 <= PipeBoard.score) {
      instance.leftHint = 0;
    } else {
      instance.leftHint = -1;
    }
  }

  /**
   * Steps one column left with wraparound inside columns 1..columns, never onto the border; with 7
   * columns and 16-pixel tiles, targetX 16 gives (16 - 32 + 112) % 112 + 16 = 112, column 7.
   */
  private static void moveLeft() {
    targetX = (targetX - PipeBoard.tileWidth + (columns * PipeBoard.tileWidth) - PipeBoard.tileWidth) % (columns * PipeBoard.tileWidth) + PipeBoard.tileWidth;
    infoVisible = true;
    updateSelection();
  }

  /**
   * Steps one column right with wraparound: column c maps to (c % columns) + 1, so the last column
   * returns to column 1.
   */
  private static void moveRight() {
    targetX = (targetX + PipeBoard.tileWidth - PipeBoard.tileWidth) % (columns * PipeBoard.tileWidth) + PipeBoard.tileWidth;
    infoVisible = true;
    updateSelection();
  }

  /**
   * Same wraparound as moveLeft, over rows 1..rows.
   */
  private static void moveUp() {
    targetY = (targetY - PipeBoard.tileHeight + (rows * PipeBoard.tileHeight) - PipeBoard.tileHeight) % (rows * PipeBoard.tileHeight) + PipeBoard.tileHeight;
    infoVisible = true;
    updateSelection();
  }

  /**
   * Same wraparound as moveRight, over rows 1..rows.
   */
  private static void moveDown() {
    targetY = (targetY + PipeBoard.tileHeight - PipeBoard.tileHeight) % (rows * PipeBoard.tileHeight) + PipeBoard.tileHeight;
    infoVisible = true;
    updateSelection();
  }

  private static boolean cursorArrived() {
    return (cursor.getX() == targetX && cursor.getY() == targetY);
  }

  /**
   * Moves the view by (dx, dy) and updates the off-screen map image; does nothing until
   * setViewSize has given the view a size.
   */
  private static void scroll(int dx, int dy) {
    if (viewWidth == 0 || viewHeight == 0 || dx == 0 && dy == 0) {
      return;
    }

    scrollX += dx;
    scrollY += dy;
    // A jump larger than one tile redraws the whole buffer; drawMap clamps its steps to one tile,
    // so it always takes the incremental path below.
    if (Math.abs(dx) > PipeBoard.tileWidth || Math.abs(dy) > PipeBoard.tileHeight) {
      redrawBuffer();
      return;
    }

    // shift the other buffer into this one and draw only the uncovered edge
    bufferIndex = 1 - bufferIndex;
    // The other buffer's image is drawn into the newly current buffer shifted by the scroll
    // amount, reusing every pixel still in view.
    ScreenManager.graphicsBuffers[bufferIndex].drawImage(ScreenManager.images[1 - bufferIndex], -dx, -dy, Graphics.TOP | Graphics.LEFT);
    // A new column or row is drawn only when the moved edge crosses a tile boundary; otherwise the
    // one-tile margin already holds it.
    if (dx < 0 && (scrollX - dx) / PipeBoard.tileWidth != scrollX / PipeBoard.tileWidth) {
      drawCells(ScreenManager.graphicsBuffers[bufferIndex], PipeBoard.tileWidth, 0, scrollX, scrollY - PipeBoard.tileHeight, 1, viewHeight + PipeBoard.tileHeight * 2);
    }

    if (dx > 0 && (scrollX + viewWidth - dx) / PipeBoard.tileWidth != (scrollX + viewWidth) / PipeBoard.tileWidth) {
      drawCells(ScreenManager.graphicsBuffers[bufferIndex], viewWidth + PipeBoard.tileWidth, 0, scrollX + viewWidth, scrollY - PipeBoard.tileHeight, 1, viewHeight + PipeBoard.tileHeight * 2);
    }

    if (dy < 0 && (scrollY - dy) / PipeBoard.tileHeight != scrollY / PipeBoard.tileHeight) {
      drawCells(ScreenManager.graphicsBuffers[bufferIndex], 0, PipeBoard.tileHeight, scrollX - PipeBoard.tileWidth, scrollY, viewWidth + PipeBoard.tileWidth * 2, 1);
    }

    if (dy > 0 && (scrollY + viewHeight - dy) / PipeBoard.tileHeight != (scrollY + viewHeight) / PipeBoard.tileHeight) {
      drawCells(ScreenManager.graphicsBuffers[bufferIndex], 0, viewHeight + PipeBoard.tileHeight, scrollX - PipeBoard.tileWidth, scrollY + viewHeight, viewWidth + PipeBoard.tileWidth * 2, 1);
    }

  }

  /**
   * Redraws the entire buffer, margins included, from the current scroll position.
   */
  private static void redrawBuffer() {
    ScreenManager.graphicsBuffers[bufferIndex].setClip(0, 0, bufferWidth, bufferHeight);
    ScreenManager.graphicsBuffers[1 - bufferIndex].setClip(0, 0, bufferWidth, bufferHeight);
    drawCells(ScreenManager.graphicsBuffers[bufferIndex], 0, 0, scrollX - PipeBoard.tileWidth, scrollY - PipeBoard.tileHeight, viewWidth + PipeBoard.tileWidth * 2, viewHeight + PipeBoard.tileHeight * 2);
    infoVisible = true;
  }

  /**
   * Draws every cell overlapping the map-space rectangle (left, top, width, height) so that the
   * rectangle's corner lands at (destX, destY) in the target graphics.
   */
  private static void drawCells(Graphics graphics, int destX, int destY, int left, int top, int width, int height) {
    // Inclusive pixel bounds turned into an inclusive cell range; negative starts truncate toward
    // zero and are then clamped into the grid.
    int right = (left + width) - 1;
    int bottom = (top + height) - 1;
    int firstColumn = left / PipeBoard.tileWidth;
    int firstRow = top / PipeBoard.tileHeight;
    int lastColumn = right / PipeBoard.tileWidth;
    int lastRow = bottom / PipeBoard.tileHeight;
    if (firstColumn < 0) {
      firstColumn = 0;
    }

    if (firstRow < 0) {
      firstRow = 0;
    }

    if (lastColumn >= gridWidth) {
      lastColumn = gridWidth - 1;
    }

    if (lastRow >= gridHeight) {
      lastRow = gridHeight - 1;
    }

    // After this shift, destX + column * tileWidth places each cell relative to the rectangle's
    // origin.
    destX -= left;
    destY -= top;

    for (int column = firstColumn; column <= lastColumn; ++column) {
      for (int row = firstRow; row <= lastRow; ++row) {
        drawCell(graphics, column, row, destX + (column * PipeBoard.tileWidth), destY + (row * PipeBoard.tileHeight));
      }
    }

  }

  private static void drawMap(Graphics graphics, int x, int y) {
    // glide the cursor towards its target cell
    if (cursor.getX() > targetX) {
      int stepX = targetX - cursor.getX();
      if (-stepX <= PipeBoard.tileWidth && -stepX >= PipeBoard.tileWidth / 4) {
        stepX = -PipeBoard.tileWidth;
      }

      if ((stepX /= 4) == 0) {
        stepX = -1;
      }

      cursor.move(stepX, 0);
    } else if (cursor.getX() < targetX) {
      int stepX = targetX - cursor.getX();
      if (stepX <= PipeBoard.tileWidth && stepX >= PipeBoard.tileWidth / 4) {
        stepX = PipeBoard.tileWidth;
      }

      if ((stepX /= 4) == 0) {
        stepX = 1;
      }

      cursor.move(stepX, 0);
    }

    if (cursor.getY() > targetY) {
      int stepY = targetY - cursor.getY();
      if (-stepY <= PipeBoard.tileHeight && -stepY >= PipeBoard.tileHeight / 4) {
        stepY = -PipeBoard.tileHeight;
      }

      if ((stepY /= 4) == 0) {
        stepY = -1;
      }

      cursor.move(0, stepY);
    } else if (cursor.getY() < targetY) {
      int stepY = targetY - cursor.getY();
      if (stepY <= PipeBoard.tileHeight && stepY >= PipeBoard.tileHeight / 4) {
        stepY = PipeBoard.tileHeight;
      }

      if ((stepY /= 4) == 0) {
        stepY = 1;
      }

      cursor.move(0, stepY);
    }

    // keep the cursor inside the visible part of the map
    if (viewWidth < gridWidth * PipeBoard.tileWidth) {
      if (cursor.getX() - PipeBoard.tileWidth < scrollX) {
        int dx = cursor.getX() - PipeBoard.tileWidth - scrollX;
        if (dx < -PipeBoard.tileWidth) {
          dx = -PipeBoard.tileWidth;
        }

        scroll(dx, 0);
      }

      if (cursor.getX() + PipeBoard.tileWidth * 2 > scrollX + viewWidth) {
        int dx = cursor.getX() + PipeBoard.tileWidth * 2 - (scrollX + viewWidth);
        if (dx > PipeBoard.tileWidth) {
          dx = PipeBoard.tileWidth;
        }

        scroll(dx, 0);
      }
    }

    if (viewHeight < gridHeight * PipeBoard.tileHeight) {
      if (cursor.getY() - PipeBoard.tileHeight < scrollY) {
        int dy = cursor.getY() - PipeBoard.tileHeight - scrollY;
        if (dy < -PipeBoard.tileHeight) {
          dy = -PipeBoard.tileHeight;
        }

        scroll(0, dy);
      }

      if (cursor.getY() + PipeBoard.tileHeight * 2 > scrollY + viewHeight) {
        int dy = cursor.getY() + PipeBoard.tileHeight * 2 - (scrollY + viewHeight);
        if (dy > PipeBoard.tileHeight) {
          dy = PipeBoard.tileHeight;
        }

        scroll(0, dy);
      }
    }

    // A map smaller than the view is centred and clipped to its own size.
    int clipWidth = viewWidth;
    int clipHeight = viewHeight;
    if (viewWidth > gridWidth * PipeBoard.tileWidth) {
      x += (viewWidth - gridWidth * PipeBoard.tileWidth) / 2;
      clipWidth = gridWidth * PipeBoard.tileWidth;
    }

    if (viewHeight > gridHeight * PipeBoard.tileHeight) {
      y += (viewHeight - gridHeight * PipeBoard.tileHeight) / 2;
      clipHeight = gridHeight * PipeBoard.tileHeight;
    }

    graphics.clipRect(x, y, clipWidth, clipHeight);
    // The buffer carries a one-tile margin, so it is drawn one tile up and left of the view
    // origin.
    graphics.drawImage(ScreenManager.images[bufferIndex], x - PipeBoard.tileWidth, y - PipeBoard.tileHeight, 0);
    // The sprite is held in map coordinates; it is shifted into screen coordinates for painting,
    // the extra pixel centring its rim on the cell, then shifted back.
    cursor.move(x - scrollX - 1, y - scrollY - 1);
    cursor.paint(graphics);
    cursor.nextFrame();
    cursor.move(-x + scrollX + 1, -y + scrollY + 1);
    // scroll bars on all four edges
    if (GameFlow.settings.getInt(GameFlow.settings.key(11)) >= 0) {
      graphics.setClip(0, 0, viewWidth, viewHeight);
      graphics.setColor(24576);
      graphics.fillRect(1, 1, viewWidth - 2, PipeBoard.hudBorder - 2);
      graphics.fillRect(1, viewHeight - PipeBoard.hudBorder + 1, viewWidth - 2, PipeBoard.hudBorder - 2);
      graphics.fillRect(1, 1, PipeBoard.hudBorder - 2, viewHeight - 2);
      graphics.fillRect(viewWidth - PipeBoard.hudBorder + 1, 1, PipeBoard.hudBorder - 2, viewHeight - 2);
      graphics.setColor(4233236);
      graphics.drawRect(0, 0, viewWidth - 1, PipeBoard.hudBorder - 1);
      graphics.drawRect(0, viewHeight - PipeBoard.hudBorder, viewWidth - 1, PipeBoard.hudBorder - 1);
      graphics.drawRect(0, 0, PipeBoard.hudBorder - 1, viewHeight - 1);
      graphics.drawRect(viewWidth - PipeBoard.hudBorder, 0, PipeBoard.hudBorder - 1, viewHeight - 1);
      // Thumb length is the visible fraction of the track and its position is rounded up. With
      // view 160, border 8 and map 320 wide: track 144, thumb 160 * 144 / 320 = 72, range 160, and
      // scrollX 80 gives (72 * 80 + 159) / 160 = 36.
      int trackWidth = viewWidth - PipeBoard.hudBorder * 2;
      int trackHeight = viewHeight - PipeBoard.hudBorder * 2;
      int thumbX = 0;
      int thumbWidth = 0;
      int thumbY = 0;
      int thumbHeight = 0;
      // When the map fits the view, the thumb fills the whole track.
      if (gridWidth * PipeBoard.tileWidth <= viewWidth) {
        thumbX = 0;
        thumbWidth = trackWidth;
      } else {
        thumbWidth = viewWidth * trackWidth / (gridWidth * PipeBoard.tileWidth);
        int rangeX = gridWidth * PipeBoard.tileWidth - viewWidth;
        thumbX = ((trackWidth - thumbWidth) * scrollX + rangeX - 1) / rangeX;
      }

      if (gridHeight * PipeBoard.tileHeight <= viewHeight) {
        thumbY = 0;
        thumbHeight = trackHeight;
      } else {
        thumbHeight = viewHeight * trackHeight / (gridHeight * PipeBoard.tileHeight);
        int rangeY = gridHeight * PipeBoard.tileHeight - viewHeight;
        thumbY = ((trackHeight - thumbHeight) * scrollY + rangeY - 1) / rangeY;
      }

      graphics.setColor(12648384);
      // The top and bottom bars share thumbX; the left and right bars share thumbY.
      graphics.fillRect(PipeBoard.hudBorder + thumbX + 1, 1, thumbWidth - 2, PipeBoard.hudBorder - 2);
      graphics.fillRect(PipeBoard.hudBorder + thumbX + 1, viewHeight - PipeBoard.hudBorder + 1, thumbWidth - 2, PipeBoard.hudBorder - 2);
      graphics.fillRect(1, PipeBoard.hudBorder + thumbY + 1, PipeBoard.hudBorder - 2, thumbHeight - 2);
      graphics.fillRect(viewWidth - PipeBoard.hudBorder + 1, PipeBoard.hudBorder + thumbY + 1, PipeBoard.hudBorder - 2, thumbHeight - 2);
      graphics.setColor(24576);
      graphics.drawRect(PipeBoard.hudBorder + thumbX, 0, thumbWidth - 1, PipeBoard.hudBorder - 1);
      graphics.drawRect(PipeBoard.hudBorder + thumbX, viewHeight - PipeBoard.hudBorder, thumbWidth - 1, PipeBoard.hudBorder - 1);
      graphics.drawRect(0, PipeBoard.hudBorder + thumbY, PipeBoard.hudBorder - 1, thumbHeight - 1);
      graphics.drawRect(viewWidth - PipeBoard.hudBorder, PipeBoard.hudBorder + thumbY, PipeBoard.hudBorder - 1, thumbHeight - 1);
    }

    // The info bar under the view shows the target level's score, or a fixed text for border and
    // locked cells.
    if (infoVisible) {
      graphics.setClip(0, 0, GameMIDlet.SCREEN_WIDTH, GameMIDlet.SCREEN_HEIGHT);
      graphics.setColor(6864);
      graphics.fillRect(0, viewHeight, viewWidth, PipeBoard.tileHeight);
      int column = targetX / PipeBoard.tileWidth;
      int row = targetY / PipeBoard.tileHeight;
      int level = column - 1 + ((row - 1) * columns) + 1;
      String info;
      if (column > 0 && row > 0 && column < gridWidth - 1 && row < gridHeight - 1 && level - 1 <= PipeBoard.score) {
        info = Strings.entries[20] + " " + PipeBoard.scores[level - 1];
      } else {
        info = "НЕДОСТУПНО";
      }

      Fonts.hudFont.drawString(graphics, (viewWidth - Fonts.hudFont.stringWidth(info)) / 2, viewHeight + (PipeBoard.tileHeight - Fonts.hudFont.getHeight()) / 2, info);
    }

    if (titleY > -Fonts.hudFont.getHeight()) {
      String title = Strings.entries[45];
      Fonts.hudFont.drawString(graphics, (viewWidth - Fonts.hudFont.stringWidth(title)) / 2, titleY, title);
      titleY -= 2;
    }

  }

  /**
   * Border cells use tile 0, unlocked levels tile 1 and locked levels tile 23; only unlocked
   * levels get their number printed centred in the cell.
   */
  private static void drawCell(Graphics graphics, int column, int row, int x, int y) {
    int tile = 0;
    int level = column - 1 + ((row - 1) * columns) + 1;
    if (column > 0 && row > 0 && column < gridWidth - 1 && row < gridHeight - 1) {
      tile = level - 1 <= PipeBoard.score ? 1 : 23;
    }

    TileRenderer.drawTile(x, y, tile, PipeBoard.tileWidth, PipeBoard.tileHeight, Images.tileImage, graphics, true);
    if (column > 0 && row > 0 && column < gridWidth - 1 && row < gridHeight - 1 && tile == 1) {
      String label = level + "";
      Fonts.cellFont.drawString(graphics, x + (PipeBoard.tileWidth - Fonts.cellFont.stringWidth(label)) / 2, y + (PipeBoard.tileHeight - Fonts.cellFont.getHeight()) / 2, label);
    }

  }
}
