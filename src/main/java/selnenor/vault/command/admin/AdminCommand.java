/*
 * Registers an operator "admin" command tree with branches for bounties, quest progression, team
 * tasks, cached reward and Patreon API data, god-voiced chat and the soul shard particle world
 * setting. build passes the root literal to one builder method per branch. Each leaf's executes
 * calls a private handler that reads its typed arguments back from the CommandContext under the
 * names they were registered with. The quest handlers follow one order: fetch the caller's
 * QuestState from QuestStatesData, change it, then send a QuestSyncMessage so the client's view
 * matches the server. The static suggestion providers read live server data each time a client
 * asks for tab completion.
 */
package selnenor.vault.command.admin;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import selnenor.vault.VaultMod;
import selnenor.vault.bounty.board.BountyBoardActions;
import selnenor.vault.command.Command;
import selnenor.vault.config.quest.QuestConfig;
import selnenor.vault.core.vault.TeamTaskManager;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.quest.QuestDebugModeMessage;
import selnenor.vault.quest.QuestState;
import selnenor.vault.quest.base.Quest;
import selnenor.vault.world.data.QuestStatesData;
import selnenor.vault.world.data.TeamTaskData;
import selnenor.vault.world.data.WorldSettings;
import selnenor.vault.www.RewardsManager;
import selnenor.vault.www.patreon.PatreonManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.command.EnumArgument;

public class AdminCommand extends Command {
    /**
     * Offers the words true and false for the quest flag arguments, which are registered as plain
     * words rather than booleans. The handlers use Boolean.parseBoolean, so any other word is
     * accepted and read as false.
     */
    private static final SuggestionProvider<CommandSourceStack> TRUE_FALSE = (context, builder) ->
            SharedSuggestionProvider.m_82970_(List.of("true", "false"), builder);

    /**
     * Suggests the id of every quest in the calling player's own quest config. Resolving the
     * player throws CommandSyntaxException when the source is not a player, for example the
     * console. The catch then returns the builder's empty suggestions so completion does not fail.
     */
    private static final SuggestionProvider<CommandSourceStack> QUEST_IDS = (context, builder) -> {
        try {
            var player = context.getSource().m_81375_();
            var questConfig = QuestStatesData.get().getState(player).getConfig(player.m_183503_());
            return SharedSuggestionProvider.m_82970_(
                    questConfig.getQuests().stream().map(Quest::getId).toList(),
                    builder
            );
        } catch (CommandSyntaxException e) {
            return builder.buildFuture();
        }
    };

    /**
     * Reads the assigned task ids fresh from the server's TeamTaskData on every completion request
     * and sorts them, so the list comes out in a stable order.
     */
    public static final SuggestionProvider<CommandSourceStack> ASSIGNED_TASKIDS = (ctx, sb) -> {
        TeamTaskData data = TeamTaskData.get(ctx.getSource().m_81377_());
        data.streamAssignedTaskIds().sorted().forEach(sb::suggest);

        return sb.buildFuture();
    };

    /**
     * Same pattern as ASSIGNED_TASKIDS but over team names; set_progress uses it for its first
     * argument.
     */
    private static final SuggestionProvider<CommandSourceStack> TEAM_NAMES = (ctx, sb) -> {
        TeamTaskData data = TeamTaskData.get(ctx.getSource().m_81377_());
        data.getTeamNames().stream().sorted().forEach(sb::suggest);

        return sb.buildFuture();
    };

    @Override
    public String getName() {
        return "admin";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public boolean isDedicatedServerOnly() {
        return false;
    }

    @Override
    public void build(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // Each branch attaches its own literal to the same root independently, so this order only
        // sets the registration order of the siblings.
        buildBounty(builder);
        buildQuest(builder);
        buildTeamTasks(builder);
        buildApi(builder);
        buildSay(builder);
        buildSoulShardParticles(builder);
    }

    private void buildBounty(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // The renown amount is IntegerArgumentType.integer() with no bounds, so negative numbers
        // reach addRenown unchanged.
        builder.then(Commands.m_82127_("bounty")
                .then(Commands.m_82127_("reroll").executes(this::rerollBounties))
                .then(Commands.m_82127_("complete").executes(this::completeBounties))
                .then(Commands.m_82127_("renown")
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                                .executes(this::addRenown)
                        )
                )
        );
    }

