/*
 * Keeps a vault's Greed Tier modifier count in step with the tiers its runners picked, and feeds
 * that tier into objective targets and completion reputation. The static block hooks listener join
 * and leave events and the objective-target event. Joins and leaves compute the highest pick among
 * runners and add or expire modifier stacks to reach it, but only before the timer starts and only
 * in qualifying vaults. The counted tier drives targetIncrease, which the objective-target event
 * adds to the event's increase and which scaleTarget and targetMultiplier apply. On leave the
 * payout reads the tier before any re-match can lower it.
 */
package selnenor.vault.core.vault.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Modifiers;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.BingoObjective;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.RebirthObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Greed Vault mechanics: matching the Greed Tier modifier to the tier picked by the runners
 * inside, scaling the objective target, and paying reputation on completion.
 *
 * <p>The Greed Tier is the number of live entries of the {@code greed_tier} modifier; each
 * stack is added under its own group.
 */
public final class GreedVaults {

    /**
     * Every Greed Tier stack is an entry of this one registered modifier, so the tier is simply
     * that modifier's live count.
     */
    public static final ResourceLocation GREED_TIER_MODIFIER_ID = VaultMod.id("greed_tier");

    /**
     * Each added stack gets this prefix plus a random UUID as its group, which
     * expireGreedTierStacks uses to find other live entries to expire alongside that stack.
     */
    private static final String GREED_TIER_STACK_GROUP_PREFIX = "greed_tier_stack/";

    /** Bingo boards at least this wide count as a large board for reputation. */
    private static final int LARGE_BINGO_BOARD_WIDTH = 5;

    /** Vaults below this level are no Greed Vaults, and lock tier 0. */
    private static final int MINIMUM_GREED_VAULT_LEVEL = 100;

    static {
        // Joins and leaves re-match the tier to the runners inside; leavers are paid first.
        CommonEvents.LISTENER_JOIN.register(GreedVaults.class,
                data -> GreedVaults.matchGreedTierToRunnersInside(data.getVault()));
        // Adds to whatever increase other listeners already set instead of replacing it; at tier 0
        // the added amount is 0.0.
        CommonEvents.OBJECTIVE_TARGET.register(GreedVaults.class,
                data -> data.setIncrease(data.getIncrease() + GreedVaults.targetIncrease(data.getVault())));
        CommonEvents.LISTENER_LEAVE.register(GreedVaults.class,
                data -> {
                    GreedVaults.payCompletionReputation(data.getVault(), data.getListener());

                    GreedVaults.matchGreedTierToRunnersInside(data.getVault());
                });
    }

    private GreedVaults() {
    }

    /** Loads the class so its static block registers the event listeners. */
    public static void init() {
    }

    /**
     * Reads the Greed Tier off the {@link Modifiers} component: the number of live
     * {@code greed_tier} modifier entries, or 0 if there are none.
     */
    public static int greedTierOf(Vault vault) {
        // A null vault, or one without a Modifiers component, counts as tier 0 here rather than
        // failing.
        if (vault == null || !vault.has(Vault.MODIFIERS)) {
            return 0;
        }

        Modifiers modifiers = vault.get(Vault.MODIFIERS);

        // If greed_tier is not registered the tier is 0 rather than an error; for example, three
        // live stack entries give tier 3.
        return VaultModifierRegistry.getOpt(GREED_TIER_MODIFIER_ID)
                .map(modifiers::countLiveEntries)
                .orElse(0);
    }

    /**
     * The tier this run is played at: an active Greed Rush tier first, then the trial's fight
     * tier, then a locked tier, then the current Greed Tier if above 0.
     */
    public static Optional<Integer> playedGreedTier(Vault vault) {
        // The order of checks sets precedence: an active rush tier beats everything below it.
        Optional<Integer> rushTier = GreedRushObjective.getActiveTier(vault);

        if (rushTier.isPresent()) {
            return rushTier;
        }

        // A RebirthObjective without a FIGHT_TIER value falls through to the locked tier.
        Optional<Integer> trialTier = vault.get(Vault.OBJECTIVES).findFirst(RebirthObjective.class)
                .flatMap(trials -> trials.getOptional(RebirthObjective.FIGHT_TIER));

        if (trialTier.isPresent()) {
            return trialTier;
        }

        Optional<Integer> lockedTier = lockedGreedTierOf(vault);

        // A lock of 0 is still present and returned, so a locking objective can pin a run to tier
        // 0 even while stacks exist.
        if (lockedTier.isPresent()) {
            return lockedTier;
        }

        int greedTier = greedTierOf(vault);

        // A tier of 0 with no lock is reported as empty, not as Optional.of(0).
        return greedTier > 0 ? Optional.of(greedTier) : Optional.empty();
    }

