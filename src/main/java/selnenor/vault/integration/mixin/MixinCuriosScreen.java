/*
 * Patches the Curios inventory screen so it follows the Vault inventory layout style and draws the
 * Vault side panel. The constructor hook sets f_97727_ to 184 for the non-compact style, and the
 * title and background overwrites choose positions by isCompact. The panel is read from f_97732_
 * through VaultCuriosPanel.Holder and drawn as one strip per column, stepping left from an inner
 * edge, with the scroll track and knob beside the outermost column, the same spot inScrollBar
 * hit-tests. Wheel scrolling clamps the shared static currentScroll into 0..1, hands it to
 * f_97732_.scrollTo and then calls updateRenderButtons.
 */
package selnenor.vault.integration.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.VaultInventoryScreenLayout;
import selnenor.vault.container.InventoryLayoutStyle;
import selnenor.vault.container.VaultCuriosPanel;
import selnenor.vault.container.VaultInventoryLayout;

import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.At.Shift;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.client.gui.CuriosScreen;
import top.theillusivec4.curios.common.inventory.CosmeticCurioSlot;
import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

@Mixin(
    value = CuriosScreen.class,
    remap = false
)
public abstract class MixinCuriosScreen extends AbstractContainerScreen<CuriosContainer> {
    @Unique
    private static final int TEXT_COLOR = 4210752;
    @Unique
    private static final int PLAYER_MODEL_X = 51;
    @Unique
    private static final int PLAYER_MODEL_FEET_Y = 75;
    @Unique
    private static final int PLAYER_MODEL_SCALE = 30;
    @Unique
    private static final int PLAYER_MODEL_EYE_OFFSET = 50;
    @Unique
    private static final int PANEL_TOP = 4;
    @Unique
    private static final int PANEL_BORDER = 7;
    @Unique
    private static final int PANEL_X = -26;
    @Unique
    private static final int PANEL_WIDTH = 27;
    @Unique
    private static final int COSMETIC_PANEL_X = -45;
    @Unique
    private static final int COSMETIC_PANEL_WIDTH = 46;
    @Unique
    private static final int COSMETIC_PANEL_TEXTURE_X = 92;
    @Unique
    private static final int PANEL_BOTTOM_TEXTURE_Y = 151;
    @Unique
    private static final int COLUMN_STEP = 20;
    @Unique
    private static final int COSMETIC_COLUMN_STEP = 39;
    @Unique
    private static final int SCROLL_TRACK_OFFSET_X = -16;
    @Unique
    private static final int SCROLL_TRACK_TEXTURE_X = 27;
    @Unique
    private static final int SCROLL_TRACK_WIDTH = 23;
    @Unique
    private static final int SCROLL_TRACK_HEIGHT = 158;
    @Unique
    private static final int SCROLL_KNOB_OFFSET_X = -8;
    /**
     * The knob's y starts this far below f_97736_, and SCROLL_KNOB_TRAVEL is how far it moves as
     * currentScroll goes from 0 to 1.
     */
    @Unique
    private static final int SCROLL_KNOB_TOP = 12;
    @Unique
    private static final int SCROLL_KNOB_TRAVEL = 127;
    @Unique
    private static final int SCROLL_KNOB_TEXTURE_X = 232;
    @Unique
    private static final int SCROLL_KNOB_WIDTH = 12;
    @Unique
    private static final int SCROLL_KNOB_HEIGHT = 15;
    @Unique
    private static final int SCROLL_HIT_WIDTH = 14;
    @Unique
    private static final int SCROLL_HIT_HEIGHT = 139;
    @Unique
    private static final int COSMETIC_SLOT_TEXTURE_X = 138;
    @Shadow
    @Final
    static ResourceLocation CURIO_INVENTORY;
    @Shadow
    @Final
    private static ResourceLocation CREATIVE_INVENTORY_TABS;
    @Shadow
    public boolean hasScrollBar;
    /**
     * Static, so one scroll position is shared by every instance of the screen and kept between
     * openings while the class stays loaded.
     */
    @Shadow
    private static float currentScroll;

    /**
     * Curios' own method, called here after every wheel scroll and after each drag the original
     * handler accepted.
     */
    @Shadow
    public abstract void updateRenderButtons();

    public MixinCuriosScreen(final CuriosContainer menu, final Inventory playerInventory, final Component title) {
        super(menu, playerInventory, title);
    }

    @Unique
    private InventoryLayoutStyle getLayoutStyle() {
        return VaultInventoryLayout.getStyle(this.f_97732_.player);
    }

    @Unique
    @Nullable
    private VaultCuriosPanel getPanel() {
        // The cast relies on f_97732_ implementing VaultCuriosPanel.Holder; the result may be
        // null, and every caller checks for null before use.
        return ((VaultCuriosPanel.Holder) this.f_97732_).getVaultCuriosPanel();
    }

