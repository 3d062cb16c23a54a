package selnenor.vault.item.bottle;

import java.util.Objects;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BottleEffect)) return false;
        return Objects.equals(this.getEffectId(), ((BottleEffect) o).getEffectId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getEffectId());
    }
}
