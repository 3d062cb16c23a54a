package selnenor.vault.client.gui.screen.options.preview;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.client.render.healthbar.DamageNumberEdge;
import selnenor.vault.client.render.healthbar.DamageNumberGroup;
import selnenor.vault.client.render.healthbar.DamageParticleSystem;
import selnenor.vault.client.render.healthbar.HealthbarDisplayOption;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.util.Mth;

/**
 * Live previews for the damage-number and health-bar controls. Both run on a small dummy
 * simulation (fixed HP pool, random hits) and draw with the current option values, so changing
 * a control visibly changes the preview.
 */
public final class CombatPreviews {

    /** Damage number font scale in previews. */
    private static final float DAMAGE_SCALE_IN_PREVIEW = 0.7F;
    /** Damage-number groups a simulated hit can land in. */
    private static final List<DamageNumberGroup> HIT_GROUPS = Arrays.stream(DamageNumberGroup.values())
            .filter(DamageNumberGroup::isHitGroup).toList();

    /** Extra scale a fresh number pops in with before easing back to its normal size. */
    private static final float POP_EXTRA_SCALE = 0.45F;

    /** Fraction of each number's life spent opaque before it starts fading. */
    private static final float FADE_FROM = 0.70F;
    /** Pixels a number drifts upward over its life. */
    private static final float RISE_PIXELS = 10.0F;
    /** Simulated mob HP pool — large enough that most hits read as small dents on the bar. */
    private static final float DUMMY_HEALTH = 3000.0F;
    /** Simulated per-hit damage range. */
    private static final float MIN_DAMAGE = 12.0F;
    /**
     * Hits land between 12 and 392 damage. At 3000 HP a 300 hit takes 0.1 off the bar, so the
     * dummy usually survives many hits before it resets.
     */
    private static final float DAMAGE_RANGE = 380.0F;

    private static final int HEALTH_BAR_WIDTH = 70;
    private static final int HEALTH_BAR_BACKGROUND = 0x3A0000;
    /**
     * A hit whitens the filled part of the bar for this long, fading linearly to nothing.
     */
    private static final long HIT_FLASH_MS = 160L;
    private static final float HEALTH_RATE = 10.0F;

    /**
     * Position is fixed at spawn. startMs alone drives the pop, the rise and the fade.
     */
    private record FlyingNumber(DamageNumberGroup group, float amount, float x, float y, long startMs) {}

    private final Random random = new Random();
    private final List<FlyingNumber> numbers = new ArrayList<>();
    private long lastSpawnMs;

    private long lastHitMs;
    private float runningTotal;
    private int hits;
    /**
     * A 0..1 fraction of DUMMY_HEALTH, not hit points.
     */
    private float health = 1.0F;

    public void drawDamageNumbers(OptionsMenu menu, float x, float y, float width, float height) {
        OptionsCanvas canvas = menu.canvas();
        long now = menu.input().now();
        InsetInk.drawAlwaysBlack(canvas, x, y, width, height);
        canvas.pushClip(x + 1, y + 1, width - 2, height - 2);
        canvas.text("Preview", x + 4, y + 3, 0x555555, false);

        HealthbarDisplayOption visibility = ModOptions.DAMAGE_PARTICLES.getValue();
        float size = ModOptions.DAMAGE_NUMBER_SIZE.getValue().floatValue();
        // Re-read every frame, so changing the fade-time option also rescales numbers already in
        // flight.
        long lifeMs = Math.round(DamageParticleSystem.fadeTimeSecondsAt(ModOptions.DAMAGE_NUMBER_FADE_TIME.getValue().floatValue()) * 1000.0F);
        boolean outline = ModOptions.DAMAGE_NUMBER_EDGE.getValue() == DamageNumberEdge.OUTLINE;
        boolean floored = ModOptions.FLOORED_DAMAGE_NUMBERS.getValue();

        // A hit every ~320ms while enabled — slow enough that each number's entrance pop
        // and fade read clearly instead of blurring into a stream.
        if (visibility != HealthbarDisplayOption.DISABLED && now - lastSpawnMs > 320L) {
            spawnHit(now, x, y, width, height);
        }
        // Expiry still runs while disabled, so numbers already shown finish their fade instead of
        // vanishing. It runs before the draw loop, so with lifeMs 0 every number is removed and
        // progress never divides by zero.
        numbers.removeIf(number -> now - number.startMs >= lifeMs);

        PoseStack pose = canvas.pose();
        for (FlyingNumber number : numbers) {
            long age = now - number.startMs;
            float progress = age / (float) lifeMs;
            // A fresh number starts at 1.45x scale and eases down to 1x by 150ms of age.
            float pop = age < 150L
                    ? 1.0F + POP_EXTRA_SCALE * (1.0F - Easing.EASE_OUT_CUBIC.calc(age / 150.0F))
                    : 1.0F;
            // Fully opaque for the first 70% of life, then linear to zero. At progress 0.85 alpha
            // is 0.5.
            float alpha = progress > FADE_FROM ? 1.0F - (progress - FADE_FROM) / (1.0F - FADE_FROM) : 1.0F;
            String text = floored
                    ? String.valueOf((int) Math.floor(number.amount))
                    : String.format(java.util.Locale.ROOT, "%.1f", number.amount);
            int color = ModOptions.getDamageNumberColor(number.group);
            pose.m_85836_();
            // Whole-pixel placement; the number climbs up to RISE_PIXELS over its life.
            pose.m_85837_(Math.round(number.x), Math.round(number.y - progress * RISE_PIXELS), 0.0);
            float scale = size * DAMAGE_SCALE_IN_PREVIEW * pop;
            pose.m_85841_(scale, scale, 1.0F);
            canvas.pushOpacity(alpha);
            // Centers the text horizontally on the spawn point.
            float drawX = -canvas.textWidth(text) / 2.0F;
            if (outline) {
                canvas.textOutlined(text, drawX, -4.0F, color);
            } else {
                canvas.text(text, drawX, -4.0F, color, true);
            }
            canvas.popOpacity();
            pose.m_85849_();
        }
        // Running total and hit count since the dummy last reset.
        if (hits > 0) {
            // The total is always a whole number, floored or rounded. Single hits show one decimal
            // unless floored.
            String total = (floored ? (int) Math.floor(runningTotal) : Math.round(runningTotal)) + " ×" + hits;
            int color = ModOptions.getDamageNumberColor(DamageNumberGroup.RUNNING_TOTAL);
            // Right-aligned 6px in from the body's right edge.
            float totalX = x + width - 6 - canvas.textWidth(total);
            if (outline) {
                canvas.textOutlined(total, totalX, y + 4, color);
            } else {
                canvas.text(total, totalX, y + 4, color, true);
            }
        }

        if (visibility == HealthbarDisplayOption.DISABLED) {
            canvas.textCentered("Damage numbers are off", x + width / 2.0F, y + height / 2.0F - 4.0F, 0xAAAAAA, true);
        } else if (visibility == HealthbarDisplayOption.VAULT_ONLY) {
            canvas.text("Shows in vaults only", x + 4, y + height - 11, 0x555555, false);
        }
        canvas.popClip();
    }

