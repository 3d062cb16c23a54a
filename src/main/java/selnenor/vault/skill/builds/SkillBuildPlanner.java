/*
 * Works out whether a stored build can be loaded onto a player, and loads it. The skill side
 * (abilities and talents) and the greed side (greed tree nodes) are judged and committed
 * separately. Each public entry takes a fresh PlayerState snapshot and sanitizes the stored build
 * through SkillBuildCatalogue. The ids it dropped are split into skill ids and greed node ids, and
 * planSkills or planGreed builds a Half of OK/FAIL/INFO lines plus per-id problem reasons. report
 * merges both plans for the altar, while commitSkills and commitGreed rerun the same plan and act
 * only when it allows a load. A ready skill plan carries the dry-run trees that the commit
 * installs, and a greed plan carries the node order that its commit writes.
 */
package selnenor.vault.skill.builds;

import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.tree.GreedTreeEffects;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.SkillGates;
import selnenor.vault.skill.SkillLearnService;
import selnenor.vault.skill.base.GroupedSkill;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.builds.SkillBuild.AbilityPick;
import selnenor.vault.skill.builds.SkillBuild.TalentPick;
import selnenor.vault.skill.builds.SkillBuildCatalogue.Sanitized;
import selnenor.vault.skill.builds.SkillBuildReport.Half;
import selnenor.vault.skill.builds.SkillBuildReport.Line;
import selnenor.vault.skill.builds.SkillBuildReport.LineKind;
import selnenor.vault.skill.builds.SkillBuildReport.Verdict;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.InventoryUtil.ItemAccess;
import selnenor.vault.util.RomanNumber;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Checks a stored build against a player and commits it. The altar's report and the server's commit are computed
 * by the same plans, so the verdict shown is the verdict applied.
 */
public final class SkillBuildPlanner {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SkillBuildPlanner() {
    }

