/*
 * Holds a set of unlocked workbench craft ids per player uuid. hasDiscoveredCraft answers lookups,
 * resetCrafts clears a player, and syncTo sends the player's set in a
 * DiscoveredWorkbenchModifierCraftsMessage, which the login handler also calls. resetCrafts only
 * changes the stored data, so any send after a reset must come from a separate syncTo call. The
 * data is saved as a list of craft id strings under each player's uuid string and rebuilt by load.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.DiscoveredWorkbenchModifierCraftsMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's unlocked modifier workbench crafts. Sent to the player on login and after a reset.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DiscoveredWorkbenchModifiersData extends SavedData {
    protected static final String DATA_NAME = "the_vault_DiscoveredWorkbenchModifiers";
    /**
     * An absent key means the player has no crafts, and lookups here never create entries.
     */
    private final Map<UUID, Set<ResourceLocation>> crafts = new HashMap<>();

    /** Forgets every craft the player unlocked. Marks nothing dirty when there was none. */
    public void resetCrafts(UUID playerId) {
        if (this.crafts.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    public boolean hasDiscoveredCraft(UUID playerId, ResourceLocation craftId) {
        // For an unknown player the check runs against an empty set, so the answer is false.
        return this.crafts.getOrDefault(playerId, Set.of()).contains(craftId);
    }

    public void syncTo(ServerPlayer player) {
        // Sends a fresh copy of the set, which is empty for a player with no entry.
        ModNetwork.sendTo(new DiscoveredWorkbenchModifierCraftsMessage(new HashSet<>(this.crafts.getOrDefault(player.m_142081_(), Set.of()))), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.crafts.forEach((playerId, ids) -> {
            ListTag list = new ListTag();
            ids.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
            tag.m_128365_(playerId.toString(), list);
        });
        return tag;
    }

    private static DiscoveredWorkbenchModifiersData load(CompoundTag tag) {
        DiscoveredWorkbenchModifiersData data = new DiscoveredWorkbenchModifiersData();
        for (String key : tag.m_128431_()) {
            ListTag list = tag.m_128437_(key, 8);
            Set<ResourceLocation> ids = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                ids.add(new ResourceLocation(list.m_128778_(i)));
            }
            // A key that is not a valid uuid makes UUID.fromString throw, aborting the whole load.
            data.crafts.put(UUID.fromString(key), ids);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    public static DiscoveredWorkbenchModifiersData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredWorkbenchModifiersData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DiscoveredWorkbenchModifiersData::load, DiscoveredWorkbenchModifiersData::new, DATA_NAME);
    }
}
