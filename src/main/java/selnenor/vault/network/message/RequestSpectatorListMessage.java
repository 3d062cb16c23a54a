/*
 * Client request for the list of players that can be spectated; it carries no data, so encode
 * writes nothing and decode builds an empty message. The server walks each level's vault, collects
 * online runners that resolve to a connected player, optionally limits them to the requester's
 * party, and always answers the requester with an OpenSpectatorScreenMessage.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.world.SpectatorMode;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.VaultPartyData;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class RequestSpectatorListMessage {

    public static void encode(RequestSpectatorListMessage msg, FriendlyByteBuf buffer) {

    }

    public static RequestSpectatorListMessage decode(FriendlyByteBuf buffer) {
        return new RequestSpectatorListMessage();
    }

    public static void handle(RequestSpectatorListMessage msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(()-> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }
            
            ListTag list = new ListTag();
            // Both game rules are read from the requester's own level.
            boolean partyOnly = player.m_183503_().m_46469_().m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY);
            SpectatorMode mode = player.m_183503_().m_46469_().m_46170_(ModGameRules.SPECTATOR_MODE).get();
            VaultPartyData partyData = VaultPartyData.get(server);
            Optional<VaultPartyData.Party> playerParty = partyData.getParty(player.m_142081_());
            
            // With the mode OFF the loop is skipped, but the empty list is still sent, so the
            // screen opens with no entries.
            if (!mode.equals(SpectatorMode.OFF)) {
                for (ServerLevel level : server.m_129785_()) {
                    // Levels without a vault are skipped; each vault contributes its Runner
                    // listeners.
                    ServerVaults.get(level).ifPresent(vault -> {
                        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
                            if (!runner.isOnline()) {
                                continue;
                            }
                            UUID id = runner.get(Listener.ID);
                            ServerPlayer target = server.m_6846_().m_11259_(id);
                            // A runner marked online whose UUID has no player in the player list
                            // is left out, since its name is needed for the tag.
                            if (target == null) {
                                continue;
                            }

                            if (partyOnly) {
                                Optional<VaultPartyData.Party> targetParty = partyData.getParty(id);
                                // When the rule is on, both players need a party and the two
                                // parties must be equal; a requester with no party sees nobody.
                                if (playerParty.isEmpty() || targetParty.isEmpty() || !playerParty.get().equals(targetParty.get())) {
                                    continue;
                                }
                            }
                            
                            CompoundTag tag = new CompoundTag();
                            // Each entry holds the UUID as a string and the profile name;
                            // OpenSpectatorScreenMessage passes these tags to the screen as they
                            // are.
                            tag.m_128359_("uuid", id.toString());
                            tag.m_128359_("name", target.m_36316_().getName());
                            list.add(tag);
                        }
                    });
                }
            }
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()-> player), new OpenSpectatorScreenMessage(list));
        });
        ctx.setPacketHandled(true);
    }
}
