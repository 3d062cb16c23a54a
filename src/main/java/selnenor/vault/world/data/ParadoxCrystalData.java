/*
 * Holds an Entry per player UUID whose progress compound is stored whole under the UUID string.
 * get loads the store through the server's saved-data storage under DATA_NAME, using load for
 * saved data and the constructor otherwise. Players receive their own compound on login and, all
 * at once, whenever m_77760_ is called with true; a player without an entry is sent an empty
 * compound.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UpdateParadoxDataMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Each player's paradox crystal progress, kept as the NBT the paradox objective writes. Marking
 * the data dirty with true sends every online player their own entry.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ParadoxCrystalData extends SavedData {
    protected static final String DATA_NAME = "the_vault_ParadoxCrystal";
    private final Map<UUID, Entry> entries = new HashMap<>();

    public Entry getOrCreate(UUID playerId) {
        // The entry is created on first use, but m_77762_ is not called here, so callers that
        // change the progress must flag the store themselves.
        return this.entries.computeIfAbsent(playerId, id -> new Entry());
    }

    @Override
    public void m_77760_(boolean dirty) {
        super.m_77760_(dirty);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (dirty && server != null) {
            // Sends one message per player in the server's player list, so every change costs one
            // packet per online player; with no running server only the flag is set.
            server.m_6846_().m_11314_().forEach(this::syncTo);
        }
    }

    public void syncTo(ServerPlayer player) {
        Entry entry = this.entries.get(player.m_142081_());
        ModNetwork.sendTo(new UpdateParadoxDataMessage(entry == null ? new CompoundTag() : entry.progress.m_6426_()), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each progress compound is written whole under its UUID string, which is the layout load
        // reads back.
        this.entries.forEach((playerId, entry) -> tag.m_128365_(playerId.toString(), entry.progress.m_6426_()));
        return tag;
    }

    private static ParadoxCrystalData load(CompoundTag tag) {
        ParadoxCrystalData data = new ParadoxCrystalData();
        for (String key : tag.m_128431_()) {
            // A key that is not a UUID string makes UUID.fromString throw and the load fails.
            data.getOrCreate(UUID.fromString(key)).progress = tag.m_128469_(key).m_6426_();
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).syncTo(player);
        }
    }

    public static ParadoxCrystalData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static ParadoxCrystalData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ParadoxCrystalData::load, ParadoxCrystalData::new, DATA_NAME);
    }

    public static class Entry {
        private CompoundTag progress = new CompoundTag();

        public CompoundTag getProgress() {
            // Returns the live compound, so edits through it become part of what m_7176_ writes,
            // but nothing here flags the store or syncs the player.
            return this.progress;
        }

        /** Forgets all paradox progress: the player starts over. */
        public void reset() {
            // A new compound replaces the old one instead of clearing it, so a compound obtained
            // earlier from getProgress keeps the old data and is no longer saved.
            this.progress = new CompoundTag();
        }
    }
}
