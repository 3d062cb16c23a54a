/*
 * Draws the local player's active potion effects on the HUD as a grid of icons, skipping effects
 * with no registry id and effects in the "the_vault" namespace; each icon can carry a duration
 * bar, a timer label and a level number. Each frame, renderModule gets the sorted list from
 * shownEffects, which is cached per player tick. It then advances the per-effect tracking held in
 * the static maps maxDurations and effectInfos, at most once per tick, and lays the icons out row
 * by row through draw. Bars are scaled against the longest duration seen for each effect. A bar
 * and its timer are hidden for infinite effects, and for effects that keep being refreshed or stay
 * near their maximum, as set by a threshold option. baseWidth and baseHeight use the same list and
 * rowPitch, so the module's reported size matches what is drawn.
 */
package selnenor.vault.client.render.hud.module;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.EffectTimerLabel;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.IntegerSetting;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModOptions;
import selnenor.vault.util.Alignment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public class PotionStatusModule
extends AbstractHudModule<ModuleRenderContext> {
    /**
     * Longest duration seen for each effect while it stays shown; it is the denominator of the bar
     * fill. It is raised when a longer duration appears, and entries are dropped when the effect
     * leaves the list, so a re-applied effect starts with a fresh bar.
     */
    private static final Map<MobEffect, Integer> maxDurations = new HashMap<MobEffect, Integer>();
    /**
     * Per-effect refresh and near-maximum tracking that must survive across frames; it is pruned
     * together with maxDurations.
     */
    private static final Map<MobEffect, EffectInfo> effectInfos = new HashMap<MobEffect, EffectInfo>();
    /**
     * Player tick value seen by the previous render call, so the tracking step runs once per tick
     * even though rendering happens every frame.
     */
    private static int lastPlayerTick = -1;
    /**
     * Reused buffer filled by shownEffects; its contents are replaced whenever the tick or the
     * player changes, so callers must not keep it across ticks.
     */
    private static final List<MobEffectInstance> SHOWN_EFFECTS = new ArrayList<MobEffectInstance>();
    /** Placeholder effects shown while editing and the player has nothing to display. */
    private static final List<MobEffectInstance> EDITING_SAMPLES = List.of(
            new MobEffectInstance(MobEffects.f_19596_, 1000, 1, false, true),
            new MobEffectInstance(MobEffects.f_19598_, 1000, 1, false, true));
    /**
     * Orders effects by their integer effect id, which keeps icon positions stable from tick to
     * tick instead of following the iteration order of the player's collection.
     */
    private static final Comparator<MobEffectInstance> BY_EFFECT_ID = Comparator.comparingInt(
            effect -> MobEffect.m_19459_(effect.m_19544_()));
    /**
     * Identity of the player whose effects SHOWN_EFFECTS currently holds; together with
     * shownAtTick it is the cache key.
     */
    private static Player shownFor;
    private static int shownAtTick = Integer.MIN_VALUE;
    private static final int REFRESH_DECAY_TICKS = 100;
    private static final int NEAR_MAX_TOLERANCE = 5;
    private static final int ICON_SPACING = 2;
    private static final int LONGEST_TIMED_EFFECT_TICKS = 72000;

    /**
     * Number of ticks an effect must stay within 5 ticks of its maximum before its bar is hidden:
     * 20 per threshold unit, with a floor of 40. For example, a threshold of 3 gives 60 and a
     * threshold of 1 gives 40.
     */
    private static int getNearMaxDurationThreshold(int refreshCycleThreshold) {
        return Math.max(40, refreshCycleThreshold * 20);
    }

    /** The shown effects are rebuilt at most once per player tick. */
    private static List<MobEffectInstance> shownEffects(Player pl) {
        // The player is compared by reference, so a different Player instance forces a rebuild
        // even at an equal tick value.
        if (pl == shownFor && pl.f_19797_ == shownAtTick) {
            return SHOWN_EFFECTS;
        }
        shownFor = pl;
        shownAtTick = pl.f_19797_;
        SHOWN_EFFECTS.clear();
        for (MobEffectInstance effect : pl.m_21220_()) {
            // Entries rejected by isShownHere never reach the list, so they get no icon and no
            // tracking state.
            if (!PotionStatusModule.isShownHere(effect)) continue;
            SHOWN_EFFECTS.add(effect);
        }
        SHOWN_EFFECTS.sort(BY_EFFECT_ID);
        return SHOWN_EFFECTS;
    }

    /** Effects without a registry id and the mod's own effects are not shown by this module. */
    private static boolean isShownHere(MobEffectInstance effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        if (id == null || "the_vault".equals(id.m_135827_())) {
            return false;
        }
        // Once the namespace check passes, an effect is kept when either of these two instance
        // checks holds.
        return effect.m_19575_() || effect.m_19572_();
    }

    /**
     * Linear scan by effect identity, used when pruning the static maps; the lists it scans are
     * one HUD row's worth of effects.
     */
    private static boolean containsEffect(List<MobEffectInstance> list, MobEffect effect) {
        for (MobEffectInstance instance : list) {
            if (instance.m_19544_() != effect) continue;
            return true;
        }
        return false;
    }

    public PotionStatusModule() {
        super("potions", "Potion Effects", "Displays active potion effects with duration bars.");
    }

    /**
     * Per frame: resolve the shown effects, update tracking once per tick, prune stale state, then
     * place each icon at its grid cell and hand it to draw. Returns early when there is no player,
     * or when nothing is shown outside edit mode.
     */
    @Override
    protected void renderModule(ModuleRenderContext context) {
        BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();
        if (bufferBuilder.m_85732_()) {
            Tesselator.m_85913_().m_85914_();
        }
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) {
            return;
        }
        List<MobEffectInstance> shown = PotionStatusModule.shownEffects(player);
        // With nothing shown, all recorded maxima are dropped, so the next effect starts at a full
        // bar. In edit mode the two sample instances are drawn instead and get tracking entries
        // like real effects.
        if (shown.isEmpty()) {
            maxDurations.clear();
            effectInfos.clear();
            if (!context.isEditing()) {
                return;
            }
            shown = EDITING_SAMPLES;
        }
        // True only on the first render call that sees a new player tick; all counter updates
        // below are gated on it, so frame rate does not change hide timing.
        boolean firstTickThisFrame = player.f_19797_ != lastPlayerTick;
        lastPlayerTick = player.f_19797_;
        int refreshCycleThreshold = ModOptions.POTION_EFFECT_REFRESH_CYCLE_THRESHOLD.getValue();
        for (MobEffectInstance effect : shown) {
            MobEffect mobEffect = effect.m_19544_();
            int currentDuration = effect.m_19557_();
            Integer maxDuration = maxDurations.get(mobEffect);
            // A new effect, or a duration longer than recorded, raises the maximum and resets the
            // near-maximum counter. For example, with a recorded maximum of 600, drinking again to
            // 900 makes 900 the new maximum.
            if (maxDuration == null || currentDuration > maxDuration) {
                maxDurations.put(mobEffect, currentDuration);
                maxDuration = currentDuration;
                EffectInfo cached = effectInfos.get(mobEffect);
                if (cached != null) {
                    cached.nearMaxTicks = 0;
                }
            }
            // Negative option values are treated as 0, and 0 turns off both refresh-based and
            // near-maximum hiding.
            int effectiveThreshold = Math.max(0, refreshCycleThreshold);
            // A new entry starts with the current duration as lastDuration, so its first tracked
            // tick sees no change.
            EffectInfo info = effectInfos.computeIfAbsent(mobEffect, m -> new EffectInfo(currentDuration));
            if (firstTickThisFrame) {
                // A rising duration counts as a refresh, but only after the entry has seen one
                // tick, so the creation tick does not count. The count is capped at threshold + 1,
                // so the decay below undoes it in a bounded number of steps.
                if (currentDuration > info.lastDuration) {
                    if (info.initialized && effectiveThreshold > 0) {
                        info.refreshCount = Math.min(info.refreshCount + 1, effectiveThreshold + 1);
                    }
                    info.ticksSinceRefresh = 0;
                } else if (currentDuration < info.lastDuration) {
                    // While the duration keeps falling, each run of more than 100 ticks without a
                    // refresh removes one refresh. For example, with a threshold of 3 and a count
                    // of 3 (hidden), 101 falling ticks bring the count to 2 and the bar reappears.
                    ++info.ticksSinceRefresh;
                    if (info.ticksSinceRefresh > 100) {
                        info.refreshCount = Math.max(0, info.refreshCount - 1);
                        info.ticksSinceRefresh = 0;
                    }
                } else {
                    ++info.ticksSinceRefresh;
                }
                // Within 5 ticks of the maximum counts as "at max". The counter is capped at twice
                // the hide threshold, computed with a floor of 1 so the cap stays positive when
                // hiding is off. For example, a threshold of 2 hides at 40 ticks and caps the
                // counter at 80.
                if (maxDuration != null && maxDuration > 5) {
                    int diff = maxDuration - currentDuration;
                    if (diff <= 5) {
                        info.nearMaxTicks = Math.min(info.nearMaxTicks + 1, PotionStatusModule.getNearMaxDurationThreshold(Math.max(1, effectiveThreshold)) * 2);
                    } else {
                        info.nearMaxTicks = 0;
                    }
                } else {
                    info.nearMaxTicks = 0;
                }
                // lastDuration is updated only on tracked ticks, so comparisons are always made
                // one tick apart.
                info.lastDuration = currentDuration;
                info.initialized = true;
            }
            boolean infiniteDuration = PotionStatusModule.isInfiniteDuration(effect);
            boolean refreshBasedHide = !infiniteDuration && effectiveThreshold > 0 && info.refreshCount >= effectiveThreshold;
            boolean nearMaxHide = !infiniteDuration && effectiveThreshold > 0 && info.nearMaxTicks >= PotionStatusModule.getNearMaxDurationThreshold(effectiveThreshold);
            boolean previousHide = info.hide;
            // Infinite effects are always hidden; the other two conditions apply only when a
            // positive threshold is set.
            info.hide = infiniteDuration || refreshBasedHide || nearMaxHide;
            // Logging happens only when the hide state changes, and the continue statements just
            // move on to the next effect after logging the reason.
            if (!previousHide && info.hide) {
                if (infiniteDuration) {
                    VaultMod.LOGGER.debug("Hiding duration bar for {} due to infinite duration", (Object)mobEffect.m_19482_().getString());
                    continue;
                }
                if (refreshBasedHide) {
                    VaultMod.LOGGER.debug("Hiding duration bar for {} due to repeated refresh", (Object)mobEffect.m_19482_().getString());
                    continue;
                }
                if (nearMaxHide) {
                    VaultMod.LOGGER.debug("Hiding duration bar for {} due to sustained maximum duration", (Object)mobEffect.m_19482_().getString());
                    continue;
                }
                continue;
            }
            // Logs the opposite change, from hidden back to shown.
            if (!previousHide || info.hide) continue;
            VaultMod.LOGGER.debug("Showing duration bar for {} after refresh pattern ended", (Object)mobEffect.m_19482_().getString());
        }
        // Stale entries are removed once per tick. shown2 exists because the lambdas need an
        // effectively final variable and shown may have been reassigned to the samples.
        if (firstTickThisFrame) {
            List<MobEffectInstance> shown2 = shown;
            maxDurations.keySet().removeIf(effect -> !PotionStatusModule.containsEffect(shown2, effect));
            effectInfos.keySet().removeIf(effect -> !PotionStatusModule.containsEffect(shown2, effect));
        }
        PoseStack pose = context.getPoseStack();
        int iconSize = ModOptions.POTION_EFFECT_ICON_SIZE.getValue();
        int iconsPerRow = ModOptions.POTION_EFFECT_ICONS_PER_ROW.getValue();
        // Icons fill rows left to right. For example, with 4 icons per row, index 5 goes to row 1,
        // column 1, at x = iconSize + 2 and y = one rowPitch.
        for (int i = 0; i < shown.size(); ++i) {
            int row = i / iconsPerRow;
            int col = i % iconsPerRow;
            int drawX = col * (iconSize + 2);
            int drawY = row * PotionStatusModule.rowPitch();
            this.draw(pose, drawX, drawY, shown.get(i), context);
        }
    }

    /**
     * An instance counts as infinite when its flag check holds, or its duration is
     * Integer.MAX_VALUE or negative.
     */
    private static boolean isInfiniteDuration(MobEffectInstance effect) {
        return effect.m_19577_() || effect.m_19557_() == Integer.MAX_VALUE || effect.m_19557_() < 0;
    }

    /**
     * Draws one icon cell at (x, y): the background, the effect sprite with a fading alpha, then
     * the optional bar, timer and level number below and over it.
     */
    private void draw(PoseStack pose, int x, int y, MobEffectInstance effectInstance, ModuleRenderContext context) {
        float alpha;
        MobEffect effect = effectInstance.m_19544_();
        int duration = effectInstance.m_19557_();
        int iconSize = ModOptions.POTION_EFFECT_ICON_SIZE.getValue();
        int effectSize = ModOptions.POTION_EFFECT_EFFECT_SIZE.getValue();
        int iconOffset = ModOptions.POTION_EFFECT_ICON_OFFSET.getValue();
        alpha = 1.0f;
        // At 200 ticks or less, unless the effect is in PREVENT_DURATION_FLASH, alpha becomes a
        // clamped base plus a wave whose weight grows as k rises. For example, at duration 100 the
        // base is min(0.5, 1.0) = 0.5, k = 5 and the wave weight is 0.125.
        if (!ModEffects.PREVENT_DURATION_FLASH.contains(effectInstance.m_19544_()) && duration <= 200) {
            int k = 10 - duration / 20;
            alpha = Mth.m_14036_(0.5f * ((float)duration / 10.0f / 5.0f), 0.0f, 0.5f) + GuiMotion.wave((float)duration * 3.1415927f / 5.0f + 1.5707964f) * Mth.m_14036_(0.25f * ((float)k / 10.0f), 0.0f, 0.25f);
        }
        alpha = Mth.m_14036_(alpha, 0.0f, 1.0f);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.m_157456_(0, AbstractContainerScreen.f_97725_);
        // One of two 24x24 regions of the vanilla container texture is chosen by the instance
        // flag, and it is stretched to iconSize.
        if (effectInstance.m_19571_()) {
            PotionStatusModule.blitGuiRegion(pose, x, y, iconSize, iconSize, 165, 166, 24, 24);
        } else {
            PotionStatusModule.blitGuiRegion(pose, x, y, iconSize, iconSize, 141, 166, 24, 24);
        }
        // The sprite's atlas is bound before drawing it. The shader color is then reset to opaque
        // so later draws in this frame are not tinted by the flash alpha.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91306_().m_118732_(effect);
        RenderSystem.m_157456_(0, sprite.m_118414_().m_118330_());
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, alpha);
        PotionStatusModule.blitSprite(pose, x + iconOffset, y + iconOffset, effectSize, effectSize, sprite, alpha);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        if (ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.getValue().booleanValue()) {
            int barHeight = ModOptions.POTION_EFFECT_DURATION_BAR_HEIGHT.getValue();
            // The bar starts one pixel below the icon; its one-pixel border then touches the
            // icon's bottom edge.
            this.drawDurationBar(pose, x, y + iconSize + 1, iconSize, barHeight, effect, duration);
        }
        if (PotionStatusModule.shouldShowTimer(effectInstance)) {
            // The timer sits below the space reserved for the bar, so both stack the same way
            // rowPitch counts them.
            EffectTimerLabel.drawCentered(pose, (float)x + (float)iconSize / 2.0f, y + iconSize + PotionStatusModule.durationBarSpace() + 1, duration);
        }
        int amplifier = effectInstance.m_19564_();
        // Amplifier 0 shows no number; otherwise the shown level is amplifier + 1, so an amplifier
        // of 1 displays "2".
        if (amplifier > 0) {
            Font font = Minecraft.m_91087_().f_91062_;
            String ampText = String.valueOf(amplifier + 1);
            float scale = 0.75f;
            pose.m_85836_();
            // Raised to z 200 so the text draws over the icon. Coordinates are divided by the 0.75
            // scale so that, in unscaled space, the text's right and bottom edges sit 2 pixels
            // inside the icon's corner.
            pose.m_85837_(0.0, 0.0, 200.0);
            pose.m_85841_(scale, scale, 1.0f);
            float scaledX = ((float)x + (float)iconSize - 2.0f) / scale - (float)font.m_92895_(ampText);
            float scaledY = ((float)y + (float)iconSize - 2.0f) / scale - (float)font.f_92710_;
            font.m_92750_(pose, ampText, scaledX, scaledY, 0xFFFFFF);
            pose.m_85849_();
        }
    }

    /**
     * The timer is hidden when the label feature is off, the effect is infinite, its duration
     * exceeds 72000 ticks, it is in PREVENT_DURATION_FLASH, or its bar is hidden. An effect with
     * no tracking entry still shows it.
     */
    private static boolean shouldShowTimer(MobEffectInstance effectInstance) {
        EffectInfo info;
        if (!EffectTimerLabel.isEnabled() || PotionStatusModule.isInfiniteDuration(effectInstance) || effectInstance.m_19557_() > 72000 || ModEffects.PREVENT_DURATION_FLASH.contains(effectInstance.m_19544_())) {
            return false;
        }
        info = effectInfos.get(effectInstance.m_19544_());
        return info == null || !info.hide;
    }

    /**
     * Bar height plus 2 matches the bar's drawn extent: its one-pixel border above and below.
     */
    private static int durationBarSpace() {
        return ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.getValue() != false ? ModOptions.POTION_EFFECT_DURATION_BAR_HEIGHT.getValue() + 2 : 0;
    }

    private static int timerLineSpace() {
        return EffectTimerLabel.isEnabled() ? EffectTimerLabel.lineHeight() : 0;
    }

    /**
     * Vertical step between rows: the icon, a 2-pixel gap, the bar space and the timer line. For
     * example, a 24-pixel icon with a 3-pixel bar gives 24 + 2 + 5 plus the label height.
     */
    private static int rowPitch() {
        return ModOptions.POTION_EFFECT_ICON_SIZE.getValue() + 2 + PotionStatusModule.durationBarSpace() + PotionStatusModule.timerLineSpace();
    }

    /**
     * Draws a region of a 256x256 texture, given in texel coordinates, stretched to the target
     * size at full opacity.
     */
    private static void blitGuiRegion(PoseStack pose, int x, int y, int width, int height, int u, int v, int regionWidth, int regionHeight) {
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> ScreenDrawHelper.rect(buf, pose).at(x, y).dim(width, height).texTexturePart(u, v, regionWidth, regionHeight, 256.0f, 256.0f).color(1.0f, 1.0f, 1.0f, 1.0f).draw());
    }

    private static void blitSprite(PoseStack pose, int x, int y, int width, int height, TextureAtlasSprite sprite, float alpha) {
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> ScreenDrawHelper.rect(buf, pose).at(x, y).dim(width, height).tex(sprite).color(1.0f, 1.0f, 1.0f, alpha).draw());
    }

    private void drawDurationBar(PoseStack pose, int x, int y, int width, int height, MobEffect effect, int duration) {
        EffectInfo info = effectInfos.get(effect);
        if (info != null && info.hide) {
            return;
        }
        // With no recorded maximum there is nothing to scale against, so no bar is drawn.
        Integer maxDuration = maxDurations.get(effect);
        if (maxDuration == null) {
            return;
        }
        // The fill fraction is clamped to [0, 1]. For example, a duration of 300 against a maximum
        // of 1200 gives 0.25, so a 24-pixel bar fills 6 pixels.
        float scale = Math.max(0.0f, Math.min(1.0f, (float)duration / (float)maxDuration.intValue()));
        int fillWidth = PotionStatusModule.getBarSize(scale, width);
        // Layers are drawn in order: a black border one pixel larger on each side, a grey track,
        // the colored fill, and a one-pixel lighter strip on top of the fill.
        PotionStatusModule.fillColoredRect(pose, x - 1, y - 1, width + 2, height + 2, -16777216);
        PotionStatusModule.fillColoredRect(pose, x, y, width, height, -11184811);
        if (fillWidth > 0) {
            int fillColor = PotionStatusModule.getBarColor(scale);
            PotionStatusModule.fillColoredRect(pose, x, y, fillWidth, height, fillColor);
            int highlightColor = PotionStatusModule.brightenColor(fillColor, 0.3f);
            PotionStatusModule.fillColoredRect(pose, x, y, fillWidth, 1, highlightColor);
        }
    }

    /**
     * Never less than one pixel, so a nearly expired effect still shows a sliver.
     */
    private static int getBarSize(float scale, int maxWidth) {
        return Math.max(1, (int)(scale * (float)maxWidth));
    }

    /**
     * Color ramp from red through yellow to green as the fill grows. Below 0.2 the color is a
     * fixed red; from 0.2 to 0.4 green rises from 68 to 255; from 0.4 to 0.6 red falls from 255 to
     * 200; above that red falls to 0. For example, 0.3 gives green = 68 + 187 × 0.5 = 161. Blue is
     * always 0 and alpha is always opaque.
     */
    private static int getBarColor(float scale) {
        if (scale < 0.2f) {
            return -48060;
        }
        if (scale < 0.4f) {
            float factor = (scale - 0.2f) / 0.2f;
            int red = 255;
            int green = (int)(68.0f + 187.0f * factor);
            return 0xFF000000 | red << 16 | green << 8;
        }
        if (scale < 0.6f) {
            float factor = (scale - 0.4f) / 0.2f;
            int red = (int)(255.0f - 55.0f * factor);
            int green = 255;
            return 0xFF000000 | red << 16 | green << 8;
        }
        float factor = (scale - 0.6f) / 0.4f;
        int red = (int)(200.0f * (1.0f - factor));
        int green = 255;
        return 0xFF000000 | red << 16 | green << 8;
    }

    /**
     * Moves each color channel toward 255 by the given fraction and keeps alpha. For example, red
     * 200 with 0.3 becomes 200 + 55 × 0.3 = 216.
     */
    private static int brightenColor(int color, float factor) {
        int alpha = color >> 24 & 0xFF;
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        red = Math.min(255, (int)((float)red + (float)(255 - red) * factor));
        green = Math.min(255, (int)((float)green + (float)(255 - green) * factor));
        blue = Math.min(255, (int)((float)blue + (float)(255 - blue) * factor));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Draws an untextured quad in one packed ARGB color; the negative literals used by callers are
     * opaque ARGB values.
     */
    private static void fillColoredRect(PoseStack pose, int x, int y, int width, int height, int color) {
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buf -> ScreenDrawHelper.rect(buf, pose).at(x, y).dim(width, height).color(color).drawColored());
    }

    /**
     * Position and scale live in ModOptions, so HUD edits persist through that option store.
     */
    @Override
    public HudPosition getPosition() {
        return ModOptions.POTION_EFFECT_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.POTION_EFFECT_POSITION.setValue(pos);
    }

    @Override
    public float getScale() {
        return ModOptions.POTION_EFFECT_SCALE.getValue().floatValue();
    }

    /**
     * Resets every option this module uses, including the on/off toggle and the refresh threshold,
     * not only its placement.
     */
    @Override
    public void resetToDefaultPosition() {
        ModOptions.POTION_EFFECT_POSITION.resetToDefault();
        ModOptions.POTION_EFFECT_SCALE.resetToDefault();
        ModOptions.CUSTOM_POTION_EFFECT_ICONS.resetToDefault();
        ModOptions.POTION_EFFECT_ICON_SIZE.resetToDefault();
        ModOptions.POTION_EFFECT_EFFECT_SIZE.resetToDefault();
        ModOptions.POTION_EFFECT_ICONS_PER_ROW.resetToDefault();
        ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.resetToDefault();
        ModOptions.POTION_EFFECT_DURATION_BAR_HEIGHT.resetToDefault();
        ModOptions.POTION_EFFECT_ALIGNMENT.resetToDefault();
        ModOptions.POTION_EFFECT_ICON_OFFSET.resetToDefault();
        ModOptions.POTION_EFFECT_REFRESH_CYCLE_THRESHOLD.resetToDefault();
    }

    /**
     * The module is hidden when the custom potion icon option is turned off.
     */
    @Override
    public boolean isHidden(ModuleRenderContext context) {
        return !ModOptions.CUSTOM_POTION_EFFECT_ICONS.getValue().booleanValue();
    }

    /**
     * Columns are the effect count capped at icons per row, minus the trailing 2-pixel gap. For
     * example, 3 effects at 24 pixels with 5 per row give 3 × 26 − 2 = 76.
     */
    @Override
    protected int baseWidth(ModuleRenderContext context) {
        Player player = Minecraft.m_91087_().f_91074_;
        int iconSize = ModOptions.POTION_EFFECT_ICON_SIZE.getValue();
        if (player == null) {
            return iconSize;
        }
        int count = PotionStatusModule.shownEffects(player).size();
        if (context.isEditing() && count == 0) {
            count = EDITING_SAMPLES.size();
        }
        int cols = Math.min(count, ModOptions.POTION_EFFECT_ICONS_PER_ROW.getValue());
        return cols * (iconSize + 2) - 2;
    }

    /**
     * Rows are the count divided by icons per row, rounded up, each one rowPitch tall. In edit
     * mode with no effects, one row is reserved for the samples.
     */
    @Override
    protected int baseHeight(ModuleRenderContext context) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return ModOptions.POTION_EFFECT_ICON_SIZE.getValue() + 3;
        }
        int count = PotionStatusModule.shownEffects(player).size();
        if (context.isEditing() && count == 0) {
            return PotionStatusModule.rowPitch();
        }
        int rows = (int)Math.ceil((double)count / (double)ModOptions.POTION_EFFECT_ICONS_PER_ROW.getValue().intValue());
        return rows * PotionStatusModule.rowPitch();
    }

    /**
     * The scale slider shows the stored scale minus 0.5, so its 0 to 2 range maps to a scale of
     * 0.5 to 2.5.
     */
    @Override
    public List<ModuleSetting> getSettings() {
        return List.of(new SliderSetting("scale", new TextComponent("Scale"), new TextComponent("Controls the size of the potion effect icons."), () -> new TextComponent("Scale"), () -> ModOptions.POTION_EFFECT_SCALE.getValue().floatValue() - 0.5f, v -> ModOptions.POTION_EFFECT_SCALE.setValue(Float.valueOf(v.floatValue() + 0.5f)), 0.0f, 2.0f), new IntegerSetting("icon_size", new TextComponent("Icon Size"), new TextComponent("Controls the size of each potion effect icon in pixels."), () -> ModOptions.POTION_EFFECT_ICON_SIZE.getValue(), v -> ModOptions.POTION_EFFECT_ICON_SIZE.setValue(v), 8, 64), new IntegerSetting("effect_size", new TextComponent("Effect Size"), new TextComponent("Controls the size of the effect sprite within the icon in pixels."), () -> ModOptions.POTION_EFFECT_EFFECT_SIZE.getValue(), v -> ModOptions.POTION_EFFECT_EFFECT_SIZE.setValue(v), 8, 48), new IntegerSetting("icons_per_row", new TextComponent("Icons Per Row"), new TextComponent("Controls how many potion effect icons are displayed per row."), () -> ModOptions.POTION_EFFECT_ICONS_PER_ROW.getValue(), v -> ModOptions.POTION_EFFECT_ICONS_PER_ROW.setValue(v), 1, 20), new ToggleButtonSetting("show_duration_bar", new TextComponent("Show Duration Bar"), new TextComponent("Controls whether to show the duration bar below each potion effect."), () -> ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.getValue() != false ? "ON" : "OFF", () -> ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.setValue(ModOptions.POTION_EFFECT_SHOW_DURATION_BAR.getValue() == false)), new IntegerSetting("duration_bar_height", new TextComponent("Bar Height"), new TextComponent("Controls the height of the duration bar in pixels."), () -> ModOptions.POTION_EFFECT_DURATION_BAR_HEIGHT.getValue(), v -> ModOptions.POTION_EFFECT_DURATION_BAR_HEIGHT.setValue(v), 1, 8), new ToggleButtonSetting("vertical_alignment", new TextComponent("Vertical Alignment"), new TextComponent("Controls the vertical alignment."), () -> ModOptions.POTION_EFFECT_ALIGNMENT.getValue().getVertical().getFormattedName(), () -> {
            // The vertical toggle only switches between TOP and BOTTOM; any other current value
            // becomes BOTTOM.
            Alignment.Vertical current = ModOptions.POTION_EFFECT_ALIGNMENT.getValue().getVertical();
            ModOptions.POTION_EFFECT_ALIGNMENT.setValue(ModOptions.POTION_EFFECT_ALIGNMENT.getValue().setVertical(current == Alignment.Vertical.BOTTOM ? Alignment.Vertical.TOP : Alignment.Vertical.BOTTOM));
        }), new ToggleButtonSetting("horizotal_alignment", new TextComponent("Horizontal Alignment"), new TextComponent("Controls the horizontal alignment."), () -> ModOptions.POTION_EFFECT_ALIGNMENT.getValue().getHorizontal().getFormattedName(), () -> {
            Alignment.Horizontal current = ModOptions.POTION_EFFECT_ALIGNMENT.getValue().getHorizontal();
            int nextIndex = (current.ordinal() + 1) % Alignment.Vertical.values().length;
            ModOptions.POTION_EFFECT_ALIGNMENT.setValue(ModOptions.POTION_EFFECT_ALIGNMENT.getValue().setHorizontal(Alignment.Horizontal.values()[nextIndex]));
        }));
    }

    @Override
    protected Alignment getAnchorPoint() {
        return ModOptions.POTION_EFFECT_ALIGNMENT.getValue();
    }

    /**
     * Mutable tracking state for one effect, updated once per tick by renderModule and read by
     * draw, shouldShowTimer and drawDurationBar.
     */
    private static class EffectInfo {
        int lastDuration;
        boolean hide;
        /**
         * Bounded refresh counter between 0 and threshold + 1; reaching the threshold hides the
         * bar.
         */
        int refreshCount;
        int ticksSinceRefresh;
        /**
         * Consecutive tracked ticks spent within 5 ticks of the maximum; it is reset whenever the
         * gap grows or the maximum rises.
         */
        int nearMaxTicks;
        /**
         * Stays false until the first tracked tick, so a new entry cannot count a refresh on that
         * tick.
         */
        boolean initialized;

        EffectInfo(int duration) {
            this.lastDuration = duration;
            this.hide = false;
            this.refreshCount = 0;
            this.ticksSinceRefresh = 0;
            this.nearMaxTicks = 0;
            this.initialized = false;
        }
    }
}
