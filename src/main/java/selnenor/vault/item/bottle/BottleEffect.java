package selnenor.vault.item.bottle;

/**
 * An effect carried by a bottle, known by its effect id: two effects with the same id are the same
 * effect on a bottle.
 */
public abstract class BottleEffect {
    private final String effectId;

    protected BottleEffect(String effectId) {
        this.effectId = effectId;
    }

    public String getEffectId() {
        return this.effectId;
    }
}
