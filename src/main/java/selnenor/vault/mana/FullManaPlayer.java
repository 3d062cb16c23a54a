package selnenor.vault.mana;

/**
 * A mana holder that is never drained: casts paid from it always succeed and cost nothing real.
 * Used when gear or modifiers cast an ability for the player.
 */
public final class FullManaPlayer implements ManaPlayer {

    public static final FullManaPlayer INSTANCE = new FullManaPlayer();

    private FullManaPlayer() {
    }

    @Override
    public float getMana() {
        return Float.MAX_VALUE;
    }

    @Override
    public float getMaxMana() {
        return Float.MAX_VALUE;
    }

    @Override
    public float setMana(ManaAction action, float amount) {
        return Float.MAX_VALUE;
    }
}
