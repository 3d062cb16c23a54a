// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.Screen (only what the mod uses).
package net.minecraft.client.gui.screens;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Widget;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class Screen extends AbstractContainerEventHandler implements Widget {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = Lists.newArrayList();
    private final List<NarratableEntry> narratables = Lists.newArrayList();
    @Nullable
    protected Minecraft f_96541_;
    protected ItemRenderer f_96542_;
    public int f_96543_;
    public int f_96544_;
    public final List<Widget> f_169369_ = Lists.newArrayList();
    public boolean f_96546_;
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96636_() {
        return this.f_96539_;
    }

    public Component m_142562_() {
        return this.m_96636_();
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        for (Widget widget : new ArrayList<>(this.f_169369_)) {
            widget.m_6305_(poseStack, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && this.m_6913_()) {
            this.m_7379_();
            return true;
        } else if (keyCode == 258) {
            boolean forward = !m_96638_();
            if (!this.m_5755_(forward)) {
                this.m_5755_(forward);
            }
            return false;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        this.f_96541_.m_91152_(null);
    }

    protected <T extends GuiEventListener & Widget & NarratableEntry> T m_142416_(T widget) {
        this.f_169369_.add(widget);
        return this.m_7787_(widget);
    }

    protected <T extends GuiEventListener & NarratableEntry> T m_7787_(T widget) {
        this.children.add(widget);
        this.narratables.add(widget);
        return widget;
    }

    protected void m_169413_() {
        this.f_169369_.clear();
        this.children.clear();
        this.narratables.clear();
    }

    public List<Component> m_96555_(ItemStack stack) {
        return stack.m_41651_(this.f_96541_.f_91074_, this.f_96541_.f_91066_.f_92125_ ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL);
    }

    protected void m_6057_(PoseStack poseStack, ItemStack stack, int mouseX, int mouseY) {
        this.m_169388_(poseStack, this.m_96555_(stack), stack.m_41720_().m_142422_(stack), mouseX, mouseY);
    }

    public void m_169388_(PoseStack poseStack, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Component line : lines) {
            components.add(ClientTooltipComponent.m_169948_(line.m_7532_()));
        }
        image.ifPresent(tooltip -> components.add(1, ClientTooltipComponent.m_169950_(tooltip)));
        this.renderTooltipInternal(poseStack, components, mouseX, mouseY);
    }

    public void renderTooltip(PoseStack poseStack, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY, ItemStack stack) {
        // The stack is ignored in this stub; Forge keeps it while the tooltip draws, so tooltip
        // events can see which item it belongs to.
        this.m_169388_(poseStack, lines, image, mouseX, mouseY);
    }

    public void m_96602_(PoseStack poseStack, Component text, int mouseX, int mouseY) {
        this.m_96617_(poseStack, List.of(text.m_7532_()), mouseX, mouseY);
    }

    public void m_96597_(PoseStack poseStack, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> sequences = new ArrayList<>();
        for (Component line : lines) {
            sequences.add(line.m_7532_());
        }
        this.m_96617_(poseStack, sequences, mouseX, mouseY);
    }

    public void m_96617_(PoseStack poseStack, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (FormattedCharSequence line : lines) {
            components.add(ClientTooltipComponent.m_169948_(line));
        }
        this.renderTooltipInternal(poseStack, components, mouseX, mouseY);
    }

    /**
     * Draws nothing in this stub, so every tooltip method above shows nothing; the game draws the
     * tooltip box beside the mouse here.
     */
    private void renderTooltipInternal(PoseStack poseStack, List<ClientTooltipComponent> components, int mouseX, int mouseY) {
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96542_ = minecraft.m_91291_();
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        // This stub posts only the Post event; Forge first posts a cancelable Pre event, and
        // cancelling it skips the clearing and rebuilding.
        this.m_169413_();
        this.m_7522_(null);
        this.m_7856_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.InitScreenEvent.Post(this, this::addEventWidget));
    }

    /** Forge: what a mod adds as the screen is built is drawn and takes input as the screen's own widgets. */
    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Widget widget) {
            this.f_169369_.add(widget);
        }
        this.children.add(listener);
        if (listener instanceof NarratableEntry narratable) {
            this.narratables.add(narratable);
        }
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return this.children;
    }

    protected void m_7856_() {
    }

    public void m_96624_() {
    }

    public void m_7861_() {
    }

    public void m_7333_(PoseStack poseStack) {
        this.m_96556_(poseStack, 0);
    }

    public void m_96556_(PoseStack poseStack, int vOffset) {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.m_93179_(poseStack, 0, 0, this.f_96543_, this.f_96544_, -1072689136, -804253680);
        } else {
            this.m_96626_(vOffset);
        }
    }

    /**
     * Empty in this stub, unlike the game, which fills the screen with its tiled dirt background.
     */
    public void m_96626_(int vOffset) {
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_6574_(Minecraft minecraft, int width, int height) {
        this.m_6575_(minecraft, width, height);
    }

    public static boolean m_96637_() {
        return Minecraft.f_91002_ ? down(343) || down(347)
                : down(341) || down(345);
    }

    public static boolean m_96638_() {
        return down(340) || down(344);
    }

    public static boolean m_96639_() {
        return down(342) || down(346);
    }

    public static boolean m_96628_(int keyCode) {
        return keyCode == 88 && m_96637_() && !m_96638_() && !m_96639_();
    }

    public static boolean m_96630_(int keyCode) {
        return keyCode == 86 && m_96637_() && !m_96638_() && !m_96639_();
    }

    public static boolean m_96632_(int keyCode) {
        return keyCode == 67 && m_96637_() && !m_96638_() && !m_96639_();
    }

    public static boolean m_96634_(int keyCode) {
        return keyCode == 65 && m_96637_() && !m_96638_() && !m_96639_();
    }

    private static boolean down(int key) {
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), key);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return true;
    }

    public Minecraft getMinecraft() {
        return this.f_96541_;
    }
}
