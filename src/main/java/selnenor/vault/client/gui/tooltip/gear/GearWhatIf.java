/*
 * Works out how the player's headline stats would change if the hovered gear replaced the worn
 * item in a slot. headline takes the "before" stats from the player as they are. It computes the
 * "after" stats under a client snapshot whose equipment source for that slot is rebuilt from the
 * hovered stack, while withSlotModifiersSwapped swaps the live attribute modifiers. lines turns
 * the two results into formatted rows and drops any stat whose shown text does not change. One
 * static cachedHeadline keeps the latest result, so hovering the same pair again skips both swaps.
 */
package selnenor.vault.client.gui.tooltip.gear;

import selnenor.vault.client.gui.screen.player.stats.PlayerHeadline;
import selnenor.vault.client.gui.screen.stats.DamageDisplay;
import selnenor.vault.client.gui.tooltip.TooltipSeparator;
import selnenor.vault.init.ModOptions;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotCalculator;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.snapshot.StatSource;
import selnenor.vault.util.calc.PlayerHeadlineStats;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * "If you wear this" — the headline stat changes between the worn item and the hovered one, as tooltip lines. The
 * last computed result is cached, keyed by the player's snapshot identity, player level and the two stacks.
 */
@OnlyIn(Dist.CLIENT)
final class GearWhatIf {

    /** Cached player headline stats for one hypothetical, with the inputs they were computed from. */
    public record CachedHeadline(
            ItemStack hovered, ItemStack worn, AttributeSnapshot snapshot, int playerLevel, PlayerHeadlineStats before,
            PlayerHeadlineStats after
    ) {

    }

    /**
     * Holds a single entry that every cache miss replaces, so moving back and forth between two
     * hovered stacks recomputes each time.
     */
    private static CachedHeadline cachedHeadline;

    /**
     * One stat row; format is applied to both values and also to their difference.
     */
    private record HeadlineLine(String label, double before, double after, DoubleFunction<String> format) {

    }

    private GearWhatIf() {}

    /** The "if you wear this" lines for {@code hovered}, or empty when no shown stat changes. */
    static List<Component> lines(Player player, EquipmentSlot slot, ItemStack worn, ItemStack hovered, int playerLevel) {
        GearWhatIf.CachedHeadline cached = headline(player, slot, worn, hovered, playerLevel);
        PlayerHeadlineStats before = cached.before();
        PlayerHeadlineStats after = cached.after();
        // The damage row follows the damage display option: per-second damage is labelled
        // "Damage", and otherwise hit damage is shown.
        boolean perSecond = ModOptions.STAT_DAMAGE_DISPLAY.getValue() == DamageDisplay.PER_SECOND;
        // Effective HP is floored and printed as a whole number, and defense is multiplied by 100
        // before oneDecimal, so a fraction of 0.25 is passed in as 25.0 and gets a percent sign.
        List<GearWhatIf.HeadlineLine> lines = List.of(
                new GearWhatIf.HeadlineLine(
                        perSecond ? "Damage" : "Hit Damage", perSecond ? before.damagePerSecond() : before.hitDamage(),
                        perSecond ? after.damagePerSecond() : after.hitDamage(), PlayerHeadline::oneDecimal
                ), new GearWhatIf.HeadlineLine("Power", before.power(), after.power(), PlayerHeadline::trimmedDecimal),
                new GearWhatIf.HeadlineLine(
                        "Effective HP", Math.floor(before.effectiveHealth()), Math.floor(after.effectiveHealth()),
                        v -> String.valueOf((long) v)
                ), new GearWhatIf.HeadlineLine("Defense", before.defense(), after.defense(), v -> PlayerHeadline.oneDecimal(v * 100.0) + "%")
        );
        List<Component> components = new ArrayList<>();
        for (GearWhatIf.HeadlineLine line : lines) {
            String fromText = line.format().apply(line.before());
            String toText = line.format().apply(line.after());
            // Rows are compared on their formatted text, so a change too small for the row's
            // precision is hidden; for example, Effective HP 120.4 and 120.9 both floor to 120 and
            // the row is skipped.
            if (fromText.equals(toText)) {
                continue;
            }

            // diff cannot be zero here because equal values give equal text, so every row shown is
            // either green with a plus sign or red.
            double diff = line.after() - line.before();
            components.add(new TextComponent(line.label() + " ").m_130940_(ChatFormatting.WHITE)
                    .m_7220_(new TextComponent(fromText + " » " + toText).m_130940_(ChatFormatting.GRAY))
                    .m_7220_(new TextComponent(" " + (diff > 0 ? "+" : "") + line.format().apply(diff))
                            .m_130948_(Style.f_131099_.m_178520_(diff > 0 ? 0x55FF55 : 0xFF5555)))
            );
        }

        // When every row was skipped there is no header either, so an unchanged swap adds nothing
        // to the tooltip.
        if (components.isEmpty()) {
            return List.of();
        }

        // Both inserts go at index 0, so the separator ends up first and the header second.
        components.add(0, new TextComponent("If you wear this:").m_130940_(ChatFormatting.GRAY));
        components.add(0, new TooltipSeparator());
        return components;
    }

