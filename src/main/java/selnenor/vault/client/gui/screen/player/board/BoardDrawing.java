/*
 * Renders the skill board screen in layers. drawFloor lays tiled stone, floor glows, a vignette
 * and drifting motes. Texture passes bind one texture and flush one quad batch each, and
 * drawPixels batches flat-coloured one-pixel quads for outlines, shockwaves, sparks and pulses.
 * prepareSkillFrames must run before drawSkillNode, because it bakes the frame atlas and sets the
 * accent colour that the nodes use. The instance keeps per-node rank history, a wrapped-label
 * cache and a ring-pixel cache across frames, so one BoardDrawing should live as long as the board
 * it draws.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;

/**
 * Draws the skill board: coloured pixel passes, textured frame and glow passes, the floor with its
 * vignette and motes, and the skill node and badge widgets.
 */
public final class BoardDrawing {
    private static final int WHITE = 0xFFFFFF;
    /**
     * Number of pixels at the very front of a pulse that stay pure white before the tail colour
     * blend starts.
     */
    private static final int PULSE_HEAD_PIXELS = 3;
    public static final int SKILL_BADGE_SIZE = 14;
    public static final int SKILL_RECTANGLE_HALF_SIZE = 12;

    /**
     * Supplies every texture drawn here, and holds the frame atlas that prepareSkillFrames builds
     * and drawFrame reads.
     */
    private final BoardTextures textures;
    /** Last drawn rank per node; an increase triggers the learn pulse. */
    private final Map<String, Integer> shownRanks = new HashMap<>();
    /** Accent used for the unlearned frame state, set by {@link #prepareSkillFrames}. */
    private int skillAccent;
    /** Wrapped name lines per label. */
    private final Map<String, List<FormattedCharSequence>> skillNames = new HashMap<>();

    /**
     * Pixel fill sink: writes coloured quads into one buffer with a single pose,
     * opened through {@link #drawPixels}.
     */
    public record PixelSink(BufferBuilder buffer, Matrix4f pose) {
        /**
         * Each fill is a flat quad at depth 0, drawn with the pose captured when the pass was
         * opened.
         */
        public void fill(float x, float y, float w, float h, int color) {
            ScreenDrawHelper.coloredQuad(this.buffer, this.pose, x, y, 0.0F, w, h, color);
        }

        /** 1px thick square outline drawn 1px outside the given size. */
        public void outlineSquare(float cx, float cy, float size, int color) {
            // Worked example with size 30: half is 16, so the square spans cx-16 to cx+16 with
            // side 32. The top and bottom rows take the full width. The side columns skip their
            // first and last pixel so the corners are not filled twice.
            float half = size / 2.0F + 1.0F;
            float x = cx - half;
            float y = cy - half;
            float s = half * 2.0F;
            this.fill(x, y, s, 1.0F, color);
            this.fill(x, y + s - 1.0F, s, 1.0F, color);
            this.fill(x, y + 1.0F, 1.0F, s - 2.0F, color);
            this.fill(x + s - 1.0F, y + 1.0F, 1.0F, s - 2.0F, color);
        }
    }

