// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.Button (only what the mod uses).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    public static final OnTooltip f_93716_ = (button, poseStack, mouseX, mouseY) -> {
    };
    protected final OnPress f_93717_;
    protected final OnTooltip f_93718_;

    public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        this(x, y, width, height, message, onPress, f_93716_);
    }

    public Button(int x, int y, int width, int height, Component message, OnPress onPress, OnTooltip onTooltip) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_93718_ = onTooltip;
    }

    @Override
    public void m_5691_() {
        this.f_93717_.m_93750_(this);
    }

    @Override
    public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.m_6303_(poseStack, mouseX, mouseY, partialTick);
        if (this.m_198029_()) {
            this.m_7428_(poseStack, mouseX, mouseY);
        }
    }

    @Override
    public void m_7428_(PoseStack poseStack, int mouseX, int mouseY) {
        this.f_93718_.m_93752_(this, poseStack, mouseX, mouseY);
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        this.m_168802_(output);
        this.f_93718_.m_142753_(text -> output.m_169146_(net.minecraft.client.gui.narration.NarratedElementType.HINT, text));
    }

    public interface OnPress {
        void m_93750_(Button button);
    }

    public interface OnTooltip {
        void m_93752_(Button button, PoseStack poseStack, int mouseX, int mouseY);

        default void m_142753_(java.util.function.Consumer<Component> output) {
        }
    }
}
