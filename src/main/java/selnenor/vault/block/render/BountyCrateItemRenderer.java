/*
 * Draws the bounty crate item by reading the crate kind stored on the stack and rendering the
 * model that BountyCrateBlockItem.getModelFor picks for it, with white as the colour.
 * findKindModels exposes the locations KindModels finds in the bounty_crate folder.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.block.item.BountyCrateBlockItem;
import selnenor.vault.item.render.core.KindModels;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class BountyCrateItemRenderer extends SpecialItemRenderer {

	public static final BountyCrateItemRenderer INSTANCE = new BountyCrateItemRenderer();

	/**
	 * Uses the same KindModels lookup as the vault stash item, but with the bounty_crate folder.
	 */
	public static List<ModelResourceLocation> findKindModels() {
		return KindModels.find("bounty_crate");
	}

	@Override
	public void m_108829_(
		@NotNull ItemStack stack,
		@NotNull ItemTransforms.TransformType transformType,
		@NotNull PoseStack matrices,
		@NotNull MultiBufferSource buffer,
		int light,
		int overlay
	) {
		// A stack with no stored kind passes null to getModelFor, which then picks the model for
		// that case.
		String kind = VaultCrateBlock.getBountyCrateKind(stack).orElse(null);
		this.renderModel(
			BountyCrateBlockItem.getModelFor(kind),
			0xFFFFFF,
			stack,
			transformType,
			matrices,
			buffer,
			light,
			overlay,
			null
		);
	}
}
