/*
 * Draws the vault's clock in the HUD, with two overlaid animations: a pop, and a time-change
 * effect made of shake, zoom, a count-down, sparks and a +/- label. The static pop, drain and gain
 * methods store start times, deltas and sparks in static fields, and every render reads them. The
 * animations therefore run on wall-clock milliseconds and are shared by all instances.
 * prepareRenderContext puts the clock and the minimal flag in the context so baseWidth and
 * baseHeight can size the module. renderVault applies the pop and drain transforms around the
 * clock's own render and draws sparks and text outside them. It also records the clock's screen
 * center for effects drawn elsewhere.
 */
package selnenor.vault.client.render.hud.module.vault;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.HudPosition;
import selnenor.vault.client.render.hud.module.context.ModuleRenderContext;
import selnenor.vault.client.render.hud.module.settings.ModuleSetting;
import selnenor.vault.client.render.hud.module.settings.SliderSetting;
import selnenor.vault.client.render.hud.module.settings.ToggleButtonSetting;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.vault.time.TickTimer;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

public class VaultClockModule extends InVaultModule<ModuleRenderContext> {

    /** Length of the pop animation. */
    private static final int POP_DURATION_MS = 350;
    /**
     * Extra scale at the very start of a pop. applyPopScale shrinks it quadratically to zero, so a
     * pop begins at 1.3x.
     */
    private static final float POP_EXTRA_SCALE = 0.3F;

    /**
     * Duration of the combined time change animation (shake + resize + sparks + text).
     * Split into phases by a shared progress (0-1):
     * <ul>
     *     <li>0 - {@link #DRAIN_COUNT_START_SHARE}: shake + zoom, clock unchanged</li>
     *     <li>{@link #DRAIN_COUNT_START_SHARE} - {@link #DRAIN_COUNT_END_SHARE}: clock counts down</li>
     *     <li>{@link #DRAIN_COUNT_END_SHARE} - 1: hold the new time, fading text</li>
     * </ul>
     */
    private static final int TIME_CHANGE_DURATION_MS = 1600;

    /**
     * Fractions of TIME_CHANGE_DURATION_MS that bound the counting phase. With 1600 ms, counting
     * runs from 320 ms to 1280 ms.
     */
    private static final float DRAIN_COUNT_START_SHARE = 0.2F;
    private static final float DRAIN_COUNT_END_SHARE = 0.8F;

    /** How much the clock zooms in at the peak of the drain shake (0.45F = 45% bigger). */
    private static final float DRAIN_EXTRA_SCALE = 0.45F;
    /** Max pixel offset of the drain shake. */
    private static final float DRAIN_SHAKE_PIXELS = 2.5F;

    /**
     * Label colors, combined with an alpha byte at draw time. The lost color is used for negative
     * deltas and the gained color for positive ones.
     */
    private static final int TIME_LOST_TEXT_RGB = 0xFF6B5B;
    private static final int TIME_GAINED_TEXT_RGB = 0x9CFF3A;

    /** How far the time change text drifts upward during a time change. */
    private static final float TIME_CHANGE_TEXT_RISE_PIXELS = 10F;
    /** Text starts fading at this fraction of the animation. */
    private static final float TIME_CHANGE_TEXT_FADE_START_SHARE = 0.8F;

    /** How many particles burst from the clock when time changes, drains and gains alike. */
    private static final int TIME_CHANGE_SPARK_COUNT = 26;
    /** Min/max outward speed of the bursting particles, pixels per second. */
    private static final float TIME_CHANGE_SPARK_MIN_SPEED = 25F;
    /**
     * Added to the minimum speed after scaling by a random fraction, which gives 25 to 70 pixels
     * per second.
     */
    private static final float TIME_CHANGE_SPARK_SPEED_SPREAD = 45F;
    /** Min/max lifetime of the bursting particles, in milliseconds. */
    private static final int TIME_CHANGE_SPARK_MIN_LIFETIME_MS = 450;
    /**
     * Passed to nextInt(spread + 1), so lifetimes span 450 to 900 ms inclusive.
     */
    private static final int TIME_CHANGE_SPARK_LIFETIME_SPREAD_MS = 450;

    /** Colors the particle burst picks from when draining time. */
    private static final int[] TIME_LOST_SPARK_RGBS = {0xFF6B5B, 0xFFB347, 0xFFE45C, 0xFFFFFF};
    /** Colors the particle burst picks from when gaining time. */
    private static final int[] TIME_GAINED_SPARK_RGBS = {0xD8FF9A, TIME_GAINED_TEXT_RGB, 0x5AD009, 0xFFFFFF};