    /** The headline stats before and after swapping the worn item for the hovered one, cached. */
    private static GearWhatIf.CachedHeadline headline(Player player, EquipmentSlot slot, ItemStack worn, ItemStack hovered, int playerLevel) {
        // The snapshot is compared by identity, so the cache only hits while the helper keeps
        // returning the same snapshot object, and the level and both stacks must match too.
        AttributeSnapshot current = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        GearWhatIf.CachedHeadline cached = cachedHeadline;
        if (cached != null && cached.snapshot() == current && cached.playerLevel() == playerLevel && ItemStack.m_41728_(cached.hovered(), hovered) && ItemStack.m_41728_(cached.worn(), worn)) {
            return cached;
        }

        // Read before any swap, so it reflects the gear the player is actually wearing.
        PlayerHeadlineStats before = PlayerHeadlineStats.of(player);
        // The swapped snapshot rebuilds the slot's equipment contribution from the hovered stack
        // at playerLevel.
        AttributeSnapshot swapped = current.withSourceReplaced(
                StatSource.ofEquipment(slot),
                copy -> AttributeSnapshotCalculator.addWornGearValues(copy, slot, hovered, playerLevel)
        );
        // The after stats are computed with both swaps active: the live modifiers are exchanged
        // around the call, and the swapped snapshot is given to computeWithClientSnapshot.
        PlayerHeadlineStats after = withSlotModifiersSwapped(
                player, slot, worn, hovered,
                () -> AttributeSnapshotHelper.getInstance()
                        .computeWithClientSnapshot(swapped, () -> PlayerHeadlineStats.of(player))
        );
        GearWhatIf.CachedHeadline computed = new GearWhatIf.CachedHeadline(hovered.m_41777_(), worn.m_41777_(), current, playerLevel, before, after);
        // The cache is written only after the computation returns, so an exception leaves the
        // previous entry in place.
        cachedHeadline = computed;
        return computed;
    }

    /**
     * Runs {@code computation} with the worn item's attribute modifiers replaced by the hovered item's on the
     * player's live attributes, then puts the original modifiers back.
     */
    private static <T> T withSlotModifiersSwapped(
            Player player, EquipmentSlot slot, ItemStack worn, ItemStack hovered, Supplier<T> computation
    ) {
        AttributeMap attributes = player.m_21204_();
        List<GearWhatIf.AppliedModifier> removed = new ArrayList<>();
        List<GearWhatIf.AppliedModifier> added = new ArrayList<>();
        try {
            // A worn modifier is removed and recorded only when the live instance holds one with
            // its id; anything not present is ignored, so the restore step never adds a modifier
            // that was not there.
            worn.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.m_22146_(attribute);
                AttributeModifier live = instance == null ? null : instance.m_22111_(modifier.m_22209_());
                if (live != null) {
                    instance.m_22130_(live);
                    removed.add(new GearWhatIf.AppliedModifier(instance, live));
                }
            });
            // A hovered modifier is added only when its id is free. If the id is shared with a
            // worn modifier, the one removed just above is replaced; if another source holds the
            // id, the hovered modifier is skipped.
            hovered.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = attributes.m_22146_(attribute);
                if (instance != null && instance.m_22111_(modifier.m_22209_()) == null) {
                    instance.m_22118_(modifier);
                    added.add(new GearWhatIf.AppliedModifier(instance, modifier));
                }
            });
            return computation.get();
        } finally {
            // removed modifiers are only re-added if none with the same id is present
            added.forEach(entry -> entry.instance().m_22130_(entry.modifier()));
            removed.forEach(entry -> {
                if (entry.instance().m_22111_(entry.modifier().m_22209_()) == null) {
                    entry.instance().m_22118_(entry.modifier());
                }
            });
        }
    }

    /**
     * Pairs an attribute instance with the modifier this call changed on it, so the finally block
     * can undo exactly that change.
     */
    private record AppliedModifier(AttributeInstance instance, AttributeModifier modifier) {
    }

}
