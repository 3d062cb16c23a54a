/*
 * Draws a companion relic with the numbered model stored on the stack, or, when that number is 0,
 * cycles through the configured count of models as client ticks pass, so an unset relic keeps
 * changing its look.
 */
package selnenor.vault.item.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CompanionRelicItem;
import selnenor.vault.item.render.core.SpecialItemRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class CompanionRelicItemRenderer extends SpecialItemRenderer {
	
	public static final CompanionRelicItemRenderer INSTANCE = new CompanionRelicItemRenderer();
	
	@Override
	public void m_108829_(@NotNull ItemStack stack, @NotNull ItemTransforms.TransformType transformType, @NotNull PoseStack matrices, @NotNull MultiBufferSource buffer, int light, int overlay) {
		int model = CompanionRelicItem.getModel(stack);
		
		if(model == 0) {
			int maxModels = ModConfigs.COMPANION_RELICS.getMaxModels();
			
			long tick = ClientScheduler.INSTANCE.getTick();
			// The tick is divided by 60 before the modulo, so each model stays up for 60 ticks: at
			// tick 150 with 4 models, 150 / 60 = 2, 2 % 4 = 2, and adding 1 gives model 3, which
			// keeps 0 out of the cycle.
			model = (int)(tick / 60L) % maxModels + 1;
			ModelResourceLocation shape = new ModelResourceLocation("the_vault:companion_relics/%d#inventory".formatted(model));
			renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
			return;
		}
		ModelResourceLocation shape = new ModelResourceLocation("the_vault:companion_relics/%d#inventory".formatted(model));
		renderModel(shape, 0xFFFFFF, stack, transformType, matrices, buffer, light, overlay, null);
	}
	
}