    /** Text fades to this alpha instead of fully disappearing at the end of the fade-out. */
    private static final int MIN_FONT_ALPHA = 5;

    /** Time the pop animation was triggered. */
    private static long popStartedAtMs = Long.MIN_VALUE;
    /** State of the combined time change animation. */
    private static long timeChangeStartedAtMs = Long.MIN_VALUE;
    /**
     * Display ticks the drain counts down from, and the signed change. Only a negative delta
     * triggers the drain shake and count-down.
     */
    private static int timeChangeFromTicks = 0;
    private static int timeChangeDeltaTicks = 0;

    /** One particle bursting from the clock on a time change. */
    private record TimeChangeSpark(float velocityX, float velocityY, int lifetimeMs, int size, int rgb) {}

    /**
     * Rebuilt on every startTimeChange. Because it is static, every instance draws the same
     * sparks.
     */
    private static final List<TimeChangeSpark> TIME_CHANGE_SPARKS = new ArrayList<>();
    /** Where (and when) the clock was last drawn - used to anchor effects outside the module. */
    private static Vec2 lastRenderedScreenCenter;
    /**
     * Set together with lastRenderedScreenCenter, so a null center means neither has been recorded
     * yet.
     */
    private static long lastRenderedAtMs = Long.MIN_VALUE;

    public VaultClockModule() {
        super("vault_clock", "Vault Clock", "Displays the time of the current vault.");
    }

    @Override
    public void prepareRenderContext(ModuleRenderContext context) {
        super.prepareRenderContext(context);

        // Copied into the context because baseWidth and baseHeight read it from there, with false
        // as the default when it is absent.
        context.setCustomData("minimal", ModOptions.VAULT_TIMER_MINIMAL.getValue());

        // Taken from the active client vault without the vault-level check the superclass makes,
        // so the width can fit the real time. When there is no clock, the old entry is removed and
        // baseWidth falls back to the "25:00" placeholder.
        Optional<TickClock> clock = ClientVaults.getActive()
                .flatMap(vault -> vault.getOptional(Vault.CLOCK));

        if (clock.isPresent()) {
            context.setCustomData("clock", clock.get());
        } else {
            context.removeCustomData("clock");
        }
    }

    /** Makes the clock pop (scale up, then quickly settle back). */
    public static void pop() {
        // Overwrites any pop already playing, so the pop restarts from full size.
        popStartedAtMs = System.currentTimeMillis();
    }

    /** Time drain: the clock shakes and zooms while counting down to the new time. */
    public static void drain(int fromDisplayTicks, int costTicks) {
        // The cost is negated so the shared animation sees a negative delta. For example,
        // fromDisplayTicks 1200 with cost 200 counts the display down from 1200 to 1000.
        startTimeChange(fromDisplayTicks, -costTicks, TIME_LOST_SPARK_RGBS);
    }

    /** Time gain: the clock pops and shows the gained time. */
    public static void gain(int gainedTicks) {
        // The starting ticks are 0 because only the drain branch reads them. A gain shows the real
        // clock with a pop, the sparks and a "+" label.
        startTimeChange(0, gainedTicks, TIME_GAINED_SPARK_RGBS);
        pop();
    }

    /**
     * Replaces any time change still playing and regenerates every spark.
     */
    private static void startTimeChange(int fromDisplayTicks, int deltaTicks, int[] sparkRgbs) {
        timeChangeStartedAtMs = System.currentTimeMillis();
        timeChangeFromTicks = fromDisplayTicks;
        timeChangeDeltaTicks = deltaTicks;

        TIME_CHANGE_SPARKS.clear();
        Random random = new Random();
        for (int i = 0; i < TIME_CHANGE_SPARK_COUNT; i++) {
            // Each spark gets a uniform angle over a full turn in radians and a random speed,
            // split into x and y velocities. Its size is 1 or 2 pixels and its color is picked
            // from the given palette.
            float angle = random.nextFloat() * 6.2831855F;
            float speed = TIME_CHANGE_SPARK_MIN_SPEED + random.nextFloat() * TIME_CHANGE_SPARK_SPEED_SPREAD;
            TIME_CHANGE_SPARKS.add(new TimeChangeSpark(
                    Mth.m_14089_(angle) * speed,
                    Mth.m_14031_(angle) * speed,
                    TIME_CHANGE_SPARK_MIN_LIFETIME_MS + random.nextInt(TIME_CHANGE_SPARK_LIFETIME_SPREAD_MS + 1),
                    1 + random.nextInt(2),
                    sparkRgbs[random.nextInt(sparkRgbs.length)]
                ));
        }
    }

