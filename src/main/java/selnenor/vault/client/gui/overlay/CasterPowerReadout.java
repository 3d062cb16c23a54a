package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.init.ModEffects;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Collects the caster's active (or charging) power effects as icon + text entries
 * and draws them in a row.
 */
@OnlyIn(Dist.CLIENT)
public final class CasterPowerReadout {

    /** A single effect: its icon, its readout text, the color the text is drawn in, and the icon alpha. */
    public record Entry(ResourceLocation icon, String text, int color, float alpha) {}

    private static final int ICON_SIZE = 16;
    private static final int TEXT_OFFSET_Y = 4;
    private static final int ENTRY_GAP = 6;
    /**
     * Each Untouchable stack reads as five percent, so 20 stacks show "+100%".
     */
    private static final int PERCENT_PER_UNTOUCHABLE_STACK = 5;
    /** The flashpoint charge is displayed as a whole percentage. */
    private static final int FLASHPOINT_READY_PERCENT = 100;
    /** MobEffectInstance duration is in ticks; convert to seconds for display. */
    private static final int TICKS_PER_SECOND = 20;

    /** One full pulse cycle, in milliseconds, used to fade the READY flash. */
    private static final double READY_PULSE_MS = 600.0;
    /** The READY flash swings around this base alpha by the pulse depth. */
    private static final float READY_PULSE_FLOOR = 0.65F;
    /**
     * With the floor and depth the pulse alpha swings between 0.30 and 1.00, peaking at 0.65 +
     * 0.35 = 1.00 when the sine is at its top.
     */
    private static final float READY_PULSE_DEPTH = 0.35F;

    private static final int UNTOUCHABLE_COLOR = 0xD8FAFF;
    private static final int UNTOUCHABLE_FULL_COLOR = 0xFFE36B; // warm gold, held at max stacks
    private static final int FLASHPOINT_CHARGE_COLOR = 0xB8A89A;
    private static final int FLASHPOINT_READY_COLOR = 0xFFD27A;
    private static final int FLASHPOINT_BURNING_COLOR = 0xFF7A2E;
    private static final int CRESCENDO_COLOR = 0xFF9AD5;
    private static final int ARCHON_BURNOUT_COLOR = 0xFF6B5A;
    private static final int UNLUCKY_CHARGE_COLOR = 0xA99BBF;
    private static final int UNLUCKY_READY_COLOR = 0xC9A2FF;

    private static final ResourceLocation UNTOUCHABLE_ICON = effectIcon("untouchable");
    private static final ResourceLocation FLASHPOINT_ICON = effectIcon("flashpoint");
    private static final ResourceLocation FLASHPOINT_CHARGE_ICON = effectIcon("flashpoint_charge");
    private static final ResourceLocation CRESCENDO_ICON = effectIcon("crescendo");
    private static final ResourceLocation ARCHON_BURNOUT_ICON = effectIcon("archon_burnout");
    private static final ResourceLocation UNLUCKY_ICON = effectIcon("unlucky");

    /** Potion effects that must not get a generic potion line here. */
    private static final Set<PotionEffect> POTION_EFFECTS_SHOWN_ELSEWHERE = Set.of(
            PotionEffect.ATTACK_DAMAGE, PotionEffect.CLEANSE);

    private CasterPowerReadout() {}

