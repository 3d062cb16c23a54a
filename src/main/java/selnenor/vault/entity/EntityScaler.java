package selnenor.vault.entity;

import selnenor.vault.config.VaultMobsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.MonolithObjective;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Scales vault mobs to the vault's level: every attribute the mob config lists for the mob's
 * type (else the default list) is rolled and applied once, then a monolith vault's Mob Power for
 * its heat. Scaled entities carry the "vault_scaled" tag, so a mob is never scaled twice and
 * entities set up by hand can be marked as done.
 */
public class EntityScaler {

    public static final String SCALED_TAG = "vault_scaled";

    private EntityScaler() {
    }

    /** The level the mob config is read at for a vault level; levels below 0 count as 0. */
    public static int scalingLevel(int vaultLevel) {
        return Math.max(0, vaultLevel);
    }

    public static boolean isScaled(Entity entity) {
        return entity.m_19880_().contains(SCALED_TAG);
    }

    public static void setScaled(Entity entity) {
        entity.m_20049_(SCALED_TAG);
    }

    /** Scales the mob to the vault's level, unless it was scaled or marked before. */
    public static void scale(Vault vault, LivingEntity entity) {
        if (vault == null || entity == null || isScaled(entity)) {
            return;
        }
        int level = scalingLevel(vault.has(Vault.LEVEL) ? vault.get(Vault.LEVEL).get() : 0);
        ResourceLocation type = entity.m_6095_().getRegistryName();
        if (type != null) {
            VaultMobsConfig.scaleAs(vault, entity, level, type);
        }
        MonolithObjective.findInVault(vault).ifPresent(monolith -> monolith.applyMobPower(entity));
        setScaled(entity);
    }
}
