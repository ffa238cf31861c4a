package unnamed;

/**
 * A probe beside the player's tank; active while it is in use.
 */
public final class Sensor {
    /**
     * A new probe starts unused.
     */
    boolean active = false;
}
