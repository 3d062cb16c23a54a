/*
 * Keeps the server's player teams as saved data: a list of teams, each with a name, a set of
 * sharing kinds, a member list and member logout times, plus a flag for the one-time conversion of
 * legacy research teams. The create, invite, accept, leave, disband and sharing methods check that
 * a player is in at most one team, change the list, and then push a fresh team snapshot to online
 * members. Other systems ask which teammates share a given kind, and shareVaultExp pays xp
 * straight into teammates' stats. Forge events run the conversion at server start and resync teams
 * and record presence on login and logout.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.network.message.ClientboundTeamMessage;
import selnenor.vault.util.PlayerReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * All player groups. A team is made by one player, grows by invites and is removed when its last member leaves.
 * Every kind of sharing is chosen per team, so a group can share research only.
 * <p>
 * Players not in any team are solo. Anyone can leave at any time and keeps everything they have already earned.
 */
@Mod.EventBusSubscriber(modid = "the_vault",bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TeamData extends SavedData {

    /**
     * Storage key passed to get; every lookup of team data goes through this one name.
     */
    private static final String DATA_NAME = "the_vault_Teams";
    public static final int TEAM_BASE_RGB = 0x3FD4A6;
    public static final int TEAM_BRIGHT_RGB = 0xD6FFF1;
    /**
     * Upper bound in characters applied by cleanTeamName after whitespace is collapsed.
     */
    public static final int MAX_TEAM_NAME_LENGTH = 20;

    /**
     * Every mutating method keeps the rule that a player id appears in at most one team here,
     * since getTeam returns only the first match.
     */
    private final List<Team> teams = new ArrayList<>();
    // Whether the legacy research teams have already been converted into teams.
    private boolean researchTeamsMerged;

    /**
     * TeamData::create builds the instance from a saved tag when one exists, and TeamData::new
     * gives an empty instance otherwise; later calls receive the same cached object.
     */
    public static TeamData get(MinecraftServer server) {
        // Teams keep their own key: under LevelSyncData's "the_vault_LevelSync" the two classes
        // shared one cached entry and file (a ClassCastException on the first login).
        return server.m_129783_().m_8895_().m_164861_(TeamData::create, TeamData::new, DATA_NAME);
    }

    /**
     * Delegates to load, which drops member-less teams and reads the merge flag.
     */
    private static TeamData create(CompoundTag tag) {
        TeamData data = new TeamData();
        data.load(tag);
        return data;
    }

    /**
     * The game rule is clamped from below, so a rule of 0 or 1 still allows 2 members, while a
     * rule of 5 gives 5.
     */
    public static int getMaxTeamSize(MinecraftServer server) {
        return Math.max(2, server.m_129900_().m_46215_(ModGameRules.TEAM_MAX_SIZE));
    }

    /**
     * Also used for blank requested names, converted legacy teams and saved teams without a name.
     */
    public static String defaultTeamName(String founderName) {
        return founderName + "'s Team";
    }

    /**
     * Runs of whitespace become one space, so "  Red   Fox " becomes "Red Fox"; a 25-character
     * result is cut to 20 and trimmed again, so it can end up shorter than 20.
     */
    public static String cleanTeamName(String name, String founderName) {
        String cleaned = SharedConstants.m_136190_(name).trim().replaceAll("\\s+", " ");

        if (cleaned.length() > MAX_TEAM_NAME_LENGTH) {
            cleaned = cleaned.substring(0, MAX_TEAM_NAME_LENGTH).trim();
        }

        // A name that is empty after cleaning falls back to the founder's default, for example
        // "Alex's Team".
        return cleaned.isEmpty() ? defaultTeamName(founderName) : cleaned;
    }

    /**
     * Linear scan over every team and its members; the first team containing the id wins.
     */
    public Optional<Team> getTeam(UUID playerId) {
        return this.teams.stream().filter(team -> team.hasMember(playerId)).findFirst();
    }

    /**
     * The caller's own id is filtered out, and a solo player gets an empty list.
     */
    public List<UUID> getTeammateIds(UUID playerId) {
        return this.getTeam(playerId)
                   .map(team -> team.getMemberIds()
                                    .stream()
                                    .filter(id -> !id.equals(playerId))
                                    .toList())
                   .orElse(List.of());
    }

    /**
     * Either all teammates or none: the team-wide sharing setting decides, not anything per
     * member.
     */
    public List<UUID> getTeammateIdsSharing(UUID playerId, TeamSharing sharing) {
        return this.getTeam(playerId).filter(team -> team.shares(sharing)).isPresent() ? this.getTeammateIds(playerId) : List.of();
    }

    /**
     * A player is never their own teammate, even when in a team.
     */
    public boolean areTeammates(UUID first, UUID second) {
        return !first.equals(second) && this.getTeam(first).map(team -> team.hasMember(second)).orElse(false);
    }

    /**
     * The members of the team {@code player} shares the given kind with, including {@code player} themselves, or just
     * {@code player} when they are not sharing.
     */
    public Collection<PlayerReference> getSelfAndTeammatesSharing(ServerPlayer player, TeamSharing sharing) {
        // When sharing applies, the result is the team's read-only member view, which already
        // includes the player; otherwise a one-element set built from the player.
        return this.getTeam(player.m_142081_())
                   .filter(team -> team.shares(sharing))
                   .<Collection<PlayerReference>>map(Team::getMembers)
                   .orElse(Collections.singleton(new PlayerReference(player)));
    }

    /**
     * The team of {@code playerId} that shares vault xp, if another of {@code runnerIds} is also on it.
     */
    public Optional<Team> getVaultXpTeamInRun(UUID playerId, Collection<UUID> runnerIds) {
        // Both conditions must hold: the team shares vault xp, and at least one runner other than
        // the player is a member, so running alone yields empty.
        return this.getTeam(playerId)
                   .filter(team -> team.shares(TeamSharing.VAULT_XP))
                   .filter(team -> runnerIds.stream()
                                            .anyMatch(runnerId -> !runnerId.equals(playerId) && team.hasMember(runnerId)));
    }

    /**
     * Read-only view of the live list, so callers see later changes but cannot add or remove
     * teams.
     */
    public List<Team> getAllTeams() {
        return Collections.unmodifiableList(this.teams);
    }

    /**
     * Pays {@code exp} to {@code earnerId}'s teammates who share vault xp, applied directly to their own player stats,
     * so it lands whether they are online or not.
     */
    public void shareVaultExp(MinecraftServer server, UUID earnerId, int exp) {
        // Zero or negative amounts are ignored before any lookup.
        if (exp <= 0) return;

        Team team = this.getTeam(earnerId).orElse(null);
        // The earner's own xp is not touched here; only teammates are paid.
        if (team == null || !team.shares(TeamSharing.VAULT_XP)) return;
        List<UUID> teammates = this.getTeammateIds(earnerId);
        if (teammates.isEmpty()) return;

        // The name is taken from the stored member reference, which onPlayerLoggedIn refreshes,
        // with a fallback if the earner is somehow missing.
        String earnerName = team.getMember(earnerId).map(PlayerReference::getName).orElse("A teammate");
        PlayerVaultStatsData vaultStatsData = PlayerVaultStatsData.get(server);

        for (UUID teammateId : teammates) {
            // Each teammate is offered the full amount, not a split: with 100 xp and two
            // teammates, each gets addPersonalVaultExp(100), and gained is whatever that call
            // reports as applied.
            int gained = vaultStatsData.getVaultStats(teammateId).addPersonalVaultExp(server, exp);
            ServerPlayer teammate = server.m_6846_().m_11259_(teammateId);

            // Offline teammates still receive the xp through their stats; only the feed message
            // needs them online, and nothing is sent when gained is 0.
            if (teammate != null && gained > 0) {
                ModNetwork.sendTo(ClientboundTeamFeedMessage.vaultExp(earnerName, gained), teammate);
            }
        }

        // The stats data is modified directly above, so this call is made once after the loop
        // rather than per teammate.
        vaultStatsData.m_77762_();
        // Resends the snapshot because member vault levels shown in it may have changed.
        this.syncTeam(server, team, null);
    }

    public void syncTo(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // A solo player still gets a message, carrying the max team size, so the client can clear
        // any old team view.
        ModNetwork.sendTo(this.getTeam(player.m_142081_())
                              .map(team -> this.createTeamMessage(server, team, null))
                              .orElseGet(() -> ClientboundTeamMessage.noTeam(getMaxTeamSize(server))), player);
    }

    /**
     * Builds one message and sends it to every online member except departed.
     */
    private void syncTeam(MinecraftServer server, Team team, @Nullable UUID departed) {
        ClientboundTeamMessage message = this.createTeamMessage(server, team, departed);

        for (UUID memberId : team.getMemberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);

            // The departing player is skipped because they are in the middle of logging out.
            if (member != null && !memberId.equals(departed)) {
                ModNetwork.sendTo(message, member);
            }
        }
    }

    /**
     * Reads each member's vault level and online state at call time, so the snapshot is only as
     * fresh as the last sync.
     */
    private ClientboundTeamMessage createTeamMessage(MinecraftServer server, Team team, @Nullable UUID departed) {
        PlayerVaultStatsData vaultStatsData = PlayerVaultStatsData.get(server);
        List<ClientboundTeamMessage.Member> members = team.members.stream().map(member -> {
            UUID memberId = member.getId();
            // The departed player still counts as online to the server during the logout event, so
            // they are forced to offline here.
            boolean online = !memberId.equals(departed) && server.m_6846_().m_11259_(memberId) != null;
            return new ClientboundTeamMessage.Member(
                    memberId,
                    member.getName(),
                    vaultStatsData.getVaultStats(memberId).getVaultLevel(),
                    online,
                    team.lastSeenEpochMillis.getOrDefault(memberId, 0L)
            );
        }).toList();
        // The max size is recomputed from the game rule on each message, so a rule change shows up
        // on the next sync.
        return new ClientboundTeamMessage(team.getName(), team.getSharing(), members, getMaxTeamSize(server));
    }

    public void createTeam(ServerPlayer founder, String requestedName, Set<TeamSharing> sharing) {
        MinecraftServer server = founder.m_20194_();

        // Enforces the one-team-per-player rule before anything is created.
        if (this.getTeam(founder.m_142081_()).isPresent()) {
            founder.m_6352_(new TextComponent("You are already in a team. Leave it first to make a new one.").m_130940_(ChatFormatting.RED), founder.m_142081_());
            return;
        }

        // A new random id is drawn; the requested name is cleaned against the founder's display
        // name.
        Team team = new Team(UUID.randomUUID(), cleanTeamName(requestedName, founder.m_7755_().getString()), sharing);
        // The founder is added first, so they are the first entry in the member list.
        team.members.add(new PlayerReference(founder));
        this.teams.add(team);
        this.m_77762_();
        // Only the founder is a member at this point, so only they receive the snapshot.
        this.syncTeam(server, team, null);
        founder.m_6352_(
                new TextComponent("You made the team ").m_130940_(ChatFormatting.GREEN).m_7220_(team.getDisplayName())
                        .m_7220_(new TextComponent(". It shares " + TeamSharing.listShared(team.getSharing()) + ". " +
                                "Invite players from the Team tab or with /the_vault team invite <player>.").m_130940_(ChatFormatting.GREEN)),
                founder.m_142081_()
        );
    }

    /**
     * Turns one sharing setting of the player's team on or off. Only settings that may change at
     * any time can be switched; the team hears of the change and gets the new state.
     */
    public void setSharing(ServerPlayer player, TeamSharing sharing, boolean on) {
        Optional<Team> found = this.getTeam(player.m_142081_());
        if (found.isEmpty()) {
            player.m_6352_(new TextComponent("You are not in a team.").m_130940_(ChatFormatting.RED), player.m_142081_());
            return;
        }
        // Kinds that can only be set at creation are refused here, even if the requested state
        // matches the current one.
        if (!sharing.changesAnyTime()) {
            player.m_6352_(new TextComponent(sharing.getDisplayName() + " sharing is set when the team is made.").m_130940_(ChatFormatting.RED), player.m_142081_());
            return;
        }
        Team team = found.get();
        // EnumSet add or remove returns false when nothing changed, so a repeat request neither
        // saves, syncs nor announces.
        if (!(on ? team.sharing.add(sharing) : team.sharing.remove(sharing))) {
            return;
        }
        this.m_77762_();
        MinecraftServer server = player.m_20194_();
        this.syncTeam(server, team, null);
        Component notice = new TextComponent(player.m_7755_().getString() + " turned " + sharing.getDisplayName()
                + " sharing " + (on ? "on" : "off") + ".").m_130940_(ChatFormatting.GREEN);
        // The notice goes to every online member, including the player who made the change.
        for (UUID memberId : team.getMemberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                member.m_6352_(notice, memberId);
            }
        }
    }

    public void invite(ServerPlayer inviter, ServerPlayer target) {
        MinecraftServer server = inviter.m_20194_();
        String targetName = target.m_7755_().getString();
        Team team = this.getTeam(inviter.m_142081_()).orElse(null);

        // The inviter must already be in a team; the checks run in this order, so each failure
        // gives its own message.
        if (team == null) {
            inviter.m_6352_(new TextComponent("Make a team first, in the Team tab or with /the_vault team create.").m_130940_(ChatFormatting.RED), inviter.m_142081_());
            return;
        }

        // Reference comparison on the player objects; it runs before the team check on the target,
        // which would otherwise report the inviter as already in a team.
        if (inviter == target) {
            inviter.m_6352_(new TextComponent("You can't invite yourself.").m_130940_(ChatFormatting.RED), inviter.m_142081_());
            return;
        }

        // Invites to players already in any team are refused up front; acceptInvite checks this
        // again.
        if (this.getTeam(target.m_142081_()).isPresent()) {
            inviter.m_6352_(new TextComponent(targetName + " is already in a team.").m_130940_(ChatFormatting.RED), inviter.m_142081_());
            return;
        }

        // Size is checked at invite time; acceptInvite repeats the check, since the team may fill
        // in between.
        if (team.members.size() >= getMaxTeamSize(server)) {
            inviter.m_6352_(new TextComponent("Your team is full (" + team.members.size() + "/" + getMaxTeamSize(server) + ").").m_130940_(ChatFormatting.RED), inviter.m_142081_());
            return;
        }

        // The cooldown is tracked per inviter and target pair for team invites.
        if (PlayerInviteTracker.isOnCooldown(PlayerInviteTracker.InviteKind.TEAM, inviter.m_142081_(), target.m_142081_(), server.m_129921_())) {
            inviter.m_6352_(new TextComponent("Please wait before inviting " + targetName + " again.").m_130940_(ChatFormatting.RED), inviter.m_142081_());
            return;
        }

        // The accept command names the inviter, not the team; acceptInvite resolves the team from
        // the inviter's id when the invite is used.
        PlayerInviteTracker.sendInvite(
                PlayerInviteTracker.InviteKind.TEAM,
                inviter,
                target,
                "/the_vault team accept " + inviter.m_7755_().getString(),
                List.of(team.getDisplayName(), new TextComponent(TeamSharing.describeShared(team.getSharing())).m_130940_(ChatFormatting.GRAY))
        );
        inviter.m_6352_(new TextComponent("Invited " + targetName + " to your team.").m_130940_(ChatFormatting.GREEN), inviter.m_142081_());
    }

    public void acceptInvite(ServerPlayer target, PlayerInviteTracker.PendingInvite invite) {
        MinecraftServer server = target.m_20194_();

        // Every condition is checked again on acceptance, because team membership may have changed
        // since the invite was sent.
        if (this.getTeam(target.m_142081_()).isPresent()) {
            target.m_6352_(new TextComponent("You are already in a team. Leave it first with /the_vault team leave.").m_130940_(ChatFormatting.RED), target.m_142081_());
            return;
        }

        // The team is looked up from the inviter's current membership, so if the inviter has left,
        // the target gets the "doesn't exist" message, and if the inviter is now in another team,
        // the target joins that one.
        Team team = this.getTeam(invite.inviterUUID).orElse(null);

        if (team == null) {
            target.m_6352_(new TextComponent("That team doesn't exist anymore.").m_130940_(ChatFormatting.RED), target.m_142081_());
            return;
        }

        // With a max size of 4 and 4 members already, acceptance is refused even though the invite
        // itself was valid.
        if (team.members.size() >= getMaxTeamSize(server)) {
            target.m_6352_(new TextComponent("That team is already full.").m_130940_(ChatFormatting.RED), target.m_142081_());
            return;
        }

        // The new member is added before syncing, so the snapshot already lists them.
        team.members.add(new PlayerReference(target));
        this.m_77762_();
        this.syncTeam(server, team, null);
        target.m_6352_(
                new TextComponent("You joined ").m_130940_(ChatFormatting.GREEN).m_7220_(team.getDisplayName())
                        .m_7220_(new TextComponent("! Your team shares " + TeamSharing.listShared(team.getSharing()) + ". " +
                                "Joining a teammate's vault puts you in their party.").m_130940_(ChatFormatting.GREEN)),
                target.m_142081_()
        );
        // The joiner is skipped here, since they already received their own message above.
        this.messageMembersExcept(server, team, target.m_142081_(), new TextComponent(target.m_7755_().getString() + " joined the team.").m_130940_(ChatFormatting.GREEN));
    }

    /**
     * Leaving keeps the leaver's own levels, research and transmogs. When the last member leaves the team is removed.
     */
    public boolean leaveTeam(MinecraftServer server, UUID playerId) {
        Team team = this.getTeam(playerId).orElse(null);

        if (team == null) {
            return false;
        }

        // The name must be read before the member is removed, since getMember cannot find them
        // afterwards.
        String leaverName = team.getMember(playerId).map(PlayerReference::getName).orElse("A player");
        // The last-seen entry is dropped too, so the saved data keeps no record of a former
        // member.
        team.members.removeIf(member -> member.getId().equals(playerId));
        team.lastSeenEpochMillis.remove(playerId);

        // A team whose last member leaves is removed entirely, and the leave message is skipped
        // because nobody remains to read it.
        if (team.members.isEmpty()) {
            this.teams.remove(team);
        } else {
            // Skip is null here because the leaver is no longer in the member list.
            this.messageMembersExcept(server, team, null, new TextComponent(leaverName + " left the team.").m_130940_(ChatFormatting.YELLOW));
        }

        this.m_77762_();
        ServerPlayer leaver = server.m_6846_().m_11259_(playerId);

        if (leaver != null) {
            leaver.m_6352_(new TextComponent("You left your team. You keep every level, research and transmog you have.").m_130940_(ChatFormatting.GREEN), playerId);
            // The leaver is no longer in any team, so this sends them the no-team message.
            this.syncTo(leaver);
        }

        // Remaining members are synced one by one through syncTo, which rebuilds the snapshot for
        // each; for a removed team this list is empty.
        team.getMemberIds()
            .forEach(memberId -> Optional.ofNullable(server.m_6846_().m_11259_(memberId)).ifPresent(this::syncTo));
        return true;
    }

    /**
     * Removes the whole team of {@code memberId} and tells its online members that an admin disbanded it.
     */
    public boolean disbandTeam(MinecraftServer server, UUID memberId) {
        Team team = this.getTeam(memberId).orElse(null);

        if (team == null) {
            return false;
        }

        // The team is removed before syncing, so the syncTo calls below find no team and send each
        // online member the no-team message.
        this.teams.remove(team);
        this.m_77762_();
        // The removed team object still holds its members, so it can still be used to reach them.
        this.messageMembersExcept(server, team, null, new TextComponent("Your team was disbanded by an admin.").m_130940_(ChatFormatting.YELLOW));
        team.getMemberIds().forEach(id -> Optional.ofNullable(server.m_6846_().m_11259_(id)).ifPresent(this::syncTo));
        return true;
    }

    /**
     * A null skip matches no member, so everyone online is messaged.
     */
    private void messageMembersExcept(MinecraftServer server, Team team, @Nullable UUID skip, Component message) {
        for (UUID memberId : team.getMemberIds()) {
            if (memberId.equals(skip)) {
                continue;
            }

            ServerPlayer member = server.m_6846_().m_11259_(memberId);

            if (member != null) {
                member.m_6352_(message, memberId);
            }
        }
    }

    /**
     * Converts the legacy player research teams into research-sharing teams, once. Afterwards the flag stays set.
     */
    private void mergeOldResearchTeamsOnce(MinecraftServer server) {
        // Once the flag is set, later server starts skip the conversion entirely.
        if (this.researchTeamsMerged) return;

        // Each legacy entry is a list of player references; the lists are processed in order, and
        // teams made for earlier lists affect later ones.
        for (List<PlayerReference> oldTeam : PlayerResearchesData.get(server.m_129783_()).takeLegacyResearchTeams()) {
            Set<UUID> oldMemberIds = new HashSet<>(oldTeam.stream().map(PlayerReference::getId).toList());
            // A team with exactly the same member set, in any order, only gains research sharing;
            // its other settings and name stay as they are.
            Optional<Team> existing = this.teams.stream()
                                                .filter(team -> new HashSet<>(team.getMemberIds()).equals(oldMemberIds))
                                                .findFirst();

            // For example, legacy {A, B} matching team {B, A} adds RESEARCH there and makes no new
            // team.
            if (existing.isPresent()) {
                existing.get().sharing.add(TeamSharing.RESEARCH);
                continue;
            }

            // Players who are already in another team stay there; only the rest are grouped.
            List<PlayerReference> withoutTeam = oldTeam.stream()
                                                       .filter(member -> this.getTeam(member.getId()).isEmpty())
                                                       .toList();

            // For legacy {A, B, C} with A and B already in teams, only C is left, so no team is
            // made.
            if (withoutTeam.size() < 2) {
                continue;
            }

            // The new team is named after the first remaining member and shares research only;
            // with legacy {A, B, C} and A elsewhere, it becomes "B's Team" with B and C.
            Team team = new Team(UUID.randomUUID(), defaultTeamName(withoutTeam.get(0).getName()), EnumSet.of(TeamSharing.RESEARCH));
            team.members.addAll(withoutTeam);
            this.teams.add(team);
        }

        // The flag is set and saved even when there were no legacy teams, so the conversion is
        // attempted only once.
        this.researchTeamsMerged = true;
        this.m_77762_();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        TeamData data = TeamData.get(server);
        // Runs at server start, before players join, so converted teams are in place for the first
        // login.
        data.mergeOldResearchTeamsOnce(server);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        TeamData data = TeamData.get(server);
        // The player is sent their own state first; if they are in a team they receive a second
        // snapshot from syncTeam below.
        data.syncTo(player);
        // Refresh the stored member and tell the team this member is online.
        data.getTeam(player.m_142081_()).ifPresent(team -> {
            // Replaces the stored reference with one built from the live player, so a changed name
            // is stored and saved.
            team.refreshMember(player);
            data.m_77762_();
            // Every online member, including the new arrival, now sees them as online.
            data.syncTeam(server, team, null);
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        TeamData data = TeamData.get(server);
        data.getTeam(player.m_142081_()).ifPresent(team -> {
            // Wall-clock time in milliseconds; members who never logged out have no entry and are
            // sent as 0.
            team.lastSeenEpochMillis.put(player.m_142081_(), System.currentTimeMillis());
            data.m_77762_();
            // Passing the player as departed marks them offline and keeps the message from being
            // sent to them.
            data.syncTeam(server, team, player.m_142081_());
        });
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // Teams are written in list order, and getTeam's first-match rule depends on that order
        // after reload.
        ListTag teamsTag = new ListTag();
        for (Team team : this.teams) {
            teamsTag.add(team.serialize());
        }
        nbt.m_128365_("teams", teamsTag);
        // Saving the flag keeps the legacy conversion from running again after restart.
        nbt.m_128379_("researchTeamsMerged", this.researchTeamsMerged);
        return nbt;
    }

    public void load(CompoundTag nbt) {
        // Clears first, so loading replaces any teams already held.
        this.teams.clear();
        ListTag teamsTag = nbt.m_128437_("teams", 10);
        for (int index = 0; index < teamsTag.size(); index++) {
            Team team = Team.deserialize(teamsTag.m_128728_(index));

            // Teams that end up with no members are dropped, which keeps the rule that an empty
            // team does not exist.
            if (!team.members.isEmpty()) {
                this.teams.add(team);
            }
        }
        // A missing key reads as false, so data saved before the flag existed runs the conversion
        // once.
        this.researchTeamsMerged = nbt.m_128471_("researchTeamsMerged");
    }

    /**
     * Members are kept in join order with the founder first; the sharing set and member list
     * change in place, while id and name are fixed once built.
     */
    public static class Team {

        private final UUID teamId;
        private final String name;
        private final EnumSet<TeamSharing> sharing;
        private final List<PlayerReference> members = new ArrayList<>();
        /**
         * Keyed by member id, holding logout times in epoch milliseconds; entries are added on
         * logout and removed when the member leaves.
         */
        private final Map<UUID, Long> lastSeenEpochMillis = new HashMap<>();

        private Team(UUID teamId, String name, Collection<TeamSharing> sharing) {
            this.teamId = teamId;
            this.name = name;
            // The team holds its own EnumSet built from the given collection, and the sharing
            // methods change that set in place.
            this.sharing = TeamSharing.copyOf(sharing);
        }

        public UUID getTeamId() {
            return this.teamId;
        }

        public String getName() {
            return this.name;
        }

        public Component getDisplayName() {
            // The name is shown in the bright team colour.
            return new TextComponent(this.name).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(TEAM_BRIGHT_RGB)));
        }

        public Set<TeamSharing> getSharing() {
            // Read-only view of the live set, so changes made by setSharing show through.
            return Collections.unmodifiableSet(this.sharing);
        }

        public boolean shares(TeamSharing sharing) {
            return this.sharing.contains(sharing);
        }

        public boolean hasMember(UUID playerId) {
            // Linear scan matching by id, not by reference.
            return this.members.stream().anyMatch(member -> member.getId().equals(playerId));
        }

        public List<PlayerReference> getMembers() {
            return Collections.unmodifiableList(this.members);
        }

        public List<UUID> getMemberIds() {
            // Returns a new list, so callers can iterate it while the team changes.
            return this.members.stream().map(PlayerReference::getId).toList();
        }

        public Optional<PlayerReference> getMember(UUID playerId) {
            return this.members.stream().filter(member -> member.getId().equals(playerId)).findFirst();
        }

        private void refreshMember(ServerPlayer player) {
            // Matching is by id, so the member keeps their place in the list.
            this.members.replaceAll(member -> member.getId().equals(player.m_142081_()) ? new PlayerReference(player) : member);
        }

        private CompoundTag serialize() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", this.teamId);
            tag.m_128359_("name", this.name);
            ListTag sharingTag = new ListTag();
            this.sharing.forEach(sharing -> sharingTag.add(StringTag.m_129297_(sharing.getSerializedName())));
            tag.m_128365_("sharing", sharingTag);
            ListTag membersTag = new ListTag();
            this.members.forEach(member -> membersTag.add(member.serialize()));
            tag.m_128365_("members", membersTag);
            CompoundTag lastSeenTag = new CompoundTag();
            // Times are keyed by the member id as a string, and deserialize reads them back the
            // same way.
            this.lastSeenEpochMillis.forEach((memberId, lastSeen) -> lastSeenTag.m_128356_(memberId.toString(), lastSeen));
            tag.m_128365_("lastSeen", lastSeenTag);
            return tag;
        }

        private static Team deserialize(CompoundTag tag) {
            List<PlayerReference> members = new ArrayList<>();
            ListTag membersTag = tag.m_128437_("members", 10);
            for (int index = 0; index < membersTag.size(); index++) {
                PlayerReference member = new PlayerReference(membersTag.m_128728_(index));

                // A member whose id repeats is dropped; the first occurrence is kept.
                if (members.stream().noneMatch(existing -> existing.getId().equals(member.getId()))) {
                    members.add(member);
                }
            }
            // A team saved without an id gets a fresh random one on every load until it is saved
            // again.
            UUID teamId = tag.m_128403_("id") ? tag.m_128342_("id") : UUID.randomUUID();
            // Without a saved name the default comes from the first member, or from "Unnamed" when
            // there are no members; load drops such a team anyway.
            String name = tag.m_128425_("name", 8) ? tag.m_128461_("name") : defaultTeamName(members.isEmpty() ? "Unnamed" : members.get(0).getName());
            Team team = new Team(teamId, name, readSharing(tag));
            team.members.addAll(members);
            CompoundTag lastSeenTag = tag.m_128469_("lastSeen");
            // Only times for members actually loaded are kept, so entries for unknown ids are
            // discarded.
            for (PlayerReference member : team.members) {
                if (lastSeenTag.m_128441_(member.getId().toString())) {
                    team.lastSeenEpochMillis.put(member.getId(), lastSeenTag.m_128454_(member.getId().toString()));
                }
            }
            return team;
        }

        private static EnumSet<TeamSharing> readSharing(CompoundTag tag) {
            if (!tag.m_128425_("sharing", 9)) {
                // A team saved without a sharing list shares only vault xp.
                return EnumSet.of(TeamSharing.VAULT_XP);
            }

            // A list that is present but empty gives a team that shares nothing.
            EnumSet<TeamSharing> sharing = EnumSet.noneOf(TeamSharing.class);
            ListTag sharingTag = tag.m_128437_("sharing", 8);

            for (int index = 0; index < sharingTag.size(); index++) {
                // Names that fromSerializedName does not recognise are skipped silently instead of
                // failing the load.
                TeamSharing.fromSerializedName(sharingTag.m_128778_(index)).ifPresent(sharing::add);
            }

            return sharing;
        }

    }

}