    @Inject(
        method = {"<init>"},
        at = {@At("TAIL")}
    )
    private void useVaultInventorySize(final CuriosContainer menu, final Inventory playerInventory, final Component title, final CallbackInfo ci) {
        // Runs at the constructor's tail, so the value written here is the one in effect
        // afterwards; the compact style leaves f_97727_ as it was.
        if (!VaultInventoryLayout.getStyle(menu.player).isCompact()) {
            this.f_97727_ = 184;
        }
    }

    /**
     * @reason Positions the title for the current layout style
     */
    @Overwrite
    protected void m_7027_(final PoseStack poseStack, final int mouseX, final int mouseY) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            // The title x is 97 in the compact style and 102 otherwise; y is taken from f_97729_.
            int textX = this.getLayoutStyle().isCompact() ? 97 : 102;
            this.f_96547_.m_92889_(poseStack, this.f_96539_, (float) textX, (float) this.f_97729_, 4210752);
        }
    }

    /**
     * Both method names are listed because remap is off, so whichever name the runtime class
     * carries gets matched.
     */
    @Inject(
        method = {"init", "m_7856_"},
        at = {@At("TAIL")}
    )
    private void moveRecipeButtonAfterInit(final CallbackInfo ci) {
        VaultInventoryScreenLayout.moveRecipeButton(this);
    }

    /**
     * Re-places the recipe button after every click, whatever mouseClicked returned.
     */
    @Inject(
        method = {"mouseClicked", "m_6375_"},
        at = {@At("RETURN")}
    )
    private void moveRecipeButtonAfterClick(final double mouseX, final double mouseY, final int button, final CallbackInfoReturnable<Boolean> cir) {
        VaultInventoryScreenLayout.moveRecipeButton(this);
    }

    @Inject(
        method = {"mouseScrolled", "m_6050_"},
        at = {@At("HEAD")},
        cancellable = true
    )
    private void scrollPanelByRow(final double mouseX, final double mouseY, final double scrollDelta, final CallbackInfoReturnable<Boolean> cir) {
        VaultCuriosPanel panel = this.getPanel();
        // Only a panel that can scroll takes the wheel; otherwise the original handler runs.
        // Example: getRowScrollStep 0.25, currentScroll 0.5 and one notch up (scrollDelta 1) give
        // 0.25; the same notch from 0.1 clamps to 0. Returning true cancels the original method.
        if (panel != null && panel.canScroll()) {
            currentScroll = Mth.m_14036_(currentScroll - (float) scrollDelta * panel.getRowScrollStep(), 0.0F, 1.0F);
            this.f_97732_.scrollTo(currentScroll);
            this.updateRenderButtons();
            cir.setReturnValue(true);
        }
    }

    @Inject(
        method = {"mouseDragged", "m_7979_"},
        at = {@At("RETURN")}
    )
    private void moveRenderButtonsAfterDrag(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY, final CallbackInfoReturnable<Boolean> cir) {
        // Only a drag the original handler accepted refreshes the buttons; a null return fails the
        // equals check and counts as false.
        if (Boolean.TRUE.equals(cir.getReturnValue()) && this.hasScrollBar) {
            this.updateRenderButtons();
        }
    }

    /**
     * @reason Draws the Vault inventory background and the curios panel
     */
    @Overwrite
    protected void m_7286_(final PoseStack poseStack, final float partialTicks, final int mouseX, final int mouseY) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            // The compact style draws the Curios texture and player model here; otherwise the
            // shared Vault background helper draws everything.
            if (this.getLayoutStyle().isCompact()) {
                this.renderCuriosInventoryBackground(poseStack, mouseX, mouseY);
            } else {
                VaultInventoryScreenLayout.renderBackground(poseStack, this.f_97735_, this.f_97736_, mouseX, mouseY, this.f_96541_.f_91074_);
            }

            VaultCuriosPanel panel = this.getPanel();
            // An empty panel draws no columns, scroll bar or cosmetic frames.
            if (panel != null && !panel.isEmpty()) {
                this.renderPanel(poseStack, panel);
            }
        }
    }

    @Unique
    private void renderCuriosInventoryBackground(final PoseStack poseStack, final int mouseX, final int mouseY) {
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, this.f_97725_);
        this.m_93228_(poseStack, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        VaultInventoryScreenLayout.drawCompactEquipmentSlotFrames(poseStack, this.f_97735_, this.f_97736_);
        // The model sits 51 right of and 75 below the screen origin. The two float arguments are
        // the mouse's offset from modelX and from 50 above modelY; e.g. modelX 151 and mouseX 120
        // give 31.
        int modelX = this.f_97735_ + 51;
        int modelY = this.f_97736_ + 75;
        InventoryScreen.m_98850_(modelX, modelY, 30, (float) (modelX - mouseX), (float) (modelY - 50 - mouseY), this.f_96541_.f_91074_);
    }

    /**
     * Column height is 7 plus 18 per visible row, e.g. 4 rows give 79, and a 7-pixel bottom cap
     * from texture y 151 is drawn right below it. The cosmetic variant takes a wider strip from
     * texture x 92.
     */
    @Unique
    private void renderPanel(final PoseStack poseStack, final VaultCuriosPanel panel) {
        boolean cosmetic = this.f_97732_.hasCosmeticColumn();
        int textureX = cosmetic ? COSMETIC_PANEL_TEXTURE_X : 0;
        int panelWidth = cosmetic ? COSMETIC_PANEL_WIDTH : 27;
        int columnHeight = 7 + panel.getVisibleRowCount() * 18;
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, CURIO_INVENTORY);

        for (int columnFromInventory = 0; columnFromInventory < panel.getColumnCount(); ++columnFromInventory) {
            // Column 0 sits at getPanelInnerX and each further column is one getColumnStep to the
            // left; e.g. with no cosmetic column and f_97735_ 100 the columns land at 74, 54, 34.
            int columnX = this.getPanelInnerX() - columnFromInventory * this.getColumnStep();
            this.m_93228_(poseStack, columnX, this.f_97736_ + 4, textureX, 0, panelWidth, columnHeight);
            this.m_93228_(poseStack, columnX, this.f_97736_ + 4 + columnHeight, textureX, 151, panelWidth, 7);
        }

        if (panel.canScroll()) {
            // The track starts 16 left of the outermost column and the knob 8 left; the knob moves
            // 127 pixels over the scroll range, so currentScroll 0.5 puts it at f_97736_ + 12 +
            // 63.
            int trackX = this.getPanelOuterX(panel) - 16;
            this.m_93228_(poseStack, trackX, this.f_97736_ + 4, 27, 0, 23, 158);
            // The knob comes from a different texture, so CURIO_INVENTORY must be bound again
            // below before the cosmetic frames are drawn.
            RenderSystem.m_157456_(0, CREATIVE_INVENTORY_TABS);
            this.m_93228_(poseStack, this.getPanelOuterX(panel) - 8, this.f_97736_ + 12 + (int) (127.0F * currentScroll), 232, 0, 12, 15);
        }

        RenderSystem.m_157456_(0, CURIO_INVENTORY);
        // Walks every slot in f_38839_ and frames only CosmeticCurioSlot ones, drawing the
        // 18-pixel frame one pixel up and left of the slot's position.
        Iterator iter = this.f_97732_.f_38839_.iterator();

        while (iter.hasNext()) {
            Slot slot = (Slot) iter.next();
            if (slot instanceof CosmeticCurioSlot) {
                this.m_93228_(poseStack, this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1, 138, 0, 18, 18);
            }
        }
    }

    @Unique
    private int getPanelInnerX() {
        // The inner column is 45 left of f_97735_ with a cosmetic column and 26 left without.
        return this.f_97735_ + (this.f_97732_.hasCosmeticColumn() ? -45 : -26);
    }

    @Unique
    private int getColumnStep() {
        return this.f_97732_.hasCosmeticColumn() ? 39 : 20;
    }

    @Unique
    private int getPanelOuterX(final VaultCuriosPanel panel) {
        // Example: 3 columns with a cosmetic column and f_97735_ 100 give 55 - 2 * 39 = -23.
        return this.getPanelInnerX() - (panel.getColumnCount() - 1) * this.getColumnStep();
    }

    /**
     * @reason Hit-tests the scroll bar beside the outermost panel column
     */
    @Overwrite
    private boolean inScrollBar(final double mouseX, final double mouseY) {
        VaultCuriosPanel panel = this.getPanel();
        if (this.hasScrollBar && panel != null) {
            // The 14 by 139 hit box starts where the knob sits at currentScroll 0; left and top
            // edges count as inside, right and bottom do not. There is no hit without a scroll bar
            // or panel.
            int left = this.getPanelOuterX(panel) - 8;
            int top = this.f_97736_ + 12;
            return mouseX >= (double) left && mouseY >= (double) top && mouseX < (double) (left + 14) && mouseY < (double) (top + 139);
        } else {
            return false;
        }
    }

    /**
     * @reason Takes the scroll bar state from the container
     */
    @Overwrite
    private boolean needsScrollBars() {
        // Whether a scroll bar is needed is decided by f_97732_.canScroll alone.
        return this.f_97732_.canScroll();
    }

    @Inject(
        method = {"init", "m_7856_"},
        at = {@At(
    value = "FIELD",
    target = "Ltop/theillusivec4/curios/client/gui/CuriosScreen;hasScrollBar:Z",
    shift = Shift.AFTER
)}
    )
    private void fixScrollBarDetection(final CallbackInfo ci) {
        // Runs right after each access of hasScrollBar inside init, replacing the stored value
        // with f_97732_.canScroll whenever f_96541_ and its f_91074_ are present.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.hasScrollBar = this.f_97732_.canScroll();
        }
    }
}
