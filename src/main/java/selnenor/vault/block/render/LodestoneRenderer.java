/*
 * Draws the lodestone's hover card while a vault is active on the client and the local player has
 * not finished its lodestone objective. The card's two lines depend on whether the vault's elixir
 * is filled. If it is not, a purple "Lodestone" title sits over a grey hint. If it is, a
 * shimmering title sits over a lilac prompt to finish. Layout, triggering and fading are left to
 * BlockHoverText with the LODESTONE profile, using the stone's own hover-text state.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.LodestoneTileEntity;
import selnenor.vault.client.gui.helper.ShimmerText;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.LodestoneObjective;

import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

public class LodestoneRenderer implements BlockEntityRenderer<LodestoneTileEntity> {
    /** Model is 1 block tall: the label basis sits just above it. */
    public static final double MODEL_TOP_BLOCKS = 1.0;

    /** Purple title when the stone is only sitting there. */
    private static final int TITLE_RGB = 0xC422EC;

    /** Violet base the "elixir full" shimmer breathes around when ready. */
    private static final int READY_BASE_RGB = 0xD45CFF;

    /** And the light it breathes toward: a white-lilac. */
    private static final int READY_BRIGHT_RGB = 0xF6E0FF;

    /** The hint's quiet grey. */
    private static final int HINT_RGB = 0xBDBDBD;

    public LodestoneRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(@Nonnull LodestoneTileEntity lodestone, float partialTick, @Nonnull PoseStack poseStack, @Nonnull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A consumed stone shows no card at all.
        if (lodestone.isConsumed()) {
            return;
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Vault vault = ClientVaults.getActive().orElse(null);
        // Without a local player or an active client vault there is no objective to check, so
        // nothing is drawn.
        if (player == null || vault == null) {
            return;
        }

        // Only players who have not finished the objective see the card.
        LodestoneObjective objective = LodestoneObjective.find(vault).orElse(null);
        // Finishing is checked per player by UUID, so other players in the same vault still see
        // the card.
        if (objective == null || objective.hasFinished(player.m_142081_())) {
            return;
        }

        // This single flag picks both the title and the hint, so the two lines always match.
        boolean ready = LodestoneObjective.isElixirFilled(vault);
        Component title = ready
                ? ShimmerText.shimmer("Elixir full!", LodestoneRenderer.READY_BASE_RGB, LodestoneRenderer.READY_BRIGHT_RGB)
                : new TextComponent("Lodestone").m_130938_(style -> style.m_178520_(LodestoneRenderer.TITLE_RGB));

        Component hint = ready
                ? new TextComponent("Right click to finish the vault").m_130938_(style -> style.m_178520_(LodestoneRenderer.READY_BRIGHT_RGB))
                : new TextComponent("Fill the Elixir bar first").m_130938_(style -> style.m_178520_(LodestoneRenderer.HINT_RGB));

        // The hover-text state comes from the tile entity, so each stone passes its own and not a
        // shared one.
        BlockHoverText.drawCard(
                poseStack,
                bufferSource,
                lodestone.getHoverText(),
                HoverTextProfiles.LODESTONE,
                lodestone.m_58899_(),
                LodestoneRenderer.MODEL_TOP_BLOCKS,
                partialTick,
                List.of(BlockHoverText.Line.title(title), BlockHoverText.Line.hint(hint))
        );
    }
}