    /** 0-1 progress of the active time change animation, -1 when not playing. */
    private static float getTimeChangeProgress() {
        // With the initial Long.MIN_VALUE start, this subtraction overflows to a negative age, so
        // nothing reads as playing before the first trigger.
        long age = System.currentTimeMillis() - timeChangeStartedAtMs;
        if (age < 0 || age >= TIME_CHANGE_DURATION_MS) {
            return -1F;
        }
        return age / (float) TIME_CHANGE_DURATION_MS;
    }

    /**
     * The current center of the clock on screen, but only if the hud element was actually
     * rendered within the given age - so any effect anchored to the position can't linger
     * when the hud isn't being rendered.
     */
    public static Optional<Vec2> getScreenCenterRenderedWithin(long maxAgeMs) {
        // The null check runs first, so the Long.MIN_VALUE timestamp is never compared while
        // nothing has been rendered.
        if (lastRenderedScreenCenter == null || System.currentTimeMillis() - lastRenderedAtMs > maxAgeMs) {
            return Optional.empty();
        }
        return Optional.of(lastRenderedScreenCenter);
    }

    @Override
    protected void renderVault(ModuleRenderContext context, Vault vault, Listener listener) {
        vault.ifPresent(Vault.CLOCK, clock -> {
            // Recorded only when the vault has a clock, because this whole block runs inside
            // ifPresent.
            this.rememberScreenCenter(context);

            PoseStack poseStack = context.getPoseStack();

            long sinceTimeChange = System.currentTimeMillis() - timeChangeStartedAtMs;
            // Two separate checks. "changing" uses the local progress helper and gates the text
            // and sparks. "draining" uses GuiMotion and also needs a negative delta, so a gain
            // never shakes or counts down.
            boolean changing = getTimeChangeProgress() >= 0F;
            float timeChangeMotion = GuiMotion.progress(sinceTimeChange, TIME_CHANGE_DURATION_MS);
            boolean draining = GuiMotion.playingProgress(sinceTimeChange, TIME_CHANGE_DURATION_MS) >= 0F
                    && timeChangeDeltaTicks < 0;

            // The pose is saved before the pop and drain transforms and restored after them, so
            // the scaling and shake affect only the clock.
            poseStack.m_85836_();

            this.applyPopScale(poseStack, context);

            if (draining) {
                this.applyDrainShakeAndZoom(poseStack, context, timeChangeMotion);
                // During a drain, a throwaway clock shows the animated time, and the real clock is
                // not drawn until the drain ends.
                TickClock displayClock = createDrainingClock(timeChangeMotion);
                displayClock.render(poseStack);
            } else {
                clock.render(poseStack);
            }

            poseStack.m_85849_();

            // time change text and sparks are drawn outside the pop and drain transforms
            if (changing) {
                this.renderTimeChangeTextAndSparks(poseStack, context, timeChangeMotion);
            }
        });
    }

    /** Shakes the bounds around the anchor and zooms them in, both easing back to the resting state. */
    private void applyDrainShakeAndZoom(PoseStack poseStack, ModuleRenderContext context, float drainProgress) {
        // Shake strength falls linearly to zero, while zoom follows a half sine. At progress 0.5
        // this gives 1.45x zoom with half-strength shake; at 0 or 1 the zoom is 1x.
        float intensity = 1F - drainProgress;
        // rises to the peak zoom mid-animation, then shrinks back down
        float zoom = 1F + DRAIN_EXTRA_SCALE * Mth.m_14031_(drainProgress * 3.1415927F);

        // rapid jitter - quantized to 40 ms steps so it reads as shake, not flicker
        Random shakeRandom = new Random(System.currentTimeMillis() / 40L);
        // Both offsets come from the same seeded generator, so they differ from each other, and
        // each stays within ±2.5 pixels scaled by the intensity.
        float shakeX = (shakeRandom.nextFloat() * 2F - 1F) * DRAIN_SHAKE_PIXELS * intensity;
        float shakeY = (shakeRandom.nextFloat() * 2F - 1F) * DRAIN_SHAKE_PIXELS * intensity;

        // zoom around the centre of the module's bounds
        float centerX = this.baseWidth(context) / 2F;
        float centerY = this.baseHeight(context) / 2F;

        // The shake is added only to the first translation, so a point p ends at zoom*(p - center)
        // + center + shake: the offset itself is never zoomed.
        poseStack.m_85837_(centerX + shakeX, centerY + shakeY, 0);
        poseStack.m_85841_(zoom, zoom, 1F);
        poseStack.m_85837_(-centerX, -centerY, 0);
    }

