/*
 * Maps each player uuid to an insertion-ordered map from model id to a day number, which is a
 * level time divided by 24000. discoverModel is the one place a model is added, and it marks the
 * data changed and resyncs the owner if online. The other three public methods call it and differ
 * in how they announce through UnlockAnnouncer: with a live Player, with a PlayerReference that
 * may be offline, or every time. reset and login also resend the player's full model set together
 * with the days. The data is saved as one compound per player, mapping model id strings to day
 * ints.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.transmog.DiscoveredEntriesMessage;
import selnenor.vault.unlock.UnlockAnnouncer;
import selnenor.vault.unlock.UnlockKind;
import selnenor.vault.util.PlayerReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Per-player record of discovered gear models (transmogs), each with the in-game day it was found.
 * Each player's models are sent to them on login and after every change.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DiscoveredModelsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_DiscoveredModels";
    private final Map<UUID, Map<ResourceLocation, Integer>> discovered = new HashMap<>();

    public Set<ResourceLocation> getDiscoveredModels(UUID playerId) {
        // Returns a read-only view over the stored key set, so it reflects later discoveries, and
        // an unseen player gets an empty set without any entry being created.
        return Collections.unmodifiableSet(this.discovered.getOrDefault(playerId, Collections.emptyMap()).keySet());
    }

    /** Records the model for the player; false when it was already known. */
    public boolean discoverModel(UUID playerId, ResourceLocation modelId) {
        // The player's map is created even when the model is already known, and LinkedHashMap
        // keeps the discovery order both in memory and in the saved tag.
        Map<ResourceLocation, Integer> models = this.discovered.computeIfAbsent(playerId, id -> new LinkedHashMap<>());
        if (models.containsKey(modelId)) {
            return false;
        }

        // The day of the first discovery is kept, because a repeat discovery returns early and
        // never reaches this line.
        models.put(modelId, currentDay());
        this.m_77762_();
        // The sync goes by uuid, so an offline player is skipped and gets the data at the next
        // login instead.
        this.syncTo(playerId);
        return true;
    }

    public void discoverModelAndBroadcast(Item item, ResourceLocation modelId, Player player) {
        // The announcement goes out only on a first discovery.
        if (this.discoverModel(player.m_142081_(), modelId)) {
            this.announceModelDiscovery(modelId, player, item);
        }
    }

    /** Credits one player (online or not) and announces it under their name. */
    public void discoverModelForPlayerOnlyAndBroadcast(Item item, ResourceLocation modelId, PlayerReference player) {
        if (this.discoverModel(player.getId(), modelId)) {
            MutableComponent name = modelName(modelId, item);
            // Builds a white chat line from the player's name, the aqua model name and the
            // transmog kind's singular word.
            MutableComponent announcement = new TextComponent("").m_130940_(ChatFormatting.WHITE)
                .m_7220_(UnlockAnnouncer.playerNameOf(new TextComponent(player.getName())))
                .m_130946_(" has discovered the ")
                .m_7220_(name.m_6881_())
                .m_130946_(" " + UnlockKind.TRANSMOG.singular() + "!");
            UnlockAnnouncer.unlocked(player.getId(), new TextComponent(player.getName()), UnlockKind.TRANSMOG, name, announcement);
        }
    }

    /** Records the model for the player (if not yet known) and announces it. */
    public void announceModelDiscovery(ResourceLocation modelId, Player player, Item item) {
        // The result of discoverModel is ignored, so the announcement goes out even when the model
        // was already known.
        this.discoverModel(player.m_142081_(), modelId);
        UnlockAnnouncer.discovered(player, UnlockKind.TRANSMOG, modelName(modelId, item));
    }

    public void reset(UUID playerId) {
        if (this.discovered.remove(playerId) != null) {
            this.m_77762_();
        }

        // The sync runs even when nothing was removed, so the client always ends up with an empty
        // set after a reset.
        this.syncTo(playerId);
    }

    /**
     * When the model registry has no entry for the id, the id's own string form is used as the
     * name, and the whole text is coloured aqua.
     */
    private static MutableComponent modelName(ResourceLocation modelId, Item item) {
        // The look's display name, followed by the kind of gear it dresses.
        String name = ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId).map(pair -> pair.getFirst().getDisplayName()).orElse(modelId.toString());
        return new TextComponent(name + " (").m_7220_(new ItemStack(item).m_41786_()).m_130946_(")")
            .m_130940_(ChatFormatting.AQUA);
    }

    private static int currentDay() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A day is 24000 ticks, so a time of 50000 gives 50000 / 24000 = day 2, and with no
        // running server the day is 0.
        return server == null ? 0 : (int) (server.m_129783_().m_46468_() / 24000L);
    }

    private void syncTo(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only online players are looked up, so an offline or unknown uuid sends nothing.
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(playerId);
        if (player != null) {
            this.syncTo(player);
        }
    }

    public void syncTo(ServerPlayer player) {
        // Sends a copy of the stored map, and both the key set and the day map in the message come
        // from that same copy.
        Map<ResourceLocation, Integer> days = new HashMap<>(this.discovered.getOrDefault(player.m_142081_(), Collections.emptyMap()));
        ModNetwork.sendTo(new DiscoveredEntriesMessage(DiscoveredEntriesMessage.Type.MODELS, days.keySet(), days), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        this.discovered.forEach((playerId, models) -> {
            CompoundTag playerTag = new CompoundTag();
            models.forEach((modelId, day) -> playerTag.m_128405_(modelId.toString(), day));
            tag.m_128365_(playerId.toString(), playerTag);
        });
        return tag;
    }

    private static DiscoveredModelsData load(CompoundTag tag) {
        DiscoveredModelsData data = new DiscoveredModelsData();
        for (String key : tag.m_128431_()) {
            CompoundTag playerTag = tag.m_128469_(key);
            Map<ResourceLocation, Integer> models = new LinkedHashMap<>();
            for (String model : playerTag.m_128431_()) {
                // A saved key that is not a valid resource location makes the ResourceLocation
                // constructor throw, aborting the load.
                models.put(new ResourceLocation(model), playerTag.m_128451_(model));
            }
            data.discovered.put(UUID.fromString(key), models);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    public static DiscoveredModelsData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static DiscoveredModelsData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DiscoveredModelsData::load, DiscoveredModelsData::new, DATA_NAME);
    }
}
