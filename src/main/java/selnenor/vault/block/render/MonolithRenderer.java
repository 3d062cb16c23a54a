/*
 * Draws a monolith brazier block entity in three layers: its block model with an adjusted light
 * value, a fire overlay whose height follows the tile's shown hold progress while it is holding,
 * and a hover card of coloured text lines when the tile offers one. The card lines are built from
 * the tile's blessing, the heat tier and the hold state. Fire quads are taken once from the lit
 * block model and cached on the renderer instance, so later frames only rescale and redraw them.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.render.VaultVisibility;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultLevel;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.MonolithObjective;
import selnenor.vault.core.vault.objective.brazier.BrazierBlessing;
import selnenor.vault.core.vault.objective.brazier.BrazierHeatTier;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

public class MonolithRenderer implements BlockEntityRenderer<MonolithTileEntity> {

    public static final double MODEL_TOP_BLOCKS = 0.75;
    private static final int VIEW_DISTANCE_BLOCKS = 128;

    private static final float FLAME_MIN_SCALE  = 0.18f;

    private static final ResourceLocation FIRE_SPRITE = VaultMod.id("block/monolith_campfire_fire");
    /**
     * Filled on first use by fireQuads() and then reused. Null means not yet built; an empty list
     * means the lit model has no quads with the fire sprite.
     */
    private List<BakedQuad> fireQuads;

    private static final int DESCRIPTION_RGB  = 0xBDBDBD;
    private static final int ACTION_RGB       = 0xEFEFEF;
    private static final int CONTESTED_RGB    = 0xFF5555;
    private static final int COLD_RGB         = 0x8FB8FF;
    private static final int PROGRESS_RGB     = 0xFFFFFF;

    public MonolithRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Draws in a fixed order: the block model every frame, the flame only while holding, then the
     * card. The card is skipped when the tile offers none or getLookTier is empty, and the tier it
     * yields shapes the card's middle line.
     */
    @Override
    public void m_6922_(@Nonnull MonolithTileEntity pBlockEntity, float pPartialTick, @Nonnull PoseStack pPoseStack,
            @Nonnull MultiBufferSource pBufferSource, int pPackedLight, int pPackedOverlay) {
        renderBrazierModel(pBlockEntity, pPoseStack, pBufferSource, VaultVisibility.liftVaultObjectiveLight(pBlockEntity.m_58904_(), pPackedLight));
        if (pBlockEntity.isHolding()) {
            renderGrowingFlame(pBlockEntity, pPartialTick, pPoseStack, pBufferSource);
        }
        if (!pBlockEntity.offersHoverCard()) {
            return;
        }
        pBlockEntity.getLookTier().ifPresent(tier -> BlockHoverText.drawCard(
                pPoseStack, pBufferSource, pBlockEntity.getHoverText(), HoverTextProfiles.BRAZIER,
                pBlockEntity.m_58899_(), MODEL_TOP_BLOCKS, pPartialTick, cardLines(pBlockEntity, tier, pPartialTick)));
    }

    private static List<BlockHoverText.Line> cardLines(
            MonolithTileEntity tile, BrazierHeatTier tier, float partialTick) {
        List<BlockHoverText.Line> lines = new ArrayList<>();
        tile.getBlessing().ifPresent(blessing -> addBlessingLines(lines, blessing));

        // While holding, the tile supplies its own hold length. Before lighting, it is worked out
        // from the active vault's heat, so the card can show the target in advance.
        double holdSeconds = tile.isHolding() ? tile.getHoldSeconds() : holdSecondsNow();
        // The tier name's colour pulses from the wall clock rather than partialTick, and it is
        // joined to grey text such as ", control the ring for 30 s".
        lines.add(BlockHoverText.Line.line(
                coloured(tier.displayName() + " brazier", tier.rgbAtShift(GuiMotion.pulse(System.currentTimeMillis(), 1200L)))
                        .m_7220_(coloured(", control the ring for " + formatSeconds(holdSeconds) + " s", DESCRIPTION_RGB))));
        lines.add(BlockHoverText.Line.line(actionLine(tile, holdSeconds, partialTick)));
        return lines;
    }

    /** Title row with the modifier icon, plus a description row when the blessing has a modifier. */
    private static void addBlessingLines(List<BlockHoverText.Line> lines, BrazierBlessing blessing) {
        // With no modifier the icon is null and the title falls back to PROGRESS_RGB. More than
        // one stack uses the plain description; otherwise the description is formatted for a
        // single stack.
        Optional<VaultModifier<?>> modifier = blessing.modifier();
        TextureAtlasRegion icon = modifier.flatMap(VaultModifier::getIcon)
                .map(textureId -> TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, textureId)).orElse(null);
        int blessingRgb = modifier.map(mod -> mod.getDisplayTextColor().m_131265_()).orElse(PROGRESS_RGB);

        lines.add(BlockHoverText.Line.title(coloured(blessing.cardTitle(), blessingRgb)).withIcon(icon));
        modifier.ifPresent(mod -> lines.add(BlockHoverText.Line.line(coloured(
                blessing.stacks() > 1 ? mod.getDisplayDescription() : mod.getDisplayDescriptionFormatted(1),
                DESCRIPTION_RGB))));
    }

    private static MutableComponent actionLine(MonolithTileEntity tile, double holdSeconds, float partialTick) {
        // Before lighting, Mob Power appears only when a blessing exists, with the config fraction
        // rounded to a percent, so 0.125 shows as 13%.
        if (!tile.isHolding()) {
            String lightText = tile.getBlessing().isPresent()
                    ? "Right click to light, Mob Power +" + Math.round(ModConfigs.MONOLITH.getMobHealthPerHeat() * 100.0) + "%"
                    : "Right click to light";
            return coloured(lightText, ACTION_RGB);
        }
        MutableComponent action;
        // Contested pauses only while the tile is inside; being outside takes precedence and shows
        // "Going cold".
        if (tile.isContested() && tile.isInside()) {
            action = coloured("Contested! Paused", CONTESTED_RGB);
        } else if (!tile.isInside()) {
            action = coloured("Going cold", COLD_RGB);
        } else {
            action = coloured("Control the ring", ACTION_RGB);
        }
        // The progress is appended after two spaces, e.g. "  12.3 / 30 s".
        return action.m_7220_(coloured("  " + String.format(Locale.ROOT, "%.1f", tile.getShownProgressSeconds(partialTick))
                + " / " + formatSeconds(holdSeconds) + " s", PROGRESS_RGB));
    }

    /** Hold duration for the vault's current heat, shown before anyone lights a brazier. */
    private static double holdSecondsNow() {
        // Returns 0.0 with no active client vault. A missing monolith objective counts as heat 0
        // and a missing level as 0 before the level's config is asked for the hold seconds.
        return ClientVaults.getActive().map(vault -> {
            int heat = MonolithObjective.findInVault(vault).map(MonolithObjective::getHeat).orElse(0);
            int level = vault.get(Vault.LEVEL).getOr(VaultLevel.VALUE, 0);
            return ModConfigs.MONOLITH.forLevel(level).holdSecondsAt(heat);
        }).orElse(0.0);
    }

    private static String formatSeconds(double seconds) {
        // Whole values drop the decimal, so 30.0 prints "30" and 12.5 prints "12.5". Locale.ROOT
        // keeps the decimal point a dot.
        return seconds == Math.rint(seconds) ? String.valueOf((int) seconds)
                : String.format(Locale.ROOT, "%.1f", seconds);
    }

    @Override
    public int m_142163_() {
        return VIEW_DISTANCE_BLOCKS;
    }

    private static void renderBrazierModel(MonolithTileEntity tile, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // Redraws the tile's own block state with white tint and no overlay, in the render type
        // chosen for that state.
        BlockState state = tile.m_58900_();
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        dispatcher.m_110937_().renderModel(
                pose.m_85850_(), buffer.m_6299_(ItemBlockRenderTypes.m_109284_(state, false)),
                state, dispatcher.m_110910_(state), 1f, 1f, 1f,
                light, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
    }

    private void renderGrowingFlame(MonolithTileEntity tile, float partialTick,
            PoseStack pose, MultiBufferSource buffer) {
        List<BakedQuad> quads = fireQuads();
        if (quads.isEmpty()) return;
        // Grows linearly with the progress share: 0 gives 0.18, 0.5 gives 0.18 + 0.82 × 0.5 =
        // 0.59, and 1 gives full height.
        float scale = FLAME_MIN_SCALE + (1f - FLAME_MIN_SCALE) * tile.getShownProgressShare(partialTick);
        VertexConsumer consumer = buffer.m_6299_(Sheets.m_110790_());
        // Only Y is scaled, so the flame stretches up from the block base. The calls on pose here
        // and after the loop keep that squash from reaching later drawing.
        pose.m_85836_();
        pose.m_85841_(1f, scale, 1f);
        PoseStack.Pose last = pose.m_85850_();
        for (BakedQuad quad : quads) {
            // A fixed packed light is used, so the flame ignores the block's light value.
            consumer.m_85987_(last, quad, 1f, 1f, 1f, 0xF000F0, OverlayTexture.f_118083_);
        }
        pose.m_85849_();
    }

    private List<BakedQuad> fireQuads() {
        // Collects the lit model's quads for all six faces plus the face-independent ones, then
        // keeps those whose sprite name equals FIRE_SPRITE. The result is stored even when empty,
        // so the search runs only once per renderer.
        if (fireQuads == null) {
            BlockState litState = ModBlocks.MONOLITH.m_49966_().m_61124_(MonolithBlock.STATE, MonolithBlock.State.LIT);
            BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(litState);
            List<BakedQuad> quads = new ArrayList<>();
            Random random = new Random();
            for (Direction direction : Direction.values()) {
                quads.addAll(model.getQuads(litState, direction, random, EmptyModelData.INSTANCE));
            }
            quads.addAll(model.getQuads(litState, null, random, EmptyModelData.INSTANCE));
            quads.removeIf(quad -> !FIRE_SPRITE.equals(quad.m_173410_().m_118413_()));
            fireQuads = quads;
        }
        return fireQuads;
    }

    private static MutableComponent coloured(String text, int rgb) {
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

}