    private void spawnHit(long now, float x, float y, float width, float height) {
        lastSpawnMs = now;
        // Needs at least one hit group, since nextInt(0) throws.
        DamageNumberGroup group = HIT_GROUPS.get(random.nextInt(HIT_GROUPS.size()));
        float amount = MIN_DAMAGE + random.nextFloat() * DAMAGE_RANGE;
        // Keep simulated hits away from the body's edges so numbers aren't clipped mid-fade.
        float numberX = x + 30 + random.nextFloat() * Math.max(1, width - 90);
        float numberY = y + 18 + random.nextFloat() * Math.max(1, height - 30);
        numbers.add(new FlyingNumber(group, amount, numberX, numberY, now));
        runningTotal += amount;
        hits++;
        // Clamped at zero so the reset below fires on the killing hit.
        health = Math.max(0.0F, health - amount / DUMMY_HEALTH);
        lastHitMs = now;
        // A killed dummy resets at once. hits returns to 0, which hides the running total until
        // the next hit.
        if (health <= 0.0F) {
            health = 1.0F;
            runningTotal = 0.0F;
            hits = 0;
        }
    }

    /**
     * A mock mob health bar (fixed 70px wide, centered) driven by the same simulated hits as the
     * damage-number preview, with a short white flash on each hit.
     */
    public void drawHealthBar(OptionsMenu menu, float x, float y, float width, float height) {
        OptionsCanvas canvas = menu.canvas();
        long now = menu.input().now();
        InsetInk.drawAlwaysBlack(canvas, x, y, width, height);
        canvas.text("Preview", x + 4, y + 3, 0x555555, false);
        HealthbarDisplayOption visibility = ModOptions.HEALTHBAR_ENABLED.getValue();
        // This method never spawns hits. The bar only moves while drawDamageNumbers runs on the
        // same instance.
        if (visibility == HealthbarDisplayOption.DISABLED) {
            canvas.textCentered("Health bars are off", x + width / 2.0F, y + height / 2.0F - 4.0F, 0xAAAAAA, true);
            return;
        }

        int barHeight = ModOptions.HEALTHBAR_HEIGHT.getValue().getHeight();
        float barX = Math.round(x + width / 2.0F - HEALTH_BAR_WIDTH / 2.0F);
        float barY = Math.round(y + height / 2.0F - barHeight / 2.0F) + 2;
        // The fill follows the value previewSpring returns for this key, not health directly.
        float shownHealth = menu.input().previewSpring("previewHealth", health, HEALTH_RATE);
        // At 0.5 shown health the fill is 35 of 70 px.
        int filled = Math.round(HEALTH_BAR_WIDTH * shownHealth);
        // A 1px border drawn first, then the background, then the fill on top.
        canvas.fill(barX - 1, barY - 1, HEALTH_BAR_WIDTH + 2, barHeight + 2, 0);
        canvas.fill(barX, barY, HEALTH_BAR_WIDTH, barHeight, HEALTH_BAR_BACKGROUND);
        canvas.fill(barX, barY, filled, barHeight, ModOptions.HEALTHBAR_COLOR.getValue());
        // Full at the hit, zero after 160ms. At 80ms it is 0.5, drawn at 0.175 opacity over the
        // filled part only.
        float hitFlash = Mth.m_14036_(1.0F - (now - lastHitMs) / (float) HIT_FLASH_MS, 0.0F, 1.0F);
        if (hitFlash > 0.0F) {
            canvas.fill(barX, barY, filled, barHeight, 0xFFFFFF, hitFlash * 0.35F);
        }
        if (ModOptions.SHOW_MOB_GROUP_ICONS.getValue()) {
            canvas.sprite(ScreenTextures.COMBAT_SMALL_ICON, barX - 13.0F, barY + barHeight / 2.0F - 5.0F, 10.0F, 10.0F);
        }
        if (visibility == HealthbarDisplayOption.VAULT_ONLY) {
            canvas.text("Shows in vaults only", x + 4, y + height - 11, 0x555555, false);
        }
    }

}
