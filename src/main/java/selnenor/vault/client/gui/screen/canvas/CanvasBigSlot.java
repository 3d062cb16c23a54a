package selnenor.vault.client.gui.screen.canvas;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The canvas big item slot: a 36x36 button face holding an item at 2x, or a faint ghost icon when
 * empty; the item lifts on hover, and pops or grows in when placed.
 */
public final class CanvasBigSlot {

    public static final int SIZE = 36;

    /** The held item scale; a pop eases it down from {@code POP_FROM} with a back overshoot. */
    public static final float ITEM_SCALE = 2.0F;
    public static final float POP_FROM = 2.4F;
    public static final long POP_MS = 300L;
    /** The hover lift spring rate. */
    public static final float LIFT_RATE = 22.0F;

    public static final float EMPTY_OPACITY = 0.22F;

    public static final float FORGE_GROW_FROM = 0.2F;
    public static final long FORGE_GROW_MS = 260L;
    public static final long FORGE_SETTLE_MS = 300L;
    public static final long FORGE_HEAT_MS = 650L;
    public static final float FORGE_HEAT_ALPHA = 0.55F;
    public static final int FORGE_HEAT_RGB = 0xFF8A1E;
    private static final int EMPTY_ICON_SIZE = 32;
    private static final int HEAT_INSET = 2;

    /** Paints the empty-slot ghost icon in a (size x size) box whose top-left is (x, y). */
    @FunctionalInterface
    public interface EmptyIcon {

        void draw(OptionsCanvas canvas, float x, float y, float size, long now);
    }

    /** An extra transform on the held item, composed with the lift/pop/grow scale: an offset from
     * its place and a factor on its scale. */
    public record ItemMotion(float offsetX, float offsetY, float scale) {
        public static final ItemMotion NONE = new ItemMotion(0.0F, 0.0F, 1.0F);
    }

    /** Optional content drawn behind the held item, centered on it. Not called for empty slots. */
    @FunctionalInterface
    public interface UnderItem {

        void draw(float centerX, float centerY);
    }

    private CanvasBigSlot() {
    }

    /** A sprite ghost icon sized to the given box. */
    public static EmptyIcon atlasIcon(TextureAtlasRegion region) {
        return (canvas, x, y, size, now) -> canvas.sprite(region, x, y, size, size);
    }

    /** Fires the placement pop for a hit. */
    public static void pop(OptionsInput input, String hitId) {
        input.pulse(popKey(hitId));
    }

    /** Fires the forge pulses: always the heat flare, plus the grow-in when {@code grows}, else a
     * plain pop. */
    public static void forge(OptionsInput input, String hitId, boolean grows) {
        // The heat always fires. Grow and pop both drive the item scale, so only one of them is
        // sent.
        input.pulse(heatKey(hitId));
        input.pulse(grows ? growKey(hitId) : popKey(hitId));
    }

    /** The held item's top-left at rest scale: a 16px item centered in a SIZE box. */
    public static float itemX(float slotX) {
        // For SIZE 36 this is slotX + 10: a 16px item centered in the box.
        return slotX + SIZE / 2.0F - 8.0F;
    }

    public static float itemY(float slotY) {
        return slotY + SIZE / 2.0F - 8.0F;
    }

    /** Draws the slot and returns its hit: a faint ghost icon when empty, the item with its overlays
     * when filled. {@code shakeX} shifts the box sideways. */
    public static OptionsInput.Hit draw(OptionsCanvas canvas, OptionsInput input, String hitId, float x, float y,
            float shakeX, ItemStack shown, boolean hoverable, @Nullable EmptyIcon emptyIcon) {
        return draw(canvas, input, hitId, x, y, shakeX, shown, hoverable, emptyIcon, null);
    }

    public static OptionsInput.Hit draw(OptionsCanvas canvas, OptionsInput input, String hitId, float x, float y,
            float shakeX, ItemStack shown, boolean hoverable, @Nullable EmptyIcon emptyIcon,
            @Nullable UnderItem underItem) {
        return draw(canvas, input, hitId, x, y, shakeX, shown, hoverable, emptyIcon, underItem,
                ItemMotion.NONE);
    }

