package selnenor.vault.core.vault;

import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The way into an arena vault: each runner is brought to the arena's entry once, when first seen
 * (on joining, or after coming back), facing the vault's facing.
 */
public class ArenaEntry {
    private final Set<UUID> pulled = new HashSet<>();

    /**
     * Brings the runners not brought in yet to the entry; a runner who left is brought in again
     * when back.
     */
    public void pullRunnersIn(VirtualWorld world, Vault vault, Vec3 entry) {
        Set<UUID> present = new HashSet<>();
        float yaw = vault.getOptional(Vault.WORLD).map(manager -> manager.getOr(WorldManager.FACING, Direction.NORTH)).orElse(Direction.NORTH).m_122435_();

        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            runner.getPlayer().ifPresent(player -> {
                present.add(player.m_142081_());

                if (this.pulled.add(player.m_142081_())) {
                    player.m_8999_(world, entry.f_82479_, entry.f_82480_, entry.f_82481_, yaw, 0.0F);
                }
            });
        }

        this.pulled.retainAll(present);
    }

    /**
     * The runners of the vault who are online and in its world.
     */
    public static List<ServerPlayer> runnersInside(VirtualWorld world, Vault vault) {
        List<ServerPlayer> inside = new ArrayList<>();

        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            runner.getPlayer().filter(player -> player.f_19853_ == world).ifPresent(inside::add);
        }

        return inside;
    }
}
