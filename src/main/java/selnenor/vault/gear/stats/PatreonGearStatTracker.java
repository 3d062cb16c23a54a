/*
 * Collects, per player, the gear UUIDs whose stats changed, and later sends those stats to that
 * player. recordKill and recordDamage update the world's PatreonGearStatsData and mark the id.
 * markInventoryDirty marks every gear id found in the player's stacks. flush sends only the marked
 * ids it still finds in those stacks, then unmarks what it sent. The pending sets live in one
 * static map shared by all players, and clearPlayer drops a player's entry.
 */
package selnenor.vault.gear.stats;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PatreonGearStatsSyncMessage;
import selnenor.vault.world.data.PatreonGearStatsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class PatreonGearStatTracker {
    /**
     * Keyed by the player's UUID; each value holds the gear UUIDs awaiting a sync.
     */
    private static final Map<UUID, Set<UUID>> DIRTY_BY_PLAYER = new HashMap<>();

    private PatreonGearStatTracker() {}

    public static void recordKill(ServerPlayer player, ItemStack stack) {
        PatreonGearStatHelper.getGearId(stack).ifPresent(id -> {
            PatreonGearStatsData data = PatreonGearStatsData.get(player.m_183503_());
            data.getOrCreate(id).incrementKills();
            data.m_77762_();
            markDirty(player, id);
        });
    }

    public static void recordDamage(ServerPlayer player, ItemStack stack, double amount) {
        // Zero or negative amounts are ignored, so they never create a stats entry.
        if (amount <= 0.0) {
            return;
        }

        PatreonGearStatHelper.getGearId(stack).ifPresent(id -> {
            PatreonGearStatsData data = PatreonGearStatsData.get(player.m_183503_());
            data.getOrCreate(id).addDamage(amount);
            data.m_77762_();
            markDirty(player, id);
        });
    }

    public static void markInventoryDirty(ServerPlayer player) {
        Set<UUID> dirty = DIRTY_BY_PLAYER.computeIfAbsent(player.m_142081_(), unused -> new HashSet<>());
        // The set is created even when no stack yields an id. An empty set then stays until
        // clearPlayer, because flush returns early on it.
        collectTrackedStacks(player).forEach(stack -> PatreonGearStatHelper.getGearId(stack).ifPresent(dirty::add));
    }

    public static void clearPlayer(ServerPlayer player) {
        DIRTY_BY_PLAYER.remove(player.m_142081_());
    }

    public static void flush(ServerPlayer player) {
        Set<UUID> dirty = DIRTY_BY_PLAYER.get(player.m_142081_());
        if (dirty == null || dirty.isEmpty()) {
            return;
        }

        Map<UUID, PatreonGearStats> update = new HashMap<>();
        PatreonGearStatsData data = PatreonGearStatsData.get(player.m_183503_());
        collectTrackedStacks(player).forEach(stack -> PatreonGearStatHelper.getGearId(stack).ifPresent(id -> {
            if (!dirty.contains(id)) {
                return;
            }

            PatreonGearStats stats = data.get(id);
            // Ids with no stored stats are not sent and stay marked.
            if (stats != null) {
                update.put(id, stats);
            }
        }));

        if (!update.isEmpty()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PatreonGearStatsSyncMessage(update));
            // Only sent ids are unmarked: with {A, B} marked and only A held, A is sent and B
            // waits for a later flush.
            dirty.removeAll(update.keySet());
            if (dirty.isEmpty()) {
                DIRTY_BY_PLAYER.remove(player.m_142081_());
            }
        }
    }

    private static void markDirty(ServerPlayer player, UUID id) {
        DIRTY_BY_PLAYER.computeIfAbsent(player.m_142081_(), unused -> new HashSet<>()).add(id);
    }

    private static List<ItemStack> collectTrackedStacks(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        stacks.addAll(player.m_150109_().f_35974_);
        stacks.addAll(player.m_150109_().f_35975_);
        stacks.addAll(player.m_150109_().f_35976_);
        return stacks;
    }
}