    /**
     * The tier to lock: the highest pick inside at or above the minimum level, 0 below it.
     */
    public static int greedTierToLock(Vault vault) {
        // For example, level 99 with a runner who picked 4 locks 0, while level 100 locks 4.
        if (vault.get(Vault.LEVEL).get() < MINIMUM_GREED_VAULT_LEVEL) {
            return 0;
        }

        return highestPickInside(vault);
    }

    /** The tier locked by the first objective that locks one, if any. */
    private static Optional<Integer> lockedGreedTierOf(Vault vault) {
        // Objectives are scanned in getAll order and empty results are skipped, so the first
        // objective with a present tier decides.
        return vault.get(Vault.OBJECTIVES).getAll(Objective.class).stream()
                .filter(GreedTierLockingObjective.class::isInstance)
                .map(GreedTierLockingObjective.class::cast)
                .flatMap(objective -> objective.getLockedGreedTier().stream())
                .findFirst();
    }

    /** The highest tier any runner inside has picked. */
    private static int highestPickInside(Vault vault) {
        // Picks come from saved server-wide player data, keyed by runner UUID, so this relies on a
        // current server being available.
        PlayerGreedTreeData greedTrees = PlayerGreedTreeData.get(ServerLifecycleHooks.getCurrentServer());

        // Only Runner listeners count, so other listener types never raise the tier; with no
        // runners the result is 0.
        return vault.get(Vault.LISTENERS).getAll(Runner.class).stream()
                .mapToInt(runner -> greedTrees.getPickedGreedTier(runner.getId()))
                .max()
                .orElse(0);
    }

    /** The configured target increase for the main objective at the current Greed Tier. */
    public static double targetIncrease(Vault vault) {
        int greedTier = greedTierOf(vault);

        // Non-positive tiers skip the config lookup and add nothing.
        if (greedTier <= 0) {
            return 0.0;
        }

        // The increase is looked up per main objective key and tier.
        return ModConfigs.GREED_VAULTS.getTargetIncrease(VaultUtils.getMainObjectiveKey(vault), greedTier);
    }

    /** The target multiplier: 1 plus the target increase. */
    public static float targetMultiplier(Vault vault) {
        return (float) (1.0 + targetIncrease(vault));
    }

    /** A base target scaled by the target increase, rounded. */
    public static int scaleTarget(Vault vault, int baseTarget) {
        // Math.round rounds half up before the int cast; for example, base 7 with an increase of
        // 0.5 gives 10.5, rounded to 11, and tier 0 returns the base unchanged.
        return (int) Math.round(baseTarget * (1.0 + targetIncrease(vault)));
    }

    /**
     * Gate for matchGreedTierToRunnersInside: a vault failing any check never has its tier matched
     * to its runners.
     */
    private static boolean isGreedVault(Vault vault) {
        // Only plain vaults at the minimum level whose main objective is configured qualify.
        return vault.get(Vault.LEVEL).get() >= MINIMUM_GREED_VAULT_LEVEL
                && ModConfigs.GREED_VAULTS.getObjective(VaultUtils.getMainObjectiveKey(vault)).isPresent()
                && !VaultUtils.isSpecialVault(vault)
                && !VaultUtils.isRawVault(vault)
                && !VaultUtils.isTrialVault(vault)
                && !ChallengeVaults.isChallengeVault(vault);
    }

    /**
     * Adds or expires Greed Tier stacks until the tier equals the highest pick inside. Only done
     * before the timer has started, and only while runners are inside.
     */
    private static void matchGreedTierToRunnersInside(Vault vault) {
        // Once the timer runs the tier stays fixed for the rest of the run, whoever joins or
        // leaves.
        if (VaultUtils.hasTimerStarted(vault) || !isGreedVault(vault)) {
            return;
        }

        // With nobody inside the tier is left as it is.
        if (vault.get(Vault.LISTENERS).getAll(Runner.class).isEmpty()) {
            return;
        }

        // For example, tier 2 with a highest pick of 5 adds 3 stacks, tier 5 with a highest pick
        // of 1 expires 4, and equal values change nothing.
        int stackChange = highestPickInside(vault) - greedTierOf(vault);

        if (stackChange > 0) {
            addGreedTierStacks(vault, stackChange);
        } else if (stackChange < 0) {
            expireGreedTierStacks(vault, -stackChange);
        }
    }

