package selnenor.vault.greed.tree;

import com.google.common.collect.Multimap;

import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The bridge between a GreedTree player data object and the attribute pipeline.
 */
public final class GreedTreeEffects {

    /**
     * Set as the identifier of the learned attributes on every apply, so the modifiers built from
     * it can be matched by id against the ones stored from the previous apply.
     */
    private static final UUID VANILLA_MODIFIER_SEED = UUID.fromString("5b1f0d5e-6a2c-4d8e-9f3b-2a7c4e1d9b60");

    /**
     * Each player's applied vanilla modifiers, kept so the next apply can remove the ones that are
     * no longer wanted.
     *
     * <p>Kept in memory only and never persisted. Dropped by {@link #forget(ServerPlayer)}.
     */
    private static final Map<UUID, Multimap<Attribute, AttributeModifier>> APPLIED_VANILLA_MODIFIERS = new HashMap<>();

    private GreedTreeEffects() {
    }

    // Walking.

    /**
     * Calls {@code action} once for each attribute of each node this tree has learned.
     *
     * <p>{@link GreedTree} stores only node ids; the config turns them into attributes.
     */
    public static void forEachLearnedAttribute(GreedTree tree, Consumer<VaultGearAttributeInstance<?>> action) {
        final GreedTreeConfig config = ModConfigs.GREED_TREE;
        // With no config nothing is visited, so apply then sees no wanted modifiers and removes
        // every one it applied before.
        if (config == null) return;

        for (String nodeId : tree.getLearnedNodes()) {
            // Learned ids the config no longer knows are skipped without error.
            config.getNode(nodeId).ifPresent(node -> node.getAttributes().forEach(action));
        }
    }

    /**
     * The names of the learned nodes that give this attribute.
     *
     * <p>A node that gives the attribute more than once appears once.
     */
    public static List<String> learnedNodeNamesGiving(GreedTree tree, VaultGearAttribute<?> attribute) {
        final GreedTreeConfig config = ModConfigs.GREED_TREE;
        final List<String> names = new ArrayList<>();
        if (config == null) return names;

        for (String nodeId : tree.getLearnedNodes()) {
            // Attributes are compared by identity. Filtering whole nodes adds each node's name at
            // most once, however many matching instances it holds.
            config.getNode(nodeId)
                .filter(node -> node.getAttributes().stream().anyMatch(instance -> instance.getAttribute() == attribute))
                .ifPresent(node -> names.add(node.getName()));
        }
        return names;
    }

    /**
     * How much this player has learned of a float attribute, summed across the whole tree.
     */
    public static float sumLearnedFloat(GreedTree tree, VaultGearAttribute<Float> attribute) {
        // A one-element array, because the lambda cannot assign a local. Instances whose value is
        // not a Float are ignored.
        final float[] sum = {0.0F};
        forEachLearnedAttribute(tree, instance -> {
            if (instance.getAttribute() == attribute && instance.getValue() instanceof Float value) {
                sum[0] += value;
            }
        });
        return sum[0];
    }

    // Applying.

    /**
     * Recalculates every effect of this tree on this player.
     */
    public static void apply(ServerPlayer player, GreedTree tree) {
        // Modifiers and skill points are settled before the snapshot refresh is queued, so the
        // refresh sees both changes.
        applyVanillaModifiers(player, tree);

        settleSkillPoints(player, tree);

        // Refresh the attribute snapshot so attribute-backed effects pick up the change.
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
    }

