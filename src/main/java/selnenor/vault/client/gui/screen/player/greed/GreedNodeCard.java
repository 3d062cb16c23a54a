/*
 * Builds the hover card for one greed-tree node: a title coloured by node kind, a subtitle, the
 * description, one owned-total stat line, ring pips for cluster centres, and then either preview
 * lines or a status block. `of` is the only entry point and fills the card top to bottom.
 * `addTotal`, `sumOf` and `percentText` produce the stat line, and `addStatus` produces the rows
 * for an unsealed tree. Core nodes never get the cost or status block.
 */
package selnenor.vault.client.gui.screen.player.greed;

import selnenor.vault.client.gui.screen.player.SkillTreePreview;
import selnenor.vault.client.gui.screen.player.board.BoardCard;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.greed.tree.GreedTreeNodeKind;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModGearAttributes;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Builds the tooltip card for one greed node.
 */
final class GreedNodeCard {
    /**
     * Plain 0xRRGGBB line colours; the good, planned, cost and blocked colours are shared by the
     * sealed rows in `of` and by `addStatus`.
     */
    private static final int NAME_ULTIMATE_RGB = 0xFFAA00;
    private static final int SUBTITLE_RGB = 0x8A8A8A;
    private static final int TEXT_RGB = 0xAAAAAA;
    private static final int GOOD_RGB = 0x55FF55;
    private static final int PLANNED_RGB = 0xFFFF55;
    private static final int COST_RGB = 0xFFAA00;
    private static final int BLOCKED_RGB = 0xFF5555;
    private static final int SEALED_RGB = 0xD9A441;

    /**
     * Order matters: `addTotal` shows only the first entry whose attribute the node grants, so a
     * node granting both general and champion damage shows the general line. Entries with a base
     * also add the base stat's owned total.
     */
    private static final List<TotalLine> TOTAL_LINES = List.of(
            new TotalLine(ModGearAttributes.GREED_ALL_DAMAGE, null,
                    "All Damage", TotalKind.DAMAGE),
            new TotalLine(ModGearAttributes.GREED_ALL_DAMAGE_CHAMPION, ModGearAttributes.GREED_ALL_DAMAGE,
                    "All Damage to Champions", TotalKind.DAMAGE),
            new TotalLine(ModGearAttributes.GREED_ALL_DAMAGE_GREED_MOB, ModGearAttributes.GREED_ALL_DAMAGE,
                    "All Damage to Greed Mobs", TotalKind.DAMAGE),
            new TotalLine(ModGearAttributes.GREED_TOUGHNESS, null,
                    "Toughness", TotalKind.TOUGHNESS),
            new TotalLine(ModGearAttributes.GREED_TOUGHNESS_GREED_MOB, ModGearAttributes.GREED_TOUGHNESS,
                    "Toughness against Greed Mobs", TotalKind.TOUGHNESS),
            new TotalLine(ModGearAttributes.GREED_DRIP_CHANCE, null,
                    "Drip Chance", TotalKind.DRIP)
    );

    private GreedNodeCard() {}