    /** The full overload: {@code motion} moves and scales the held item within its slot. */
    public static OptionsInput.Hit draw(OptionsCanvas canvas, OptionsInput input, String hitId, float x, float y,
            float shakeX, ItemStack shown, boolean hoverable, @Nullable EmptyIcon emptyIcon,
            @Nullable UnderItem underItem, ItemMotion motion) {
        // When not hoverable, neither the hover face nor the item lift ever shows.
        boolean hovered = hoverable && input.isHovered(hitId);
        // The button face, its hover variant while hovered.
        canvas.nineSlice(hovered ? ScreenTextures.RAISE_ENCHANTING_TABLE_HOVER_BUTTON
                        : ScreenTextures.RAISE_ENCHANTING_TABLE_BUTTON, x + shakeX, y, SIZE, SIZE);
        float centerX = x + shakeX + SIZE / 2.0F;
        float centerY = y + SIZE / 2.0F;
        // The heat pulse: an orange flare inside the border, fading out over FORGE_HEAT_MS.
        float heat = input.pulseProgress(heatKey(hitId), FORGE_HEAT_MS);
        // Negative progress is treated as no heat pulse running.
        if (heat >= 0.0F) {
            // The flare starts at full FORGE_HEAT_ALPHA and falls linearly to zero; halfway
            // through it is 0.275.
            canvas.fill(x + shakeX + 2.0F, y + 2.0F, SIZE - 4.0F, SIZE - 4.0F, FORGE_HEAT_RGB,
                    (1.0F - heat) * FORGE_HEAT_ALPHA);
        }
        // Under-item content draws first so it sits behind the item.
        if (underItem != null && !shown.m_41619_()) {
            underItem.draw(centerX, centerY);
        }
        if (shown.m_41619_()) {
            if (emptyIcon != null) {
                canvas.pushOpacity(EMPTY_OPACITY);
                // The ghost is a fixed 32 px centered in the 36 px slot, dimmed to EMPTY_OPACITY
                // only between the push and the pop.
                emptyIcon.draw(canvas, centerX - 16.0F, centerY - 16.0F, 32.0F, input.now());
                canvas.popOpacity();
            }
        } else {
            float scale = itemScale(input, hitId);
            // The spring targets 0 or 1 and is rounded, so the item lifts by whole pixels.
            float lift = Math.round(input.spring(hitId + ":lift", hovered ? 1.0F : 0.0F, LIFT_RATE));
            PoseStack pose = canvas.pose();
            pose.m_85836_();
            // Move to the center first so the scale grows the item about its middle; the item is
            // drawn at -8, -8 around it.
            pose.m_85837_(centerX + motion.offsetX(), centerY - lift + motion.offsetY(), 0.0);
            pose.m_85841_(scale * motion.scale(), scale * motion.scale(), 1.0F);
            canvas.itemWithOverlays(shown, -8.0F, -8.0F, 16.0F);
            pose.m_85849_();
        }
        // The hit box is the unshaken slot at (x, y), so a shake does not move the click area.
        return input.hit(canvas, hitId, x, y, SIZE, SIZE);
    }

    /** The eased scale: the forge grow takes priority over the plain click pop; neither running,
     * the item holds at the steady 2x. */
    private static float itemScale(OptionsInput input, String hitId) {
        float grow = input.pulseProgress(growKey(hitId), FORGE_GROW_MS + FORGE_SETTLE_MS);
        if (grow >= 0.0F) {
            // Share of the combined pulse spent growing: 260 / 560 is about 0.464. The rest
            // settles from POP_FROM back to 2x with an overshoot.
            float growShare = FORGE_GROW_MS / (float) (FORGE_GROW_MS + FORGE_SETTLE_MS);
            if (grow < growShare) {
                return Mth.m_14179_(Easing.EASE_OUT_CUBIC.calc(grow / growShare), FORGE_GROW_FROM, POP_FROM);
            }
            return Mth.m_14179_(Easing.EASE_OUT_BACK.calc((grow - growShare) / (1.0F - growShare)), POP_FROM,
                    ITEM_SCALE);
        }
        // Checked only when no grow pulse is running, so a forge grow wins over a pop.
        float pop = input.pulseProgress(popKey(hitId), POP_MS);
        return pop >= 0.0F ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), POP_FROM, ITEM_SCALE) : ITEM_SCALE;
    }

    private static String popKey(String hitId) {
        return hitId + ":pop";
    }

    private static String growKey(String hitId) {
        return hitId + ":grow";
    }

    private static String heatKey(String hitId) {
        return hitId + ":heat";
    }
}
