/*
 * Drives the forge's proficiency bar and its hold-to-pour scrap button, keeping a local prediction
 * so the bar moves before the server confirms. The button's down and up callbacks, registered in
 * draw, start and end a hold. Each frame, update turns hold time into scrap amounts, limits them
 * by room, available scrap and the next step boundary, and adds them to a prediction on top of a
 * baseline read from ClientProficiencyData. It batches the amounts into putIn messages sent at
 * most every 200 ms. shownProficiency merges that prediction with the server value for draw, which
 * renders the step name, bar, ticks, tooltip and button and fires effects when the displayed step
 * changes. A double tap without pouring jumps to the next step instead.
 */
package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.data.ClientProficiencyData;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UiSound;
import selnenor.vault.client.gui.screen.canvas.CanvasDoubleClick;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.particles.NovaWaveParticles;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.ServerboundBlacksmithingMessage;
import selnenor.vault.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class ForgeBlacksmithing {
    static final String BUTTON_ID = "forge:smith:put_in";
    private static final String BAR_ID = "forge:smith:bar";
    private static final String STEP_POP_KEY = "forge:smith:step";
    private static final String BAR_SPRING_KEY = "forge:smith:fill";
    private static final String BAR_FLASH_KEY = "forge:smith:flash";
    private static final int TITLE_RGB = 4144959;
    private static final int[] SCRAP_SPLASH_RGB = new int[]{9324575, 9934743, 11645361};
    private static final int WHITE_RGB = 16777215;
    private static final int GREEN_RGB = 5635925;
    private static final int TICK_PASSED_RGB = 0;
    private static final float TICK_PASSED_ALPHA = 0.35F;
    private static final float TICK_AHEAD_ALPHA = 0.25F;
    private static final int WARM_RGB = 16769162;
    private static final int DRIP_RGB = 16747039;
    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final OptionsWidgets widgets;
    private final GreedScreenEffects effects;
    private final ItemStack scrapIcon = new ItemStack(ModItems.VAULT_SCRAP);
    private boolean holding;
    private boolean pouring;
    private long downAtMs;
    /**
     * Time of the last pour step. The elapsed time since it is the delta converted into scrap on
     * the next frame.
     */
    private long lastPourMs;
    /**
     * Start of the acceleration curve. Moved after a boundary crossing so the pour rate drops
     * back.
     */
    private long accelFromMs;
    private long pauseUntilMs;
    /**
     * Fractional scrap left over from earlier frames, so slow rates still add up to whole units
     * over time.
     */
    private double carry;
    private long poured;
    private long nextSplashAtMs;
    /**
     * Scrap already added to the prediction but not yet sent. flush empties it.
     */
    private long pendingSend;
    private long lastSendMs;
    /**
     * A negative value means no prediction is active. The first addPrediction captures the server
     * proficiency here.
     */
    private int baseline = -1;
    private long added;
    private long lastChangeMs;
    private final CanvasDoubleClick doubleTap = new CanvasDoubleClick();
    @Nullable
    private String shownStepName;
    private long nextFlameAtMs;
    private long nextDripAtMs;
    private final RandomSource random = JavaRandom.ofNanoTime();

    ForgeBlacksmithing(OptionsCanvas canvas, OptionsInput input, OptionsWidgets widgets, GreedScreenEffects effects) {
        this.canvas = canvas;
        this.input = input;
        this.widgets = widgets;
        this.effects = effects;
    }

    // Shows the locally predicted proficiency until the server catches up or the prediction goes stale.
    int shownProficiency(long now) {
        int server = ClientProficiencyData.getProficiency();
        if (this.baseline < 0) {
            return server;
        } else {
            long predicted = (long)this.baseline + this.added;
            // The prediction survives while the button is held. Worked example: baseline 100 and
            // added 30 give predicted 130. With server 120 it shows 130. With server 135, or 2000
            // ms after the last change, it resets and shows the server value.
            if (!this.holding && (server >= predicted || now - this.lastChangeMs > 2000L)) {
                this.baseline = -1;
                this.added = 0L;
                return server;
            } else {
                // Takes the larger of server and prediction so a server that is ahead wins, capped
                // at int range.
                return (int)Math.min(2147483647L, Math.max((long)server, predicted));
            }
        }
    }

    /**
     * Scrap predicted locally that the server has not yet counted. With baseline 100, added 30 and
     * server 120 this is 10. It is 0 when no prediction is active.
     */
    long scrapHeldBack() {
        return this.baseline < 0 ? 0L : Math.max(0L, (long)this.baseline + this.added - (long)ClientProficiencyData.getProficiency());
    }

    void update(Host host, long now) {
        if (this.holding) {
            // Catches a release that the button's onUp did not report, such as the mouse being let
            // go elsewhere.
            if (!this.input.isMouseDown()) {
                this.release(host, now);
            } else {
                if (!this.pouring) {
                    // A hold shorter than 180 ms never pours, so a quick press stays a tap for
                    // double-click detection.
                    if (now - this.downAtMs < 180L) {
                        return;
                    }

                    this.pouring = true;
                    this.lastPourMs = now;
                    this.accelFromMs = now;
                }

                // During the pause after a boundary, lastPourMs keeps advancing so the paused time
                // is not poured afterwards.
                if (now < this.pauseUntilMs) {
                    this.lastPourMs = now;
                } else {
                    int smithLevel = ForgeSteps.maxLevel();
                    int cap = ForgeSteps.cap(smithLevel);
                    float seconds = Math.min((float)(now - this.accelFromMs) / 1000.0F, 2.2F);
                    float deltaSeconds = Math.max(0.0F, (float)(now - this.lastPourMs) / 1000.0F);
                    this.lastPourMs = now;
                    // Pour rate accelerates quadratically with hold time; the fractional rest carries over.
                    double want = (double)cap * (double)(0.05F + 0.35F * seconds * seconds) * (double)deltaSeconds + this.carry;
                    // Worked example: with cap 1000 and one second held, the rate is 1000 × (0.05
                    // + 0.35) = 400 per second. A 0.05 s frame wants 20 plus carry.
                    long amount = (long)Math.floor(want);
                    this.carry = want - (double)amount;
                    int current = this.shownProficiency(now);
                    long room = (long)cap - (long)current;
                    long toBoundary = (long)ForgeSteps.nextBoundary(current, smithLevel) - (long)current;
                    amount = Math.min(amount, Math.min(room, host.scrapAvailable()));
                    // A crossing is counted only when the next boundary comes before the cap. The
                    // amount is then trimmed to land exactly on it, so current 90, boundary 100
                    // and amount 15 give 10.
                    boolean crossing = amount > 0L && amount >= toBoundary && toBoundary < room;
                    if (crossing) {
                        amount = toBoundary;
                    }

                    if (amount <= 0L) {
                        return;
                    }

                    this.addPrediction(amount, now);
                    this.pendingSend += amount;
                    this.poured += amount;
                    // Splashes and the coin sound are throttled to one every 110 ms. Pitch goes up
                    // with pour speed.
                    if (now >= this.nextSplashAtMs) {
                        this.splashScrap(3, now);
                        this.nextSplashAtMs = now + 110L;
                        float pourSpeed = seconds / 2.2F;
                        UiSound.play(ModSounds.COIN_SINGLE_PLACE, Mth.m_14179_(pourSpeed, 0.9F, 1.6F), 0.3F);
                    }

                    if (crossing) {
                        UiSound.play(ModSounds.ARTISAN_SMITHING, 1.0F, 0.5F);
                        // Pauses pouring for 350 ms. accelFromMs is set 500 ms before the pause
                        // ends, so pouring resumes as if held for half a second, not at full
                        // speed.
                        this.pauseUntilMs = now + 350L;
                        this.accelFromMs = this.pauseUntilMs - (long)Math.round(500.0F);
                        this.carry = 0.0;
                    }

                    // Batches sends so at most one putIn message goes out per 200 ms while
                    // pouring.
                    if (now - this.lastSendMs >= 200L) {
                        this.flush(now);
                    }
                }
            }
        }
    }

    /**
     * Ends a hold without the "+amount" popup, but still sends any pending scrap.
     */
    void stop(long now) {
        this.holding = false;
        this.pouring = false;
        this.flush(now);
    }

    /**
     * Resets the per-hold counters. Pouring itself starts later in update, once the 180 ms delay
     * has passed.
     */
    private void press(long now) {
        this.holding = true;
        this.pouring = false;
        this.downAtMs = now;
        this.poured = 0L;
        this.carry = 0.0;
        this.pauseUntilMs = 0L;
        this.nextSplashAtMs = 0L;
    }

    /**
     * A hold that poured sends its remainder and shows the total poured. A hold that never poured
     * counts as a tap, and a second quick tap jumps to the next step.
     */
    private void release(Host host, long now) {
        if (this.holding) {
            this.holding = false;
            if (this.pouring) {
                this.pouring = false;
                this.flush(now);
                if (this.poured > 0L) {
                    this.popAdded(this.poured, now);
                }
            } else if (this.doubleTap.tap(now)) {
                this.toNextStep(host, now);
            }
        }
    }

    /**
     * Fills up to the next step boundary, limited by room under the cap and by available scrap. If
     * nothing fits, the button shakes instead.
     */
    private void toNextStep(Host host, long now) {
        int smithLevel = ForgeSteps.maxLevel();
        int current = this.shownProficiency(now);
        long room = (long)ForgeSteps.cap(smithLevel) - (long)current;
        long amount = Math.min((long)ForgeSteps.nextBoundary(current, smithLevel) - (long)current, Math.min(room, host.scrapAvailable()));
        if (amount <= 0L) {
            this.effects.shake("forge:smith:put_in", now);
        } else {
            // Pending putIn scrap is sent before the next-step message, so the server gets them in
            // pour order. The next-step message carries no amount, and the amount only feeds the
            // local prediction.
            this.flush(now);
            this.addPrediction(amount, now);
            ModNetwork.sendToServer(ServerboundBlacksmithingMessage.toNextStep());
            this.splashScrap(14, now);
            this.popAdded(amount, now);
        }
    }

    /**
     * Captures the baseline only once per prediction, so later amounts add to the same starting
     * value until shownProficiency clears it.
     */
    private void addPrediction(long amount, long now) {
        if (this.baseline < 0) {
            this.baseline = ClientProficiencyData.getProficiency();
        }

        this.added += amount;
        this.lastChangeMs = now;
    }

    private void flush(long now) {
        this.lastSendMs = now;
        if (this.pendingSend > 0L) {
            // Clamps to int range because the message takes an int amount.
            int amount = (int)Math.min(2147483647L, this.pendingSend);
            this.pendingSend = 0L;
            ModNetwork.sendToServer(ServerboundBlacksmithingMessage.putIn(amount));
        }

    }

    /**
     * Bursts at the current fill tip. At relative 0.5 the tip is at 188 + 72 = 260.
     */
    private void splashScrap(int count, long now) {
        float barX = 188.0F;
        float barWidth = 144.0F;
        float relative = VaultGearCraftingConfig.calculateRelativeProficiency(this.shownProficiency(now), ForgeSteps.maxLevel());
        float tipX = barX + (float)Math.round(barWidth * relative);
        this.effects.burst(tipX, 127.0F, count, SCRAP_SPLASH_RGB, 38.0F, 420L, 150.0F, true);
    }

    private void popAdded(long amount, long now) {
        float barX = 188.0F;
        float barWidth = 144.0F;
        this.effects.pop("+" + TextUtil.fullNumber(amount), barX + barWidth / 2.0F, 120.0F, 5635925, 1.0F, 1.0F, 10.0F, 1100L, now);
    }

    void draw(Host host, float tooltipMinScreenY, long now) {
        int smithLevel = ForgeSteps.maxLevel();
        int cap = ForgeSteps.cap(smithLevel);
        int proficiency = this.shownProficiency(now);
        List<VaultGearCraftingConfig.ProficiencyStep> steps = ForgeSteps.all();
        int index = ForgeSteps.indexAt(proficiency, smithLevel);
        VaultGearCraftingConfig.ProficiencyStep step = steps.get(index);
        float relative = VaultGearCraftingConfig.calculateRelativeProficiency(proficiency, smithLevel);
        float barX = 188.0F;
        float barWidth = 144.0F;
        // Step changes are detected by name. shownStepName is null on the first draw, so opening
        // the screen fires no burst or stepReached.
        if (this.shownStepName != null && !this.shownStepName.equals(step.getProficiencyName())) {
            this.input.pulse("forge:smith:step");
            this.input.pulse("forge:smith:flash");
            host.stepReached();
            int[] colors = new int[]{step.getColor() & 16777215, 16777215};
            this.effects.burst(barX + barWidth * relative, 132.0F, 14, colors, 55.0F, 450L, 90.0F, false);
        }

        this.shownStepName = step.getProficiencyName();
        this.canvas.text("Proficiency", 188.0F, 115.0F, TITLE_RGB, false);
        this.drawStepName(step, 332.0F);
        this.drawBar(steps, relative, barX, barWidth, now);
        // The tooltip is built only when shown, using this frame's level and proficiency.
        this.input.hit(this.canvas, "forge:smith:bar", barX, 126.0F, barWidth, 12.0F).tooltipLeftOfCursor(tooltipMinScreenY)
                .tooltip(() -> this.barTooltip(smithLevel, proficiency));
        this.canvas.text(TextUtil.fullNumber((long)proficiency), barX, 142.0F, TITLE_RGB, false);
        this.canvas.textRight("/ " + TextUtil.fullNumber((long)cap), barX + barWidth, 142.0F, TITLE_RGB, false);
        this.drawButton(host, proficiency, cap, barX, barWidth, now);
    }

    private void drawStepName(VaultGearCraftingConfig.ProficiencyStep step, float right) {
        String name = step.getProficiencyName();
        float pop = this.input.pulseProgress("forge:smith:step", 420L);
        // A negative progress means no active pulse, giving scale 1. During the 420 ms pulse the
        // name swells and returns to normal size.
        float scale = pop >= 0.0F ? 1.0F + 0.5F * Mth.m_14031_(pop * 3.1415927F) : 1.0F;
        float width = this.canvas.textWidth(name);
        this.canvas.pose().m_85836_();
        // Translates so the name's right edge sits at `right`, with scaling centred on the text.
        this.canvas.pose().m_85837_((double)(right - width / 2.0F), 119.0, 0.0);
        this.canvas.pose().m_85841_(scale, scale, 1.0F);
        this.canvas.textCentered(name, 0.0F, -4.0F, step.getColor() & 16777215, true);
        this.canvas.pose().m_85849_();
    }

    private void drawBar(List<VaultGearCraftingConfig.ProficiencyStep> steps, float relative, float barX, float barWidth, long now) {
        this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, barX - 1.0F, 125.0F, barWidth + 2.0F, 14.0F);
        // The fill springs toward the real value, faster while pouring (40 against 10), and is
        // clamped to the bar.
        float shown = Mth.m_14036_(this.input.spring("forge:smith:fill", relative, this.pouring ? 40.0F : 10.0F), 0.0F, 1.0F);
        // Capped at the bar width of 144 so rounding never overdraws.
        int fillWidth = Math.min(Math.round(barWidth), Math.round(barWidth * shown));
        if (fillWidth > 0) {
            this.canvas.textureRegion(ForgeStationLayout.MOLTEN_FILL_TEXTURE, barX, 126.0F, 0, 0, fillWidth, 12, 144, 12);
            this.drawHotEdge(barX, fillWidth, now);
        }

        for(VaultGearCraftingConfig.ProficiencyStep segment : steps) {
            float at = segment.getMinProficiency();
            // Ticks are drawn only for steps strictly inside the bar, so none appear at the left
            // or right edges.
            if (!(at <= 0.0F) && !(at >= 1.0F)) {
                float tickX = barX + (float)Math.round(barWidth * at);
                boolean passed = relative >= at;
                this.canvas.fill(tickX, 126.0F, 1.0F, 12.0F, passed ? 0 : 16777215, passed ? 0.35F : 0.25F);
            }
        }

        float flash = this.input.pulseProgress("forge:smith:flash", 520L);
        if (flash >= 0.0F) {
            // The flash fades from 0.7 alpha to nothing over 520 ms.
            this.canvas.fill(barX, 126.0F, barWidth, 12.0F, 16777215, (1.0F - flash) * 0.7F);
        }

        this.spawnFlames(barX + (float)fillWidth, now);
    }

    private void drawHotEdge(float barX, int fillWidth, long now) {
        if (!GuiMotion.isOff()) {
            // Heat fades to zero 700 ms after the last change. At 350 ms it is 0.5.
            float heat = Mth.m_14036_(1.0F - (float)(now - this.lastChangeMs) / 700.0F, 0.0F, 1.0F);
            if (!(heat <= 0.0F)) {
                int tipWidth = Math.min(fillWidth, 10);

                // Glow falls off quadratically over the last up to 10 columns. Column 5 from the
                // edge has share 0.5, so its glow is heat × 0.25.
                for(int fromEdge = 0; fromEdge < tipWidth; ++fromEdge) {
                    float share = 1.0F - (float)fromEdge / 10.0F;
                    float glow = heat * share * share;
                    float columnX = barX + (float)fillWidth - 1.0F - (float)fromEdge;
                    this.canvas.fill(columnX, 126.0F, 1.0F, 12.0F, 16769162, glow * 0.7F);
                    this.canvas.fill(columnX, 126.0F, 1.0F, 12.0F, 16777215, glow * glow * 0.85F);
                }

                // Thin lines above and below the bar over the last up to 4 filled pixels.
                float haloX = barX + (float)Math.max(0, fillWidth - 4);
                float haloWidth = (float)Math.min(fillWidth, 4);
                this.canvas.fill(haloX, 125.0F, haloWidth, 1.0F, 16769162, heat * 0.6F);
                this.canvas.fill(haloX, 138.0F, haloWidth, 1.0F, 16769162, heat * 0.6F);
            }
        }
    }

    private void spawnFlames(float edgeX, long now) {
        // Flames appear only within 300 ms of the last change and at most every 30 ms. Each burst
        // has two pixels, the first white and the second a random fire colour.
        if (now - this.lastChangeMs < 300L && now >= this.nextFlameAtMs) {
            this.nextFlameAtMs = now + 30L;
            int[] colors = NovaWaveParticles.FIRE_RING_COLORS;

            for(int pixel = 0; pixel < 2; ++pixel) {
                float y = 126.0F + this.random.nextFloat() * 12.0F;
                // Aims upward, randomly within 28 degrees either side.
                float direction = -90.0F + (this.random.nextFloat() * 2.0F - 1.0F) * 28.0F;
                float speed = 26.0F * (0.6F + this.random.nextFloat() * 0.8F);
                long life = (long)Math.round(420.0F * (0.6F + this.random.nextFloat() * 0.8F));
                int rgb = pixel == 0 ? 16777215 : colors[this.random.nextInt(colors.length)];
                this.effects.pixel(edgeX - this.random.nextFloat() * 2.0F, y, direction, speed, life, -40.0F, rgb);
            }

            if (now >= this.nextDripAtMs) {
                // Drips fall from the bar's bottom edge at random intervals of 102 to 238 ms.
                this.nextDripAtMs = now + (long)Math.round(170.0F * (0.6F + this.random.nextFloat() * 0.8F));
                this.effects.pixel(edgeX - 1.0F - this.random.nextFloat() * 3.0F, 138.0F, 90.0F, 8.0F, 520L, 220.0F, 16747039);
            }

        }
    }

    private void drawButton(Host host, int proficiency, int cap, float x, float width, long now) {
        long scrap = host.scrapAvailable();
        boolean usable = proficiency < cap && scrap > 0L;
        String label = this.pouring ? "Pouring... +" + TextUtil.fullNumber(this.poured)
                : (proficiency >= cap ? "Full at your level" : (scrap <= 0L ? "No Vault Scrap" : "Hold to put in scrap"));
        float shakeX = this.effects.shakeOffset("forge:smith:put_in", now);
        OptionsInput.Hit hit = this.widgets.button("forge:smith:put_in", label, x + shakeX, 154.0F, width, 20.0F)
                .green()
                .disabled(!usable && !this.holding)
                .labelIcon(this.scrapIcon)
                .onDisabledClick(() -> this.effects.shake("forge:smith:put_in", this.input.now()))
                .draw();
        if (usable || this.holding) {
            hit.onDown(() -> this.press(this.input.now()))
               .onUp(() -> this.release(host, this.input.now()));
        }

        // The tooltip is empty when the button cannot be used.
        hit.tooltip(() -> usable ? List.of(
                new TextComponent("Put Vault Scrap into Proficiency"),
                new TextComponent("Hold to pour, double-click for the next step").m_130940_(ChatFormatting.GRAY),
                new TextComponent("Takes from your inventory, backpacks and Vault Stash").m_130940_(ChatFormatting.GRAY)
        ) : List.of());
    }

    private List<Component> barTooltip(int smithLevel, int proficiency) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Proficiency at level " + smithLevel));

        for(VaultGearCraftingConfig.ProficiencyStep step : ForgeSteps.all()) {
            // The first step, at zero, is skipped. Each other step gets a check mark once
            // proficiency reaches its points at this level.
            if (!(step.getMinProficiency() <= 0.0F)) {
                int points = ForgeSteps.pointsFor(step, smithLevel);
                boolean done = proficiency >= points;
                lines.add(new TextComponent(done ? "✔ " : "  ").m_130940_(ChatFormatting.GREEN)
                        .m_7220_(new TextComponent(step.getProficiencyName())
                                .m_130938_((style) -> style.m_178520_(step.getColor())))
                        .m_7220_(new TextComponent(" " + TextUtil.fullNumber((long)points))
                                .m_130940_(done ? ChatFormatting.GRAY : ChatFormatting.WHITE)));
            }
        }

        lines.add(new TextComponent("Measured at your level. Gear crafted lower needs less.").m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Implemented by the owning screen, which supplies the scrap count and reacts when a new step
     * is reached.
     */
    interface Host {
        long scrapAvailable();

        void stepReached();
    }
}
