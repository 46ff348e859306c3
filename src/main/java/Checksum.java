/*
 * The game's deterministic number source: the same seed always gives the same sequence, which the
 * level generator, the level and save formats and the integrity checks rely on. The no-argument
 * constructor seeds from the clock.
 */
import java.util.Random;

public class Checksum extends Random {
    public Checksum() {
        super();
    }

    public Checksum(long seed) {
        super(seed);
    }

    public int next() {
        return nextInt();
    }

    public void reseed(long seed) {
        setSeed(seed);
    }

    public long hash() {
        return nextLong();
    }
}
