/*
 * Sound set-up. No part of the game plays a sound, so there is nothing to prepare.
 */
public abstract class AudioManager {
    public static void init() {
    }
}
