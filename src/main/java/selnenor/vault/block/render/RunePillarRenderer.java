package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.client.gui.helper.FontHelper;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Boss Rune Altar renderer: a slow-turning model of the boss to be fought above the altar, plus a
 * small hover panel whose readout depends on the altar state:
 * <ul>
 *   <li>IDLE: "Rune Altar", the party's live Fury hoard vs. the required minimum (green once
 *       enough, red otherwise), then a right-click-to-prime prompt, or a "Not enough runes"
 *       warning while that warning is flashing.</li>
 *   <li>PRIMED: a right-click-again-to-lock prompt and a hint on what locking does.</li>
 *   <li>LOCKED: "Room locked", then a right-click-to-open prompt.</li>
 * </ul>
 */
public class RunePillarRenderer implements BlockEntityRenderer<BossRunePillarTileEntity> {

    /** Height above the pillar base of the hover panel. */
    private static final double HOVER_TEXT_HEIGHT = 3.0;

    /** Height above the pillar base the boss stands on; its feet must land here. */
    private static final double BOSS_MODEL_FLOOR = 1.25;

    /** Target height (blocks) of the boss model whatever its real size. */
    private static final float BOSS_MODEL_HEIGHT = 0.8F;

    /** Real time for one full turn of the boss model. */
    private static final double BOSS_MODEL_TURN_MS = 10_000.0;

    /**
     * Each text line is 11 font units apart, and at 0.025 scale that is 0.275 blocks.
     */
    private static final float HOVER_TEXT_SCALE = 0.025F;
    private static final float HOVER_TEXT_LINE_HEIGHT = 11.0F;
    /** At or below this alpha the panel is not drawn. */
    private static final float MIN_VISIBLE_ALPHA = 0.02F;

    /** Affordability colours of the cost line. */
    private static final int ENOUGH_RGB = 0x55FF55;
    private static final int NOT_ENOUGH_RGB = 0xFF5555;
    /** Quiet grey of the action prompt. */
    private static final int HINT_RGB = 0xAAAAAA;
    private static final int WHITE_RGB = 0xFFFFFF;

    /**
     * One model entity per boss type, kept across frames and replaced when the tile's level no
     * longer matches.
     */
    private final Map<ResourceLocation, Entity> bossModels = new HashMap<>();

    public RunePillarRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(@Nonnull BossRunePillarTileEntity tile, float partialTicks,
                       @Nonnull PoseStack poseStack, @Nonnull MultiBufferSource buffer,
                       int combinedLight, int combinedOverlay) {
        // The boss model is drawn even when the hover panel is faded out.
        renderBossModel(tile, partialTicks, poseStack, buffer, combinedLight);

        // While the not-enough-runes warning flashes, the panel is shown at full alpha.
        float alpha = tile.isFlashingNotEnoughRunes() ? 1.0F : tile.getHoverTextAlpha(partialTicks);
        // A panel faded to nearly nothing is skipped entirely rather than drawn invisibly.
        if (alpha <= MIN_VISIBLE_ALPHA) {
            return;
        }

        List<Component> lines = hoverLines(tile);

        Font font = Minecraft.m_91087_().f_91062_;
        // Text colour faded by the panel alpha.
        int baseColor = FontHelper.fadedTextColor(alpha);

        poseStack.m_85836_();
        GreedMatrixRenderer.turnTextToCamera(poseStack, HOVER_TEXT_HEIGHT, HOVER_TEXT_SCALE);
        for (int i = 0; i < lines.size(); i++) {
            // Line i is drawn i line-heights below the first, so the title stays on top.
            GreedMatrixRenderer.drawCenteredLine(font, poseStack, buffer, lines.get(i),
                    (float) i * HOVER_TEXT_LINE_HEIGHT, baseColor);
        }
        poseStack.m_85849_();
    }

