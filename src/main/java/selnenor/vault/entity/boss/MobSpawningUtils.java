package selnenor.vault.entity.boss;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.entity.EntityScaler;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Spawning of event mobs (waves, raids, bosses' adds): placed, finished as EVENT spawns, then
 * marked by the caller.
 */
public final class MobSpawningUtils {

    private MobSpawningUtils() {
    }

    /**
     * Puts the mob at pos facing a random way, finishes its spawn as an EVENT spawn and hands it to
     * the caller's setup. The mob is not added to the level.
     */
    public static void prepareEventSpawn(ServerLevel world, Mob mob, Vec3 pos, Consumer<Mob> setup) {
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, world.f_46441_.nextFloat() * 360.0F, 0.0F);
        mob.m_6518_(world, world.m_6436_(new BlockPos(pos)), MobSpawnType.EVENT, null, null);
        setup.accept(mob);
    }

    /**
     * Spawns the mob on a ring between minDistance and maxDistance from the centre (at most
     * maxYOffset blocks higher or lower, on a spot it fits), scaled to the vault. Returns false when
     * no spot was found and nothing was spawned.
     */
    public static boolean spawnAround(ServerLevel world, Vault vault, Mob mob, Vec3 centre, double minDistance, double maxDistance,
                                      int maxYOffset, Consumer<Mob> setup) {
        BlockPos spot = SpawnPlacement.ringSpot(world, minDistance, maxDistance, maxYOffset, mob.m_6095_(), centre, true);
        if (spot == null) {
            return false;
        }
        prepareEventSpawn(world, mob, new Vec3(spot.m_123341_() + 0.5D, spot.m_123342_(), spot.m_123343_() + 0.5D), setup);
        if (vault != null) {
            EntityScaler.scale(vault, mob);
        }
        world.m_7967_(mob);
        return true;
    }
}