    /** Eases the displayed time from the pre-drain time to the new time over the counting phase. */
    private static TickClock createDrainingClock(float drainProgress) {
        // Maps drain progress 0.2–0.8 onto 0–1 and clamps it. Before 0.2 the starting time is
        // shown, and after 0.8 the final time. For example, 0.5 gives 0.5 before easing.
        float countProgress = Mth.m_14036_(
                (drainProgress - DRAIN_COUNT_START_SHARE) / (DRAIN_COUNT_END_SHARE - DRAIN_COUNT_START_SHARE),
                0F, 1F);
        int displayedTicks = Math.round(timeChangeFromTicks + timeChangeDeltaTicks * Easing.EASE_OUT_CUBIC.calc(countProgress));

        TickClock displayClock = new TickTimer();
        // Clamped at zero, so a cost larger than the starting time never displays a negative
        // value.
        displayClock.set(TickClock.DISPLAY_TIME, Math.max(0, displayedTicks));
        return displayClock;
    }

    /** The bursting particles and the +/- text - everything except the resizing clock itself. */
    private void renderTimeChangeTextAndSparks(PoseStack poseStack, ModuleRenderContext context, float progress) {
        float centerX = this.baseWidth(context) / 2F;
        float centerY = this.baseHeight(context) / 2F;
        // Sparks move by raw age in milliseconds, not by the eased progress, so each one travels
        // at a constant speed.
        long age = System.currentTimeMillis() - timeChangeStartedAtMs;

        // outward-bursting, fading particles
        for (TimeChangeSpark spark : TIME_CHANGE_SPARKS) {
            // Expired sparks are skipped but stay in the list until the next startTimeChange
            // clears it. While GuiMotion.isOff() is true, no spark is drawn.
            if (age >= spark.lifetimeMs || GuiMotion.isOff()) {
                continue;
            }

            float seconds = age / 1000F;
            // Alpha falls linearly over each spark's own lifetime. For example, at 225 ms a 450 ms
            // spark is at half alpha and has moved 0.225 s times its velocity from the center.
            float alpha = 1F - age / (float) spark.lifetimeMs;

            int x = Math.round(centerX + spark.velocityX * seconds);
            int y = Math.round(centerY + spark.velocityY * seconds);

            GuiComponent.m_93172_(poseStack, x, y, x + spark.size, y + spark.size,
                    Math.round(alpha * 255F) << 24 | spark.rgb);
        }

        Font font = Minecraft.m_91087_().f_91062_;

        boolean gained = timeChangeDeltaTicks > 0;
        // The magnitude is formatted, and the sign is chosen from whether the delta is positive.
        String changeText = (gained ? "+" : "-") + GreedRushObjective.formatTimeReward(Math.abs(timeChangeDeltaTicks));

        // The text stays opaque until progress 0.8, then fades linearly over the last fifth. For
        // example, progress 0.9 gives alpha 0.5, which becomes the byte 128. With GuiMotion off,
        // the text stays fully opaque.
        float alpha = GuiMotion.isOff() ? 1F : 1F - Mth.m_14036_((progress - TIME_CHANGE_TEXT_FADE_START_SHARE) / (1F - TIME_CHANGE_TEXT_FADE_START_SHARE), 0F, 1F);
        int baseRgb = gained ? TIME_GAINED_TEXT_RGB : TIME_LOST_TEXT_RGB;
        // Clamped to MIN_FONT_ALPHA, so the alpha byte never reaches zero.
        int alphaInt = Math.max(MIN_FONT_ALPHA, Math.round(alpha * 255F));
        int color = alphaInt << 24 | baseRgb;

        // Centered horizontally on the module. Vertically it starts 2 pixels below the bounds and
        // rises by up to 10 pixels as progress reaches 1.
        float textX = centerX - font.m_92895_(changeText) / 2F;
        float textY = this.baseHeight(context) + 2F - TIME_CHANGE_TEXT_RISE_PIXELS * progress;

        font.m_92750_(poseStack, changeText, textX, textY, color);
    }

    private void rememberScreenCenter(ModuleRenderContext context) {
        int screenWidth = Minecraft.m_91087_().m_91268_().m_85445_();
        int screenHeight = Minecraft.m_91087_().m_91268_().m_85446_();
        // Converts the module's center to screen space as the top-left corner plus half the scaled
        // size. For example, top-left (100, 20), width 40, height 30 and scale 1.5 give a center
        // of (130, 42.5).
        int[] topLeft = this.getTopLeftCorner(context, screenWidth, screenHeight);
        float scale = this.getScale();

        lastRenderedScreenCenter = new Vec2(
                topLeft[0] + this.baseWidth(context) * scale / 2F,
                topLeft[1] + this.baseHeight(context) * scale / 2F
            );
        lastRenderedAtMs = System.currentTimeMillis();
    }

