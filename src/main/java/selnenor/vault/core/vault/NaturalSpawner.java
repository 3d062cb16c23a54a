package selnenor.vault.core.vault;

import selnenor.vault.config.VaultMobsConfig;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.init.ModConfigs;

import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The vault's own mob spawning: which mob a vault of a level spawns (the vault mob pool of the
 * level), and where it can stand near a spot.
 */
public final class NaturalSpawner {
    /**
     * How far up and down from the asked height a standing place is looked for.
     */
    private static final int VERTICAL_SEARCH = 4;

    private NaturalSpawner() {
    }

    /**
     * A fresh mob from the vault mob pool for the level, not yet in the world; null when the pool
     * is empty.
     */
    @Nullable
    public static Entity createMob(ServerLevel world, int level, Random random) {
        VaultMobsConfig.Level entry = ModConfigs.VAULT_MOBS.getForLevel(level);

        if (entry == null) {
            return null;
        }

        return entry.MOB_POOL.getRandom(random).map(mob -> (Entity) mob.getType().m_20615_(world)).orElse(null);
    }

    /**
     * Spawns a mob of the vault's level at a standing place near the spot, scaled to the vault.
     * Returns the mob, or null when none could be placed.
     */
    @Nullable
    public static LivingEntity spawnMob(VirtualWorld world, Vault vault, int x, int y, int z, Random random) {
        int level = vault.map(Vault.LEVEL, VaultLevel::get, 0);

        if (!(createMob(world, level, random) instanceof LivingEntity mob)) {
            return null;
        }

        return placeMob(world, mob, x, y, z, random, entity -> {
        }, entity -> EntityScaler.scale(vault, entity));
    }

    @Nullable
    public static LivingEntity placeMob(ServerLevel world, LivingEntity mob, double x, double y, double z, Random random) {
        return placeMob(world, mob, x, y, z, random, entity -> {
        }, entity -> {
        });
    }

    @Nullable
    public static LivingEntity placeMob(ServerLevel world, LivingEntity mob, Vec3 pos, Random random, Consumer<LivingEntity> onPlaced, Consumer<LivingEntity> prepareSpawn) {
        return placeMob(world, mob, pos.f_82479_, pos.f_82480_, pos.f_82481_, random, onPlaced, prepareSpawn);
    }

    /**
     * Puts the mob on the first place in the column, from the asked height outwards, where it
     * stands on a sturdy block without touching anything, facing a random way. prepareSpawn runs
     * before the mob joins the world and onPlaced after. Returns the mob, or null when the column
     * has no such place (the mob is then not added).
     */
    @Nullable
    public static LivingEntity placeMob(ServerLevel world, LivingEntity mob, double x, double y, double z, Random random,
                                        Consumer<LivingEntity> onPlaced, Consumer<LivingEntity> prepareSpawn) {
        BlockPos origin = new BlockPos(x, y, z);

        for (int i = 0; i <= VERTICAL_SEARCH * 2; i++) {
            int offset = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2);
            BlockPos pos = origin.m_6630_(offset);

            if (!world.m_46749_(pos)) {
                continue;
            }

            BlockPos below = pos.m_7495_();

            if (!world.m_8055_(below).m_60783_(world, below, Direction.UP)) {
                continue;
            }

            // A whole block coordinate is taken as that block, so the mob stands in its middle.
            double px = x == Math.floor(x) ? x + 0.5D : x;
            double pz = z == Math.floor(z) ? z + 0.5D : z;
            mob.m_7678_(px, pos.m_123342_(), pz, random.nextFloat() * 360.0F, 0.0F);

            if (!world.m_45786_(mob)) {
                continue;
            }

            prepareSpawn.accept(mob);

            if (world.m_7967_(mob)) {
                onPlaced.accept(mob);
                return mob;
            }

            return null;
        }

        return null;
    }
}
