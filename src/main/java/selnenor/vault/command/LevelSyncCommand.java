/*
 * Defines the level_sync command tree for managing shared-level teams stored in LevelSyncData. Any
 * player can invite, accept, leave and list; disband and list_all additionally require m_6761_(2).
 * Invite records a pending invite, notifies the target with a clickable line that runs the
 * matching accept subcommand, and tells the inviter's existing team. Accept joins the team via
 * that invite, notifies the other members, and then reuses list to show the new team to the
 * joiner. Each handler fetches LevelSyncData from the server per call and returns 0 whether it
 * succeeds or fails.
 */
package selnenor.vault.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.util.NetcodeUtils;
import selnenor.vault.util.PlayerReference;
import selnenor.vault.world.data.LevelSyncData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class LevelSyncCommand extends Command {

    @Override
    public String getName() {
        return "level_sync";
    }

    @Override
    public int getRequiredPermissionLevel() {
        // Level 0 opens the base command to everyone; the admin subcommands add their own requires
        // check instead.
        return 0;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // Each player argument uses the same EntityArgument form, so an online player must be
        // resolvable from the typed name or selector.
        builder.then(Commands.m_82127_("invite")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(this::invite)));

        builder.then(Commands.m_82127_("accept")
                .then(Commands.m_82129_("inviter", EntityArgument.m_91466_())
                        .executes(this::accept)));

        builder.then(Commands.m_82127_("leave")
                .executes(this::leave));

        builder.then(Commands.m_82127_("list")
                .executes(this::list));

        // Admin commands
        builder.then(Commands.m_82127_("disband")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(this::disband)));

        builder.then(Commands.m_82127_("list_all")
                .requires(source -> source.m_6761_(2))
                .executes(this::listAll));
    }

    /**
     * Checks run in a fixed order: the game rule, self-invite, target already in a team, then
     * createInvite. Only after all four pass are messages sent to the inviter, the team and the
     * target. The inviter may or may not already have a team, since nothing here requires one.
     */
    private int invite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer inviter = ctx.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
        MinecraftServer server = inviter.m_20194_();

        // Check if level sync is enabled
        if (!server.m_129900_().m_46207_(ModGameRules.LEVEL_SYNC_ENABLED)) {
            inviter.m_6352_(new TextComponent("Level sync is disabled!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        // Can't invite yourself
        if (inviter.m_142081_().equals(target.m_142081_())) {
            inviter.m_6352_(new TextComponent("You can't invite yourself!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        LevelSyncData data = LevelSyncData.get(server);
        String targetName = target.m_36316_().getName();

        // Check if target is already in a team
        if (data.isInTeam(target.m_142081_())) {
            inviter.m_6352_(new TextComponent(targetName + " is already in a level sync team!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        // Create the invite
        if (!data.createInvite(inviter, target)) {
            inviter.m_6352_(new TextComponent("Could not create invite").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        String inviterName = inviter.m_36316_().getName();

        inviter.m_6352_(new TextComponent("Invited " + targetName + " to the level sync team.").m_130940_(ChatFormatting.GREEN), Util.f_137441_);

        // Notify existing team members
        LevelSyncData.LevelSyncTeam existingTeam = data.getTeamForPlayer(inviter.m_142081_());
        // A null team means the inviter has no team yet, so the only people told about the invite
        // are the inviter and the target.
        if (existingTeam != null) {
            for (PlayerReference member : existingTeam.members) {
                // The inviter is skipped because they already got their own confirmation line
                // above.
                if (!member.getId().equals(inviter.m_142081_())) {
                    // runIfPresent looks each member up by id, so messages go through it per
                    // member rather than through stored player objects.
                    NetcodeUtils.runIfPresent(server, member.getId(), otherPlayer -> {
                        otherPlayer.m_6352_(new TextComponent(inviterName + " invited " + targetName + " to the level sync team.").m_130940_(ChatFormatting.GRAY), Util.f_137441_);
                    });
                }
            }
        }

        target.m_6352_(new TextComponent(inviterName + " invited you to a level sync team.").m_130940_(ChatFormatting.GREEN), Util.f_137441_);

        // The click action and the visible button text are built from the same string, so what the
        // target sees is exactly what clicking runs.
        ClickEvent acceptClick = new ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/the_vault level_sync accept " + inviterName
        );
        String acceptCommand = "/the_vault level_sync accept " + inviterName;

        MutableComponent acceptButton = new TextComponent(acceptCommand)
                .m_130940_(ChatFormatting.AQUA);
        acceptButton.m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                (Component)new TextComponent("Click to accept!"))).m_131142_(acceptClick));

        // An empty root with three appended children lets each part keep its own colour, and makes
        // only the middle button carry the hover and click styles.
        Component runLine = new TextComponent("")
                .m_7220_(new TextComponent("Run '").m_130940_(ChatFormatting.GREEN))
                .m_7220_((Component)acceptButton)
                .m_7220_(new TextComponent("' to accept their invite!").m_130940_(ChatFormatting.GREEN));


        target.m_6352_(runLine, Util.f_137441_);

        return 0;
    }

    /**
     * The accepter must not already be in a team, and acceptInvite must find an invite from this
     * inviter's id. Only then are other members notified and the team listed.
     */
    private int accept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer accepter = ctx.getSource().m_81375_();
        ServerPlayer inviter = EntityArgument.m_91474_(ctx, "inviter");
        MinecraftServer server = accepter.m_20194_();

        // Check if level sync is enabled
        if (!server.m_129900_().m_46207_(ModGameRules.LEVEL_SYNC_ENABLED)) {
            accepter.m_6352_(new TextComponent("Level sync is disabled!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        LevelSyncData data = LevelSyncData.get(server);

        // Check if accepter is already in a team
        if (data.isInTeam(accepter.m_142081_())) {
            accepter.m_6352_(new TextComponent("You are already in a level sync team! Leave first with /the_vault level_sync leave").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        // Accept the invite
        String inviterName = inviter.m_36316_().getName();
        // A false result is reported as no matching invite, and nothing is changed for the
        // accepter.
        if (!data.acceptInvite(accepter, inviter.m_142081_())) {
            accepter.m_6352_(new TextComponent("Unable to accept invite. You were not invited by " + inviterName + "!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        accepter.m_6352_(new TextComponent("Successfully joined the level sync team!").m_130940_(ChatFormatting.GREEN), Util.f_137441_);

        // Notify other team members
        String accepterName = accepter.m_36316_().getName();
        // The team is looked up again after joining, so the loop covers the full membership
        // including the inviter, while skipping the accepter.
        LevelSyncData.LevelSyncTeam team = data.getTeamForPlayer(accepter.m_142081_());
        if (team != null) {
            for (PlayerReference member : team.members) {
                if (!member.getId().equals(accepter.m_142081_())) {
                    NetcodeUtils.runIfPresent(server, member.getId(), otherPlayer -> {
                        otherPlayer.m_6352_(new TextComponent(accepterName + " joined the level sync team.").m_130940_(ChatFormatting.GRAY), Util.f_137441_);
                    });
                }
            }
        }
        // The context's source is the accepter, so list prints the joined team to them. Its return
        // value is ignored because accept always returns 0.
        this.list(ctx);

        return 0;
    }

    private int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        LevelSyncData data = LevelSyncData.get(player.m_20194_());

        // Leave the team
        if (!data.leaveTeam(player)) {
            player.m_6352_(new TextComponent("You are not in a level sync team!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        player.m_6352_(new TextComponent("Successfully left your level sync team!").m_130940_(ChatFormatting.GREEN), Util.f_137441_);

        return 0;
    }

    private int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        LevelSyncData data = LevelSyncData.get(player.m_20194_());

        LevelSyncData.LevelSyncTeam team = data.getTeamForPlayer(player.m_142081_());

        if (team == null) {
            player.m_6352_(new TextComponent("You are not in a level sync team!").m_130940_(ChatFormatting.RED), Util.f_137441_);
            return 0;
        }

        // The exp-to-next-level figure comes from getScaledTnl for this team. A team at level 5
        // with 120 exp and a tnl of 400 shows "Level Sync Team - Level 5 (120/400 exp)".
        int tnl = data.getScaledTnl(player.m_20194_(), team);
        player.m_6352_(new TextComponent("Level Sync Team - Level " + team.sharedLevel + " (" + team.sharedExp + "/" + tnl + " exp)").m_130940_(ChatFormatting.GOLD), Util.f_137441_);
        player.m_6352_(new TextComponent("Members:").m_130940_(ChatFormatting.GRAY), Util.f_137441_);

        // Members are printed one per line in the order the team's member list holds them.
        for (PlayerReference member : team.members) {
            player.m_6352_(new TextComponent("- " + member.getName()).m_130940_(ChatFormatting.WHITE), Util.f_137441_);
        }

        return 0;
    }

    /**
     * The target comes from the argument and the server from the source, so this does not require
     * the command source to be a player.
     */
    private int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "target");
        MinecraftServer server = ctx.getSource().m_81377_();
        LevelSyncData data = LevelSyncData.get(server);

        // disbandTeam receives the server as well, and a false result is reported as the target
        // having no team.
        if (!data.disbandTeam(target.m_142081_(), server)) {
            ctx.getSource().m_81352_(new TextComponent(target.m_36316_().getName() + " is not in a level sync team!"));
            return 0;
        }

        ctx.getSource().m_81354_(new TextComponent("Disbanded " + target.m_36316_().getName() + "'s level sync team.").m_130940_(ChatFormatting.GREEN), true);
        return 0;
    }

    /**
     * Takes no player from the source, so it does not require the caller to be a player.
     */
    private int listAll(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        LevelSyncData data = LevelSyncData.get(server);

        List<LevelSyncData.LevelSyncTeam> allTeams = data.getAllTeams();

        if (allTeams.isEmpty()) {
            ctx.getSource().m_81354_(new TextComponent("No level sync teams exist.").m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }

        ctx.getSource().m_81354_(new TextComponent("Level Sync Teams (" + allTeams.size() + "):").m_130940_(ChatFormatting.GOLD), false);

        // Teams are numbered from 1 in list order; for example a second team at level 7 with
        // members A and B prints "  Team 2 [Lv7]: A, B".
        for (int i = 0; i < allTeams.size(); i++) {
            LevelSyncData.LevelSyncTeam team = allTeams.get(i);
            StringBuilder memberNames = new StringBuilder();
            for (int j = 0; j < team.members.size(); j++) {
                // A separator is added before every name except the first, so there is no leading
                // or trailing comma.
                if (j > 0) memberNames.append(", ");
                memberNames.append(team.members.get(j).getName());
            }

            ctx.getSource().m_81354_(new TextComponent("  Team " + (i + 1) + " [Lv" + team.sharedLevel + "]: " + memberNames).m_130940_(ChatFormatting.WHITE), false);
        }

        return 0;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        // Returning false means this command is not limited to dedicated servers.
        return false;
    }
}
