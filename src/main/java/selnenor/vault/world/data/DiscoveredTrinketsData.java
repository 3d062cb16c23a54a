/*
 * Keeps a set of trinket effect registry ids per player uuid. discoverTrinketAndBroadcast reads
 * the trinket effects off an item stack's gear attributes and adds each id not yet known. It
 * announces each new id with a name built from the id's path, then marks the data changed and
 * syncs once if anything was added. hasDiscovered checks a player's set against one effect, and
 * discoveredAllTrinkets checks it against every registered effect. The data is saved as a list of
 * id strings under each player's uuid string and rebuilt by load.
 */
package selnenor.vault.world.data;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's discovered trinket effects (by registry id), learnt by identifying trinkets.
 * Already discovered effects roll less often. Sent to the player on login and after a change.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DiscoveredTrinketsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_DiscoveredTrinkets";
    private final Map<UUID, Set<ResourceLocation>> discovered = new HashMap<>();

    /** The live set: clearing it forgets the player's trinkets (the caller marks dirty and syncs). */
    public Set<ResourceLocation> getDiscoveredTrinkets(UUID playerId) {
        // This creates and stores an empty set for an unknown player without marking anything
        // changed, so even read-only callers add entries.
        return this.discovered.computeIfAbsent(playerId, id -> new HashSet<>());
    }

    public boolean hasDiscovered(Player player, TrinketEffect<?> trinket) {
        // Matching is by registry name, so two effect instances with the same name count as one.
        return this.getDiscoveredTrinkets(player.m_142081_()).contains(trinket.getRegistryName());
    }

    public boolean discoveredAllTrinkets(Player player) {
        Set<ResourceLocation> known = this.getDiscoveredTrinkets(player.m_142081_());
        // Every registered effect must be present, so with an empty registry any player counts as
        // having all of them.
        for (TrinketEffect<?> trinket : TrinketEffectRegistry.getOrderedEntries()) {
            if (!known.contains(trinket.getRegistryName())) {
                return false;
            }
        }
        return true;
    }

    /** Discovers every effect on the trinket stack, announcing each first discovery. */
    public void discoverTrinketAndBroadcast(ItemStack stack, ServerPlayer player) {
        Set<ResourceLocation> known = this.getDiscoveredTrinkets(player.m_142081_());
        boolean changed = false;
        // Each TRINKET_EFFECT attribute on the stack is visited, and a stack with none changes
        // nothing.
        for (TrinketEffect<?> trinket : AttributeGearData.read(stack).getAttributes(ModGearAttributes.TRINKET_EFFECT).map(VaultGearAttributeInstance::getValue).toList()) {
            ResourceLocation id = trinket.getRegistryName();
            // A null registry name is skipped, and because add returns false for a known id, an
            // effect appearing twice on one stack is announced only once.
            if (id != null && known.add(id)) {
                changed = true;
                UnlockAnnouncer.discovered(player, UnlockKind.TRINKET, new TextComponent(displayName(id)).m_130940_(ChatFormatting.GOLD));
            }
        }

        // The data is marked changed and synced once per call, not once for each new effect.
        if (changed) {
            this.m_77762_();
            this.syncTo(player);
        }
    }

    private static String displayName(ResourceLocation id) {
        StringBuilder name = new StringBuilder();
        // Turns the id's path into title-case words, so "lucky_horseshoe" gives "Lucky Horseshoe";
        // the namespace is ignored, and empty pieces from doubled underscores are skipped.
        for (String word : id.m_135815_().split("_")) {
            if (!word.isEmpty()) {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        return name.toString().trim();
    }

    public void syncTo(ServerPlayer player) {
        // Sends a copy of the set, and calling it for an unknown player also leaves an empty set
        // stored.
        ModNetwork.sendTo(new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.TRINKETS, new HashSet<>(this.getDiscoveredTrinkets(player.m_142081_()))), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.discovered.forEach((playerId, ids) -> {
            ListTag list = new ListTag();
            ids.forEach(id -> list.add(StringTag.m_129297_(id.toString())));
            tag.m_128365_(playerId.toString(), list);
        });
        return tag;
    }

    private static DiscoveredTrinketsData load(CompoundTag tag) {
        DiscoveredTrinketsData data = new DiscoveredTrinketsData();
        for (String key : tag.m_128431_()) {
            ListTag list = tag.m_128437_(key, 8);
            Set<ResourceLocation> ids = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                // An id string that is not a valid resource location throws, which aborts the
                // whole load.
                ids.add(new ResourceLocation(list.m_128778_(i)));
            }
            data.discovered.put(UUID.fromString(key), ids);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    public static DiscoveredTrinketsData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredTrinketsData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DiscoveredTrinketsData::load, DiscoveredTrinketsData::new, DATA_NAME);
    }
}