    private void buildQuest(LiteralArgumentBuilder<CommandSourceStack> builder) {
        LiteralArgumentBuilder<CommandSourceStack> quest = Commands.m_82127_("quest");

        // The minimum of 1 makes Brigadier reject zero or negative amounts while parsing, before
        // addProgress runs.
        quest.then(Commands.m_82127_("progress")
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(this::addProgress)
                        )
        );
        // word() stops at whitespace, so a quest id is read as a single unquoted token.
        quest.then(Commands.m_82127_("progress_to")
                .then(Commands.m_82129_("quest_id", StringArgumentType.word())
                        .suggests(AdminCommand.QUEST_IDS)
                        .executes(this::progressToQuest)
                )
        );
        quest.then(Commands.m_82127_("debug")
                .then(Commands.m_82129_("enabled", StringArgumentType.word())
                        .suggests(AdminCommand.TRUE_FALSE)
                        .executes(this::setDebugMode)
                )
        );
        quest.then(Commands.m_82127_("force_skyvault")
                .then(Commands.m_82129_("enabled", StringArgumentType.word())
                        .suggests(AdminCommand.TRUE_FALSE)
                        .executes(this::setForceSkyVault)
                )
        );
        quest.then(Commands.m_82127_("reset")
                .executes(this::reset)
        );