    /**
     * Slowly turning model of the boss to be fought, sized to a fixed on-altar height whatever the
     * entity's real size.
     */
    private void renderBossModel(BossRunePillarTileEntity tile, float partialTicks,
                                 PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        Entity entity = bossModel(tile);
        // A non-living or zero-height entity is skipped, which also keeps the division below from
        // using a zero height.
        if (!(entity instanceof LivingEntity living) || living.m_20206_() <= 0.0F) {
            return;
        }

        // A 2-block-tall boss gets scale 0.4, so its model is 0.8 blocks tall.
        float scale = BOSS_MODEL_HEIGHT / living.m_20206_();
        // The angle follows the wall clock, not game ticks: 2500 ms into a 10000 ms cycle gives 90
        // degrees.
        float angle = (float) (System.currentTimeMillis() % (long) BOSS_MODEL_TURN_MS
                / BOSS_MODEL_TURN_MS * 360.0);

        poseStack.m_85836_();
        poseStack.m_85837_(0.5, BOSS_MODEL_FLOOR, 0.5);
        // Rotation comes before scaling, so the model turns about the pillar's centre and its feet
        // stay at the floor height.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(angle));
        poseStack.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91290_().m_114382_(living)
                .m_7392_(living, 0.0F, partialTicks, poseStack, buffer, combinedLight);
        poseStack.m_85849_();
    }

    /**
     * The cached model entity for the tile's boss type, rebuilt when the level changes.
     * Null when there is no level or the type cannot be created.
     */
    @Nullable
    private Entity bossModel(BossRunePillarTileEntity tile) {
        Level level = tile.m_58904_();
        if (level == null) {
            return null;
        }
        ResourceLocation type = tile.getFightBossType();
        Entity cached = bossModels.get(type);
        // A cached entity from another level is dropped and rebuilt, comparing the level by
        // reference.
        if (cached != null && cached.f_19853_ == level) {
            return cached;
        }
        EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(type);
        // A type missing from the registry and a type that cannot be created are handled the same
        // way.
        Entity created = entityType == null ? null : entityType.m_20615_(level);
        if (created == null) {
            bossModels.remove(type); // unknown type or not creatable: try again next frame
            return null;
        }
        bossModels.put(type, created);
        return created;
    }

    /**
     * The hover panel's lines for the altar's current state.
     */
    private static List<Component> hoverLines(BossRunePillarTileEntity tile) {
        List<Component> lines = new ArrayList<>();
        int minimum = tile.getFuryMinimum();
        // A state not listed here gives an empty list, and then the panel draws no lines.
        switch (tile.getAltarState()) {
            case IDLE -> {
                int fury = hoardFury();
                lines.add(ShimmerText.shimmer("Rune Altar", 16562691, 16775392));
                // Live Fury vs the cost: green once enough, red otherwise.
                lines.add(coloured(fury + " / " + minimum + " Fury",
                        fury >= minimum ? ENOUGH_RGB : NOT_ENOUGH_RGB));
                // The warning replaces the prime prompt, so the IDLE panel always has three lines.
                if (tile.isFlashingNotEnoughRunes()) {
                    lines.add(coloured("Not enough runes", NOT_ENOUGH_RGB));
                } else {
                    lines.add(coloured("Right click to prime", HINT_RGB));
                }
            }
            case PRIMED -> {
                lines.add(ShimmerText.shimmer("Primed", 16562691, 16775392));
                lines.add(coloured("Right click again to lock the room", WHITE_RGB));
                lines.add(coloured("Pulls your party in, stops the timer", HINT_RGB));
            }
            case LOCKED -> {
                lines.add(ShimmerText.shimmer("Room locked", 16562691, 16775392));
                lines.add(coloured("Right click to open the altar", WHITE_RGB));
            }
        }
        return lines;
    }

    /** Single-colour text line. */
    private static Component coloured(String text, int rgb) {
        return new TextComponent(text).m_130938_(style -> style.m_131148_(TextColor.m_131266_(rgb)));
    }

    /** The party's combined live hoard Fury, summed over the active vault's rune boss objectives; 0 without an active vault. */
    private static int hoardFury() {
        // With several rune boss objectives their Fury values are added together.
        return ClientVaults.getActive()
                .map(vault -> vault.get(Vault.OBJECTIVES)
                        .getAll(RuneBossObjective.class).stream()
                        .mapToInt(objective -> objective.getHoard().fury(ModConfigs.RUNE_BOSS))
                        .sum())
                .orElse(0);
    }
}
