/*
 * Draws one of two things for a raid controller proxy, chosen each frame by whether it is an arena
 * pedestal. Other proxies show their challenge actions' texts as stacked labels, each with a black
 * copy offset behind it, drawn through a RendererContext. Pedestals show a card built from the
 * dealt RaidCardLine list. cardLines and lineOf map each line by its kind, renderArenaCard works
 * out pop size, fade, focus dimming, per-line arrival and bob from game time and the pedestal's
 * deal order, and BlockHoverText.drawCard draws the result.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.HoverTextFocus;
import selnenor.vault.block.entity.challenge.RaidControllerProxyBlockEntity;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.objective.raid.RaidCardLine;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.task.renderer.context.RendererContext;
import selnenor.vault.util.AnimationTicks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Renders the challenge action labels, facing the camera, above a shrine, and the pact card hovering
 * above a Raid arena pedestal. The arena card is drawn by {@link BlockHoverText}, styled by the
 * {@link HoverTextProfile} {@link HoverTextProfiles#RAID_PACT}.
 */
public class RaidControllerProxyRenderer implements BlockEntityRenderer<RaidControllerProxyBlockEntity> {

    /**
     * Height of the pedestal top, in blocks, that the arena card is anchored to.
     */
    public static final double PEDESTAL_TOP_BLOCKS = 1.3125;

    /** The arena card's pop, stagger and dim settings. */
    private static final HoverTextProfile PROFILE = HoverTextProfiles.RAID_PACT;

    /** Share of the pop over which the card fades in. */
    private static final float POP_FADE_SHARE = 0.35F;

    /**
     * Taken from the provider context once and handed to every RendererContext built for the
     * shrine labels.
     */
    private final Font font;