        builder.then(quest);
    }

    private void buildTeamTasks(LiteralArgumentBuilder<CommandSourceStack> builder) {
        LiteralArgumentBuilder<CommandSourceStack> task = Commands.m_82127_("team_tasks");

        task.then(Commands.m_82127_("reset").executes(this::resetTasks));
        // string() accepts either a bare word or a quoted string, so task ids and team names
        // containing spaces can be typed inside quotes.
        task.then(Commands.m_82127_("refresh")
                .then(
                        Commands.m_82129_("taskId", StringArgumentType.string())
                                .suggests(ASSIGNED_TASKIDS)
                                .executes(this::refreshTask)
                ));
        // teamName, taskId and progress must all be given in that order; only the innermost node
        // is executable.
        task.then(
            Commands.m_82127_("set_progress")
                .then(
                    Commands.m_82129_("teamName", StringArgumentType.string())
                            .suggests(TEAM_NAMES)
                            .then(
                                Commands.m_82129_("taskId", StringArgumentType.string())
                                        .suggests(ASSIGNED_TASKIDS)
                                        .then(
                                            Commands.m_82129_("progress", IntegerArgumentType.integer())
                                                    .executes(this::setTaskProgress)
                                        )
                            ))
        );
        task.then(
                Commands.m_82127_("get_progress")
                        .then(
                                Commands.m_82129_("taskId", StringArgumentType.string())
                                        .suggests(ASSIGNED_TASKIDS)
                                        .executes(this::getTaskProgress)
                        )
        );

        builder.then(task);
    }

    private void buildApi(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // clear_cache is executable on its own and clears both caches; adding patreon or rewards
        // clears just that one.
        builder.then(
                Commands.m_82127_("api")
                        .then(
                                Commands.m_82127_("clear_cache")
                                        .then(Commands.m_82127_("patreon")
                                                .executes(this::clearPatreon)
                                        )
                                        .then(Commands.m_82127_("rewards")
                                                .executes(this::clearRewards)
                                        )
                                        .executes(this::clearAllCache)
                        )
        );
    }

    private void buildSay(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // Forge's EnumArgument accepts only VaultGod constant names for sender, and the message
        // argument takes the rest of the input line.
        builder.then(
            Commands.m_82127_("say")
                .then(
                    Commands.m_82129_("sender", EnumArgument.enumArgument(VaultGod.class))
                        .then(
                            Commands.m_82129_("message", MessageArgument.m_96832_())
                                    .executes(this::onSay)
                        )
                )
        );
    }

    private void buildSoulShardParticles(LiteralArgumentBuilder<CommandSourceStack> builder) {
        // Without an argument the command only reports the current setting; with a boolean it
        // changes the setting.
        builder.then(Commands.m_82127_("soul_shard_particles")
                .executes(this::showSoulShardParticles)
                .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                        .executes(this::setSoulShardParticles)
                )
        );
    }

    private int rerollBounties(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Acts on the calling player. From a non-player source the player lookup throws
        // CommandSyntaxException, which Brigadier reports as a command error.
        BountyBoardActions.resetBoard(context.getSource().m_81375_(), false);

        return 1;
    }

    private int completeBounties(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Returns the count so the command's result reflects it. The reply is pluralised: 1 gives
        // "Completed 1 bounty", 3 gives "Completed 3 bounties".
        var completed = BountyBoardActions.completeActive(context.getSource().m_81375_());

        context.getSource().m_81354_(
                new TextComponent("Completed " + completed + (completed == 1 ? " bounty" : " bounties") + ", claim at a Bounty Table"),
                true
        );


        return completed;
    }

    private int addRenown(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BountyBoardActions.addRenown(context.getSource().m_81375_(), IntegerArgumentType.getInteger(context, "amount"));

        return 1;
    }

    private int reset(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        QuestState state = QuestStatesData.get().getState(player);
        state.reset();
        // The sync is sent after reset so the client drops the quest entries the reset cleared.
        ModNetwork.sendTo(new selnenor.vault.network.message.quest.QuestSyncMessage(state), player);

        return 1;
    }

    private int setDebugMode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        // parseBoolean ignores case, so "TRUE" gives true and any other word gives false. The flag
        // is sent only to this player's client over the mod channel, and no server state changes.
        var debug = Boolean.parseBoolean(StringArgumentType.getString(context, "enabled"));
        ModNetwork.CHANNEL.sendTo(new QuestDebugModeMessage(debug), player.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);

        return 1;
    }

    private int setForceSkyVault(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        var force = Boolean.parseBoolean(StringArgumentType.getString(context, "enabled"));

        // The force flag is stored once in QuestStatesData, not per player, while the confirmation
        // goes only to the caller.
        QuestStatesData.get().setForceSkyVaultWorld(force);
        player.m_6352_(new TextComponent("Set Force Sky Vault World: " + force), Util.f_137441_);

        return 1;
    }

    private int showSoulShardParticles(CommandContext<CommandSourceStack> context) {
        // Reads from the same WorldSettings level that setSoulShardParticles writes to, so the
        // show and set commands agree.
        boolean soulShardFX = WorldSettings.get(context.getSource().m_81377_().m_129783_())
                .areSoulShardParticlesEnabled();

        context.getSource().m_81354_(
                new TextComponent("Soul shard particles are " + (soulShardFX ? "on" : "off")),
                false
        );

        return 1;
    }

    private int setSoulShardParticles(CommandContext<CommandSourceStack> context) {
        boolean soulShardFX = BoolArgumentType.getBool(context, "enabled");

        WorldSettings.get(context.getSource().m_81377_().m_129783_())
                .setSoulShardParticlesEnabled(soulShardFX);

        context.getSource().m_81354_(
                new TextComponent("Soul shard particles turned " + (soulShardFX ? "on" : "off")),
                true
        );

        return 1;
    }

    private int addProgress(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        var state = QuestStatesData.get().getState(player);
        // The player needs at least one quest in progress, or orElseThrow throws
        // NoSuchElementException. With several in progress, the one picked is whichever the set's
        // stream yields first.
        var questId = state.getInProgress().stream().findFirst().orElseThrow();
        var quest = state.getConfig(player.m_183503_()).getQuestById(questId);

        // If the id is missing from the config, no progress is added, but the sync below is still
        // sent.
        quest.ifPresent(q -> {
            state.addProgress(q, IntegerArgumentType.getInteger(context, "amount"));
        });
        ModNetwork.sendTo(new selnenor.vault.network.message.quest.QuestSyncMessage(state), player);

        return 1;
    }

    private int progressToQuest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var player = context.getSource().m_81375_();
        var state = QuestStatesData.get().getState(player);
        var config = state.getConfig(player.m_183503_());
        var questId = StringArgumentType.getString(context, "quest_id");
        var targetQuest = config.getQuestById(questId);

        // An unknown id gets a failure reply and result 0 before any state is touched.
        if (targetQuest.isEmpty()) {
            context.getSource().m_81352_(new TextComponent("Unknown quest id: " + questId));
            return 0;
        }

        // completeDependencies changes nothing when it returns false, so returning here leaves the
        // quest state as it was and sends no sync.
        if (!completeDependencies(state, config, targetQuest.get(), player, new HashSet<>())) {
            return 0;
        }

        // Ensure the target quest is unlocked but not automatically completed.
        if (!(state.getInProgress().contains(questId)
                || state.getReadyToComplete().contains(questId)
                || state.getCompleted().contains(questId))) {
            state.setInProgress(targetQuest.get());
        }
        // One sync after all dependency completions and the target unlock brings the client up to
        // date in a single message.
        ModNetwork.sendTo(new selnenor.vault.network.message.quest.QuestSyncMessage(state), player);

        VaultMod.LOGGER.info("[QuestDebug] Progressed {} to quest {}", player.m_6302_(), questId);
        context.getSource().m_81354_(
                new TextComponent("Advanced quest progression to " + questId),
                true
        );

        return 1;
    }

    /**
     * Follows the single unlockedBy chain upward, recursing before completing so the oldest
     * unfinished ancestor is completed first. Example: target T unlocked by B, and B unlocked by
     * A, which has none. T recurses into B, B recurses into A, and A returns true. B then starts
     * A, fills its progress and completes it, and T does the same for B. T itself is left alone.
     */
    private boolean completeDependencies(QuestState state, QuestConfig config, Quest quest, ServerPlayer player, Set<String> visited) {
        // add returns false for an id already visited, which means the chain loops back, such as A
        // unlocked by B and B unlocked by A. Detecting this before any change keeps the state
        // untouched on failure.
        if (!visited.add(quest.getId())) {
            VaultMod.LOGGER.error("[QuestDebug] Detected cyclic quest dependency at {}", quest.getId());
            return false;
        }

        String dependencyId = quest.getUnlockedBy();
        if (dependencyId == null || dependencyId.isEmpty()) {
            return true;
        }

        // A completed dependency ends the walk, so ancestors above it are not checked.
        if (state.getCompleted().contains(dependencyId)) {
            return true;
        }

        var dependencyQuest = config.getQuestById(dependencyId);
        if (dependencyQuest.isEmpty()) {
            // A dependency id absent from the config fails the whole walk, and since recursion
            // happens before any completion, nothing above it is changed.
            VaultMod.LOGGER.error("[QuestDebug] Missing dependency {} for quest {}", dependencyId, quest.getId());
            return false;
        }

        if (!completeDependencies(state, config, dependencyQuest.get(), player, visited)) {
            return false;
        }

        // Complete the dependency quest instantly.
        if (!(state.getInProgress().contains(dependencyId)
                || state.getReadyToComplete().contains(dependencyId)
                || state.getCompleted().contains(dependencyId))) {
            // Quests already tracked as in progress, ready or completed keep their current entry;
            // only untracked ones are started before their progress is filled.
            state.setInProgress(dependencyQuest.get());
        }

        // Progress is raised by the quest's full target before setComplete marks it done.
        state.addProgress(dependencyQuest.get(), dependencyQuest.get().getTargetProgress());
        state.setComplete(dependencyQuest.get());
        VaultMod.LOGGER.debug("[QuestDebug] Completed dependency {} for {}", dependencyId, player.m_6302_());

        return true;
    }

    /**
     * An empty progress map is reported as a missing task, including a task that exists but has no
     * team entries. Like the other team-task handlers it returns 0 on every path, so the outcome
     * is only in the reply text.
     */
    private int getTaskProgress(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String taskId = StringArgumentType.getString(ctx, "taskId");
        TeamTaskData data = TeamTaskData.get(server);
        Map<String, Number> progress = data.getTaskProgress(taskId);
        if (progress.isEmpty()) {
            ctx.getSource().m_81354_(new TextComponent("Task not found"), false);
            return 0;
        }

        ctx.getSource().m_81354_(new TextComponent("Task progress for " + taskId), false);
        // Each team gets its own reply line, in the map's iteration order.
        progress.forEach((team, val) -> ctx.getSource().m_81354_(new TextComponent(team + ": " + val), false));
        return 0;
    }

    private int setTaskProgress(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String teamName = StringArgumentType.getString(ctx, "teamName");
        String taskId = StringArgumentType.getString(ctx, "taskId");
        int progress = IntegerArgumentType.getInteger(ctx, "progress");
        TeamTaskData data = TeamTaskData.get(server);

        // TeamTaskData decides whether the team and task exist and reports it through the boolean;
        // the server is passed in for its own use.
        if (data.setTaskProgress(teamName, taskId, progress, server)) {
            ctx.getSource().m_81354_(new TextComponent("Progress set"), false);
            return 0;
        }

        ctx.getSource().m_81354_(new TextComponent("Task not found"), false);
        return 0;
    }

    private int refreshTask(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String taskId = StringArgumentType.getString(ctx, "taskId");

        // TeamTaskManager reports through the boolean whether the id matched an assigned task.
        if (TeamTaskManager.refreshTask(server, taskId)) {
            ctx.getSource().m_81354_(new TextComponent("Task refreshed"), false);
            return 0;
        }

        ctx.getSource().m_81354_(new TextComponent("Task not found"), false);
        return 0;
    }

    private int resetTasks(CommandContext<CommandSourceStack> ctx) {
        // Resets tasks server-wide for every team, with no team or task argument.
        TeamTaskManager.resetTasks(ctx.getSource().m_81377_());
        ctx.getSource().m_81354_(new TextComponent("Tasks reset for all teams"), false);
        return 0;
    }

    /**
     * Clears both caches, then requests data again for each player in the source's level so their
     * entries are refilled straight away. Players elsewhere are refilled only when their data is
     * next requested.
     */
    private int clearAllCache(CommandContext<CommandSourceStack> context) {
        PatreonManager.getInstance().clearCache();
        RewardsManager.getInstance().clearCache();

        ServerLevel world = context.getSource().m_81372_();
        world.m_6907_().forEach(player -> {
            PatreonManager.getInstance().getPlayerData(player.m_142081_());
            RewardsManager.getInstance().getRewardData(player.m_142081_());
        });

        context.getSource().m_81354_(new TextComponent("Successfully revalidated cache for Rewards and Patreon API."), true);
        return 0;
    }

    private int clearPatreon(CommandContext<CommandSourceStack> context) {
        PatreonManager.getInstance().clearCache();
        // The Patreon path also refetches the full player list and discards the result; the
        // rewards path has no such step.
        PatreonManager.getInstance().getAllPlayers();

        context.getSource().m_81372_().m_6907_().forEach(player -> PatreonManager.getInstance().getPlayerData(player.m_142081_()));
        context.getSource().m_81354_(new TextComponent("Successfully revalidated cache for Patreon API."), true);
        return 0;
    }

    private int clearRewards(CommandContext<CommandSourceStack> context) {
        RewardsManager.getInstance().clearCache();

        context.getSource().m_81372_().m_6907_().forEach(player -> RewardsManager.getInstance().getRewardData(player.m_142081_()));
        context.getSource().m_81354_(new TextComponent("Successfully revalidated cache for Rewards API."), true);
        return 0;
    }

    private int onSay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer srv = ctx.getSource().m_81377_();
        // The message component is parsed before the sender, and any CommandSyntaxException from
        // it propagates as a command error.
        Component text = MessageArgument.m_96835_(ctx, "message");
        VaultGod sender = ctx.getArgument("sender", VaultGod.class);

        // senderTxt becomes a dark purple "[VG] " prefix, followed by the god's name in its own
        // chat color and a white ": ", each child setting its own color.
        TextComponent senderTxt = new TextComponent("[VG] ");

        senderTxt
            .m_130940_(ChatFormatting.DARK_PURPLE)
            .m_7220_(new TextComponent(sender.getName()).m_130940_(sender.getChatColor()))
            .m_7220_(new TextComponent(": ").m_130940_(ChatFormatting.WHITE));

        // The hover shows the god's hover component over the prefix and its children, which
        // include the name and the colon.
        senderTxt.m_130938_(style -> style.m_131144_(
            new HoverEvent(HoverEvent.Action.f_130831_, sender.getHoverChatComponent())
        ));

        // The message is attached beside senderTxt under a new empty root rather than inside it,
        // so it does not inherit the purple color or the hover. The whole line is sent as a SYSTEM
        // chat message.
        srv.m_6846_().m_11264_(
            new TextComponent("").m_7220_(senderTxt).m_7220_(text),
            ChatType.SYSTEM,
            Util.f_137441_
        );

        return 0;
    }
}