    /**
     * @param sealed whether the tree is still sealed. The body then shows the cost and the unlock
     *               hint instead of the status rows.
     */
    static BoardCard of(GreedTreePlan plan, GreedTreeConfig.Node node, long openedAtMs, boolean sealed,
                        @Nullable SkillTreePreview preview) {
        BoardCard card = new BoardCard(openedAtMs);
        GreedTreeConfig config = plan.getConfig();
        int accent = config.getAccentColor(node);
        GreedTreeNodeKind kind = node.getKind();
        // Ultimate and core names are orange, major names use the accent mixed with white by 0.2,
        // and every other kind is white.
        int nameRgb = kind == GreedTreeNodeKind.ULTIMATE || kind == GreedTreeNodeKind.CORE
                ? NAME_ULTIMATE_RGB
                : kind == GreedTreeNodeKind.MAJOR ? ColorUtil.mixRgb(accent, 0xFFFFFF, 0.2F) : 0xFFFFFF;

        card.addTitle(node.getName(), nameRgb);
        // Only the core gets fixed wording; other kinds read as the kind's display name, a dash,
        // then the tree name from config.
        String subtitle = kind == GreedTreeNodeKind.CORE
                ? "The centre of the tree"
                : kind.getDisplayName() + " - " + config.getTreeName(node);
        card.addLine(subtitle, SUBTITLE_RGB);
        // Empty descriptions are skipped entirely, so no separator is left hanging before the next
        // section.
        if (!node.getDescription().isEmpty()) {
            card.addSeparator();
            card.addWrapped(node.getDescription(), TEXT_RGB);
        }

        addTotal(card, plan, node);

        if (kind.isClusterCentre()) {
            int need = config.getNeed(node);
            // Clamp so the pips never show more than needed.
            int have = Math.min(GreedTreeRules.countOwnedClusterMembers(config, plan.getOwned(), node.getId()), need);
            card.addSeparator();
            card.addLine("Needs " + need + " of the " + config.getClusterMembers(node.getId()).size() + " nodes around it",
                    TEXT_RGB);
            // The reserved width of need times 7 pixels must match what the pip row reports, or
            // the card layout and the drawing disagree.
            card.addCustomLine(reveal -> new GreedRingPipsTooltip(need, have, accent, reveal),
                    GreedRingPipsTooltip.widthFor(need));
        }

        // A preview replaces the status block with its own lines.
        if (preview != null) {
            List<SkillTreePreview.Line> previewLines = preview.tooltipLines(node.getId());
            // An empty preview adds nothing, not even a separator, but the early return still
            // drops the cost, seal and status rows.
            if (!previewLines.isEmpty()) {
                card.addSeparator();
                previewLines.forEach(line -> card.addLine(line.text(), line.rgb()));
            }
            return card;
        }

        // Core nodes end after the pips or the total line, with no cost or status.
        if (kind != GreedTreeNodeKind.CORE) {
            card.addSeparator();
            if (sealed) {
                int cost = plan.getCost(node);
                // Pluralises by exact count: cost 1 reads "1 Greed Point", and 0 or 2 read
                // "Points".
                card.addLine("Costs " + cost + " Greed Point" + (cost == 1 ? "" : "s"), COST_RGB);
                card.addLine("Unlocks with your first Greed Trial", SEALED_RGB);
            } else {
                addStatus(card, plan, node);
            }
        }
        return card;
    }

    /** Adds the player's owned total for the first listed stat this node grants. */
    private static void addTotal(BoardCard card, GreedTreePlan plan, GreedTreeConfig.Node node) {
        // A stat counts as granted only when the node's own summed value is above zero. The
        // `return` after the first match keeps it to one line, and a node with none of these stats
        // gets no line.
        for (TotalLine line : TOTAL_LINES) {
            if (sumOf(List.of(node), line.attribute()) <= 0.0F) continue;

            // The total covers owned nodes only, so an unowned node under the cursor does not add
            // its own value. Owned ids whose lookup yields nothing are dropped.
            List<GreedTreeConfig.Node> owned = plan.getOwned().stream()
                    .flatMap(id -> plan.getConfig().getNode(id).stream())
                    .toList();
            // Specific lines also count their general base stat.
            float total = sumOf(owned, line.attribute())
                    + (line.base() == null ? 0.0F : sumOf(owned, line.base()));
            // Example: total 0.25 gives "+25%", then " (every hit x1.25)" for damage or " (damage
            // taken x0.80)" for toughness, since 1 / 1.25 = 0.8. `Locale.ROOT` keeps the decimal
            // point a dot.
            String text = "Your " + line.label() + ": +" + percentText(total);
            switch (line.kind()) {
                case DAMAGE -> {
                    text += String.format(Locale.ROOT, " (every hit x%.2f)", 1.0F + total);
                }
                case TOUGHNESS -> {
                    text += String.format(Locale.ROOT, " (damage taken x%.2f)", 1.0F / (1.0F + total));
                }
                case DRIP -> {
                }
            }
            card.addLine(text, line.kind().rgb);
            return;
        }
    }

