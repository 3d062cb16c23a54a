/*
 * Gives the player inventory screen a layout style chosen for each player. At construction the
 * player's InventoryLayoutStyle is applied to the menu, and non-compact styles also set f_97727_
 * to 184 and f_97728_ to 102. In renderBg, a non-compact style draws the vault background and
 * cancels the vanilla drawing. A compact style keeps the vanilla background and then adds
 * equipment slot frames on top. The recipe button is moved after init and again after every mouse
 * click.
 */
package selnenor.vault.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.VaultInventoryScreenLayout;
import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.container.VaultInventoryLayout;

import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public abstract class MixinInventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
   /**
    * These two shadowed floats are passed straight to renderBackground together with the screen
    * position.
    */
   @Shadow
   private float f_98831_;
   @Shadow
   private float f_98832_;

   /**
    * Needed only so the class compiles against its superclass. Mixin does not merge constructors
    * of a mixin class into the target.
    */
   private MixinInventoryScreen(InventoryMenu menu, Inventory playerInventory, Component title) {
      super(menu, playerInventory, title);
   }

   @Inject(
      method = {"<init>"},
      at = {@At("TAIL")}
   )
   private void useVaultInventorySize(Player player, CallbackInfo ci) {
      // The style is read once here, while renderBg looks it up again every frame. Both lookups
      // must agree, or the background will not match the menu that was laid out.
      InventoryLayoutStyle style = VaultInventoryLayout.getStyle(player);
      VaultInventoryLayout.applyStyleToInventoryMenu(this.f_97732_, style);
      if (!style.isCompact()) {
         this.f_97727_ = 184;
         this.f_97728_ = 102;
      }
   }

   @Inject(
      method = {"renderBg"},
      at = {@At("HEAD")},
      cancellable = true
   )
   private void renderVaultInventoryBackground(PoseStack poseStack, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
      // If the client or its player is null, neither custom path runs and vanilla draws the
      // background.
      if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
         if (!VaultInventoryLayout.getStyle(this.f_96541_.f_91074_).isCompact()) {
            VaultInventoryScreenLayout.renderBackground(
               poseStack, this.f_97735_, this.f_97736_, this.f_98831_, this.f_98832_, this.f_96541_.f_91074_
            );
            // Cancelling at HEAD skips the whole vanilla background. Because the method returns
            // early, the TAIL hook below does not run for this call either.
            ci.cancel();
         }
      }
   }

   @Inject(
      method = {"renderBg"},
      at = {@At("TAIL")}
   )
   private void renderCompactEquipmentSlotFrames(PoseStack poseStack, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
      if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
         // Runs at TAIL, so the frames are drawn over the vanilla background.
         if (VaultInventoryLayout.getStyle(this.f_96541_.f_91074_).isCompact()) {
            VaultInventoryScreenLayout.drawCompactEquipmentSlotFrames(poseStack, this.f_97735_, this.f_97736_);
         }
      }
   }

   @Inject(
      method = {"init"},
      at = {@At("TAIL")}
   )
   private void moveRecipeButtonAfterInit(CallbackInfo ci) {
      VaultInventoryScreenLayout.moveRecipeButton(this);
   }

   @Inject(
      method = {"mouseClicked"},
      at = {@At("RETURN")}
   )
   private void moveRecipeButtonAfterClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
      // RETURN covers every exit of mouseClicked, so the button is moved again whether or not the
      // click was handled.
      VaultInventoryScreenLayout.moveRecipeButton(this);
   }
}
