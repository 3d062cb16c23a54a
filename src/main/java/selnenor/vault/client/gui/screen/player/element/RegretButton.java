/*
 * Draws a danger-tinted button whose face shows the word "Regret", a vault-gold item icon and an
 * "x" count, laid out as one horizontally centred row. The layout is recomputed from font widths
 * on every render, so only the constructor's offsets and amount are kept.
 */
package selnenor.vault.client.gui.screen.player.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtonMotion;
import selnenor.vault.client.gui.button.VaultButtonState;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.button.VaultButtonWidget;
import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.util.ItemRenderHelper;
import selnenor.vault.init.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class RegretButton extends VaultButtonWidget {
   private final int regretAmount;
   private final Button.OnPress onPress;
   /**
    * offsetX is added to startX but subtracted again for both labels, so it moves only the item
    * icon.
    */
   private final int offsetX;
   private final int offsetY;

   public RegretButton(
      int x, int y, int width, int height, int offsetX, int offsetY, int regretAmount, Button.OnPress onPress, VaultButtonMotion motion
   ) {
      super(x, y, width, height, TextComponent.f_131282_, onPress, f_93716_, VaultButtonTint.DANGER, motion);
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.regretAmount = regretAmount;
      this.onPress = onPress;
   }

   @Override
   public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      if (this.f_93624_) {
         // f_93622_ is true only while the mouse lies inside the rectangle from (f_93620_,
         // f_93621_) spanning f_93618_ by f_93619_.
         this.f_93622_ = mouseX >= this.f_93620_ && mouseY >= this.f_93621_ && mouseX < this.f_93620_ + this.f_93618_ && mouseY < this.f_93621_ + this.f_93619_;
         Minecraft minecraft = Minecraft.m_91087_();
         Font font = minecraft.f_91062_;
         VaultButtonState state = this.drawBase(poseStack);
         // (f_93619_ - 8) / 2 centres an 8-pixel band in the button height.
         int y = this.f_93621_ + (this.f_93619_ - 8) / 2 + this.labelOffsetY();
         int regretLabelWidth = font.m_92895_("Regret");
         int amountLabelWidth = font.m_92895_("x" + this.regretAmount);
         int itemSize = 16;
         int gap = 4;
         int totalWidth = regretLabelWidth + gap + itemSize + gap + amountLabelWidth;
         // With labels 34 and 12 wide, totalWidth is 34+4+16+4+12 = 70, so in a 100-wide button
         // the row starts 15 in.
         int startX = this.f_93620_ + this.offsetX + (this.f_93618_ - totalWidth) / 2;
         int textRgb = VaultButtons.labelRgb(state);
         // f_93625_ scaled to 0–255 fills the top byte above the RGB colour.
         font.m_92883_(poseStack, "Regret", startX - this.offsetX, y, textRgb | Mth.m_14167_(this.f_93625_ * 255.0F) << 24);
         // The stack count is clamped to 1–64, e.g. 0 becomes 1 and 100 becomes 64, while the
         // label keeps the true amount.
         ItemStack stack = new ItemStack(ModBlocks.VAULT_GOLD, Math.max(1, Math.min(this.regretAmount, 64)));
         int itemX = startX + regretLabelWidth + gap;
         // Anchored at itemX + 12, then shifted by -8 on both axes.
         ItemRenderHelper.renderGuiItem(stack, itemX + 12, this.f_93621_ + this.offsetY + this.f_93619_ / 2 + 4, matrix -> matrix.m_85837_(-8.0, -8.0, 0.0));
         int amountX = itemX + itemSize + gap;
         font.m_92883_(poseStack, "x" + this.regretAmount, amountX - this.offsetX, y, textRgb | Mth.m_14167_(this.f_93625_ * 255.0F) << 24);
      }
   }
}