    /** Sums the float values of the attribute over the nodes. */
    private static float sumOf(Collection<GreedTreeConfig.Node> nodes,
                               VaultGearAttribute<Float> attribute) {
        // The attribute is matched by reference, and only Float values are added. Other attributes
        // are ignored, and an empty collection gives 0.
        float sum = 0.0F;
        for (GreedTreeConfig.Node node : nodes) {
            for (VaultGearAttributeInstance<?> instance : node.getAttributes()) {
                if (instance.getAttribute() == attribute && instance.getValue() instanceof Float value) {
                    sum += value;
                }
            }
        }
        return sum;
    }

    /** Rounds to a tenth of a percent and drops a trailing ".0". */
    private static String percentText(float fraction) {
        // Example: 0.1234 becomes round(123.4) = 123, divided by 10 gives 12.3, shown as "12.3%".
        // 0.25 gives 25.0, which equals its rounding, so it is shown as "25%".
        float tenths = Math.round(fraction * 1000.0F) / 10.0F;
        return (tenths == Math.round(tenths) ? String.valueOf(Math.round(tenths)) : String.valueOf(tenths)) + "%";
    }

    /**
     * Each kind carries the colour of its total line.
     */
    private enum TotalKind {
        DAMAGE(0xFFCC66), TOUGHNESS(0x7FE0B0), DRIP(0xD9D2FF);

        private final int rgb;

        TotalKind(int rgb) {
            this.rgb = rgb;
        }
    }

    /**
     * `base` is null for general stats and points to the general stat for their specific variants.
     */
    private record TotalLine(VaultGearAttribute<Float> attribute,
                             @Nullable VaultGearAttribute<Float> base,
                             String label,
                             TotalKind kind) {}

    /** Status rows for an unsealed node: learned, planned, or cost and availability. */
    private static void addStatus(BoardCard card, GreedTreePlan plan, GreedTreeConfig.Node node) {
        // Checks run in order: learned, then pending, then cost with either affordability or the
        // blocking reason. Each earlier match returns before the later rows.
        BoardNodeState state = plan.getState(node);
        if (state == BoardNodeState.LEARNED) {
            card.addLine("Learned", GOOD_RGB);
            return;
        }
        if (state == BoardNodeState.PENDING) {
            // A pending node whose id is in the plan's pending set can be taken back. Any other
            // pending node shows "Learning...".
            card.addLine(plan.getPending().contains(node.getId()) ? "Planned. Click again to take it back." : "Learning...", PLANNED_RGB);
            return;
        }

        int cost = plan.getCost(node);
        card.addLine("Costs " + cost + " Greed Point" + (cost == 1 ? "" : "s"), COST_RGB);

        GreedTreeRules.Availability availability = plan.getAvailability(node);
        if (availability.isAvailable()) {
            // Affordability is checked only once the node is available. Free points exactly equal
            // to the cost still allow planning.
            if (plan.getFreePoints() >= cost) {
                card.addLine("Click to plan it", GOOD_RGB);
            } else {
                card.addLine("Not enough Greed Points", BLOCKED_RGB);
            }
            return;
        }

        // Say what blocks the node.
        if (availability.reason() == GreedTreeRules.Availability.Reason.NEEDS_MORE_IN_RING) {
            // Example: need 3 and have 1 reads "Learn 2 more around it first".
            card.addLine("Learn " + (availability.need() - availability.have()) + " more around it first", BLOCKED_RGB);
        } else {
            // Every other blocked reason is worded by cluster membership: a node with a centre id,
            // or a centre itself, asks to reach the cluster. Any other node asks for a connected
            // node.
            boolean inCluster = node.getCentreId() != null || node.getKind().isClusterCentre();
            card.addLine(inCluster ? "Reach this cluster first" : "Learn a connected node first", BLOCKED_RGB);
        }
    }
}