    /**
     * Keeps the player's vanilla modifiers in step with the tree: removes the ones no longer
     * wanted and adds or replaces the ones that changed.
     */
    public static void applyVanillaModifiers(ServerPlayer player, GreedTree tree) {
        final AttributeGearData learnedAttributes = AttributeGearData.empty();
        // getModifiers keeps them from stacking.
        learnedAttributes.setIdentifier(VANILLA_MODIFIER_SEED);
        // Learned attributes do not apply inside a royale.
        if (!VaultUtils.isInAnyRoyale(player.f_19853_)) {
            forEachLearnedAttribute(tree, learnedAttributes::addAttribute);
        }

        // Inside a royale this is empty, so the removal pass below strips everything applied
        // earlier.
        final Multimap<Attribute, AttributeModifier> wanted = VaultGearHelper.getModifiers(learnedAttributes);

        // Null for a player not applied since startup or since forget; then nothing is removed
        // here.
        final Multimap<Attribute, AttributeModifier> previous = APPLIED_VANILLA_MODIFIERS.get(player.m_142081_());
        if (previous != null) {
            previous.forEach((attribute, modifier) -> {
                final AttributeInstance vanillaInstance = player.m_21051_(attribute);
                // The player has no instance of this attribute, so there is nothing to remove.
                if (vanillaInstance == null) {
                    return;
                }

                // Removal is keyed by id alone. An id that is still wanted stays, and the second
                // pass replaces it if its values changed.
                if (!hasModifierWithId(wanted.get(attribute), modifier.m_22209_())) {
                    vanillaInstance.m_22120_(modifier.m_22209_());
                }
            });
        }

        wanted.forEach((attribute, modifier) -> {
            final AttributeInstance vanillaInstance = player.m_21051_(attribute);
            // Wanted modifiers for attributes the player lacks are skipped, but are still recorded
            // as applied below.
            if (vanillaInstance == null) return;

            final AttributeModifier present = vanillaInstance.m_22111_(modifier.m_22209_());
            // An identical modifier is already in place, so leave it be.
            if (present != null && present.m_22218_() == modifier.m_22218_()
                && present.m_22217_() == modifier.m_22217_()) {
                return;
            }

            // Remove and re-add with the same id, so the new modifier replaces the old one.
            vanillaInstance.m_22120_(modifier.m_22209_());
            vanillaInstance.m_22118_(modifier);
        });

        // Stored even when empty, so the next apply knows there is nothing of its own to remove.
        APPLIED_VANILLA_MODIFIERS.put(player.m_142081_(), wanted);
    }

    private static boolean hasModifierWithId(Collection<AttributeModifier> modifiers, UUID modifierId) {
        return modifiers.stream().anyMatch(modifier -> modifier.m_22209_().equals(modifierId));
    }

    /** Drops a player's bookkeeping. */
    public static void forget(ServerPlayer player) {
        // After this the next apply removes nothing it applied earlier.
        APPLIED_VANILLA_MODIFIERS.remove(player.m_142081_());
    }

    // Skill points.

    /**
     * The skill points a set of learned nodes has earned this player.
     *
     * <p>The tree grants the difference between this number and what was granted before.
     */
    public static int getSkillPointTarget(GreedTree tree, Collection<String> learnedNodeIds) {
        final GreedTreeConfig config = ModConfigs.GREED_TREE;
        int fromNodes = 0;
        if (config != null) {
            for (String nodeId : learnedNodeIds) {
                // Ids missing from the config contribute 0.
                fromNodes += config.getNode(nodeId).map(GreedTreeConfig.Node::getSkillPoints).orElse(0);
            }
        }

        // Legacy skill points act as a floor.
        return Math.max(tree.getLegacySkillPoints(), fromNodes);
    }

    /** How many skill points a respec now would take back. */
    public static int getSkillPointsLostOnRespec(GreedTree tree) {
        // With no nodes the target is just the legacy floor. For example, 12 granted with a floor
        // of 5 means 7 are lost; the result is clamped at 0 when less than the floor was granted.
        return Math.max(0, tree.getGrantedSkillPoints() - getSkillPointTarget(tree, Collections.emptySet()));
    }

    private static void settleSkillPoints(ServerPlayer player, GreedTree tree) {
        final int target = getSkillPointTarget(tree, tree.getLearnedNodes());
        // Can be negative, which takes points back. For example, a target of 8 with 10 granted
        // passes -2.
        final int difference = target - tree.getGrantedSkillPoints();
        if (difference == 0) return;

        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, difference);
        // Recorded only after the points are given, so the next settle with the same nodes finds a
        // difference of 0.
        tree.setGrantedSkillPoints(target);
    }
}
