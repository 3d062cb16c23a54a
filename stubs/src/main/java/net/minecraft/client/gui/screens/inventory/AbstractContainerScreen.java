// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (only what the mod uses).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    public static final ResourceLocation f_97725_ = new ResourceLocation("textures/gui/container/inventory.png");
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    @Nullable
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = playerInventory.m_5446_();
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /**
     * Unlike the game, this draws no slot items, hover highlight or carried stack; it only finds
     * the hovered slot and draws the two labels.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7286_(poseStack, partialTick, mouseX, mouseY);
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        poseStack.m_85836_();
        poseStack.m_85837_(this.f_97735_, this.f_97736_, 0.0D);
        this.f_97734_ = null;
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.m_6659_() && this.m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                this.f_97734_ = slot;
            }
        }
        this.m_7027_(poseStack, mouseX, mouseY);
        poseStack.m_85849_();
    }

    protected void m_7025_(PoseStack poseStack, int mouseX, int mouseY) {
        if (this.f_97732_.m_142621_().m_41619_() && this.f_97734_ != null && this.f_97734_.m_6657_()) {
            this.m_6057_(poseStack, this.f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    protected void m_7027_(PoseStack poseStack, int mouseX, int mouseY) {
        this.f_96547_.m_92889_(poseStack, this.f_96539_, (float) this.f_97728_, (float) this.f_97729_, 4210752);
        this.f_96547_.m_92889_(poseStack, this.f_169604_, (float) this.f_97730_, (float) this.f_97731_, 4210752);
    }

    protected abstract void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY);

    /**
     * Empty here, while the game fills a 16 by 16 gradient in the given color over the slot.
     */
    public static void renderSlotHighlight(PoseStack poseStack, int x, int y, int blitOffset, int slotColor) {
    }

    @Nullable
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.m_6659_() && this.m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Unlike the game, a click only sends one pickup, a shift-click quick move or a -999 outside
     * click; drags, double-click collection and middle-click cloning are not handled.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = this.findSlot(mouseX, mouseY);
        boolean outside = this.m_7467_(mouseX, mouseY, this.f_97735_, this.f_97736_, button);
        int slotId = slot != null ? slot.f_40219_ : (outside ? -999 : -1);
        if (slotId != -1) {
            this.m_6597_(slot, slotId, button, m_96638_() && slot != null ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        }
        return true;
    }

    protected boolean m_7467_(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + this.f_97726_ || mouseY >= guiTop + this.f_97727_;
    }

    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - this.f_97735_;
        double relY = mouseY - this.f_97736_;
        return relX >= x - 1 && relX < x + width + 1 && relY >= y - 1 && relY < y + height + 1;
    }

    protected void m_6597_(@Nullable Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.f_40219_;
        }
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91072_.m_171799_(this.f_97732_.f_38840_, slotId, mouseButton, type, this.f_96541_.f_91074_);
        }
    }

    /**
     * The game also swaps with the hotbar on number keys and clones on pick block; this stub
     * handles neither.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        // The drop key throws the hovered slot's stack, as the game does.
        if (this.f_97734_ != null && this.f_97734_.m_6657_() && this.f_96541_.f_91066_.f_92094_.m_90832_(keyCode, scanCode)) {
            this.m_6597_(this.f_97734_, this.f_97734_.f_40219_, m_96637_() ? 1 : 0, ClickType.THROW);
            return true;
        }
        return false;
    }

    @Override
    public void m_96624_() {
        super.m_96624_();
        if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_6084_() && !this.f_96541_.f_91074_.m_146910_()) {
            this.m_181908_();
        } else if (this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_6915_();
        }
    }

    protected void m_181908_() {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    @Override
    public T m_6262_() {
        return this.f_97732_;
    }

    @Nullable
    public Slot getSlotUnderMouse() {
        return this.f_97734_;
    }

    public int getGuiLeft() {
        return this.f_97735_;
    }

    public int getGuiTop() {
        return this.f_97736_;
    }

    public int getXSize() {
        return this.f_97726_;
    }

    public int getYSize() {
        return this.f_97727_;
    }
}
