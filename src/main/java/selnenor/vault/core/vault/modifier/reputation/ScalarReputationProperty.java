package selnenor.vault.core.vault.modifier.reputation;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.world.data.PlayerReputationData;

/**
 * Scales a modifier's number by the reputation its target has with a god: each point of
 * reputation adds scalePerReputation times the value, up to maxScale times it. A context without
 * a target, or a property without a god, leaves the value as it is.
 */
public class ScalarReputationProperty {
    @Expose
    private final VaultGod god;
    @Expose
    private final double scalePerReputation;
    @Expose
    private final double maxScale;

    public ScalarReputationProperty(VaultGod god, double scalePerReputation, double maxScale) {
        this.god = god;
        this.scalePerReputation = scalePerReputation;
        this.maxScale = maxScale;
    }

    public double getScale(ModifierContext context) {
        if (this.god == null || !context.hasTarget()) {
            return 1.0D;
        }

        int reputation = PlayerReputationData.getReputation(context.getTarget(), this.god);
        return Math.min(1.0D + reputation * this.scalePerReputation, this.maxScale);
    }

    public int apply(int value, ModifierContext context) {
        return (int) Math.round(value * this.getScale(context));
    }

    public float apply(float value, ModifierContext context) {
        return (float) (value * this.getScale(context));
    }

    public double apply(double value, ModifierContext context) {
        return value * this.getScale(context);
    }
}