    /**
     * The player's numbers shown in the altar header, sent over the network as var-ints.
     */
    public record PlayerFacts(int level, int ownedSkillPoints, int spentSkillPoints, int greedTier,
            int greedBudget, int greedSpent, int vaultGold, int greedCoins) {

        public static final PlayerFacts NONE = new PlayerFacts(0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * The field order here is the wire format: read decodes the same eight values by position,
         * so adding, removing or reordering a field means changing both methods together.
         */
        public void write(final FriendlyByteBuf buffer) {
            buffer.m_130130_(this.level);
            buffer.m_130130_(this.ownedSkillPoints);
            buffer.m_130130_(this.spentSkillPoints);
            buffer.m_130130_(this.greedTier);
            buffer.m_130130_(this.greedBudget);
            buffer.m_130130_(this.greedSpent);
            buffer.m_130130_(this.vaultGold);
            buffer.m_130130_(this.greedCoins);
        }

        /**
         * Java evaluates constructor arguments left to right, so each read lands in the component
         * at the same position write used.
         */
        public static PlayerFacts read(final FriendlyByteBuf buffer) {
            return new PlayerFacts(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }
    }

    /** The outcome of a commit: the amount paid, or why it was refused. */
    public record Commit(boolean done, int paid, String refusal) {

        /**
         * A successful commit carries an empty refusal text.
         */
        static Commit done(final int paid) {
            return new Commit(true, paid, "");
        }

        /**
         * A refusal never reports a payment.
         */
        static Commit refused(final String refusal) {
            return new Commit(false, 0, refusal);
        }
    }

    /**
     * One read of a player's current build and the things a verdict depends on.
     */
    private record PlayerState(ServerPlayer player, AbilityTree abilities, TalentTree talents, GreedTree greedTree,
            PlayerVaultStats stats, SkillBuild current, int ownedSkillPoints, boolean inVault,
            List<ItemAccess> items, int greedCoins) {

        /**
         * Everything is read once here, so every check in a plan sees one consistent view. owned
         * counts unspent points plus the points spent in both trees, because a skill load replaces
         * both trees: for example, 3 unspent + 10 in abilities + 7 in talents gives 20 to spend on
         * the build.
         */
        static PlayerState of(final ServerPlayer player) {
            final ServerLevel level = player.m_183503_();
            final AbilityTree abilities = PlayerAbilitiesData.get(level).getAbilities(player);
            final TalentTree talents = PlayerTalentsData.get(level).getTalents(player);
            final GreedTree greedTree = PlayerGreedTreeData.get(level).getGreedTree(player);
            final PlayerVaultStats stats = PlayerVaultStatsData.get(level).getVaultStats(player);
            final int owned = stats.getUnspentSkillPoints()
                    + abilities.getSpentLearnPoints() + talents.getSpentLearnPoints();
            return new PlayerState(player, abilities, talents, greedTree, stats,
                    SkillBuild.capture(abilities, talents, greedTree.getLearnedNodes()), owned,
                    ServerVaults.isInVault(level), InventoryUtil.findAllItems(player),
                    GreedTraderData.getGreedCoinCount(player));
        }

        /**
         * The vault level that level gates and the altar gold cost are measured against.
         */
        int level() {
            return this.stats.getVaultLevel();
        }

        /**
         * Computed from the inventory list captured in of(), not from a new scan.
         */
        int vaultGold() {
            return CoinDefinition.worthIn(this.items, ModBlocks.VAULT_GOLD);
        }

        /**
         * How many skill points the given greed nodes would grant compared with what the current greed tree grants.
         */
        int skillPointChangeFromGreed(final Collection<String> nodeIds) {
            // Example: if the current tree grants 1 skill point and the target nodes grant 0, the
            // result is -1, which planSkills and planGreed add to the unspent or owned points.
            return GreedTreeEffects.getSkillPointTarget(this.greedTree, nodeIds) - this.greedTree.getGrantedSkillPoints();
        }
    }

    /** The skill side's verdict, the failures and conflicts it brings, and what a commit would leave unspent. */
    private record SkillPlan(Half half, Map<String, List<String>> problems,
            @Nullable AbilityTree abilities, @Nullable TalentTree talents, int unspentAfter) {
    }

    /** The greed side's verdict, its problems and the nodes in learn order. */
    private record GreedPlan(Half half, Map<String, List<String>> problems, List<String> nodesInLearnOrder) {
    }

    /**
     * The build learned on copies of the config trees: the trees, the ids that couldn't be learned and the points
     * left over.
     */
    private record DryRun(AbilityTree abilities, TalentTree talents, List<String> unlearned, int unspentAfter) {
    }

    // ==================================================================================================================
    // Marshalling
    // ==================================================================================================================

    /** The player's current build. */
    public static SkillBuild currentBuild(final ServerPlayer player) {
        // Builds the full snapshot, inventory scan included, even though only the captured build
        // is returned.
        return PlayerState.of(player).current();
    }

    /** Everything the altar needs, computed once: "My Build", the facts, and a fresh verdict. */
    public record AltarState(SkillBuild current, PlayerFacts facts, SkillBuildReport report) {
    }

    /**
     * With no build picked yet the verdict pass is skipped and the report is {@link SkillBuildReport#NONE}.
     */
    public static AltarState altarState(final ServerPlayer player, @Nullable final SkillBuild picked) {
        // One snapshot feeds both the header facts and the verdict, so the two agree.
        final PlayerState state = PlayerState.of(player);
        return new AltarState(state.current(), facts(state),
                picked == null ? SkillBuildReport.NONE : report(state, picked));
    }

    /**
     * A hash of the inputs that can change while the altar is open: coin value, greed coins, vault level,
     * unspent skill points and greed tier.
     */
    public static int walletFingerprint(final ServerPlayer player) {
        // Reads the inventory and stats directly rather than building a PlayerState. Equal results
        // suggest these five inputs are unchanged, but Objects.hash can collide, so a match is not
        // proof.
        final List<ItemAccess> items = InventoryUtil.findAllItems(player);
        final PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        return Objects.hash(CoinDefinition.totalBronzeValue(items),
                CoinDefinition.countCoins(items, ModItems.GREED_COIN),
                stats.getVaultLevel(),
                stats.getUnspentSkillPoints(),
                PlayerGreedTreeData.get(player.m_183503_()).getGreedTier(player));
    }

    /**
     * spent is ability plus talent learn points. greedBudget comes from the current tier, and
     * greedSpent is the point cost of the nodes already learned.
     */
    private static PlayerFacts facts(final PlayerState state) {
        final int spent = state.abilities().getSpentLearnPoints() + state.talents().getSpentLearnPoints();
        final GreedTreeConfig greedTree = ModConfigs.GREED_TREE;
        final int tier = state.greedTree().getGreedTier();
        return new PlayerFacts(state.level(), state.ownedSkillPoints(), spent, tier,
                GreedTreeRules.getPointBudget(greedTree, tier),
                GreedTreeRules.getSpentPoints(greedTree, state.greedTree().getLearnedNodes()),
                state.vaultGold(), state.greedCoins());
    }

    // ==================================================================================================================
    // The verdict
    // ==================================================================================================================

    private static SkillBuildReport report(final PlayerState state, final SkillBuild storedBuild) {
        // The sanitized build is what gets checked. Dropped ids go to the skill side unless they
        // are among the stored build's greed node ids.
        final Sanitized sanitized = SkillBuildCatalogue.sanitize(storedBuild);
        final SkillPlan skills = planSkills(state, sanitized.build(), droppedSkills(storedBuild, sanitized));
        final GreedPlan greed = planGreed(state, sanitized.build(), droppedNodes(storedBuild, sanitized));

        // Skill problems come first. Greed reasons for the same id are appended to that id's list
        // in LinkedHashMap insertion order; unlike addProblem, addAll does not skip duplicate
        // reasons.
        final Map<String, List<String>> problems = new LinkedHashMap<>(skills.problems());
        greed.problems().forEach((id, reasons) -> problems.computeIfAbsent(id, unused -> new ArrayList<>()).addAll(reasons));

        // The report keeps the stored build's id, not the sanitized copy's.
        return new SkillBuildReport(storedBuild.id(), skills.half(), greed.half(), problems);
    }

    // ==================================================================================================================
    // The gate
    // ==================================================================================================================

    /**
     * Applies the build's abilities and talents and takes the altar's gold, or refuses with the first failing
     * reason and changes nothing.
     */
    public static Commit commitSkills(final ServerPlayer player, final SkillBuild storedBuild) {
        // The plan is recomputed from a fresh snapshot instead of reusing a shown report, so the
        // commit judges the player's state at this moment.
        final PlayerState state = PlayerState.of(player);
        final Sanitized sanitized = SkillBuildCatalogue.sanitize(storedBuild);
        final SkillPlan plan = planSkills(state, sanitized.build(), droppedSkills(storedBuild, sanitized));

        // A SAME plan has null trees and no failing line, so it is refused here with
        // firstRefusal's "That's already your build" fallback. A plan that is not ready also has
        // null trees.
        if (!plan.half().isLoadable() || plan.abilities() == null || plan.talents() == null) {
            return Commit.refused(firstRefusal(plan.half()));
        }

        final ServerLevel level = player.m_183503_();
        // Captured before setAbilities replaces the tree, because the old selection is lost
        // afterwards.
        final String selectedAbilityId = state.abilities().getSelected() == null
                ? null
                : state.abilities().getSelected().getId();

        // Keep the selected ability if it is still unlocked in the new tree.
        PlayerAbilitiesData.get(level).setAbilities(player, plan.abilities());
        // getForId returns an Optional, so an id missing from the new tree, or a skill that is not
        // unlocked, simply leaves nothing selected.
        if (selectedAbilityId != null
                && plan.abilities().getForId(selectedAbilityId).filter(Skill::isUnlocked).isPresent()) {
            plan.abilities().selectFromServer(selectedAbilityId);
        }

        PlayerTalentsData.get(level).setTalents(player, plan.talents());

        // Set the points left after the dry run and mark the stats data dirty.
        final PlayerVaultStatsData statsData = PlayerVaultStatsData.get(level);
        // unspentAfter is the dry-run context's learn points after learning, which is the owned
        // total minus what the new trees cost.
        statsData.setSkillPoints(player, plan.unspentAfter());
        statsData.m_77762_();

        // Runs after the new tree and points are stored, so the player's ability state follows the
        // new build.
        plan.abilities().sync(SkillContext.of(player));

        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);

        // half.cost() is altarGoldCost(level), and planSkills already checked it against the same
        // snapshot items. The gold is taken only after the trees and points have been replaced.
        final int gold = plan.half().cost();
        CoinDefinition.extractCurrency(player, state.items(), new ItemStack(ModBlocks.VAULT_GOLD, gold));

        return Commit.done(gold);
    }

    /**
     * Replaces the learned greed nodes with the build's, taking the respec fee in Greed Coins.
     */
    public static Commit commitGreed(final ServerPlayer player, final SkillBuild storedBuild) {
        // As with skills, the plan is rebuilt from a fresh snapshot rather than trusted from the
        // altar.
        final PlayerState state = PlayerState.of(player);
        final Sanitized sanitized = SkillBuildCatalogue.sanitize(storedBuild);
        final GreedPlan plan = planGreed(state, sanitized.build(), droppedNodes(storedBuild, sanitized));

        if (!plan.half().isLoadable()) {
            return Commit.refused(firstRefusal(plan.half()));
        }

        final int coins = plan.half().cost();
        // Coins are consumed before any node changes, so a failed consume returns with the tree
        // untouched. A free respec (0 coins) skips consumption entirely.
        if (coins > 0 && !GreedTraderData.consumeGreedCoins(player, coins)) {
            return Commit.refused("You need " + coins + " Greed Coins to respec");
        }

        // Nodes are written in GreedTreeRules' learn order rather than the build's stored order.
        PlayerGreedTreeData.get(player.m_183503_()).replaceLearnedNodes(player, plan.nodesInLearnOrder());

        return Commit.done(coins);
    }

    /**
     * Vault Gold for a skill load: the configured per-level cost times the vault level (capped at 100), at least 1.
     */
    private static int altarGoldCost(final int vaultLevel) {
        // The int cast truncates. For example, a per-level cost of 0.5 at level 150 is capped to
        // level 100 and gives 50, while at level 1 it gives 0.5, truncated to 0 and raised to 1.
        return Math.max(1, (int) (ModConfigs.SKILL_ALTAR.getPerLevelCost() * Math.min(vaultLevel, 100)));
    }

    /** The text of the first failing line; without one, a fallback reason. */
    private static String firstRefusal(final Half half) {
        // A REFUSED half with no failing line can only come from being unaffordable. Both plans
        // require no failing lines, and the skill plan turns leftover unlearned ids into a failing
        // line whenever no other line fails. So any non-SAME fallback is the cost message.
        return half.lines().stream().filter(Line::isFailing).findFirst().map(Line::text)
                .orElse(half.verdict() == Verdict.SAME ? "That's already your build" : "You can't afford it");
    }

    // ==================================================================================================================
    // The skill side — points, levels, gates, dry run
    // ==================================================================================================================

    /** Ids the sanitizer dropped that aren't greed nodes of the stored build. */
    private static List<String> droppedSkills(final SkillBuild stored, final Sanitized sanitized) {
        // Dropped ids that were among the stored build's greed nodes go to droppedNodes instead.
        // The two lists together cover every dropped id exactly once.
        return sanitized.droppedIds().stream()
                .filter(id -> !stored.greedNodeIds().contains(id))
                .toList();
    }

    /**
     * The complement of droppedSkills: dropped ids that were stored as greed nodes.
     */
    private static List<String> droppedNodes(final SkillBuild stored, final Sanitized sanitized) {
        return sanitized.droppedIds().stream()
                .filter(id -> stored.greedNodeIds().contains(id))
                .toList();
    }

    /**
     * Every check runs and adds its line, so the report can show all reasons. problems is filled
     * by levelLine, gateLine and the unlearned step.
     */
    private static SkillPlan planSkills(final PlayerState state, final SkillBuild build, final List<String> droppedIds) {
        final Map<String, List<String>> problems = new LinkedHashMap<>();

        // Nothing to change.
        if (build.sameSkillsAs(state.current())) {
            // A SAME half costs nothing and has no trees. unspentAfter just echoes the current
            // unspent points.
            final Line same = new Line("same", LineKind.OK, "Same as yours",
                    "Same abilities and talents as yours", "");
            return new SkillPlan(new Half(Verdict.SAME, List.of(same), 0, true),
                    problems, null, null, state.stats().getUnspentSkillPoints());
        }

        final List<Line> lines = new ArrayList<>();

        // --- points ---
        final int cost = SkillBuildCatalogue.skillPointCost(build);
        // The points line passes only on have. haveAfterGreed is only a hint: with cost 22, have
        // 20 and a greed change of +2, the line fails with detail "you have 20, 22 after Load
        // Greed".
        final int have = state.ownedSkillPoints();
        final int haveAfterGreed = have + state.skillPointChangeFromGreed(build.greedNodeIds());
        final String pointsDetail = cost > have && cost <= haveAfterGreed
                ? "you have " + have + ", " + haveAfterGreed + " after Load Greed"
                : "you have " + have;
        lines.add(check("points", cost <= have, cost + " / " + have + " skill points",
                "Needs " + cost + " skill points", pointsDetail));

        // levelLine and gateLine each always return a line, either OK or FAIL.
        lines.add(levelLine(state.level(), build, problems));

        lines.add(gateLine(build, problems));

        // Being inside a vault fails the skill side regardless of every other check.
        if (state.inVault()) {
            lines.add(new Line("vault", LineKind.FAIL, "Can't load in a vault", "Builds can't be loaded inside a vault", ""));
        }

        if (!droppedIds.isEmpty()) {
            lines.add(droppedLine(droppedIds, "skill"));
        }

        // The dry run is given the owned total, so it learns against the same points the points
        // line checked.
        final DryRun dryRun = dryRunSkills(state, build, have);

        // Unlearned picks get their own line only when no other failing line already explains the refusal.
        final boolean explained = lines.stream().anyMatch(Line::isFailing);
        // Example: with three unlearned ids, the line names the first one and shows "+2 more".
        if (!explained && !dryRun.unlearned().isEmpty()) {
            final String firstName = SkillBuildCatalogue.skillName(dryRun.unlearned().get(0));
            lines.add(new Line("learn", LineKind.FAIL, "Can't learn " + firstName,
                    firstName + " can't be learned", more(dryRun.unlearned().size())));
            // Problem reasons for unlearned ids are recorded only in this branch, when no other
            // failing line is present.
            dryRun.unlearned().forEach(id -> addProblem(problems, id, "Can't be learned in this build"));
        }

        // --- gold ---
        final int gold = altarGoldCost(state.level());
        final boolean affordable = CoinDefinition.hasEnoughCurrency(state.items(),
                new ItemStack(ModBlocks.VAULT_GOLD, gold));

        // The unlearned list is checked separately because its line is skipped when another line
        // already fails.
        final boolean ready = lines.stream().noneMatch(Line::isFailing) && dryRun.unlearned().isEmpty() && affordable;
        final Half half = new Half(ready ? Verdict.READY : Verdict.REFUSED, lines, gold, affordable);

        // unspentAfter is passed even when the plan is not ready, but commitSkills uses it only
        // after the loadable check.
        return new SkillPlan(half, problems,
                ready ? dryRun.abilities() : null, ready ? dryRun.talents() : null, dryRun.unspentAfter());
    }

    /**
     * Learns the build on copies of the config trees: every ability, then repeated passes over the talents until
     * none makes progress (a talent may need another one learned first). Ids that never fully learn come back.
     */
    private static DryRun dryRunSkills(final PlayerState state, final SkillBuild build, final int ownedSkillPoints) {
        // Copies of the config trees start the dry run from an unlearned tree, so the build is
        // learned from scratch and the player's own trees are never touched.
        final AbilityTree abilities = (AbilityTree) SkillBuildCatalogue.abilityConfigTree().copy();
        final TalentTree talents = (TalentTree) SkillBuildCatalogue.talentConfigTree().copy();
        // The context carries the vault level and the owned points. Its learn points at the end
        // become the DryRun's unspentAfter.
        final SkillContext context = new SkillContext(state.level(), ownedSkillPoints, SkillSource.empty());
        final List<String> unlearned = new ArrayList<>();

        // Only a tiered specialization inside a specialized group can be learned.
        for (final AbilityPick pick : build.abilities()) {
            // map returning null yields an empty Optional, so an unknown id, an untiered skill or
            // a parent that is not a SpecializedSkill all end up as unlearned.
            final Optional<SpecializedSkill> group = abilities.getForId(pick.specializationId())
                    .filter(skill -> skill instanceof TieredSkill)
                    .map(skill -> {
                        final Skill parent = skill.getParent();
                        return parent instanceof SpecializedSkill specialized ? specialized : null;
                    });
            if (group.isEmpty()) {
                unlearned.add(pick.specializationId());
                continue;
            }

            // Tiers are learned through the group's id after specializing. For example, a pick of
            // tier 3 calls tryLearn up to three times, and a failure on the second adds the id
            // once and stops.
            group.get().specialize(pick.specializationId(), context);
            for (int tier = 0; tier < pick.tier(); tier++) {
                if (!SkillLearnService.tryLearn(abilities, group.get().getId(), context)) {
                    unlearned.add(pick.specializationId());
                    break;
                }
            }
        }

        // Repeat passes until a pass makes no progress.
        final Map<String, Integer> remaining = new LinkedHashMap<>();
        // Keyed by talent id; if a build lists one talent twice, the later tier overwrites the
        // earlier.
        build.talents().forEach(pick -> remaining.put(pick.talentId(), pick.tier()));
        boolean progressed = true;
        // Example: if B depends on A but is listed first, pass one fails B, learns A to its target
        // and removes it, and pass two learns B. The loop ends once a pass increases no tier.
        while (progressed && !remaining.isEmpty()) {
            progressed = false;
            for (final Iterator<Map.Entry<String, Integer>> it = remaining.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<String, Integer> entry = it.next();
                // The lookup is in the copied tree, so it sees tiers already learned during this
                // dry run.
                final Optional<TieredSkill> talent = talents.getForId(entry.getKey())
                        .filter(TieredSkill.class::isInstance).map(TieredSkill.class::cast);
                if (talent.isEmpty()) {
                    continue; // unknown talent: stays in remaining and is reported as unlearned
                }
                // Learns one tier at a time until the target is reached or tryLearn fails. Any
                // successful tier counts as progress, even if the target is not reached.
                while (talent.get().getUnmodifiedTier() < entry.getValue()
                        && SkillLearnService.tryLearn(talents, entry.getKey(), context)) {
                    progressed = true;
                }
                // A target of 0 or less is removed on the first pass without learning anything.
                if (talent.get().getUnmodifiedTier() >= entry.getValue()) {
                    it.remove();
                }
            }
        }
        // Whatever is left, whether unknown or stuck below its target, is reported as unlearned.
        unlearned.addAll(remaining.keySet());

        return new DryRun(abilities, talents, unlearned, context.getLearnPoints());
    }

    /** Checks each picked tier against the vault level; the line names the first failure. */
    private static Line levelLine(final int vaultLevel, final SkillBuild build, final Map<String, List<String>> problems) {
        // Each failure is stored as "Name ROMAN|unlock" so the first one can be split back apart
        // below.
        final List<String> failures = new ArrayList<>();
        for (final AbilityPick pick : build.abilities()) {
            // Specializations and talents missing from the catalogue are skipped here; the dry run
            // reports them.
            SkillBuildCatalogue.findLiveSpecialization(pick.specializationId()).ifPresent(spec -> {
                final int tier = firstTierAboveLevel(spec, pick.tier(), vaultLevel);
                if (tier > 0) {
                    // tier is 1-based, so its config entry is at index tier - 1.
                    final int unlock = spec.getTiers().get(tier - 1).getUnlockLevel();
                    addProblem(problems, pick.specializationId(), "Level " + unlock + " needed for level " + tier);
                    failures.add(SkillBuildCatalogue.skillName(pick.specializationId())
                            + " " + RomanNumber.toRoman(tier) + "|" + unlock);
                }
            });
        }
        for (final TalentPick pick : build.talents()) {
            SkillBuildCatalogue.findLiveTalent(pick.talentId()).ifPresent(talent -> {
                final int tier = firstTierAboveLevel(talent, pick.tier(), vaultLevel);
                if (tier > 0) {
                    final int unlock = talent.getTiers().get(tier - 1).getUnlockLevel();
                    addProblem(problems, pick.talentId(), "Rank " + tier + " needs level " + unlock);
                    failures.add(SkillBuildCatalogue.skillName(pick.talentId())
                            + " " + RomanNumber.toRoman(tier) + "|" + unlock);
                }
            });
        }

        if (failures.isEmpty()) {
            return new Line("levels", LineKind.OK, "Level gates met", "Level gates met", "");
        }

        // Example: "Heal III|25" splits into "Heal III" and "25", and cutting at the last space
        // gives the short name "Heal".
        final String[] first = failures.get(0).split("\\|");
        final String shortName = first[0].substring(0, first[0].lastIndexOf(' '));
        // With several failures the detail counts the extra ones; with a single failure it states
        // the player's level instead.
        final String detail = failures.size() > 1 ? more(failures.size()) : "you are " + vaultLevel;
        return new Line("levels", LineKind.FAIL, shortName + ": level " + first[1],
                first[0] + " needs level " + first[1], detail);
    }

    /** The first picked tier whose unlock level is above the vault level, or 0 when there is none. */
    private static int firstTierAboveLevel(final TieredSkill skill, final int tier, final int vaultLevel) {
        // The loop stops at the number of configured tiers, so a picked tier above that range
        // checks only the tiers that exist. Example: unlock levels 0, 10 and 20 with pick 3 at
        // level 15 returns 3, and pick 0 returns 0.
        for (int i = 1; i <= Math.min(tier, skill.getTiers().size()); i++) {
            if (skill.getTiers().get(i - 1).getUnlockLevel() > vaultLevel) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Checks skill locks, talent dependencies (any option learned clears the need), the talent-points-spent row
     * rule and talent group caps against the whole build; the line shows the first failure and how many more.
     */
    private static Line gateLine(final SkillBuild build, final Map<String, List<String>> problems) {
        // Gates come from config, so a config change can change the verdict of an unchanged build.
        final SkillGates gates = ModConfigs.SKILL_GATES.getGates();
        // Locks and dependencies are checked against the build's own picks, not the player's
        // current trees.
        final Set<String> learned = learnedIds(build);

        // keyed so a pair authored both ways is one failure
        final Map<String, Line> failures = new LinkedHashMap<>();

        for (final TalentPick pick : build.talents()) {
            final String talentId = pick.talentId();
            final String talentName = SkillBuildCatalogue.skillName(talentId);

            for (final String lockerId : gates.getLockedBySkills(talentId)) {
                if (!learned.contains(lockerId)) {
                    continue;
                }
                final String lockerName = SkillBuildCatalogue.skillName(lockerId);
                addProblem(problems, talentId, "Can't be learned with " + lockerName);
                // The two ids are ordered so that "A locked by B" and "B locked by A" share one
                // key, while problems are still recorded for each talent.
                final String key = talentId.compareTo(lockerId) < 0 ? talentId + "|" + lockerId : lockerId + "|" + talentId;
                failures.putIfAbsent(key, new Line("gates", LineKind.FAIL, talentName + " + " + lockerName,
                        talentName + " and " + lockerName, "can't be learned together"));
            }

            // Each options list is an OR, and every list a talent has must be satisfied.
            for (final List<String> options : gates.getDependencyOptions(talentId)) {
                if (options.stream().anyMatch(learned::contains)) {
                    continue;
                }
                final String optionNames = options.stream().map(SkillBuildCatalogue::skillName).collect(Collectors.joining(" or "));
                addProblem(problems, talentId, "Needs " + optionNames);
                // With one option the short text names it. With several it says "a pick" and moves
                // the names to the detail.
                final String shortText = talentName + " needs " + (options.size() == 1 ? optionNames : "a pick");
                failures.putIfAbsent(talentId + ">" + optionNames, new Line("gates", LineKind.FAIL, shortText,
                        talentName + " needs " + optionNames, options.size() > 1 ? optionNames : ""));
            }
        }

        // At most one row line is produced, under the fixed key "row".
        final Line rowFailure = talentRowFailure(build, gates, problems);
        if (rowFailure != null) {
            failures.putIfAbsent("row", rowFailure);
        }

        // Group caps: the points spent on a group's children may not exceed its maximum.
        SkillBuildCatalogue.talentConfigTree().iterate(GroupedSkill.class, group -> {
            int spent = 0;
            for (final LearnableSkill child : group.getChildren()) {
                final int tier = build.talentTier(child.getId());
                if (tier > 0 && child instanceof TieredSkill tiered) {
                    spent += SkillBuildCatalogue.tierCost(tiered, tier);
                }
            }
            if (spent > group.getMaxSpentLearnPoints()) {
                // Falls back to the catalogue name when the group's own name is null or blank.
                final String groupName = group.getName() != null && !group.getName().isBlank()
                        ? group.getName() : SkillBuildCatalogue.skillName(group.getId());
                group.getChildren().stream().filter(child -> build.talentTier(child.getId()) > 0)
                        .forEach(child -> addProblem(problems, child.getId(), "Over the " + groupName + " cap"));
                failures.putIfAbsent("cap:" + group.getId(), new Line("gates", LineKind.FAIL,
                        groupName + ": " + spent + "/" + group.getMaxSpentLearnPoints(),
                        groupName + ": " + spent + " of " + group.getMaxSpentLearnPoints() + " points", "over the group cap"));
            }
        });

        if (failures.isEmpty()) {
            return new Line("gates", LineKind.OK, "No locked pairs", "No locked pairs", "");
        }

        // The first line in insertion order leads: locks and dependencies in talent pick order,
        // then the row rule, then group caps.
        final Iterator<Line> iterator = failures.values().iterator();
        final Line head = iterator.next();
        // Example: a head detail of "can't be learned together" with three failures becomes "can't
        // be learned together, +2 more". Empty parts are dropped from the join.
        final String detail = String.join(", ", Stream.of(head.detail(),
                failures.size() > 1 ? more(failures.size()) : "").filter(part -> !part.isEmpty()).toList());
        return new Line(head.id(), head.kind(), head.shortText(), head.text(), detail);
    }

    /**
     * The first required-talent-points amount that the build's picks with smaller requirements don't reach,
     * as a failing line; null when every amount is reached.
     */
    @Nullable
    private static Line talentRowFailure(final SkillBuild build, final SkillGates gates,
            final Map<String, List<String>> problems) {
        final Map<String, Integer> needed = new LinkedHashMap<>();
        final Map<String, Integer> costs = new LinkedHashMap<>();
        for (final TalentPick pick : build.talents()) {
            needed.put(pick.talentId(), gates.getRequiredTalentPointsSpent(pick.talentId()));
            // A talent missing from the catalogue counts 0 points toward the rows.
            costs.put(pick.talentId(), SkillBuildCatalogue.findLiveTalent(pick.talentId())
                    .map(talent -> SkillBuildCatalogue.tierCost(talent, pick.tier())).orElse(0));
        }

        // the smallest pending need first, so a chain of rows reports the bottom one
        for (final int amount : needed.values().stream().distinct().sorted().toList()) {
            // A requirement of 0 or less is always met.
            if (amount <= 0) {
                continue;
            }
            // Only picks with a strictly smaller requirement count. Example: A (need 0, cost 4), B
            // (need 0, cost 2), C (need 5, cost 3) and D (need 10, cost 1) pass at 5 with 6, then
            // fail at 10 with 9, giving "D: row 9/10".
            final int below = needed.entrySet().stream().filter(e -> e.getValue() < amount)
                    .mapToInt(e -> costs.get(e.getKey())).sum();
            if (below >= amount) {
                continue;
            }

            // The amount came from needed's own values, so a matching entry always exists and
            // orElseThrow cannot throw.
            final String firstId = needed.entrySet().stream().filter(e -> e.getValue() == amount)
                    .findFirst().map(Map.Entry::getKey).orElseThrow();
            // Every pick whose row is at or above the failing amount gets a problem, not only the
            // named one.
            needed.forEach((id, need) -> {
                if (need >= amount) {
                    addProblem(problems, id, "Its row needs " + need + " talent points first");
                }
            });

            final String name = SkillBuildCatalogue.skillName(firstId);
            return new Line("gates", LineKind.FAIL, name + ": row " + below + "/" + amount,
                    name + " needs " + amount + " talent points", "the rows below give " + below);
        }

        return null;
    }

    /** Ids the build learns, for requirement checks: specializations, their parent abilities, and talents. */
    private static Set<String> learnedIds(final SkillBuild build) {
        // A specialization's parent ability is added as well, so a gate or dependency naming the
        // ability is met by any of its specializations.
        final Set<String> learned = new HashSet<>();
        for (final AbilityPick pick : build.abilities()) {
            learned.add(pick.specializationId());
            SkillBuildCatalogue.findLiveSpecialization(pick.specializationId()).ifPresent(spec -> learned.add(spec.getParent().getId()));
        }
        build.talents().forEach(pick -> learned.add(pick.talentId()));
        return learned;
    }

    // ==================================================================================================================
    // The greed side
    // ==================================================================================================================

    private static GreedPlan planGreed(final PlayerState state, final SkillBuild build, final List<String> droppedNodeIds) {
        // Like planSkills, this runs every check so the report can list each reason.
        final Map<String, List<String>> problems = new LinkedHashMap<>();

        // Nothing to change.
        if (build.sameGreedAs(state.current())) {
            // A SAME half costs no coins and has an empty node order.
            final Line same = new Line("same", LineKind.OK, "Same as yours", "Same Greed tree as yours", "");
            return new GreedPlan(new Half(Verdict.SAME, List.of(same), 0, true), problems, List.of());
        }

        // A build saved without greed nodes has no Greed tree to load.
        if (build.greedNodeIds().isEmpty()) {
            // Checked after SAME, and refused outright without the budget or respec checks.
            final Line empty = new Line("empty", LineKind.FAIL, "No Greed tree in this build",
                    "This build has no Greed tree", "save it again with your greed nodes");
            return new GreedPlan(new Half(Verdict.REFUSED, List.of(empty), 0, true), problems, List.of());
        }

        final GreedTreeConfig greedTreeConfig = ModConfigs.GREED_TREE;
        final GreedTree greedTree = state.greedTree();
        final int tier = greedTree.getGreedTier();
        final List<String> nodeIds = build.greedNodeIds();

        final List<Line> lines = new ArrayList<>();

        // Ids missing from this order are treated as unreachable below.
        final List<String> order = GreedTreeRules.learnOrder(greedTreeConfig, nodeIds);

        // --- budget: Greed Points spent against the budget ---
        final int cost = GreedTreeRules.getSpentPoints(greedTreeConfig, nodeIds);
        final int budget = GreedTreeRules.getPointBudget(greedTreeConfig, tier);
        // Without a tier the tier line replaces the budget line, so a player with no tier sees
        // that cause rather than a budget of some size.
        if (tier <= 0) {
            lines.add(new Line("tier", LineKind.FAIL, "No greed tier yet", "Needs a Greed Trial first",
                    "beat a Greed Trial first"));
        } else {
            lines.add(check("budget", cost <= budget, cost + " / " + budget + " Greed Points",
                    "Needs " + cost + " Greed Points", "tier " + tier + " gives " + budget));
        }

        // --- connectivity: every node must be reachable in the learn order ---
        if (order.size() < nodeIds.size()) {
            // Each node id absent from the learn order gets its own problem reason, and the line
            // counts them.
            final List<String> unreachable = nodeIds.stream().filter(id -> !order.contains(id)).toList();
            unreachable.forEach(id -> addProblem(problems, id, "Can't be reached from the rest of this build"));
            lines.add(new Line("links", LineKind.FAIL, "Nodes don't connect",
                    plural(unreachable.size(), "node") + " can't be reached", "the greed tree changed since this was saved"));
        }

        // --- respec ---
        final boolean respec = !greedTree.getLearnedNodes().isEmpty();
        // Coins are charged only when nodes are already learned. The fee depends on respecs this
        // tier, and 0 is shown as free.
        final int coins = respec ? GreedTreeRules.getRespecCost(greedTreeConfig, greedTree.getRespecsThisTier()) : 0;
        if (!respec) {
            lines.add(new Line("respec", LineKind.OK, "No respec needed", "No respec needed", "your tree is empty"));
        } else if (coins == 0) {
            lines.add(new Line("respec", LineKind.OK, "Respec is free", "Respec is free", "once per greed tier"));
        } else {
            lines.add(check("respec", state.greedCoins() >= coins, "Respec: " + coins + " coins",
                    "Respec costs " + coins + " Greed Coins", "you have " + state.greedCoins()));
        }

        // --- what the tree does to the skill points ---
        final int change = state.skillPointChangeFromGreed(nodeIds);
        // Example: 0 unspent points with a change of -1 gives -1, so the line reads "Skills 1
        // point short" and fails the greed side.
        final int unspentAfter = state.stats().getUnspentSkillPoints() + change;
        if (unspentAfter < 0) {
            lines.add(new Line("skillsshort", LineKind.FAIL, "Skills " + plural(-unspentAfter, "point") + " short",
                    "Your skills would be " + plural(-unspentAfter, "skill point") + " short",
                    "this tree drops a +1 Skill Point node; load the skills first"));
        } else if (change != 0) {
            // A positive change gets an explicit "+"; a negative one already carries its "-".
            final String signed = (change > 0 ? "+" : "") + change;
            lines.add(new Line("skillpoints", LineKind.INFO, signed + " " + (Math.abs(change) == 1 ? "skill point" : "skill points"),
                    signed + " " + (Math.abs(change) == 1 ? "skill point" : "skill points") + " from greed", ""));
        }

        if (state.inVault()) {
            lines.add(new Line("vault", LineKind.FAIL, "Can't load in a vault", "Builds can't be loaded inside a vault", ""));
        }

        if (!droppedNodeIds.isEmpty()) {
            lines.add(droppedLine(droppedNodeIds, "node"));
        }

        // Affordability repeats the respec check, so the verdict also holds when no respec line
        // failed.
        final boolean affordable = state.greedCoins() >= coins;
        final boolean ready = lines.stream().noneMatch(Line::isFailing) && affordable;
        // The learn order goes into the plan, and commitGreed writes exactly this list.
        return new GreedPlan(new Half(ready ? Verdict.READY : Verdict.REFUSED, lines, coins, affordable), problems, order);
    }

    // ==================================================================================================================
    // Lines
    // ==================================================================================================================

    private static Line check(final String id, final boolean ok, final String shortText, final String text, final String detail) {
        // Maps a pass/fail test onto an OK or FAIL line with the given texts.
        return new Line(id, ok ? LineKind.OK : LineKind.FAIL, shortText, text, detail);
    }

    private static Line droppedLine(final List<String> droppedIds, final String word) {
        // These ids no longer resolve to names, so underscores are shown as spaces instead.
        final String names = droppedIds.stream().map(id -> id.replace('_', ' ')).collect(Collectors.joining(", "));
        return new Line("dropped", LineKind.INFO, plural(droppedIds.size(), "old " + word) + " left out",
                plural(droppedIds.size(), word) + " in this build no longer exist", names);
    }

    private static String more(final int failures) {
        // Counts the failures beyond the one shown: 3 failures give "+2 more".
        return "+" + (failures - 1) + " more";
    }

    private static String plural(final int count, final String word) {
        // Adds a plain "s" for any count other than 1, including 0.
        return count + " " + (count == 1 ? word : word + "s");
    }

    private static void addProblem(final Map<String, List<String>> problems, final String id, final String reason) {
        // Reasons are kept in insertion order, and a repeated reason for the same id is ignored.
        final List<String> reasons = problems.computeIfAbsent(id, unused -> new ArrayList<>());
        if (!reasons.contains(reason)) {
            reasons.add(reason);
        }
    }
}
