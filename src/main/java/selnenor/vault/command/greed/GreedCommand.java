/*
 * Provides a server command for viewing and changing a player's greed progress: tier, reputation,
 * greed rush pick and learned greed tree nodes. build wires each branch to a private handler.
 * Every handler follows the same path: resolve the player, load PlayerGreedTreeData from that
 * player's level, read the player's GreedTree, then apply changes through the data object and send
 * a feedback line. Point totals are not stored here; they are recomputed on each call by
 * GreedTreeRules against the shared ModConfigs.GREED_TREE config. The command reports a required
 * permission level of 2 and is not limited to dedicated servers.
 */
package selnenor.vault.command.greed;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import selnenor.vault.command.Command;
import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class GreedCommand extends Command {

    @Override
    public String getName() {
        return "greed";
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
        // The info branch takes only a player argument and changes nothing.
        builder.then(Commands.m_82127_("info")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(this::showInfo)
                )
        );

        // IntegerArgumentType.integer(0) sets a minimum of 0, so a negative tier is rejected while
        // the command is parsed, before setTier runs; no upper bound is set here. The same holds
        // for set_reputation below.
        builder.then(Commands.m_82127_("set_tier")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("tier", IntegerArgumentType.integer(0))
                                .executes(this::setTier)
                        )
                )
        );

        // pick has no player argument, because its handler always acts on the player who runs the
        // command.
        builder.then(Commands.m_82127_("pick")
                .then(Commands.m_82129_("tier", IntegerArgumentType.integer(0))
                        .executes(this::pickGreedRushTier)
                )
        );

        builder.then(Commands.m_82127_("set_reputation")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("reputation", IntegerArgumentType.integer(0))
                                .executes(this::setReputation)
                        )
                )
        );

        // respec and reset both call refundTree and differ only in the boolean they pass: false
        // keeps the respec count and true clears it.
        builder.then(Commands.m_82127_("tree")
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(this::showTreeInfo)
                        )
                )
                .then(Commands.m_82127_("learn")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("nodeId", StringArgumentType.string())
                                        .executes(this::learnNode)
                                )
                        )
                )
                .then(Commands.m_82127_("respec")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> this.refundTree(ctx, false))
                        )
                )
                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> this.refundTree(ctx, true))
                        )
                )
        );
    }

    /**
     * Spent points are derived from the learned node set and the budget from the current tier, so
     * both figures always match the config at the moment of the call. The feedback flag is false
     * because this handler only reads data.
     */
    private int showInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        GreedTree greedTree = greedData.getGreedTree(playerEntity);
        int tier = greedTree.getGreedTier();

        this.sendFeedback(context, playerEntity.m_36316_().getName() + " - Greed Tier: " + tier
                + ", Reputation: " + greedTree.getGreedReputation()
                + ", Greed Points spent: " + GreedTreeRules.getSpentPoints(ModConfigs.GREED_TREE, greedTree.getLearnedNodes())
                + "/" + GreedTreeRules.getPointBudget(ModConfigs.GREED_TREE, tier),
                false);
        return 1;
    }

    /**
     * The parsed tier is passed straight to setGreedTier; any check beyond the parser's minimum of
     * 0 is left to PlayerGreedTreeData.
     */
    private int setTier(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        int tier = IntegerArgumentType.getInteger(context, "tier");
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        greedData.setGreedTier(playerEntity, tier);
        this.sendFeedback(context, "Set greed tier of " + playerEntity.m_36316_().getName() + " to " + tier, true);
        return 1;
    }

    /**
     * The pick is stored before the tree is read, so the message shows the value just set.
     * getPickedGreedTier is printed next to getGreedTier so the tier in use can be compared with
     * the player's highest.
     */
    private int pickGreedRushTier(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = context.getSource().m_81375_();
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        greedData.setGreedRushPick(playerEntity, IntegerArgumentType.getInteger(context, "tier"));
        GreedTree greedTree = greedData.getGreedTree(playerEntity);

        // A stored pick of 0 reads as "your highest", and a pick of 3 reads as "Greed Tier 3".
        String pick = greedTree.getGreedRushPick() == 0 ? "your highest" : "Greed Tier " + greedTree.getGreedRushPick();
        this.sendFeedback(context, "Your vaults play " + pick + " (Greed Tier " + greedTree.getPickedGreedTier()
                + " of " + greedTree.getGreedTier() + "). 0 = your highest.", false);
        return 1;
    }

    /**
     * Like setTier, this hands the value straight to the data object and passes true as the
     * feedback flag, as every handler that changes data here does.
     */
    private int setReputation(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        int reputation = IntegerArgumentType.getInteger(context, "reputation");
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        greedData.setGreedReputation(playerEntity, reputation);
        this.sendFeedback(context, "Set greed reputation of " + playerEntity.m_36316_().getName() + " to " + reputation, true);
        return 1;
    }

    /**
     * Sends two feedback lines: first the points, respec count and skill point totals, then the
     * list of learned nodes.
     */
    private int showTreeInfo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        GreedTree greedTree = PlayerGreedTreeData.get(playerEntity.m_183503_()).getGreedTree(playerEntity);
        GreedTreeConfig config = ModConfigs.GREED_TREE;

        this.sendFeedback(context, playerEntity.m_36316_().getName()
                + " - Greed Points spent: " + GreedTreeRules.getSpentPoints(config, greedTree.getLearnedNodes())
                + "/" + GreedTreeRules.getPointBudget(config, greedTree.getGreedTier())
                + ", respecs this tier: " + greedTree.getRespecsThisTier()
                + ", skill points from the tree: " + greedTree.getGrantedSkillPoints()
                + " (kept from the old tree: " + greedTree.getLegacySkillPoints() + ")",
                false);

        // Each learned id is looked up in the config. A known node prints as "Name (id)", and an
        // id that the config no longer has prints bare instead of failing, so stale ids stay
        // visible.
        List<String> learnedNames = greedTree.getLearnedNodes().stream()
                .map(id -> config.getNode(id).map(n -> n.getName() + " (" + id + ")").orElse(id))
                .toList();
        // An empty learned set prints "nothing" rather than an empty string.
        this.sendFeedback(context, "Learned: " + (learnedNames.isEmpty() ? "nothing" : String.join(", ", learnedNames)), false);
        return 1;
    }

    private int learnNode(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        String nodeId = StringArgumentType.getString(context, "nodeId");
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        GreedTree greedTree = greedData.getGreedTree(playerEntity);

        // The single node is validated as a one-element plan against the current learned nodes and
        // tier before anything changes. If it is rejected, the handler returns 0 with the rule's
        // reason and leaves the data untouched; only an accepted node reaches learnNodes.
        GreedTreeRules.PlanCheck check = GreedTreeRules.checkPlan(
                ModConfigs.GREED_TREE, greedTree.getLearnedNodes(), greedTree.getGreedTier(), List.of(nodeId));
        if (!check.isAccepted()) {
            this.sendFeedback(context, "Can't learn '" + nodeId + "' for " + playerEntity.m_36316_().getName()
                    + ": " + check.reason().getMessage(), false);
            return 0;
        }
        // The same one-element list that passed the check is learned, so the validated plan and
        // the applied change cannot differ.
        greedData.learnNodes(playerEntity, List.of(nodeId));
        this.sendFeedback(context, "Learned greed node '" + nodeId + "' for " + playerEntity.m_36316_().getName(), true);
        return 1;
    }

    /**
     * The tree is fetched first because refundAllNodes takes it together with the player and a
     * message meant for the player.
     */
    private int refundTree(CommandContext<CommandSourceStack> context, boolean alsoResetRespecs) throws CommandSyntaxException {
        ServerPlayer playerEntity = EntityArgument.m_91474_(context, "player");
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(playerEntity.m_183503_());
        GreedTree greedTree = greedData.getGreedTree(playerEntity);

        if (alsoResetRespecs) {
            // The count is cleared on the tree object before the refund call, so the refund
            // already sees zero.
            greedTree.setRespecsThisTier(0);
        }
        // Admin refund is free and not counted as a respec.
        greedData.refundAllNodes(playerEntity, greedTree, "An admin gave all your Greed Points back.");
        this.sendFeedback(context, "Refunded every greed node of " + playerEntity.m_36316_().getName()
                + (alsoResetRespecs ? " and reset their respec count" : " (free, not counted as their respec)"), true);
        return 1;
    }
}
