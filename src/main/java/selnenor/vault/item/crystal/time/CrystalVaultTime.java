/*
 * Predicts a crystal's Vault time without running the vault. The crystal's time is mapped to a
 * pool id, and the config gives the time choices for that pool, level and global timer. Their
 * rolls are merged into one min-max range, and the summed modifier ticks plus pillar ticks are
 * added to both ends. An objective that sets its own time, an unresolvable pool, or choices
 * without rolls all give an empty result. Any infinite choice makes the whole estimate infinite.
 */
package selnenor.vault.item.crystal.time;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.modifier.GroupedModifier;
import selnenor.vault.core.vault.modifier.modifier.VaultTimeModifier;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.item.crystal.CrystalData;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Predicts the Vault time a crystal grants before the vault actually runs, computed from the
 * crystal's time pool, its time modifiers and the base grant of its Exotic pillars.
 */
public final class CrystalVaultTime {
    private static final ResourceLocation DEFAULT_TIME_POOL = VaultMod.id("default");
    /**
     * Limits recursion through grouped modifiers. A group reached at this depth contributes no
     * ticks.
     */
    private static final int MOST_NESTED_GROUPS = 4;

    private CrystalVaultTime() {
    }

    /** A minimal Vault-time estimate in ticks. Infinity is explicit, never expressed as ticks. */
    public record Estimate(boolean infinite, int minTicks, int maxTicks) {
        public String format() {
            if (infinite) return "Infinite";
            String min = UIHelper.formatTimeString(minTicks);
            // A fixed time prints once, so 6000 to 6000 ticks gives a single string. Differing
            // ends are joined with a dash.
            return minTicks == maxTicks ? min : min + " - " + UIHelper.formatTimeString(maxTicks);
        }

        /** A single tooltip line: {@code Time: <min> - <max>}. */
        public Component toTooltipLine() {
            return new TextComponent("Time: ").m_7220_(new TextComponent(format()).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * The predicted Vault time for {@code crystal} in a vault whose global timer is {@code vaultTimerMinutes}.
     * The base grant of Exotic pillars and the time of the crystal's modifiers are added as fixed amounts
     * to both ends of the base range.
     */
    public static Optional<Estimate> estimate(CrystalData crystal, int vaultTimerMinutes) {
        if (crystal.getObjective().setsOwnVaultTime()) return Optional.empty(); // objective dictates the timer
        return CrystalVaultTime.timePoolOf(crystal.getTime()).flatMap(pool -> {
            // A crystal without a level is treated as level 0 when time choices are picked.
            int level = crystal.getProperties().getLevel().orElse(0);
            List<CrystalTime> choices = ModConfigs.VAULT_CRYSTAL.getTimeChoices(pool, level, vaultTimerMinutes);
            return CrystalVaultTime.baseEstimate(choices)
                    .map(base -> CrystalVaultTime.withModifiers(base, CrystalVaultTime.modifierTicks(crystal) + CrystalPillarTime.gainTicks(crystal)));
        });
    }

    @OnlyIn(Dist.CLIENT)
    public static Optional<Estimate> estimateOnClient(CrystalData crystal) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded, the estimate falls back to a 25-minute global timer.
        int vaultTimerMinutes = level == null ? 25 : level.m_46469_().m_46215_(ModGameRules.VAULT_TIMER);
        return CrystalVaultTime.estimate(crystal, vaultTimerMinutes);
    }

    /** The Vault-time contribution of every applied modifier in ticks (recursing into grouped modifiers). */
    public static int modifierTicks(CrystalData crystal) {
        int ticks = 0;
        for (VaultModifierStack stack : crystal.getModifiers()) {
            // Each stack's per-modifier ticks are multiplied by its size, so a stack of 3
            // modifiers adding 200 ticks each contributes 600. Non-time modifiers contribute 0.
            ticks += CrystalVaultTime.ticksOf(stack.getModifier(), 0) * stack.getSize();
        }
        return ticks;
    }

    /** The referenced crystal time pool id. Null crystal time belongs to the default pool. */
    private static Optional<ResourceLocation> timePoolOf(CrystalTime time) {
        if (time instanceof NullCrystalTime) {
            return Optional.of(CrystalVaultTime.DEFAULT_TIME_POOL);
        }
        // A pool reference without an id, or any other kind of crystal time, resolves to no pool,
        // and estimate then returns empty.
        if (time instanceof PoolCrystalTime pool && pool.getId() != null) {
            return Optional.of(pool.getId());
        }
        return Optional.empty();
    }

    /** The union range of the time choices; {@code Optional.empty()} if none of them has a roll. */
    private static Optional<Estimate> baseEstimate(List<CrystalTime> choices) {
        // An infinite choice overrides all finite ones, because the union range would have no
        // upper end.
        if (choices.stream().anyMatch(InfiniteCrystalTime.class::isInstance)) {
            return Optional.of(new Estimate(true, 0, 0));
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (CrystalTime choice : choices) {
            if (choice instanceof ValueCrystalTime value && value.getRoll() != null) {
                min = Math.min(min, value.getRoll().getMin());
                max = Math.max(max, value.getRoll().getMax());
            }
        }
        // min starts above max, so if no choice has a roll they stay inverted and the result is
        // empty. Otherwise, rolls of 100-200 and 300-400 give 100 to 400.
        return min > max ? Optional.empty() : Optional.of(new Estimate(false, min, max));
    }

    /** Adds a fixed modifier contribution to both ends of the estimated range. */
    private static Estimate withModifiers(Estimate base, int modifierTicks) {
        if (base.infinite()) return base;
        // Each end is clamped at zero separately, so a 100 to 400 range with -200 ticks becomes 0
        // to 200.
        return new Estimate(false, Math.max(0, base.minTicks() + modifierTicks), Math.max(0, base.maxTicks() + modifierTicks));
    }

    /** Ticks added by a time modifier (including one nested inside a grouped modifier), else {@code 0}. */
    private static int ticksOf(VaultModifier<?> modifier, int depth) {
        if (modifier instanceof VaultTimeModifier timeModifier) {
            return timeModifier.properties().getTimeAddedTicks();
        }
        if (modifier instanceof GroupedModifier grouped && depth < MOST_NESTED_GROUPS) {
            int ticks = 0;
            for (VaultModifier<?> child : grouped.properties().getChildren()) {
                // Children are summed, so a group holding time modifiers of 100 and -40 ticks
                // yields 60.
                ticks += CrystalVaultTime.ticksOf(child, depth + 1);
            }
            return ticks;
        }
        return 0;
    }
}
