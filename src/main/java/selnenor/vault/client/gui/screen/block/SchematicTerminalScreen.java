/*
 * Edits where and how a schematic terminal places its loaded structure, and asks the server to
 * build it. The settings are three offsets, a rotation, two mirror flags, an anchor mode and a
 * preview flag. They live in screen fields and are seeded from the block entity when the screen
 * opens. Every change sends the full set to the server through syncStateToServer. setupUI lays out
 * a left column for rotation and offsets, a right column of toggles, and a Reset/Build row under
 * both. Build is enabled only while canPlace holds; it sends a place message and then closes the
 * screen.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.SchematicTerminalBlockEntity;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.SchematicTerminalContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.OverworldInscriptionItem;
import selnenor.vault.network.message.SchematicTerminalPlaceMessage;
import selnenor.vault.network.message.SchematicTerminalUpdateMessage;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class SchematicTerminalScreen extends AbstractElementContainerScreen<SchematicTerminalContainer> {
   private static final int WIDGET_WIDTH = 150;
   private static final int WIDGET_HEIGHT = 18;
   private static final int PADDING = 4;
   /**
    * These are the limits of the span the offset sliders cover, 128 wide. normalizeOffset and
    * denormalizeOffset use the same -64 and 128 as literals.
    */
   private static final int OFFSET_MIN = -64;
   private static final int OFFSET_MAX = 64;
   private static final int GUI_WIDTH = 340;
   private static final int GUI_HEIGHT = 220;
   private static final int INV_X = 89;
   private static final int INV_Y = 142;
   private static final int INV_BORDER_PADDING = 7;
   /**
    * The screen's own copy of the terminal settings. The widgets show these fields and the
    * messages send them, not the block entity.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   private int offsetZ = 0;
   /**
    * Kept in 0..3, one quarter turn per step, by cycleRotation.
    */
   private int rotationIndex = 0;
   private boolean mirrorX = false;
   private boolean mirrorZ = false;
   private boolean centerMode = true;
   private boolean showBounds = true;

   public SchematicTerminalScreen(SchematicTerminalContainer container, Inventory inventory, Component title) {
      super(container, inventory, title, ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);
      this.setGuiSize(Spatials.size(340, 220));
      // State is loaded before setupUI, so the widgets start from the terminal's saved settings
      // rather than the field defaults.
      this.loadStateFromBlockEntity();
      this.setupUI();
   }

   private void loadStateFromBlockEntity() {
      SchematicTerminalBlockEntity blockEntity = this.f_97732_.getBlockEntity();
      // If no block entity is found, the defaults stay: zero offsets, no rotation, no mirroring,
      // CENTER anchor, preview on.
      if (blockEntity == null) {
         return;
      }
      this.offsetX = blockEntity.getOffsetX();
      this.offsetY = blockEntity.getOffsetY();
      this.offsetZ = blockEntity.getOffsetZ();
      this.rotationIndex = blockEntity.getRotationIndex();
      this.mirrorX = blockEntity.isMirrorX();
      this.mirrorZ = blockEntity.isMirrorZ();
      this.centerMode = blockEntity.isCenterMode();
      this.showBounds = blockEntity.isShowBounds();
   }

   private void setupUI() {
      // The player inventory panel is a 176 by 112 window placed at (82, 113) behind the slots.
      int invX = 82;
      int invY = 113;
      int invWidth = 176;
      int invHeight = 112;
      this.addElement(
         new NineSliceElement(Spatials.positionXY(invX, invY).size(invWidth, invHeight), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
            .layout(this.translateWorldSpatial())
      );
      this.addElement(
         new SlotsElement(Spatials.zero(), this.f_97732_.f_38839_).layout(this.translateWorldSpatial())
      );
      // The columns start at x 12 and x 174. Each widget moves its column's y down by
      // WIDGET_HEIGHT + PADDING, which is 22 pixels.
      int leftX = 12;
      int rightX = 174;
      int leftY = 4;
      int rightY = 4;
      this.addElement(
         new ToggleButtonElement(Spatials.positionXY(leftX, leftY).size(WIDGET_WIDTH, WIDGET_HEIGHT), new TextComponent("Rotation"), this::rotationLabel, this::cycleRotation)
            .tooltip(() -> new TextComponent("Rotate the structure placement"))
            .layout(this.translateWorldSpatial())
      );
      leftY += WIDGET_HEIGHT + PADDING;
      // Sliders work on 0..1. They read the offset through normalizeOffset and write it back
      // through denormalizeOffset.
      this.addElement(
         new SliderElement(
               Spatials.positionXY(leftX, leftY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               () -> new TextComponent("Offset X: " + this.offsetX),
               () -> this.normalizeOffset(this.offsetX),
               value -> {
                  // Every slider change sends the complete setting set to the server, not just the
                  // axis that changed.
                  this.offsetX = this.denormalizeOffset(value);
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Horizontal offset (East/West)"))
            .layout(this.translateWorldSpatial())
            .hidePercentage(true)
      );
      leftY += WIDGET_HEIGHT + PADDING;
      this.addElement(
         new SliderElement(
               Spatials.positionXY(leftX, leftY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               () -> new TextComponent("Offset Y: " + this.offsetY),
               () -> this.normalizeOffset(this.offsetY),
               value -> {
                  this.offsetY = this.denormalizeOffset(value);
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Vertical offset (Up/Down)"))
            .layout(this.translateWorldSpatial())
            .hidePercentage(true)
      );
      leftY += WIDGET_HEIGHT + PADDING;
      this.addElement(
         new SliderElement(
               Spatials.positionXY(leftX, leftY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               () -> new TextComponent("Offset Z: " + this.offsetZ),
               () -> this.normalizeOffset(this.offsetZ),
               value -> {
                  this.offsetZ = this.denormalizeOffset(value);
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Horizontal offset (North/South)"))
            .layout(this.translateWorldSpatial())
            .hidePercentage(true)
      );
      this.addElement(
         new ToggleButtonElement(
               Spatials.positionXY(rightX, rightY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               new TextComponent("Anchor"),
               () -> this.centerMode ? "CENTER" : "CORNER",
               () -> {
                  // Each toggle flips its flag and syncs right away. Its label supplier reads the
                  // flag live, so the text follows the click.
                  this.centerMode = !this.centerMode;
                  this.syncStateToServer();
               }
            )
            .tooltip(
               Tooltips.multi(
                  () -> List.of(
                     new TextComponent("CENTER: Structure is centered on the terminal"),
                     new TextComponent("CORNER: Structure uses terminal as the corner block")
                  )
               )
            )
            .layout(this.translateWorldSpatial())
      );
      rightY += WIDGET_HEIGHT + PADDING;
      this.addElement(
         new ToggleButtonElement(
               Spatials.positionXY(rightX, rightY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               new TextComponent("Flip"),
               () -> this.mirrorX ? "ON" : "OFF",
               () -> {
                  this.mirrorX = !this.mirrorX;
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Flip the structure on the X axis"))
            .layout(this.translateWorldSpatial())
      );
      rightY += WIDGET_HEIGHT + PADDING;
      this.addElement(
         new ToggleButtonElement(
               Spatials.positionXY(rightX, rightY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               new TextComponent("Mirror"),
               () -> this.mirrorZ ? "ON" : "OFF",
               () -> {
                  this.mirrorZ = !this.mirrorZ;
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Mirror the structure on the Z axis"))
            .layout(this.translateWorldSpatial())
      );
      rightY += WIDGET_HEIGHT + PADDING;
      this.addElement(
         new ToggleButtonElement(
               Spatials.positionXY(rightX, rightY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               new TextComponent("Preview"),
               () -> this.showBounds ? "ON" : "OFF",
               () -> {
                  this.showBounds = !this.showBounds;
                  this.syncStateToServer();
               }
            )
            .tooltip(() -> new TextComponent("Show/hide the structure preview"))
            .layout(this.translateWorldSpatial())
      );
      // Both columns end at y 70: the left after three steps of 22 from 4, and the right the same.
      // So bottomY = 70 + 18 + 4 = 92.
      int bottomY = Math.max(leftY, rightY) + WIDGET_HEIGHT + PADDING;
      this.addElement(
         new NineSliceButtonElement(Spatials.positionXY(leftX, bottomY).size(WIDGET_WIDTH, WIDGET_HEIGHT), ScreenTextures.BUTTON_EMPTY_TEXTURES, this::resetSettings)
            .tint(VaultButtonTint.DANGER)
            .label(() -> new TextComponent("Reset"), LabelTextStyle.shadowFromTextColor().center())
            .layout(this.translateWorldSpatial())
      );
      // The returned element is kept so its disabled state and tooltip can be set after it is
      // added.
      NineSliceButtonElement<?> buildButton = this.addElement(
         new NineSliceButtonElement(
               Spatials.positionXY(rightX, bottomY).size(WIDGET_WIDTH, WIDGET_HEIGHT),
               ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES,
               this::attemptPlace
            )
            .label(() -> new TextComponent("Build"), LabelTextStyle.shadowFromTextColor().center())
            .layout(this.translateWorldSpatial())
      );
      // The disabled state is given as a supplier, so canPlace is evaluated again instead of being
      // fixed when the button is built.
      buildButton.setDisabled(() -> !this.canPlace());
      // The callback returns true when it drew a tooltip and false when there is nothing to show.
      buildButton.tooltip((tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
         ItemStack stack = this.f_97732_.getSchematicStack();
         // When m_41619_ is true for the schematic stack, the tooltip only says that no schematic
         // is loaded.
         if (stack.m_41619_()) {
            tooltipRenderer.renderTooltip(
               poseStack, new TextComponent("No schematic loaded").m_130940_(ChatFormatting.RED), mouseX, mouseY, TooltipDirection.RIGHT
            );
            return true;
         } else {
            List<ItemStack> cost = OverworldInscriptionItem.getPlacementCost(stack);
            // A schematic with no placement cost shows no tooltip.
            if (cost.isEmpty()) {
               return false;
            } else {
               // With no client player, the whole cost counts as missing, so every line is shown
               // red.
               List<ItemStack> missing = Minecraft.m_91087_().f_91074_ == null
                  ? cost
                  : InventoryUtil.getMissingInputs(cost, Minecraft.m_91087_().f_91074_.m_150109_());
               if (!missing.isEmpty()) {
                  List<Component> tooltip = new ArrayList<>();
                  tooltip.add(new TextComponent("Missing ingredients:").m_130940_(ChatFormatting.RED));

                  for (ItemStack costStack : cost) {
                     // A cost line is red if m_150942_ pairs it with any missing stack, and green
                     // otherwise. For example, with a cost of 4 A and 2 B where only B is missing,
                     // the tooltip lists "4x A" in green and "2x B" in red.
                     ChatFormatting color = missing.stream().anyMatch(missingStack -> ItemStack.m_150942_(missingStack, costStack))
                        ? ChatFormatting.RED
                        : ChatFormatting.GREEN;
                     tooltip.add(
                        new TextComponent(costStack.m_41613_() + "x ").m_7220_(costStack.m_41786_().m_6881_()).m_130940_(color)
                     );
                  }

                  tooltipRenderer.renderComponentTooltip(poseStack, tooltip, mouseX, mouseY, TooltipDirection.RIGHT);
                  return true;
               }
               // When nothing is missing, no tooltip is drawn.
               return false;
            }
         }
      });
   }

   /**
    * Maps -64..64 onto 0..1. For example, 0 becomes 64 / 128 = 0.5, and 32 becomes 96 / 128 =
    * 0.75.
    */
   private float normalizeOffset(int value) {
      return (value - -64) / 128.0F;
   }

   /**
    * Reverses normalizeOffset and rounds to the nearest int. For example, 0.75 gives -64 + 96 =
    * 32, and 0.5 gives 0.
    */
   private int denormalizeOffset(float normalized) {
      return Math.round(-64.0F + normalized * 128.0F);
   }

   private String rotationLabel() {
      // Any index outside 1..3, including 0, is shown as "0".
      return switch (this.rotationIndex) {
         case 1 -> "90";
         case 2 -> "180";
         case 3 -> "270";
         default -> "0";
      };
   }

   private void cycleRotation() {
      // Wraps 3 back to 0, so four clicks return to the starting rotation.
      this.rotationIndex = (this.rotationIndex + 1) % 4;
      this.syncStateToServer();
   }

   private void resetSettings() {
      this.offsetX = 0;
      this.offsetY = 0;
      this.offsetZ = 0;
      this.rotationIndex = 0;
      this.mirrorX = false;
      this.mirrorZ = false;
      this.centerMode = true;
      this.showBounds = true;
      this.syncStateToServer();
      // After a reset the elements are removed and built again through setupUI.
      this.removeAllElements();
      this.setupUI();
   }

   /**
    * Build needs four things: a structure id, a schematic stack for which m_41619_ is false, a
    * client player, and a placement cost that is empty or has nothing missing.
    */
   private boolean canPlace() {
      if (this.f_97732_.getStructureId() == null) {
         return false;
      } else {
         ItemStack stack = this.f_97732_.getSchematicStack();
         if (!stack.m_41619_() && Minecraft.m_91087_().f_91074_ != null) {
            List<ItemStack> cost = OverworldInscriptionItem.getPlacementCost(stack);
            if (cost.isEmpty()) {
               return true;
            } else {
               List<ItemStack> missing = InventoryUtil.getMissingInputs(cost, Minecraft.m_91087_().f_91074_.m_150109_());
               return missing.isEmpty();
            }
         } else {
            return false;
         }
      }
   }

   private void attemptPlace() {
      // canPlace is checked again here, so a click only sends a place request while placement is
      // currently possible.
      if (this.canPlace()) {
         // The place message carries every setting except showBounds.
         ModNetwork.CHANNEL
            .sendToServer(
               new SchematicTerminalPlaceMessage(
                  this.f_97732_.getBlockPos(),
                  this.offsetX,
                  this.offsetY,
                  this.offsetZ,
                  this.rotationIndex,
                  this.mirrorX,
                  this.mirrorZ,
                  this.centerMode
               )
            );
         // The screen is closed through m_7379_ only after a place request has been sent.
         this.m_7379_();
      }
   }

   private void syncStateToServer() {
      // The update sends the whole setting set, including showBounds, so the server's copy matches
      // the screen after any single change.
      ModNetwork.CHANNEL
         .sendToServer(
            new SchematicTerminalUpdateMessage(
               this.f_97732_.getBlockPos(),
               this.offsetX,
               this.offsetY,
               this.offsetZ,
               this.rotationIndex,
               this.mirrorX,
               this.mirrorZ,
               this.centerMode,
               this.showBounds
            )
         );
   }

   @Override
   public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
      // m_7333_ runs before the parent render, so what it draws lies beneath the elements.
      this.m_7333_(poseStack);
      super.m_6305_(poseStack, mouseX, mouseY, partialTick);
   }

   @Override
   protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
   }

   public boolean m_7043_() {
      return false;
   }
}