    private static void addGreedTierStacks(Vault vault, int stacks) {
        VaultModifier<?> greedTierModifier = greedTierModifier();

        for (int stack = 0; stack < stacks; ++stack) {
            // A fresh UUID per stack keeps every group distinct, even across repeated calls.
            ResourceLocation stackGroup = VaultMod.id(GREED_TIER_STACK_GROUP_PREFIX + UUID.randomUUID());

            // Each call adds the modifier with a count of 1 and tags it, through the context
            // callback, with this stack's own group.
            vault.get(Vault.MODIFIERS).addModifier(greedTierModifier, 1, true,
                    JavaRandom.ofNanoTime(),
                    context -> context.setGroup(stackGroup));
        }
    }

    private static void expireGreedTierStacks(Vault vault, int stacks) {
        Modifiers modifiers = vault.get(Vault.MODIFIERS);

        // A stack is expired together with every other live entry of its group.
        Set<ResourceLocation> expiredStackGroups = new HashSet<>();
        int expiredStacks = 0;

        // Walks entries in getEntriesOf order and stops once enough are expired or entries run
        // out; for example, asking for 2 with entries expired, live, live, live expires the second
        // and third.
        for (Modifiers.Entry entry : modifiers.getEntriesOf(greedTierModifier())) {
            if (expiredStacks >= stacks) {
                break;
            }

            // Skipping expired entries makes the count cover live stacks only, so the requested
            // number of live stacks is removed.
            if (entry.hasExpired()) {
                continue;
            }

            modifiers.expire(entry);
            // An entry without a group is still expired and counted but adds no group to the
            // second pass.
            entry.getContext().getGroup().ifPresent(expiredStackGroups::add);
            ++expiredStacks;
        }

        // Second pass over all modifier entries, not only greed_tier ones, expiring anything still
        // live that shares a group with an expired stack; the stacks themselves are already
        // expired and skipped.
        for (Modifiers.Entry entry : vault.get(Vault.MODIFIERS).getEntries()) {
            if (!entry.hasExpired() && entry.getContext().getGroup()
                    .map(expiredStackGroups::contains).orElse(false)) {
                modifiers.expire(entry);
            }
        }
    }

    private static VaultModifier<?> greedTierModifier() {
        // Throws IllegalStateException when the modifier is not registered, so addGreedTierStacks
        // then fails before adding any stack.
        return VaultModifierRegistry.getOpt(GREED_TIER_MODIFIER_ID)
                .orElseThrow(() -> new IllegalStateException(
                        "vault_modifiers.json has no " + GREED_TIER_MODIFIER_ID + " modifier"));
    }

    private static void payCompletionReputation(Vault vault, Listener listener) {
        // Only runners are paid; other listeners return at once.
        if (!(listener instanceof Runner runner)) {
            return;
        }

        int greedTier = greedTierOf(vault);

        // No payout at tier 0, or when this runner has not completed the vault.
        if (greedTier <= 0 || !VaultUtils.hasCompleted(vault, runner.getId())) {
            return;
        }

        // A runner without a player object gets nothing, and nothing is kept for later.
        ServerPlayer player = runner.getPlayer().orElse(null);

        if (player == null) {
            return;
        }

        // If the main objective has no Greed config entry, no reputation is paid.
        ModConfigs.GREED_VAULTS.getObjective(VaultUtils.getMainObjectiveKey(vault)).ifPresent(objective -> {
            // The weight depends on whether any bingo board is large; weight and tier are then
            // passed to rollReputation.
            int weight = objective.getWeight(hasLargeBingoBoard(vault));
            int reputation = ModConfigs.GREED_VAULTS.rollReputation(weight, greedTier, player.m_21187_());

            // The rolled amount is added to the player's saved greed tree data, then a message
            // naming the objective, tier and amount is built for the player.
            PlayerGreedTreeData.get(player.m_183503_()).addGreedReputation(player, reputation);
            player.m_6352_(new TextComponent(objective.getName() + " at Greed Tier " + greedTier + ": +"
                    + reputation + " Greed Reputation").m_130940_(ChatFormatting.GOLD), Util.f_137441_);
        });
    }

    private static boolean hasLargeBingoBoard(Vault vault) {
        // Vaults without any bingo objective return false, so getWeight is asked for the
        // small-board weight.
        return vault.get(Vault.OBJECTIVES).getAll(BingoObjective.class).stream()
                .anyMatch(bingo -> bingo.getBoardWidth() >= LARGE_BINGO_BOARD_WIDTH);
    }
}
