/*
 * Keeps a non-negative integer per player UUID in saved data, reached through the get overloads
 * under DATA_NAME. Every change goes through setAbsoluteProficiency, which clamps at zero and
 * calls m_77762_; addAbsoluteProficiency reads, adds and sets. Sending the value to the client is
 * a separate call, sendProficiencyInformation, which onLogin makes when a player joins.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ProficiencyMessage;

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

/**
 * Each player's blacksmithing proficiency: the vault scrap paid into the vault forge so far. Sent
 * to the player on login and after each change.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerProficiencyData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerProficiency";
    private final Map<UUID, Integer> proficiencies = new HashMap<>();

    public int getAbsoluteProficiency(UUID playerId) {
        // Players never written read as 0, and the read adds no entry.
        return this.proficiencies.getOrDefault(playerId, 0);
    }

    public void setAbsoluteProficiency(UUID playerId, int proficiency) {
        // Clamps at zero: a stored 5 plus an amount of -8 is saved as 0, not -3.
        this.proficiencies.put(playerId, Math.max(0, proficiency));
        this.m_77762_();
    }

    public void addAbsoluteProficiency(UUID playerId, int amount) {
        // Plain int addition, so a sum past Integer.MAX_VALUE wraps negative and is then clamped
        // to 0.
        this.setAbsoluteProficiency(playerId, this.getAbsoluteProficiency(playerId) + amount);
    }

    public void sendProficiencyInformation(ServerPlayer player) {
        ModNetwork.sendTo(new ProficiencyMessage(this.getAbsoluteProficiency(player.m_142081_())), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // One int entry per player keyed by UUID string; load parses each key back with
        // UUID.fromString.
        this.proficiencies.forEach((playerId, proficiency) -> tag.m_128405_(playerId.toString(), proficiency));
        return tag;
    }

    private static PlayerProficiencyData load(CompoundTag tag) {
        PlayerProficiencyData data = new PlayerProficiencyData();
        for (String key : tag.m_128431_()) {
            data.proficiencies.put(UUID.fromString(key), tag.m_128451_(key));
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent their value.
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).sendProficiencyInformation(player);
        }
    }

    public static PlayerProficiencyData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerProficiencyData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerProficiencyData::load, PlayerProficiencyData::new, DATA_NAME);
    }
}
