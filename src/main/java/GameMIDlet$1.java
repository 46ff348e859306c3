/*
 * The start-up path taken when the last session ended inside a level: the saved board is restored
 * and shown at once; when it can't be read, the game opens on the map as usual.
 */
public final class GameMIDlet$1 {
    public static void showExit() {
        if (PipeBoard.loadGame()) {
            GameState.resetLevel();
        } else {
            GameFlow.enter();
        }
    }
}
