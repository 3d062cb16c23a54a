/*
 * Chest trap that spawns a time bomb scaled to the vault level at the opened chest. apply() passes
 * construction to the public createScaledBomb(), which takes the fuse and radius as arguments, and
 * then positions the bomb and adds it to the world. The exposed radius and fuse fields carry the
 * configured values into that call.
 */
package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.VaultMobsConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.entity.TimeBombEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ExplosionEffect extends VaultChestEffect {

    /**
     * Defaults used when no values are given: name Explosion, radius 4 and a 60-tick fuse,
     * matching the field initialisers.
     */
    private ExplosionEffect() {
        this("Explosion", 4f, 60);
    }

    @Expose
    private float radius = 4f;

    @Expose
    private int fuseTicks = 60;

    public ExplosionEffect(String name, float radius, int fuseTicks) {
        super(name);
        this.radius = radius;
        this.fuseTicks = fuseTicks;
    }

    /**
     * Creates the chest trap bomb, scaled with the vault level and flagged as already scaled.
     * Returns null if the entity could not be created.
     */
    public static TimeBombEntity createScaledBomb(VirtualWorld world, Vault vault, int fuseTicks, float radius) {
        TimeBombEntity bomb = ModEntities.TIME_BOMB.m_20615_(world);

        if (bomb == null)
            return null;

        // Vault levels above 100 are capped at 100 for all scaling below; lower levels pass
        // through unchanged.
        int level = Math.min(100, vault.get(Vault.LEVEL).get());

        //Intentionally this is a T3 creeper, as we want to scale from that template
        ResourceLocation creeperEntry = EntityType.m_20613_(ModEntities.T3_CREEPER);
        VaultMobsConfig.scaleAs(vault, bomb, level, creeperEntry);

        // Scale max health from a random mob of the level's pool, falling back to the first fighter type
        ResourceLocation healthSource = ModConfigs.VAULT_MOBS.getForLevel(level).MOB_POOL.getRandom(world.f_46441_)
                .map(e -> EntityType.m_20613_(e.getType()))
                .orElse(EntityType.m_20613_(ModEntities.VAULT_FIGHTER_TYPES.get(0)));
        VaultMobsConfig.scaleAttributeAs(vault, bomb, level, healthSource, Attributes.f_22276_);

        // Full knockback resistance
        bomb.m_21051_(Attributes.f_22278_).m_22100_(1.0);

        // Fuse and radius come straight from the caller; apply() passes this effect's exposed
        // fields.
        bomb.configureTrap(fuseTicks, radius);

        EntityScaler.setScaled(bomb);

        return bomb;
    }

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos chestPos) {
        TimeBombEntity bomb = createScaledBomb(world, vault, this.fuseTicks, this.radius);

        // Nothing is spawned when the bomb could not be created.
        if (bomb == null)
            return;

        // Spawn just above the position if the block has no collision shape, otherwise above the block.
        double spawnY = world.m_8055_(chestPos).m_60812_(world, chestPos).m_83281_() ? 0.1d : 1.1d;
        // Centred on the block horizontally: a chest at (10, 64, -3) with a collision shape puts
        // the bomb at (10.5, 65.1, -2.5).
        bomb.m_6034_(chestPos.m_123341_() + 0.5d, chestPos.m_123342_() + spawnY, chestPos.m_123343_() + 0.5d);
        // The bomb joins the world only after it is fully scaled and positioned.
        world.m_7967_(bomb);
    }
}