    public RaidControllerProxyRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(RaidControllerProxyBlockEntity proxy, float partialTick, PoseStack matrixStack,
                        MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Pedestals take only the card path and return before any of the label setup below runs.
        if (proxy.isArenaPedestal()) {
            renderArenaCard(proxy, partialTick, matrixStack, bufferSource);
            return;
        }

        RenderSystem.m_69482_();
        matrixStack.m_85836_();

        // Passed for all three axes below; the 65/66 text positions and the 11-unit line step are
        // counted in the units this produces.
        float scale = 0.02F;

        matrixStack.m_85837_(0.5, 2.5, 0.5);
        matrixStack.m_85841_(scale, scale, scale);
        matrixStack.m_85845_(Minecraft.m_91087_().m_91290_().m_114470_());
        matrixStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F));
        matrixStack.m_85837_(-65, -11, 0);

        // Built over the shared Tesselator's builder rather than the bufferSource argument, so the
        // labels do not go through the frame's own buffers.
        RendererContext rendererContext = new RendererContext(
                matrixStack,
                partialTick,
                MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()),
                this.font
        );

        List<Component> lines = new ArrayList<>();

        for (ChallengeAction<?> action : proxy.getActions()) {
            lines.add(action.getText());
        }

        // Reversed because the first line drawn takes the starting slot and each later one is
        // stepped 11 units on; with actions [A, B, C], C is drawn first and A last.
        Collections.reverse(lines);

        for (Component component : lines) {
            // The shadow keeps only the plain string, so any styling on the action text is dropped
            // and replaced by black; it is drawn first, one unit off (66 against 65), so the
            // coloured line lands over it.
            Component shadowComponent = (new TextComponent("")).m_130946_(component.getString())
                    .m_130948_(Style.f_131099_.m_131140_(ChatFormatting.BLACK));
            rendererContext.renderText(shadowComponent, 66.0F, 66.0F, true, true);
            rendererContext.renderText(component, 65.0F, 65.0F, true, true);
            // One step per line, so three actions span 22 units between the first and last line.
            rendererContext.translate(0.0, -11.0, 0.0);
        }

        matrixStack.m_85849_();
    }

    // ==================================
    // ARENA CARD
    // ==================================

    /** How much later each pedestal's card is dealt than the last, in ticks. */
    private static final float PEDESTAL_STAGGER_TICKS = 2.4F;
    /** Each card line's fade-in, in ms. */
    private static final float LINE_FADE_MS = 220F;
    /** The bob: one sine cycle over ~3.1s, phase-shifted per pedestal. */
    private static final float BOB_TICKS_PER_RADIAN = 10.0F;
    /**
     * Radians added to the bob's phase per deal order step, so pedestals 0 and 1 are 1.7 rad apart
     * in the sine.
     */
    private static final float BOB_PHASE_PER_PEDESTAL = 1.7F;
    /** Bob amplitude, in blocks. */
    private static final double BOB_BLOCKS = 0.025;
    /** Lift passed to a legendary line's shimmer. */
    private static final float LEGENDARY_LIFT = 0.8F;
    /** How far a unique line's shimmer crest is lifted toward white. */
    private static final float UNIQUE_BRIGHT_SHARE = 0.45F;

    /**
     * Draws the pact card above an arena pedestal once it has been dealt on the client, popping in
     * after this pedestal's stagger delay.
     */
    private void renderArenaCard(RaidControllerProxyBlockEntity proxy, float partialTick, PoseStack poseStack,
                                 MultiBufferSource bufferSource) {
        Level level = proxy.m_58904_();

        // A negative client deal time means no card has been dealt yet, so nothing is drawn.
        if (level == null || proxy.getClientDealtAt() < 0) return;

        long gameTime = level.m_46467_();
        // Each pedestal's card is dealt a little after the previous one's; ticks converted to ms.
        float sinceDealMs = (gameTime - proxy.getClientDealtAt() + partialTick - proxy.getDealOrder() * PEDESTAL_STAGGER_TICKS) * 50.0F;
        // Negative until this pedestal's stagger has passed; deal order 3 waits 3 × 2.4 = 7.2
        // ticks, which is 360 ms after the deal tick.
        if (sinceDealMs < 0F) return;

        // The pop: grows from the profile's start size to full size with an EASE_OUT_BACK overshoot;
        // the alpha fades in over the first part of the pop.
        float pop = PROFILE.popMs() > 0 ? Mth.m_14036_(sinceDealMs / PROFILE.popMs(), 0F, 1F) : 1F;
        // If popMs is zero or less, pop is fixed at 1, so the card skips the growing stage and the
        // fade.
        float scale = PROFILE.popFrom() + (1F - PROFILE.popFrom()) * Easing.EASE_OUT_BACK.calc(pop);
        // Dims while another card is looked at, unless this one has the focus.
        HoverTextFocus focus = proxy.getHoverText();
        // With no other card open (othersOpen 0) or this card fully focused (focus 1), dim is 1;
        // with another open and this unfocused it falls to othersDimTo.
        float dim = 1F - (1F - PROFILE.othersDimTo()) * focus.othersOpen(partialTick) * (1F - focus.focus(partialTick));
        // Alpha is full once pop reaches 0.35, so at pop 0.175 it is 0.5 before dimming is
        // applied.
        float alpha = Mth.m_14036_(pop / POP_FADE_SHARE, 0F, 1F) * dim;

        // The idle bob, phase-shifted per pedestal so neighbouring cards don't bob in unison.
        double bob = Math.sin(AnimationTicks.of(gameTime, partialTick) / BOB_TICKS_PER_RADIAN + proxy.getDealOrder() * BOB_PHASE_PER_PEDESTAL) * BOB_BLOCKS;

        // Per-line fade-in, alpha only, so the card's height stays fixed.
        List<BlockHoverText.Line> lines = cardLines(proxy.getArenaCard());
        for (int i = 0; i < lines.size(); i++) {
            // Each line's alpha is the card alpha times its own arrival. cardLines returns a fresh
            // ArrayList, so replacing entries in place is allowed.
            lines.set(i, lines.get(i).withAlpha(alpha * lineArrival(sinceDealMs, i)));
        }

        // The card is anchored at PEDESTAL_TOP_BLOCKS above the block position, with the pop scale
        // and bob offset passed through for drawCard to apply.
        BlockHoverText.drawCard(poseStack, bufferSource, focus, PROFILE, proxy.m_58899_(), PEDESTAL_TOP_BLOCKS,
                partialTick, lines, scale, bob);
    }

    /**
     * How far this card line has faded in, staggered by {@link HoverTextProfile#lineStaggerMs()}.
     */
    private static float lineArrival(float sinceDealMs, int index) {
        // With no stagger, every line arrives at once and only the card-wide fade applies.
        if (PROFILE.lineStaggerMs() <= 0) return 1F;

        return Mth.m_14036_((sinceDealMs - index * PROFILE.lineStaggerMs()) / LINE_FADE_MS, 0F, 1F);
    }

    // ==================================
    // CARD CONTENT
    // ==================================

    /** Maps a dealt card onto hover-text lines; the first line is the title. */
    public static List<BlockHoverText.Line> cardLines(List<RaidCardLine> card) {
        // A new mutable list on each call; an empty card gives an empty list.
        List<BlockHoverText.Line> lines = new ArrayList<>();

        for (int i = 0; i < card.size(); i++) {
            // Only index 0 counts as first, and it only changes the result for the text-producing
            // kinds; rule, detail and hint lines ignore it.
            lines.add(lineOf(card.get(i), i == 0));
        }

        return lines;
    }

    /** Maps one card line by its kind, attaching its mob head icon if it has one. */
    private static BlockHoverText.Line lineOf(RaidCardLine line, boolean first) {
        // The switch expression has no default, so every kind constant needs its own case for this
        // to compile.
        BlockHoverText.Line mapped = switch (line.kind()) {
            // A rule line uses only the line's colour; its text is not read.
            case RULE -> BlockHoverText.Line.rule(line.rgb());
            case ON_LOOK -> BlockHoverText.Line.detail(line.text());
            case HINT -> BlockHoverText.Line.hint(line.text());
            case TEXT -> textLine(line.text(), first);
            // Only the plain string is kept, so any style on the text is lost and the shimmer runs
            // between two fixed gold tones.
            case GOLD -> textLine(ShimmerText.shimmer(line.text().getString(), 0xFCBA03, 0xFFF8E0), first);
            // Legendary names shimmer while keeping their own colours.
            case LEGENDARY -> textLine(ShimmerText.shimmerKeepingColours(line.text(), LEGENDARY_LIFT), first);
            // Unique names shimmer from their colour toward a lighter tint of it.
            case UNIQUE -> textLine(ShimmerText.shimmer(line.text().getString(), line.rgb(), ColorUtil.liftTowardWhite(line.rgb(), UNIQUE_BRIGHT_SHARE)), first);
        };

        // A non-null icon is looked up by name in the mob-head atlas; a null icon leaves the
        // mapped line as it is.
        return line.icon() == null ? mapped : mapped.withIcon(TextureAtlasRegion.of(ModTextureAtlases.MOB_HEADS, line.icon()));
    }

    private static BlockHoverText.Line textLine(Component text, boolean first) {
        // A title only when the line is at index 0 of the card, so a text line later in the card
        // is always an ordinary line.
        return first ? BlockHoverText.Line.title(text) : BlockHoverText.Line.line(text);
    }
}
