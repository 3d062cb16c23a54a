package selnenor.vault.config;

import com.google.gson.annotations.Expose;

/**
 * Settings of the mod's own mobs with auras: the Shiver slows and the Swamp Zombie poisons players
 * near it.
 */
public class VaultEntitiesConfig extends Config {

    @Expose
    private AuraEffect shiverEffect;
    @Expose
    private AuraEffect swampZombieEffect;

    @Override
    public String getName() {
        return "vault_entities";
    }

    @Override
    protected void reset() {
        this.shiverEffect = new AuraEffect(4.0F, 40, 1);
        this.swampZombieEffect = new AuraEffect(3.0F, 60, 0);
    }

    public AuraEffect getShiverEffect() {
        return this.shiverEffect;
    }

    public AuraEffect getSwampZombieEffect() {
        return this.swampZombieEffect;
    }

    /** An effect put on players within range blocks, for a duration in ticks, at an amplifier. */
    public static class AuraEffect {
        @Expose
        private float range;
        @Expose
        private int effectDuration;
        @Expose
        private int effectAmplifier;

        public AuraEffect(float range, int effectDuration, int effectAmplifier) {
            this.range = range;
            this.effectDuration = effectDuration;
            this.effectAmplifier = effectAmplifier;
        }

        public float getRange() {
            return this.range;
        }

        public int getEffectDuration() {
            return this.effectDuration;
        }

        public int getEffectAmplifier() {
            return this.effectAmplifier;
        }
    }
}
