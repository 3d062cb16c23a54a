package selnenor.vault.client.gui.screen.block.crystal;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * What the workbench screen needs from a craft view.
 */
interface CrystalWorkbenchCraftView {

	/**
	 * now is the frame time the view animates against.
	 */
	void draw(long now);

	/** Restarts the view's enter animation. */
	void restartEnter();

	/** The items the materials dock shows. */
	List<ItemStack> dockInputs();

	CanvasMaterialsDock.Needs hoveredNeeds();

	boolean renderTooltip(PoseStack poseStack, int mouseX, int mouseY);
}
