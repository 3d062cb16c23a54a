/*
 * Registers the "team" command tree and turns each subcommand into one call on the server's
 * TeamData, taking the calling player from the command source. Accepting an invite checks
 * PlayerInviteTracker for a still-valid team invite, removes it, and only then hands it to
 * TeamData. The list and list_all handlers build their chat lines from two shared helpers,
 * describeTeam and describeMembers, which read team sharing, member names, online state and vault
 * level. The root needs permission level 0, and disband and list_all add their own check on the
 * source with level 2.
 */
package selnenor.vault.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.PlayerInviteTracker;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Team management commands: create, invite, accept, leave and list, plus admin-only
 * {@code disband} and {@code list_all}.
 */
public class TeamCommand extends Command {

    @Override
    public String getName() {
        return "team";
    }

    @Override
    public int getRequiredPermissionLevel() {
        // Level 0 leaves the root and the player subcommands open to every source, so the two
        // admin subcommands must carry their own requires check below.
        return 0;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // Create has three forms: no name (empty name, default sharing), a name only (default
        // sharing), or a name followed by all three booleans. Only the innermost boolean node
        // executes, so giving one or two booleans does not form a runnable command.
        builder.then(Commands.m_82127_("create")
                .executes(ctx -> create(ctx, "", TeamSharing.DEFAULT_FOR_NEW_TEAMS))
                .then(Commands.m_82129_("name", StringArgumentType.string())
                        .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "name"),
                                TeamSharing.DEFAULT_FOR_NEW_TEAMS))
                        .then(Commands.m_82129_("shareVaultXp", BoolArgumentType.bool())
                                .then(Commands.m_82129_("shareResearch", BoolArgumentType.bool())
                                        .then(Commands.m_82129_("shareTransmogs", BoolArgumentType.bool())
                                                .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "name"),
                                                        readSharing(ctx)))))))
        );

        builder.then(Commands.m_82127_("invite")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(this::invite))
        );
        builder.then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("inviter", EntityArgument.m_91466_())
                        .executes(this::accept))
        );
        builder.then(Commands.m_82127_("leave").executes(this::leave));
        builder.then(Commands.m_82127_("list").executes(this::list));

        // The requires predicate hides disband and list_all from any source that fails the level 2
        // check; the other subcommands have no such check.
        builder.then(Commands.m_82127_("disband")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                        .executes(this::disband))
        );
        builder.then(Commands.m_82127_("list_all")
                .requires(s -> s.m_6761_(2))
                .executes(this::listAll)
        );
    }

    /**
     * All checks and messages for creating a team are left to TeamData.createTeam; this method
     * adds none and always returns 0.
     */
    private int create(CommandContext<CommandSourceStack> ctx, String teamName, Set<TeamSharing> sharing)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        TeamData.get(player.m_20194_()).createTeam(player, teamName, sharing);
        return 0;
    }

    /**
     * The set starts empty and gains one flag per true argument, so all-false gives an empty set
     * rather than DEFAULT_FOR_NEW_TEAMS. For example, true, false, true yields VAULT_XP and
     * TRANSMOGS.
     */
    private static Set<TeamSharing> readSharing(CommandContext<CommandSourceStack> ctx) {
        EnumSet<TeamSharing> sharing = EnumSet.noneOf(TeamSharing.class);
        if (BoolArgumentType.getBool(ctx, "shareVaultXp")) sharing.add(TeamSharing.VAULT_XP);
        if (BoolArgumentType.getBool(ctx, "shareResearch")) sharing.add(TeamSharing.RESEARCH);
        if (BoolArgumentType.getBool(ctx, "shareTransmogs")) sharing.add(TeamSharing.TRANSMOGS);
        return sharing;
    }

    /**
     * The target must resolve to one online player; the invite itself and any feedback are handled
     * by TeamData.invite.
     */
    private int invite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
        TeamData.get(player.m_20194_()).invite(player, target);
        return 0;
    }

    private int accept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        ServerPlayer inviter = EntityArgument.m_91474_(ctx, "inviter");
        MinecraftServer server = player.m_20194_();

        // The lookup is keyed by invite kind, invitee id and inviter id, and takes a value from
        // the server; an empty result becomes null for the check below.
        PlayerInviteTracker.PendingInvite invite = PlayerInviteTracker
                .findValidInvite(PlayerInviteTracker.InviteKind.TEAM, player.m_142081_(), inviter.m_142081_(),
                        server.m_129921_())
                .orElse(null);
        if (invite == null) {
            // With no matching invite, the caller gets a red message naming the inviter and the
            // TEAM invite duration, and nothing is consumed or changed.
            player.m_6352_(new TextComponent("You have no open team invite from "
                    + inviter.m_7755_().getString() + ". Invites last "
                    + PlayerInviteTracker.InviteKind.TEAM.getDurationSeconds() + " seconds.")
                    .m_130940_(ChatFormatting.RED),
                    player.m_142081_());
            return 0;
        }

        // The invite is consumed by its id before TeamData applies it, so the tracker entry found
        // above is removed on every path that goes on to accept.
        PlayerInviteTracker.consumeInvite(invite.inviteId);
        TeamData.get(server).acceptInvite(player, invite);
        return 0;
    }

    private int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // A false result from leaveTeam is reported to the player as not being in a team; on true,
        // any message is left to TeamData.
        if (!TeamData.get(player.m_20194_()).leaveTeam(player.m_20194_(), player.m_142081_())) {
            player.m_6352_(new TextComponent("You are not in a team!").m_130940_(ChatFormatting.RED),
                    player.m_142081_());
        }
        return 0;
    }

    /**
     * {@code /the_vault team list} — one line describing the caller's current team, its size
     * against the maximum, and its members with their vault level.
     */
    private int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        // An empty Optional from getTeam becomes null, which sends the player the hint about
        // creating a team instead of a listing.
        TeamData.Team team = TeamData.get(server).getTeam(player.m_142081_()).orElse(null);
        if (team == null) {
            player.m_6352_(new TextComponent("You are not in a team! Make one in the Team tab "
                    + "or with /the_vault team create <name>.").m_130940_(ChatFormatting.RED),
                    player.m_142081_());
            return 0;
        }

        // The line is the team description, then a gold size part, then the members. For example,
        // 3 members with a maximum of 5 gives " (3/5): ".
        player.m_6352_(describeTeam(team)
                .m_7220_(new TextComponent(" (" + team.getMembers().size() + "/"
                        + TeamData.getMaxTeamSize(server) + "): ").m_130940_(ChatFormatting.GOLD))
                .m_7220_(describeMembers(server, team)), player.m_142081_());
        return 0;
    }

    /** Disbands the team containing the target player (admin). */
    private int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The server comes from the source rather than from a player, so this handler does not
        // need the caller to be a player.
        MinecraftServer server = ctx.getSource().m_81377_();
        // The argument can resolve to several profiles, and each is handled on its own: a true
        // result from disbandTeam sends a green success message, and false sends an error naming
        // that player.
        for (GameProfile target : GameProfileArgument.m_94590_(ctx, "target")) {
            if (TeamData.get(server).disbandTeam(server, target.getId())) {
                ctx.getSource().m_81354_(new TextComponent("Disbanded " + target.getName() + "'s team.")
                        .m_130940_(ChatFormatting.GREEN), true);
            } else {
                ctx.getSource().m_81352_(new TextComponent(target.getName() + " is not in a team."));
            }
        }
        return 0;
    }

    /** {@code /the_vault team list_all} — every team on the server, with sharing + members. */
    private int listAll(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        // An empty list sends a single gray "No teams exist." line and stops before the header.
        List<TeamData.Team> allTeams = TeamData.get(server).getAllTeams();
        if (allTeams.isEmpty()) {
            ctx.getSource().m_81354_(new TextComponent("No teams exist.").m_130940_(ChatFormatting.GRAY),
                    false);
            return 0;
        }

        // A gold header with the team count comes first, then one gray-dashed line per team in the
        // order getAllTeams returns them.
        ctx.getSource().m_81354_(new TextComponent("Teams (" + allTeams.size() + "):")
                .m_130940_(ChatFormatting.GOLD), false);
        for (TeamData.Team team : allTeams) {
            ctx.getSource().m_81354_(new TextComponent("- ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(describeTeam(team))
                    .m_7220_(new TextComponent(": ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(describeMembers(server, team)), false);
        }
        return 0;
    }

    /** The team's display name followed by its shared categories in gray brackets. */
    private MutableComponent describeTeam(TeamData.Team team) {
        // The empty root lets the display name keep its own style while only the bracketed sharing
        // suffix is made gray.
        return new TextComponent("")
                .m_7220_(team.getDisplayName())
                .m_7220_(new TextComponent(" [" + TeamSharing.describeShared(team.getSharing()) + "]")
                        .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Comma-separated members, each as "name (lvl N)" or "name (lvl N, offline)": the name is
     * white when online and gray when offline; the level part is always gray.
     */
    private MutableComponent describeMembers(MinecraftServer server, TeamData.Team team) {
        // Stats data is fetched once and then reused for every member in the loop.
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(server);
        MutableComponent members = new TextComponent("");
        List<PlayerReference> teamMembers = team.getMembers();
        for (int i = 0; i < teamMembers.size(); i++) {
            PlayerReference member = teamMembers.get(i);
            // A gray comma goes before every member except the first, so an empty member list
            // gives an empty component.
            if (i != 0) {
                members.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY));
            }
            // A member counts as online when the server's player list returns a player for that
            // member's id.
            boolean online = server.m_6846_().m_11259_(member.getId()) != null;
            int vaultLevel = statsData.getVaultStats(member.getId()).getVaultLevel();
            members.m_7220_(new TextComponent(member.getName())
                    .m_130940_(online ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            // An online member reads as "Alex (lvl 12)" and an offline one as "Alex (lvl 12,
            // offline)".
            members.m_7220_(new TextComponent(" (lvl " + vaultLevel + (online ? ")" : ", offline)"))
                    .m_130940_(ChatFormatting.GRAY));
        }
        return members;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        // Returning false means the command is not limited to dedicated servers.
        return false;
    }
}
