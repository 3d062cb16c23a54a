// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.AbstractWidget (only what the mod uses).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget extends GuiComponent implements Widget, GuiEventListener, NarratableEntry {
    protected int f_93618_;
    protected int f_93619_;
    public int f_93620_;
    public int f_93621_;
    private Component message;
    protected boolean f_93622_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected float f_93625_ = 1.0F;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_93694_() {
        return this.f_93619_;
    }

    protected int m_7202_(boolean isHovered) {
        if (!this.f_93623_) {
            return 0;
        }
        return isHovered ? 2 : 1;
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (this.f_93624_) {
            this.f_93622_ = mouseX >= this.f_93620_ && mouseY >= this.f_93621_
                    && mouseX < this.f_93620_ + this.f_93618_ && mouseY < this.f_93621_ + this.f_93619_;
            this.m_6303_(poseStack, mouseX, mouseY, partialTick);
        }
    }

    protected MutableComponent m_5646_() {
        return m_168799_(this.m_6035_());
    }

    public static MutableComponent m_168799_(Component message) {
        return new TranslatableComponent("gui.narrate.button", message);
    }

    /**
     * Minecraft draws the button texture and centred label here before calling m_7906_; this
     * version calls only m_7906_, which is empty, so nothing is drawn.
     */
    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7906_(poseStack, Minecraft.m_91087_(), mouseX, mouseY);
    }

    protected void m_7906_(PoseStack poseStack, Minecraft minecraft, int mouseX, int mouseY) {
    }

    public void m_5716_(double mouseX, double mouseY) {
    }

    public void m_7691_(double mouseX, double mouseY) {
    }

    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.f_93623_ && this.f_93624_ && this.m_7972_(button) && this.m_93680_(mouseX, mouseY)) {
            this.m_7435_(Minecraft.m_91087_().m_91106_());
            this.m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (this.m_7972_(button)) {
            this.m_7691_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    protected boolean m_7972_(int button) {
        return button == 0;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.m_7972_(button)) {
            this.m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && mouseX >= this.f_93620_ && mouseY >= this.f_93621_
                && mouseX < this.f_93620_ + this.f_93618_ && mouseY < this.f_93621_ + this.f_93619_;
    }

    // Forge: the label colour, white while active and grey otherwise.
    public int getFGColor() {
        // Forge returns a colour set through setFGColor when one was given; this version has no
        // such setting and always picks white or grey from the active flag.
        return this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
    }

    public boolean m_198029_() {
        return this.f_93622_ || this.focused;
    }

    @Override
    public boolean m_5755_(boolean focus) {
        if (this.f_93623_ && this.f_93624_) {
            this.focused = !this.focused;
            this.m_7207_(this.focused);
            return this.focused;
        }
        return false;
    }

    protected void m_7207_(boolean focused) {
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return this.f_93623_ && this.f_93624_ && mouseX >= this.f_93620_ && mouseY >= this.f_93621_
                && mouseX < this.f_93620_ + this.f_93618_ && mouseY < this.f_93621_ + this.f_93619_;
    }

    public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
    }

    public void m_7435_(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }

    public int m_5711_() {
        return this.f_93618_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    // Forge addition.
    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component m_6035_() {
        return this.message;
    }

    public boolean m_93696_() {
        return this.focused;
    }

    @Override
    public boolean m_142518_() {
        return this.f_93624_ && this.f_93623_;
    }

    protected void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public NarrationPriority m_142684_() {
        if (this.focused) {
            return NarrationPriority.FOCUSED;
        }
        return this.f_93622_ ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    protected void m_168802_(NarrationElementOutput output) {
        // Minecraft also adds a usage hint, with focused or hovered wording, when the widget is
        // active; this narrates only the title.
        output.m_169146_(NarratedElementType.TITLE, this.m_5646_());
    }
}