    /** Open one coloured pass, hand the lambda a {@link PixelSink}, flush. */
    public static void drawPixels(PoseStack ps, Consumer<PixelSink> drawPixels) {
        // The pose is read once before the pass opens. Every fill in the lambda uses that pose,
        // not whatever the stack holds later.
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        Matrix4f pose = ps.m_85850_().m_85861_();
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_,
                buf -> drawPixels.accept(new PixelSink(buf, pose)));
    }

    public BoardDrawing(BoardTextures textures) {
        this.textures = textures;
    }

    /** Draws the atlas frame for a key with its top-left corner at (left, top). */
    public void drawFrame(PoseStack ps, Object pack, float left, float top, float size, float alpha) {
        // Frames at or below 0.002 alpha are skipped. A key with no frame in the atlas draws
        // nothing, because of ifPresent. drawSkillNode passes an Integer key here.
        if (alpha <= 0.002F) return;
        this.textures.getFrame(pack).ifPresent(frame -> {
            RenderSystem.m_157427_(GameRenderer::m_172814_);
            RenderSystem.m_157456_(0, this.textures.getAtlas());
            Matrix4f pose = ps.m_85850_().m_85861_();
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf ->
                    ScreenDrawHelper.texturedQuad(buf, pose, left, top, 0.0F, size, size,
                            frame.u0(), frame.v0(), frame.u1(), frame.v1(), ColorUtil.withAlpha(WHITE, alpha)));
        });
    }

    /** One glow sprite; radius is the half-extent. */
    public record Glow(float x, float y, float radius, int rgb, float alpha, String use) {
    }

    /** Draw glows grouped by texture to keep texture swaps low. */
    public void drawGlows(PoseStack ps, List<Glow> glows) {
        // Insertion order keeps the texture groups in the order each texture first appears in the
        // list. Glows that share a texture are drawn together, so a glow listed later can end up
        // under an earlier one with a different texture.
        Map<ResourceLocation, List<Glow>> grouped = new LinkedHashMap<>();
        for (Glow glow : glows) {
            if (glow.alpha() > 0.002F) {
                grouped.computeIfAbsent(this.textures.getGlow(glow.use()), k -> new ArrayList<>()).add(glow);
            }
        }
        // One pose is shared by every group, so all glows in this call use the stack state at
        // entry.
        Matrix4f pose = ps.m_85850_().m_85861_();

        grouped.forEach((location, group) -> {
            RenderSystem.m_157427_(GameRenderer::m_172814_);
            RenderSystem.m_157456_(0, location);
            ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> {
                for (Glow glow : group) drawGlow(buf, pose, glow);
            });
        });
    }

    /**
     * Draws the glows additively with their alpha scaled by {@code opacity},
     * then restores the default blend function.
     */
    public void drawGlowsAdditive(PoseStack ps, List<Glow> glows, float opacity) {
        // A new list is built, so the caller's glows keep their own alpha. Glows that fall to
        // 0.002 or below after scaling are dropped by drawGlows.
        List<Glow> faded = glows.stream()
                .map(glow -> new Glow(glow.x(), glow.y(), glow.radius(), glow.rgb(),
                        glow.alpha() * opacity, glow.use()))
                .toList();
        RenderSystem.m_69478_();
        // The SRC_ALPHA, ONE factors add each glow's colour, scaled by its alpha, onto what is
        // already drawn. Overlapping glows therefore brighten instead of covering each other.
        RenderSystem.m_69408_(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        this.drawGlows(ps, faded);
        RenderSystem.m_69453_();
    }

    /**
     * The board background: tiled stone over the visible area, the floor glows,
     * the vignette, and drifting ambient motes.
     */
    public void drawFloor(PoseStack ps, Vec2 topLeft, Vec2 bottomRight,
                                 List<Glow> floorGlows, List<BoardAnimations.Mote> motes, int themeRgb) {
        // The start is snapped down to a multiple of the tile size using the floor, so negative
        // coordinates align too. For example, x = -45 gives floor(-1.40625) = -2, so tiles start
        // at -64. Rows and columns continue while their start is before the bottom-right corner,
        // so the last tile can overhang the visible edge.
        int tile = 32;
        int x0 = Mth.m_14143_(topLeft.f_82470_ / tile) * tile;
        int y0 = Mth.m_14143_(topLeft.f_82471_ / tile) * tile;
        Matrix4f pose = ps.m_85850_().m_85861_();
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, this.textures.getStone());
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf -> {
            for (int ty = y0; ty < bottomRight.f_82471_; ty += tile) {
                for (int tx = x0; tx < bottomRight.f_82470_; tx += tile) {
                    ScreenDrawHelper.texturedQuad(buf, pose, tx, ty, 0.0F, tile, tile,
                            0.0F, 0.0F, 1.0F, 1.0F, 0xFFFFFFFF);
                }
            }
        });
        // the glow mix on top of the stone
        this.drawGlows(ps, floorGlows);
        // The vignette is one quad stretched over the whole visible rectangle, drawn after the
        // stone and floor glows so it darkens both.
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, this.textures.getVignette());
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf ->
                ScreenDrawHelper.texturedQuad(buf, pose, topLeft.f_82470_, topLeft.f_82471_, 0.0F,
                        bottomRight.f_82470_ - topLeft.f_82470_, bottomRight.f_82471_ - topLeft.f_82471_,
                        0.0F, 0.0F, 1.0F, 1.0F, 0xFFFFFFFF));

        // ambient motes — slow rise + breathing twinkle
        long now = BoardAnimations.now();
        float wWorld = bottomRight.f_82470_ - topLeft.f_82470_;
        float hWorld = bottomRight.f_82471_ - topLeft.f_82471_;
        drawPixels(ps, pixels -> {
            for (BoardAnimations.Mote mote : motes) {
                // rise is a fraction of the visible height that shrinks as time passes, so each
                // mote moves upward at its own speed.
                float rise = (mote.y() - now * mote.speed() / 1000F);
                // The double modulo wraps negative values back into [0, 1), so a mote leaving the
                // top comes back at the bottom. For example, -0.25 % 1 is -0.25, +1 gives 0.75,
                // and % 1 gives 0.75.
                rise = (rise % 1F + 1F) % 1F;
                // horizontal sway in world space
                float sway = mote.x() + (float) Math.sin(now / 2400.0 + mote.phase()) * 0.010F;
                // Alpha swings between 0.08 and 0.22. Each mote's phase offsets its twinkle so the
                // motes do not pulse together.
                float alpha = 0.08F + 0.14F * (0.5F + 0.5F * (float) Math.sin(
                        now / 700.0 + mote.phase()));
                // Positions are rounded so each mote lands on a whole pixel.
                pixels.fill(
                        Math.round(topLeft.f_82470_ + sway * wWorld),
                        Math.round(topLeft.f_82471_ + rise * hWorld),
                        1, 1, ColorUtil.withAlpha(themeRgb, alpha));
            }
        });
    }

    /**
     * The quad is centred on the glow and has a side of 2 × radius. The whole texture is mapped
     * onto it.
     */
    private static void drawGlow(BufferBuilder buffer, Matrix4f pose, Glow glow) {
        ScreenDrawHelper.texturedQuad(buffer, pose,
                glow.x() - glow.radius(), glow.y() - glow.radius(), 0.0F,
                glow.radius() * 2.0F, glow.radius() * 2.0F,
                0.0F, 0.0F, 1.0F, 1.0F, ColorUtil.withAlpha(glow.rgb(), glow.alpha()));
    }

    /** Draws a single glow additively, then restores the default blend function. */
    public void drawGlowAdditive(PoseStack ps, Glow glow) {
        // Near-invisible glows skip the blend change and the draw entirely.
        if (glow.alpha() <= 0.002F) return;
        RenderSystem.m_69478_();
        RenderSystem.m_69408_(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE);
        RenderSystem.m_157427_(GameRenderer::m_172814_);
        RenderSystem.m_157456_(0, this.textures.getGlow(glow.use()));
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, buf ->
                drawGlow(buf, ps.m_85850_().m_85861_(), glow));
        RenderSystem.m_69453_();
    }

    /**
     * Breathing 1px outline around a learnable node, plus a fainter outline 2px further out.
     * With motion turned off the outline stays at full strength.
     */
    public static void drawLearnableOutline(PoseStack ms, float cx, float cy, float frameSize, int rgb) {
        // With motion on, alpha is 0.65 + 0.35 × breath, so a breath of 1 gives full strength. The
        // outer ring uses 35% of that alpha.
        float breath = GuiMotion.isOff() ? 1.0f : BoardAnimations.breathe(2400, 0);
        float alpha = 0.65F + (breath * 0.35F);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        drawPixels(ms, pixels -> {
            pixels.outlineSquare(cx, cy, frameSize, ColorUtil.withAlpha(rgb, alpha));
            // frameSize + 2 adds one pixel per side. For size 30 the inner ring sits 16px from the
            // centre and this one sits at 17px.
            pixels.outlineSquare(cx, cy, frameSize + 2.0F, ColorUtil.withAlpha(rgb, alpha * 0.35F));
        });
    }

    public static float nodeHoverScale(float hoverEased) {
        // With the hover option on, the scale runs from 1.0 to 1.5. The input is clamped, so 0.4
        // gives 1.2 and values above 1 give 1.5. With the option off it is always 1.0.
        return 1.0f + (ModOptions.NODE_HOVER_EFFECT.getValue() ? 0.5f * Mth.m_14036_(hoverEased, 0.0f, 1.0f) : 0.0f);
    }

    public static float nodeHoverScale(boolean hovered, long hoverStartMs) {
        // The grow-in eases over 90 ms, passed through GuiMotion.progress. Losing hover drops
        // straight back to scale 1.0 with no ease-out.
        float eased = hovered ? Easing.EASE_OUT_CUBIC.calc(GuiMotion.progress(BoardAnimations.now() - hoverStartMs, 90L))
                : 0.0f;
        return BoardDrawing.nodeHoverScale(eased);
    }

    /**
     * Small square badge with a centred label and an optional smaller line above it. Hovering switches
     * it to the confirm tint and lifts the label toward white; an overlevelled badge gets a breathing
     * additive glow.
     */
    public void drawSkillBadge(PoseStack ms, float cx, float cy, String badgeText, @Nullable String topLine,
            int textColor, VaultButtonTint edgeTint, boolean hover, boolean levelledOver, float alpha) {
        if (levelledOver) {
            // The glow alpha base is 0.18. The breathing adds up to 0.06 more when motion is on.
            // The result is then multiplied by the badge alpha.
            float pulse = 0.18F + (GuiMotion.isOff() ? 0.0F : BoardAnimations.breathe(2400, 0) * 0.06F);
            this.drawGlowAdditive(ms, new Glow(cx, cy, 15f,
                    SKILL_BONUS, pulse * alpha, "skill"));
        }
        // The 14×14 button is offset by half its size so it is centred on (cx, cy).
        VaultButtons.draw(ms, cx - 7f, cy - 7f, 0f, 14, 14,
                hover ? VaultButtonTint.CONFIRM : edgeTint,
                hover ? VaultButtonState.HOVER : VaultButtonState.NORMAL, null, alpha);

        // When hovered, the label is the confirm tint mixed 70% toward white. Otherwise it is the
        // caller's colour.
        int labelColor = hover ? ColorUtil.mixRgb(VaultButtonTint.CONFIRM.rgb(), WHITE, 0.7f) : textColor;
        Font font = Minecraft.m_91087_().f_91062_;
        int lines = topLine == null ? 1 : 2;
        int contentWidth = Math.max(font.m_92895_(badgeText), topLine == null ? 0 : font.m_92895_(topLine));
        // The scale is capped at 1.0 for one line and 0.5 for two, and shrinks further so the
        // widest line fits in 10px. For example, a width of 25 gives 0.4. The max with 1 avoids
        // dividing by zero when the text has no width.
        float scale = Math.min(topLine == null ? 1.0f : 0.5f, 10f / Math.max(1, contentWidth));
        ms.m_85836_();
        // Shifting up by half the scaled block height (8px per line) centres the text block
        // vertically. The z of 1.0 lifts the text above the button.
        ms.m_85837_(cx, cy - lines * 8 * scale / 2f, 1.0);
        ms.m_85841_(scale, scale, 1.0f);
        for (int i = 0; i < lines; i++) {
            // When a top line is present it is drawn first, at row 0, and the badge text goes on
            // row 1.
            String text = i == 0 && topLine != null ? topLine : badgeText;
            FontHelper.drawStringWithBorder(ms, text, -font.m_92895_(text) / 2f, i * 8,
                    ColorUtil.withAlpha(labelColor, alpha), ColorUtil.withAlpha(0x101218, alpha));
        }
        ms.m_85849_();
    }

    public static final float SKILL_NODE_FRAME_SIZE = 30f;

    /** Frame tints for the learned, maxed and bonus states; hover is the confirm tint lifted 35% toward white. */
    public static final int SKILL_LEARNED = 0xE5BA4F;

    public static final int SKILL_MAXED = 0x69D982;

    public static final int SKILL_BONUS = 0xF4A14A;

    /**
     * The hover tint is computed once when the class loads, from the confirm tint's colour.
     */
    private static final int SKILL_HOVER = ColorUtil.mixRgb(VaultButtonTint.CONFIRM.rgb(), WHITE, 0.35f);

    /**
     * Index of the hover colour in prepareSkillFrames' state list, and the frame state used
     * whenever a node is hovered.
     */
    private static final int SKILL_HOVER_STATE = 4;

    public static final int KNOWLEDGE_MINT = 0x8BF5DB;

    /**
     * Bakes one frame per state, focus and lock combination from the skill widget sheet into the
     * frame atlas; star frames use a fixed grey accent.
     */
    public void prepareSkillFrames(int rgb, boolean stat) {
        // Stat boards replace the caller's colour with a fixed grey for the unlearned state.
        this.skillAccent = stat ? 0xC6C6C6 : rgb;
        Map<Integer, int[]> frames = new LinkedHashMap<>();
        int[] stateColors = {this.skillAccent, SKILL_LEARNED, SKILL_MAXED, SKILL_BONUS, SKILL_HOVER};
        // If the widget sheet cannot be read, orElseThrow throws and no atlas is built.
        BoardFrames.PixelImage sheet = BoardFrames.readImage(VaultMod.id("textures/gui/skill_widget.png")).orElseThrow();
        // The key is state × 4 + focus × 2 + lock, giving 5 × 2 × 2 = 20 frames with keys 0 to 19.
        // For example, the bonus state (3), focused and locked, gives 12 + 2 + 1 = 15.
        // drawSkillNode rebuilds keys with the same formula.
        for (int st = 0; st < stateColors.length; st++)
            for (int dec = 0; dec < 2; dec++)
                for (int lock = 0; lock < 2; lock++)
                    frames.put(st * 4 + dec * 2 + lock,
                            BoardFrames.skillFrame(sheet, stat, stateColors[st],
                                    st > 0, dec > 0, lock > 0));
        this.textures.buildFrameAtlas(frames);
    }

    /**
     * Draws one skill node centred at (cx, cy): glow, frame (shaken while a refusal pulse runs), icon,
     * rank below and an optional wrapped name. Returns the scale applied to the frame.
     */
    public float drawSkillNode(PoseStack ms, OptionsInput input, String id, TextureAtlasRegion icon,
                                      float cx, float cy, int displayedPoints, int maxPoints, boolean unlocked, boolean selected,
                                      boolean hovered, boolean scaleOnHover, boolean locked, boolean showRank, String label,
                                      float appearance, float opacity) {
        // State 0 means not unlocked. An unlocked node is 3 above its max, 2 at its max and 1
        // otherwise, so 5 of 3 gives 3. A max of 0 or less always gives 1.
        int state = 0;
        if (unlocked) state = maxPoints > 0 && displayedPoints > maxPoints ? 3 :
                maxPoints > 0 && displayedPoints == maxPoints ? 2 : 1;
        int bonusColor = switch (state) {
            case 3 -> SKILL_BONUS;
            case 2 -> SKILL_MAXED;
            case 1 -> SKILL_LEARNED;
            default -> skillAccent;
        };
        // put returns the previously shown rank. The first draw of a node and any drop in rank do
        // not pulse. Only a rise does.
        Integer last = this.shownRanks.put(id, displayedPoints);
        if (last != null && displayedPoints > last) {
            input.pulse("learn:" + id);
        }
        // A negative progress is treated as no refusal running, which leaves the shake at zero.
        float refuse = input.pulseProgress("refused:" + id, BoardDrawing.SKILL_REFUSE_MS);
        // Progress times the scaled duration gives the elapsed milliseconds that feed the shake
        // offset, with an amplitude of 3.
        float shake = refuse < 0.0f ? 0.0f : GuiMotion.shakeOffset(Math.round(refuse * GuiMotion.scaledMs(BoardDrawing.SKILL_REFUSE_MS)), BoardDrawing.SKILL_REFUSE_MS, 3.0f);
        // The spring eases toward 1 while hovered and toward 0 otherwise, at a rate of 32.
        float hover = input.spring("hover:" + id, hovered ? 1.0f : 0.0f, 32.0f);
        float hoverScale = scaleOnHover ? BoardDrawing.nodeHoverScale(hover) : 1.0f;
        float learnSettle = input.pulseProgress("learn:" + id, BoardDrawing.SKILL_LEARN_MS);
        float learnBump = learnSettle < 0.0f ? 0.0f : Easing.BUMP.calc(learnSettle) * 0.3f;
        // Hover growth and the learn bump add together before appearance scales them. With
        // appearance 1, hover scale 1.5 and a bump of 0.3, the result is 1.8.
        float scale = appearance * (hoverScale + learnBump);
        // The glow is drawn for unlocked or selected nodes, or while the hover spring is above
        // 0.01, so it fades out with the spring. A selected node gets a fixed larger, brighter
        // glow.
        if (unlocked || selected || hover > 0.01f) {
            this.drawGlowAdditive(ms, new Glow(cx, cy, (selected ? 29f : 25f) * hoverScale,
                    bonusColor, (selected ? 0.27f : 0.12f + hover * 0.11f) * appearance * opacity, "skill"));
        }
        ms.m_85836_();
        ms.m_85837_(cx + shake, cy, 0.0);
        ms.m_85841_(scale, scale, 1.0f);
        // Hover overrides the progress state with the hover frame. Selected or hovered sets the
        // focus bit. For example, a hovered, unlocked-locked node gives 4 × 4 + 2 + 1 = 19.
        int frameState = hovered ? BoardDrawing.SKILL_HOVER_STATE : state;
        int frame = frameState * 4 + (selected || hovered ? 2 : 0) + (locked ? 1 : 0);
        // Because the stack is translated to the node centre, a top-left of minus half the frame
        // size centres the frame.
        this.drawFrame(ms, frame, -SKILL_NODE_FRAME_SIZE / 2f, -SKILL_NODE_FRAME_SIZE / 2f,
                SKILL_NODE_FRAME_SIZE, opacity);
        // Locked nodes that are not unlocked show their icon at half opacity.
        float alpha = opacity * (locked && !unlocked ? 0.5f : 1.0f);
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, alpha);
        icon.blit(ms, -8, -8);
        // Resetting to 1,1,1,1 right after the blit keeps the value set before it limited to the
        // icon.
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        // The pop happens before the text, so the rank and label neither shake nor scale. Instead
        // they move down by (hoverScale - 1) × 15 to stay clear of the enlarged frame.
        ms.m_85849_();
        Font font = Minecraft.m_91087_().f_91062_;
        if (showRank && displayedPoints > 0) {
            String rank = Integer.toString(displayedPoints);
            // The rank sits 16px below the centre. The opacity is turned into an alpha byte and
            // placed in the top 8 bits of both colours.
            FontHelper.drawStringWithBorder(ms, rank, cx - font.m_92895_(rank) / 2f, cy + (SKILL_NODE_FRAME_SIZE / 2f + 1f) + (hoverScale - 1f) * (SKILL_NODE_FRAME_SIZE / 2f), Math.round(opacity * 0xFF) << 24 | bonusColor, Math.round(opacity * 0xFF) << 24 | 0x101218);
        }
        if (ModOptions.SHOW_SKILL_LABELS.getValue() && !label.isEmpty()) {
            int wrap = 60;
            // Wrapping to 60px is done once per distinct label text and then reused on every
            // frame.
            List<FormattedCharSequence> lines = this.skillNames.computeIfAbsent(label, word -> font.m_92923_(new TextComponent(word), wrap));
            // At most two wrapped lines are shown, spaced 9px apart, and the rest is dropped.
            int shown = Math.min(2, lines.size());
            for (int i = 0; i < shown; ++i) {
                FormattedCharSequence line = lines.get(i);
                font.m_92744_(ms, line, cx - font.m_92724_(line) / 2f, cy + (SKILL_NODE_FRAME_SIZE / 2f + 12f) + (hoverScale - 1f) * (SKILL_NODE_FRAME_SIZE / 2f) + i * 9, selected ? 0xFFF1D3 : 0xC9C1D0);
            }
        }
        RenderSystem.m_69482_();
        return scale;
    }

    /**
     * The refusal shake and the learn bump each run for 300 ms.
     */
    private static final long SKILL_REFUSE_MS = 300L;

    private static final long SKILL_LEARN_MS = 300L;

    private static final float LEARNABLE_OUTLINE_ALPHA = 0.65F;

    private static final float LEARNABLE_OUTLINE_BREATH_ALPHA = 0.35F;

    private static final float LEARNABLE_OUTLINE_HALO_SHARE = 0.35F;

    private static final int LEARNABLE_OUTLINE_BREATH_MS = 2400;

    /** Pixel offset on a ring, relative to the ring's centre. */
    public record RingPixel(int x, int y) { }

    /**
     * Ring offsets keyed by radius, filled on first request and kept for reuse.
     */
    private final Map<Integer, List<RingPixel>> circleCache = new HashMap<>();

    /** Distinct ring pixels for a radius, sampled by angle starting at the top; cached per radius. */
    public List<RingPixel> circlePixels(int radius) {
        return this.circleCache.computeIfAbsent(radius, r -> {
            var pixels = new ArrayList<RingPixel>();
            var seen = new HashSet<Long>();
            // Samples are about three per pixel of circumference, with a minimum of 24. For
            // example, r = 4 gives ceil(75.4) = 76. Radius 0 yields a single (0, 0) pixel.
            int steps = Math.max(24, (int) Math.ceil(2 * Math.PI * r * 3));
            for (int i = 0; i < steps; i++) {
                // Starting at -π/2 places the first sample at the top, since screen y grows
                // downward.
                double angle = -Math.PI / 2 + (double) i / steps * (Math.PI * 2);
                int x = (int) Math.round(Math.cos(angle) * r);
                int y = (int) Math.round(Math.sin(angle) * r);
                // x fills the high 32 bits and y the low 32. Masking y stops a negative y from
                // sign-extending over x's bits.
                long key = ((long) x << 32) ^ (y & 0xFFFFFFFFL);
                if (seen.add(key)) pixels.add(new RingPixel(x, y));
            }
            return pixels;
        });
    }

    /** Bresenham line between the rounded endpoints, both included. */
    public static List<int[]> linePixels(float x0, float y0, float x1, float y1) {
        // Endpoints are rounded first, so equal rounded endpoints return one point.
        int ax0 = Math.round(x0);
        int ay0 = Math.round(y0);
        int ax1 = Math.round(x1);
        int ay1 = Math.round(y1);
        var points = new ArrayList<int[]>();
        int dx = Math.abs(ax1 - ax0);
        // dy is kept negative so a single error term tracks both axes. For example, (0,0) to (3,1)
        // yields (0,0), (1,0), (2,1), (3,1).
        int dy = -Math.abs(ay1 - ay0);
        int sx = ax0 < ax1 ? 1 : -1;
        int sy = ay0 < ay1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            points.add(new int[]{ax0, ay0});
            if (ax0 == ax1 && ay0 == ay1) break;
            int e2 = 2 * error;
            if (e2 >= dy) {
                error += dy;
                ax0 += sx;
            }
            if (e2 <= dx) {
                error += dx;
                ay0 += sy;
            }
        }
        return points;
    }

    public void drawShockwaves(PixelSink pixels, List<BoardAnimations.Shockwave> shockwaves) {
        for (BoardAnimations.Shockwave wave : shockwaves) {
            float t = wave.progress();
            // Waves that have not started have negative progress and are skipped.
            if (t < 0) continue;
            // The radius comes from the eased progress together with fromRadius and toRadius, then
            // is rounded to whole pixels.
            int radius = Math.round(Mth.m_14179_(
                    Easing.EASE_OUT_CUBIC.calc(t), wave.fromRadius(), wave.toRadius()));
            // The colour starts 30% toward white and alpha starts at 0.9. Both fade linearly, so
            // at t = 1 the ring is fully transparent.
            int rgb = ColorUtil.mixRgb(wave.rgb(), WHITE, 0.3F * (1 - t));
            int color = ColorUtil.withAlpha(rgb, 0.9F * (1 - t));

            // The width stacks rings at radius, radius + 1, and so on up to radius + width - 1. A
            // width of 0 draws nothing.
            for (int width = 0; width < wave.width(); width++) {
                for (RingPixel pixel : this.circlePixels(radius + width)) {
                    pixels.fill(wave.x() + pixel.x(), wave.y() + pixel.y(), 1, 1, color);
                }
            }
        }
    }

    public static void drawSparks(PixelSink pixels, List<BoardAnimations.Spark> sparks) {
        for (BoardAnimations.Spark spark : sparks) {
            Vec2 pos = spark.position();
            // Each spark is one pixel at its rounded position, with its own colour and alpha.
            pixels.fill(Math.round(pos.f_82470_), Math.round(pos.f_82471_), 1, 1,
                    ColorUtil.withAlpha(spark.rgb(), spark.alpha()));
        }
    }

    /** A white head over a tail that blends from {@code tailStartRgb} to the pulse colour. */
    public static void drawPulses(PixelSink pixels, List<BoardAnimations.Pulse> pulses,
                                         int tailStartRgb, int tailLength) {
        for (BoardAnimations.Pulse pulse : pulses) {
            float head = pulse.progress();
            // Only pulses with progress in [0, 1) are drawn.
            if (head < 0 || head >= 1) continue;
            List<Vec2> points = pulse.points();

            // The total path length lets the eased progress become a distance along the whole
            // polyline.
            float total = 0;
            for (int i = 0; i < points.size() - 1; i++) {
                total += (float) Math.hypot(
                        points.get(i + 1).f_82470_ - points.get(i).f_82470_,
                        points.get(i + 1).f_82471_ - points.get(i).f_82471_);
            }
            float travelled = Easing.EASE_IN_OUT_QUAD.calc(head) * total;
            float walked = 0;

            for (int i = 0; i < points.size() - 1; i++) {
                Vec2 a = points.get(i);
                Vec2 b = points.get(i + 1);
                float length = (float) Math.hypot(b.f_82470_ - a.f_82470_, b.f_82471_ - a.f_82471_);
                for (float d = 0; d <= length; d += 1) {
                    // behind is how far this sample trails the head. Only samples between 0 and
                    // tailLength behind it are drawn. For example, with tailLength 20, a sample 10
                    // behind is a half mix of the two colours.
                    float behind = travelled - (walked + d);
                    if (behind < 0 || behind > tailLength) continue;
                    // Zero-length segments use t = 0 instead of dividing by zero.
                    float t = length == 0 ? 0 : d / length;
                    int rgb = behind < PULSE_HEAD_PIXELS ? WHITE
                            : ColorUtil.mixRgb(tailStartRgb, pulse.rgb(), behind / tailLength);
                    pixels.fill(
                            Math.round(Mth.m_14179_(t, a.f_82470_, b.f_82470_)),
                            Math.round(Mth.m_14179_(t, a.f_82471_, b.f_82471_)),
                            1, 1, ColorUtil.opaque(rgb));
                }
                // walked accumulates finished segment lengths, so distances stay continuous across
                // joints.
                walked += length;
            }
        }
    }

    /** 32-bit FNV-1a hash of the text, mapped to [0, 1]. */
    public static double seededFraction(String id) {
        // The hash runs over UTF-16 chars rather than bytes. The mask after each multiply keeps it
        // to 32 bits.
        long hash = 2166136261L;
        for (int i = 0; i < id.length(); i++) {
            hash = (hash ^ id.charAt(i)) * 16777619L & 0xFFFFFFFFL;
        }
        // Dividing by 2^32 - 1 maps the largest 32-bit hash to exactly 1.0.
        return hash / 4294967295.0;
    }
}
