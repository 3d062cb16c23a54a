/*
 * Keeps the world's vault parties as overworld saved data and tells clients about them. Parties
 * sit in one list, and every lookup scans it for the first party whose member set holds the
 * player. In this file, acceptInvite is the only path outside loading that creates parties or adds
 * members. It makes the inviter's party if needed, adds the target through Party.confirmInvite
 * (which marks the data dirty), then broadcasts every online player's party and sends chat
 * notices. Saving writes each party's leader and members as NBT, load rebuilds the list in the
 * same order, and logging in sends the player his own party.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PartyStatusMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world's vault parties: groups of players who run vaults together, each with a leader. A
 * player is in at most one party. Every online player is told their party (members and leader) on
 * login and whenever a party changes.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VaultPartyData extends SavedData {
    /**
     * Key the data is stored under in the overworld's data storage; a different key would make get
     * create a new empty instance instead of reading existing saves.
     */
    protected static final String DATA_NAME = "the_vault_VaultParty";
    /**
     * A plain list, so each lookup is a stream scan whose cost grows with the number of parties.
     */
    private final List<Party> parties = new ArrayList<>();

    public Optional<Party> getParty(UUID playerId) {
        // Returns the first matching party or empty; the leader counts as a member because Party's
        // constructor adds him to the member set.
        return this.parties.stream().filter(party -> party.hasMember(playerId)).findFirst();
    }

    /** True for the same player, or two players in the same party. */
    public boolean isSelfOrPartyMember(UUID playerId, UUID otherId) {
        // The identity check comes first, so a player with no party still matches himself;
        // otherwise the result is false whenever playerId has no party.
        return playerId.equals(otherId) || this.getParty(playerId).map(party -> party.hasMember(otherId)).orElse(false);
    }

    /** The target accepted the inviter's party invite: joins the inviter's party, made on the spot if the inviter has none. */
    public void acceptInvite(ServerPlayer target, PlayerInviteTracker.PendingInvite invite) {
        // A target already in any party is refused before anything changes, which keeps the
        // one-party-per-player rule for joins.
        if (this.getParty(target.m_142081_()).isPresent()) {
            target.m_6352_(new TextComponent("You are already in a party!").m_130940_(ChatFormatting.RED), target.m_142081_());
            return;
        }

        // An inviter without a party becomes leader of a new one, and it is added to the list
        // before the join is tried.
        Party party = this.getParty(invite.inviterUUID).orElseGet(() -> {
            Party created = new Party(this, invite.inviterUUID);
            this.parties.add(created);
            return created;
        });

        // This is false only when the target is already in this party's member set. After the
        // check above, that happens only when the party was just created for a target who is his
        // own inviter.
        if (!party.confirmInvite(target.m_142081_())) {
            target.m_6352_(new TextComponent("Could not join the party.").m_130940_(ChatFormatting.RED), target.m_142081_());
            return;
        }

        // The broadcast comes after the member set changed, so every online client gets the new
        // lists; players outside the party receive an empty list.
        broadcastPartyData(target.m_183503_());
        target.m_6352_(new TextComponent("You joined the party.").m_130940_(ChatFormatting.GREEN), target.m_142081_());
        // Notifies online members other than the joiner; the player list lookup gives null for
        // offline members, and they are skipped.
        for (UUID memberId : party.getMembers()) {
            ServerPlayer member = target.m_20194_().m_6846_().m_11259_(memberId);
            if (member != null && member != target) {
                member.m_6352_(new TextComponent(target.m_7755_().getString() + " joined the party.").m_130940_(ChatFormatting.GREEN), target.m_142081_());
            }
        }
    }

    /** Sends every online player their party (an empty member list when they have none). */
    public static void broadcastPartyData(ServerLevel level) {
        // Goes through get(server) rather than an instance, so it can be called from any level and
        // always reads the overworld's copy.
        MinecraftServer server = level.m_142572_();
        VaultPartyData data = get(server);
        server.m_6846_().m_11314_().forEach(data::sendTo);
    }

    private void sendTo(ServerPlayer player) {
        Optional<Party> party = this.getParty(player.m_142081_());
        // Sends a new list copied from the member set, plus the leader; a player without a party
        // gets an empty list and a null leader.
        ModNetwork.sendTo(new PartyStatusMessage(party.map(p -> new ArrayList<>(p.getMembers())).orElseGet(ArrayList::new),
            party.map(Party::getLeader).orElse(null)), player);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // One compound per party under "parties", holding a UUID "leader" and a "members" list
        // that includes the leader; pending invites are not written.
        ListTag list = new ListTag();
        for (Party party : this.parties) {
            CompoundTag partyTag = new CompoundTag();
            partyTag.m_128362_("leader", party.leader);
            ListTag members = new ListTag();
            party.members.forEach(member -> members.add(NbtUtils.m_129226_(member)));
            partyTag.m_128365_("members", members);
            list.add(partyTag);
        }
        tag.m_128365_("parties", list);
        return tag;
    }

    private static VaultPartyData load(CompoundTag tag) {
        VaultPartyData data = new VaultPartyData();
        // Type 10 asks for compound entries and type 11 for int arrays, the form NbtUtils writes
        // UUIDs in; a missing list reads as empty.
        ListTag list = tag.m_128437_("parties", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag partyTag = list.m_128728_(i);
            // The constructor adds the leader first, so the set absorbs the leader when he appears
            // again in the saved members. For example, leader A with saved members [A, B] loads as
            // {A, B}.
            Party party = new Party(data, partyTag.m_128342_("leader"));
            ListTag members = partyTag.m_128437_("members", 11);
            for (int j = 0; j < members.size(); j++) {
                party.members.add(NbtUtils.m_129233_(members.get(j)));
            }
            data.parties.add(party);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, and only the player who logs in is sent a message:
        // his own party.
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.m_20194_()).sendTo(player);
        }
    }

    public static VaultPartyData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static VaultPartyData get(MinecraftServer server) {
        // Loads from the overworld's data storage, or creates an empty instance, so every
        // dimension shares one party list.
        return server.m_129783_().m_8895_().m_164861_(VaultPartyData::load, VaultPartyData::new, DATA_NAME);
    }

    public static class Party {
        private final VaultPartyData owner;
        private UUID leader;
        /**
         * Insertion order puts the leader first and the other members in join order, both when
         * sent and when saved.
         */
        private final Set<UUID> members = new LinkedHashSet<>();
        private final Set<UUID> invites = new HashSet<>();

        private Party(VaultPartyData owner, UUID leader) {
            this.owner = owner;
            this.leader = leader;
            this.members.add(leader);
        }

        public UUID getLeader() {
            return this.leader;
        }

        public Set<UUID> getMembers() {
            return this.members;
        }

        public boolean hasMember(UUID playerId) {
            return this.members.contains(playerId);
        }

        /** Adds the invited player; false when they were already a member. */
        public boolean confirmInvite(UUID playerId) {
            // Any pending invite for the player is cleared whether or not the add succeeds.
            this.invites.remove(playerId);
            boolean added = this.members.add(playerId);
            if (added) {
                // The data is marked dirty only on a real change, so the world saves it only then.
                this.owner.m_77762_();
            }
            return added;
        }

        public void removeInvite(UUID playerId) {
            this.invites.remove(playerId);
        }
    }
}
