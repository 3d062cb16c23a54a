/*
 * Reads and writes a gear piece's drip level through DripLevel: roll moves it one step by chance,
 * riseSurely moves it one step up, and moveTo sets it to a target. All three end in setLevel,
 * which stores the level, asks for a delayed refresh of the player's attribute snapshot and
 * returns the before and after pair. The roll's odds combine the GREED_DRIP config with the drip
 * chance read from that same snapshot.
 */
package selnenor.vault.gear.drip;

import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.snapshot.AttributeSnapshotHelper;
import selnenor.vault.unlock.UnlockAnnouncer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Changes the drip level of a piece of gear. {@link #canTakeSpark} says whether a
 * stack may be sparked at all; {@link #roll} rolls the drip level one step up or
 * down.
 *
 * <p>The chance of a rise falls off with the drip level: each level multiplies it
 * by {@code ModConfigs.GREED_DRIP.getSuccessOddsPerLevel()}, down to
 * {@code getSuccessFloor()}. The player's {@link #dripChanceOf drip chance} is
 * added on top.
 */
public final class DripSpark {

    private DripSpark() {}

    /**
     * {@code true} when this stack may be sparked: it must be a drip-capable piece
     * that carries gear data, and the gear rules must allow the spark action.
     */
    public static boolean canTakeSpark(ItemStack stack) {
        // The checks short-circuit in this order, so a stack with no drip gear type never reaches
        // the data or rules lookups.
        return DripPower.dripGearType(stack) != null
                && VaultGearData.hasData(stack)
                && GearRules.allows(GearAction.SPARK, stack);
    }

    /**
     * The first drip level at which the decaying odds have reached the configured
     * floor. It is {@link Integer#MAX_VALUE} when the odds per level are not
     * strictly between zero and one, or the floor is not above zero.
     */
    public static int firstFloorLevel() {
        float perLevel = ModConfigs.GREED_DRIP.getSuccessOddsPerLevel();
        float floor = ModConfigs.GREED_DRIP.getSuccessFloor();
        if (perLevel <= 0F || perLevel >= 1F || floor <= 0F) {
            return Integer.MAX_VALUE;
        }

        // Finds the smallest n with perLevel^n at or below floor. With 0.5 and 0.1,
        // log(0.1)/log(0.5) is about 3.32, which rounds up to 4; 0.5^4 = 0.0625 is under 0.1,
        // while 0.5^3 = 0.125 is not. A floor of one or more gives 0.
        return Math.max(0, (int) Math.ceil(Math.log(floor) / Math.log(perLevel)));
    }

    /**
     * The chance of rising from drip level {@code from}: the odds per level raised
     * to {@code from}, but no lower than the configured floor, plus
     * {@code dripChance}, clamped to [0, 1].
     */
    public static float successChance(int from, float dripChance) {
        // With 0.8 per level and a floor of 0.1, level 2 gives 0.64, and level 11 gives the floor
        // because 0.8^11 is about 0.086. Level 0 gives 1, so the first rise is certain unless
        // dripChance is negative.
        float unaided = Math.max(
                ModConfigs.GREED_DRIP.getSuccessFloor(),
                (float) Math.pow(ModConfigs.GREED_DRIP.getSuccessOddsPerLevel(), from));

        return Mth.m_14036_(unaided + dripChance, 0F, 1F);
    }

    /**
     * One roll, applied to the piece: on success the drip level rises by one,
     * otherwise it drops by one (not below zero). The snapshot refreshes, and the
     * before and after levels are returned.
     *
     * <p>Does not judge the stack — callers check {@link #canTakeSpark} first.
     */
    public static Roll roll(ItemStack stack, ServerPlayer player) {
        int drip = DripLevel.get(stack);
        // nextFloat draws from [0, 1), so a chance of 1 always succeeds.
        boolean set = player.m_21187_().nextFloat() < successChance(drip, dripChanceOf(player));
        // A failed roll at level 0 stays at 0, which gives equal before and after values.
        return setLevel(stack, player, drip, set ? drip + 1 : Math.max(0, drip - 1));
    }

    /** Raises the drip level by one without rolling. */
    public static Roll riseSurely(ItemStack stack, ServerPlayer player) {
        int drip = DripLevel.get(stack);
        return setLevel(stack, player, drip, drip + 1);
    }

    /** Sets the drip level to {@code target}, not below zero. */
    public static Roll moveTo(ItemStack stack, ServerPlayer player, int target) {
        return setLevel(stack, player, DripLevel.get(stack), Math.max(0, target));
    }

    /**
     * The refresh is requested on every change, even when before equals after.
     */
    private static Roll setLevel(ItemStack stack, ServerPlayer player, int before, int after) {
        DripLevel.set(stack, after);
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);
        return new Roll(before, after);
    }

    /** One applied roll: the drip level before it, and after. */
    public record Roll(int before, int after) {
        /** {@code true} when the level went up. */
        public boolean rose() {
            // A failed roll at 0, or moveTo the current level, counts as not rising.
            return after > before;
        }
    }

    /**
     * The player's {@link ModGearAttributes#GREED_DRIP_CHANCE}, summed from their
     * attribute snapshot.
     */
    public static float dripChanceOf(ServerPlayer player) {
        // All GREED_DRIP_CHANCE values in the snapshot are added by the float-sum merger, so 0.02
        // and 0.03 give 0.05.
        return AttributeSnapshotHelper.getInstance().getSnapshot(player)
                .getAttributeValue(ModGearAttributes.GREED_DRIP_CHANCE, VaultGearAttributeTypeMerger.floatSum());
    }

    /**
     * Announce a drip level in chat — the player's name, {@code " raised "}, the
     * piece's name hovering to show the piece, then {@code " to Drip +N!"} — when
     * the level is at or above {@code ModConfigs.GREED_DRIP.getBroadcastFromLevel()}.
     */
    public static void announceInChat(ServerPlayer player, ItemStack stack, int level) {
        if (level >= ModConfigs.GREED_DRIP.getBroadcastFromLevel()) {
            MutableComponent item = stack.m_41786_().m_6881_()
                    .m_130938_(style -> style.m_131144_(
                            new HoverEvent(HoverEvent.Action.f_130832_, new HoverEvent.ItemStackInfo(stack))));

            // The parts hang off an empty root, so the grey and gold set on single parts stay with
            // those parts.
            UnlockAnnouncer.announceNow(player, new TextComponent("")
                    .m_7220_(UnlockAnnouncer.playerNameOf(player))
                    .m_7220_(new TextComponent(" raised ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(item)
                    .m_7220_(new TextComponent(" to Drip +" + level + "!").m_130940_(ChatFormatting.GOLD)));
        }
    }
}