    private void applyPopScale(PoseStack poseStack, ModuleRenderContext context) {
        // A negative progress means no pop is playing, so no transform is applied.
        float popProgress = GuiMotion.playingProgress(System.currentTimeMillis() - popStartedAtMs, POP_DURATION_MS);
        if (popProgress < 0F) {
            return;
        }

        // pops fast, settles back with an ease-out curve
        float remaining = 1F - popProgress;
        // The squared remainder gives 1.3x at progress 0, 1.075x at 0.5 and 1x at 1.
        float popScale = 1F + POP_EXTRA_SCALE * remaining * remaining;

        // scale around the centre of the module's bounds
        float centerX = this.baseWidth(context) / 2F;
        float centerY = this.baseHeight(context) / 2F;

        // Uses the same translate–scale–translate pattern as the drain. Because it is applied
        // first, a drain during a pop composes on top of it.
        poseStack.m_85837_(centerX, centerY, 0);
        poseStack.m_85841_(popScale, popScale, 1F);
        poseStack.m_85837_(-centerX, -centerY, 0);
    }

    @Override
    protected void renderEditing(ModuleRenderContext context) {
        // A fixed sample time, so the editing preview has a clock to show outside a vault.
        TickClock clock = new TickTimer();
        clock.set(TickTimer.DISPLAY_TIME, 30 * 1000);

        context.getPoseStack().m_85836_();
        clock.render(context.getPoseStack());
        context.getPoseStack().m_85849_();
    }

    @Override
    protected int baseWidth(ModuleRenderContext context) {
        // The width follows the actual time label. The display time is cast to Integer and made
        // non-negative before formatting.
        TickClock clock = context.getCustomData("clock", null);
        String timeLabel = clock == null
                ? "25:00"
                : UIHelper.formatTimeString(Math.abs(clock.get(TickClock.DISPLAY_TIME)));

        TextComponent timeText = new TextComponent(timeLabel);
        int timeTextWidth = Minecraft.m_91087_().f_91062_.m_92852_(timeText);
        
        // The minimal layout adds 13 pixels before the text and 4 after it, while the full layout
        // pads 8 in total. For example, text 30 pixels wide gives 47 minimal or 38 full.
        if (context.getCustomData("minimal", false)) {
            return 13 + timeTextWidth + 4;
        } else {
            return timeTextWidth + 8;
        }
    }

    @Override
    protected int baseHeight(ModuleRenderContext context) {
        // The height depends only on the minimal flag.
        return context.getCustomData("minimal", false) ? 12 : 30;
    }

    @Override
    public float getScale() {
        // Read from the options on every call, so rememberScreenCenter always uses the current
        // scale.
        return ModOptions.VAULT_TIMER_SCALE.getValue().floatValue();
    }

    @Override
    public HudPosition getPosition() {
        return ModOptions.VAULT_TIMER_POSITION.getValue();
    }

    @Override
    public void setPosition(HudPosition pos) {
        ModOptions.VAULT_TIMER_POSITION.setValue(pos);
    }

    @Override
    public void resetToDefaultPosition() {
        // Also resets scale and minimal, so one reset restores all three timer options.
        ModOptions.VAULT_TIMER_POSITION.resetToDefault();
        ModOptions.VAULT_TIMER_SCALE.resetToDefault();
        ModOptions.VAULT_TIMER_MINIMAL.resetToDefault();
    }

    @Override
    public List<ModuleSetting> getSettings() {
        // The slider works on the stored value minus 0.5 and adds 0.5 back when writing, so slider
        // 0.5 stores scale 1.0. The toggle flips the stored flag on each press and shows it as ON
        // or OFF.
        return List.of(
            new SliderSetting(
                    "size",
                    new TextComponent("Size"),
                    new TextComponent("Controls the size of the item in the inventory HUD."),
                    () -> new TextComponent("Size"),
                    () -> ModOptions.VAULT_TIMER_SCALE.getValue().floatValue() - 0.5F,
                    v -> ModOptions.VAULT_TIMER_SCALE.setValue(v + 0.5F)
            ),
            new ToggleButtonSetting(
                "timer_minimal", 
                new TextComponent("Minimal"),
                new TextComponent("Controls whether to display the minimal timer."),
                () -> ModOptions.VAULT_TIMER_MINIMAL.getValue() ? "ON" : "OFF",
                () -> ModOptions.VAULT_TIMER_MINIMAL.setValue(!ModOptions.VAULT_TIMER_MINIMAL.getValue())
            )
        );
    }
}
