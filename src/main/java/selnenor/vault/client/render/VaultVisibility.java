package selnenor.vault.client.render;

import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.init.ModOptions;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Vault visibility tiers. Inside a Vault level, block light below a tier's minimum is raised
 * to that minimum.
 */
public enum VaultVisibility {
    /** No adjustment. */
    OFF(0),
    /** Block light below 10 becomes 10. */
    BRIGHT(10),
    /** Block light below 15 becomes 15. */
    FULL_BRIGHT(15);

    private final int minimumBlockLight;

    VaultVisibility(int minimumBlockLight) {
        this.minimumBlockLight = minimumBlockLight;
    }

    /**
     * Lifts the light of mobs in a Vault according to the mob visibility option; other
     * entities keep their light.
     */
    public static int liftVaultMobLight(final Entity entity, final int packedLight) {
        // Players and other non-Mob entities are returned unchanged whatever the option.
        if (!(entity instanceof Mob)) {
            return packedLight;
        }
        return ModOptions.MOB_VISIBILITY.getValue().liftInVault(entity.f_19853_, packedLight);
    }

    public static int liftVaultLootLight(final @Nullable Level level, final int packedLight) {
        return ModOptions.LOOT_VISIBILITY.getValue().liftInVault(level, packedLight);
    }

    public static int liftVaultObjectiveLight(final @Nullable Level level, final int packedLight) {
        return ModOptions.OBJECTIVE_VISIBILITY.getValue().liftInVault(level, packedLight);
    }

    /**
     * Raises the block light to this tier's minimum inside a Vault level; brighter light and
     * the sky light are kept.
     */
    private int liftInVault(final @Nullable Level level, final int packedLight) {
        // OFF and already-bright light return before the Vault level check is made.
        if (this != OFF
                && LightTexture.m_109883_(packedLight) < this.minimumBlockLight
                && VaultUtils.isVaultLevel(level)) {
            // Example: block light 4 with sky light 12 under BRIGHT becomes block 10, sky 12.
            // Block light 12 would be left as is.
            return LightTexture.m_109885_(this.minimumBlockLight, LightTexture.m_109894_(packedLight));
        }
        return packedLight;
    }
}