    /**
     * The caster's readable effects, in display order. Archon Burnout first, then the
     * power tree effects, then the potions in {@link PotionEffect} enum order.
     *
     * @param nowMs the current time in milliseconds, animates the ready pulses
     */
    public static List<Entry> entriesOf(Player player, double nowMs) {
        List<Entry> entries = new ArrayList<>();

        // Burnout is checked first so it always leads the row when present.
        MobEffectInstance archonBurnout = player.m_21124_(ModEffects.ARCHON_BURNOUT);
        if (archonBurnout != null) {
            // The float division keeps the fraction for the rounding call; integer division would
            // drop it before rounding.
            int secondsLeft = Mth.m_14167_(archonBurnout.m_19557_() / (float) TICKS_PER_SECOND);
            entries.add(new Entry(ARCHON_BURNOUT_ICON, "Burnout " + secondsLeft + "s", ARCHON_BURNOUT_COLOR, 1.0F));
        }

        int untouchableStacks = levelOf(player, ModEffects.UNTOUCHABLE);
        if (untouchableStacks > 0) {
            // 20 stacks is where the text turns gold, and any level at or above it counts as full.
            boolean full = untouchableStacks >= 20;
            entries.add(new Entry(UNTOUCHABLE_ICON, "+" + untouchableStacks * PERCENT_PER_UNTOUCHABLE_STACK + "%",
                    full ? UNTOUCHABLE_FULL_COLOR : UNTOUCHABLE_COLOR, 1.0F));
        }

        // While Flashpoint is burning its charge is not read, so at most one Flashpoint entry
        // appears.
        MobEffectInstance burning = player.m_21124_(ModEffects.FLASHPOINT);
        if (burning != null) {
            // One decimal place, e.g. 50 ticks reads "2.5s".
            String seconds = String.format("%.1fs", burning.m_19557_() / (float) TICKS_PER_SECOND);
            entries.add(new Entry(FLASHPOINT_ICON, seconds, FLASHPOINT_BURNING_COLOR, 1.0F));
        } else {
            int charge = levelOf(player, ModEffects.FLASHPOINT_CHARGE);
            // The charge level is used directly as a percentage; 100 or more shows READY instead
            // of a number.
            if (charge >= FLASHPOINT_READY_PERCENT) {
                // nowMs / 600 * 2π gives one full sine period every 600 ms; the Unlucky pulse uses
                // the same formula and nowMs, so both READY entries pulse in step.
                float pulse = READY_PULSE_FLOOR + READY_PULSE_DEPTH * Mth.m_14031_((float) (nowMs / READY_PULSE_MS * Math.PI * 2));
                entries.add(new Entry(FLASHPOINT_ICON, "READY", FLASHPOINT_READY_COLOR, pulse));
            } else if (charge > 0) {
                entries.add(new Entry(FLASHPOINT_CHARGE_ICON, charge + "%", FLASHPOINT_CHARGE_COLOR, 1.0F));
            }
        }

        int notes = levelOf(player, ModEffects.CRESCENDO);
        if (notes > 0) {
            entries.add(new Entry(CRESCENDO_ICON, "x" + notes, CRESCENDO_COLOR, 1.0F));
        }

        int unluckyCharges = levelOf(player, ModEffects.UNLUCKY);
        // Five charges is the ready point, matching the "/5" shown while charging.
        if (unluckyCharges >= 5) {
            float pulse = READY_PULSE_FLOOR + READY_PULSE_DEPTH * Mth.m_14031_((float) (nowMs / READY_PULSE_MS * Math.PI * 2));
            entries.add(new Entry(UNLUCKY_ICON, "READY", UNLUCKY_READY_COLOR, pulse));
        } else if (unluckyCharges > 0) {
            entries.add(new Entry(UNLUCKY_ICON, unluckyCharges + "/5", UNLUCKY_CHARGE_COLOR, 1.0F));
        }

        addPotionEntries(player, entries);
        return entries;
    }

    /** Adds one generic line per active potion display effect, showing its level and time. */
    private static void addPotionEntries(Player player, List<Entry> entries) {
        // Enum order sets the order of the potion lines.
        for (PotionEffect effect : PotionEffect.values()) {
            MobEffect display = PotionEffectDisplay.displayEffectOf(effect);
            // Skipped when the effect has no display effect or is already drawn by another entry.
            if (display == null || POTION_EFFECTS_SHOWN_ELSEWHERE.contains(effect)) {
                continue;
            }
            MobEffectInstance instance = player.m_21124_(display);
            if (instance == null) {
                continue;
            }
            // Quickening shows only its icon; others show level as percent, e.g. amplifier 2 and
            // 100 ticks read "+3% 5s".
            String text = effect == PotionEffect.QUICKENING
                    ? ""
                    : "+" + (instance.m_19564_() + 1) + "% " + secondsLeft(instance) + "s";
            entries.add(new Entry(iconOf(display), text, PotionEffectDisplay.colorOf(effect), 1.0F));
        }
    }

    private static int secondsLeft(MobEffectInstance instance) {
        return Mth.m_14167_(instance.m_19557_() / (float) TICKS_PER_SECOND);
    }

    private static ResourceLocation iconOf(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // An unregistered effect falls back to the pylon icon.
        return id == null
                ? effectIcon("pylon")
                : ResourceLocation.fromNamespaceAndPath(id.m_135827_(), "textures/mob_effect/" + id.m_135815_() + ".png");
    }

    /** Draws the entries left to right from (x, y), as an icon followed by its text. */
    public static void draw(PoseStack poseStack, Font font, int x, int y, List<Entry> entries) {
        int drawX = x;
        for (Entry entry : entries) {
            // State is set per entry because each entry carries its own icon and alpha.
            RenderSystem.m_69478_();
            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, entry.alpha());
            RenderSystem.m_157456_(0, entry.icon());

            // Push and pop keep the translation local to this entry's icon.
            poseStack.m_85836_();
            poseStack.m_85837_(drawX, y, 0);
            ScreenDrawHelper.drawTexturedQuads(buffer -> ScreenDrawHelper.rect(buffer, poseStack)
                    .dim(ICON_SIZE, ICON_SIZE)
                    .draw());
            poseStack.m_85849_();

            // The color is reset so the icon alpha does not carry into the text or later drawing.
            RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
            font.m_92750_(poseStack, entry.text(), drawX + ICON_SIZE, y + TEXT_OFFSET_Y, entry.color());

            // Next entry starts after icon, text and gap, e.g. text 20 px wide moves 16 + 20 + 6 =
            // 42 px right.
            drawX += ICON_SIZE + font.m_92895_(entry.text()) + ENTRY_GAP;
        }
    }

    /** Stored amplifier is level minus one; this reads a clean one-based level (0 when absent). */
    private static int levelOf(Player player, MobEffect effect) {
        MobEffectInstance instance = player.m_21124_(effect);
        return instance == null ? 0 : instance.m_19564_() + 1;
    }

    private static ResourceLocation effectIcon(String name) {
        return VaultMod.id("textures/mob_effect/" + name + ".png");
    }
}
