package selnenor.vault.item.bottle;

/**
 * An effect carried by a bottle, known by its effect id: two effects with the same id are the same
 * effect on a bottle.
 */
public class BottleEffect {
    private final PotionEffect effect;

    public BottleEffect(PotionEffect effect) {
        this.effect = effect;
    }

    public PotionEffect getEffect() {
        return this.effect;
    }

    public String getEffectId() {
        return this.effect.getId();
    }
}
