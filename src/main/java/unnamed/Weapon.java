package unnamed;

/**
 * The player's extra weapon. Player2 updates it only while the weapon level (stat 4) is above 0,
 * and no level raises that stat, so it holds its owner and does nothing more.
 */
public final class Weapon {
    private Player2 owner;

    public Weapon(Player2 owner) {
        this.owner = owner;
    }

    public final void update() {
    }
}
