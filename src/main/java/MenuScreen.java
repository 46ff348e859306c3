/*
 * Shows the screen after a level, whose body text is drawn into buffer 0 once by prepare and
 * copied to the display by each paint with the animated background over it. The parity of
 * GameState.phase and whether GameState2.status is zero select the keys' actions, the soft key
 * hints switchScreen sets and the footer text. An odd phase lets the main key go on to the next
 * level. With an even phase, a nonzero status sends the main key to a platform request and the
 * info screen, and a zero status sends it to BoardScreen.start.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends GameScreen {
  private static MenuScreen instance = new MenuScreen();
  private static int textTop;
  private static String[] footerLines;

  private MenuScreen() {
    super.stepDelay = 40;
  }

  public final void keyEvent(int key, boolean pressed) {
    if (pressed) {
      switch (key) {
        case 4:
        case 7:
        case Canvas.KEY_STAR:
          // An odd phase takes priority over the status check.
          if (GameState.phase % 2 != 0) {
            GameState.setLevel(GameState.level + 1);
            return;
          }

          if (GameState2.status != 0) {
            try {
              ((MIDlet) GameMIDlet.midlet).platformRequest(Strings.entries[52]);
            } catch (Exception ignored) {
            }

            GameFlow.showInfo();
          } else {
            BoardScreen.start();
          }
          break;
        case 8:
        case Canvas.KEY_POUND:
          // The second key goes on to the next level only in the even, zero-status case.
          if (GameState.phase % 2 == 0 && GameState2.status == 0) {
            GameState.setLevel(GameState.level + 1);
          }
      }

    }
  }

  public final void update() {
    GameScreen.tick();
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    graphics.drawImage(ScreenManager.images[0], 0, 0, 0);
    Background.paint(graphics, 0, 0);
  }

  public final void prepare() {
    // integrity check against the MIDlet-Vendor property
    if (PipeBoard.score > 20 && Math.abs((new Checksum()).next()) % 2 == 0 && ((MIDlet) GameMIDlet.midlet).getAppProperty("MIDlet-Vendor").hashCode() != -608906095) {
      GameState2.status = -126553;
    }

    if (GameState.phase % 2 == 0 && GameState2.status != 0) {
      ScreenManager.graphicsBuffers[0].setColor(8586574);
    } else {
      ScreenManager.graphicsBuffers[0].setColor(347779);
    }

    ScreenManager.graphicsBuffers[0].setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    ScreenManager.graphicsBuffers[0].fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    String[] lines = new String[9];
    lines[0] = Strings.entries[18] + " " + GameState.level;
    lines[1] = "";
    lines[2] = Strings.entries[19] + " " + PipeBoard.computeScore();
    lines[3] = Strings.entries[20] + " " + PipeBoard.scores[GameState.level - 1];
    lines[4] = "-----------------";
    // Sums the stored scores of the first PipeBoard.score levels.
    int total = 0;

    for (int i = 0; i < PipeBoard.score; ++i) {
      total += PipeBoard.scores[i];
    }

    lines[5] = Strings.entries[21] + " " + total;
    lines[6] = "";
    lines[7] = "";
    lines[8] = "";
    // textTop centres all nine line slots vertically.
    textTop = (GameScreen.screenHeight() - Fonts.menuFont.getHeight() * lines.length) / 2;

    for (int i = 0; i < lines.length; ++i) {
      Fonts.menuFont.drawString(ScreenManager.graphicsBuffers[0], (GameScreen.screenWidth() - Fonts.menuFont.stringWidth(lines[i])) / 2, textTop + i * Fonts.menuFont.getHeight(), lines[i]);
    }

    footerLines = new String[]{Strings.entries[38], Strings.entries[39]};
    if (GameState.phase % 2 == 0) {
      if (GameState2.status != 0) {
        // In the nonzero-status case the footer is a heading line followed by a text wrapped to
        // 176 pixels.
        String[] wrapped = TextWrapper.wrap(Strings.entries[54], Fonts.hudFont, 176);
        footerLines = new String[wrapped.length + 1];
        System.arraycopy(wrapped, 0, footerLines, 1, wrapped.length);
        footerLines[0] = Strings.entries[53];
      }

      for (int i = 0; i < footerLines.length; ++i) {
        if (footerLines[i] != null && !footerLines[i].equals("")) {
          // Footer lines start at slot 7, over the blank slots 6 to 8, and run past them when the
          // wrapped text is long.
          Fonts.hudFont.drawString(ScreenManager.graphicsBuffers[0], (GameScreen.screenWidth() - Fonts.hudFont.stringWidth(footerLines[i])) / 2, textTop + (7 + i) * Fonts.menuFont.getHeight(), footerLines[i]);
        }
      }
    }

  }

  /**
   * Chooses soft key hints for the same three cases keyEvent handles, then pushes the screen.
   */
  public static void switchScreen() {
    if (GameState.phase % 2 != 0) {
      instance.leftHint = 0;
      instance.rightHint = -1;
    } else if (GameState2.status != 0) {
      instance.leftHint = 4;
      instance.rightHint = -1;
    } else {
      instance.leftHint = 0;
      instance.rightHint = 1;
    }

    ScreenManager.pushScreen(instance);
  }
}
