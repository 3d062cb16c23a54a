/*
 * Shows a ring of widgets, one for each learned activatable prestige node from
 * ClientPrestigePowersData, and asks the server to toggle the power under the cursor on a click or
 * on the screen's key. No widget list is kept: getPrestigeWidgets rebuilds the widgets from
 * current data and window size on every render, click and key press. Only the frame atlas is
 * cached; frames() builds it lazily and m_7861_ releases it. requestToggle sends the node id
 * together with the inverse of the power's current active flag.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.gui.screen.player.prestige.PrestigeLadderFrames;
import selnenor.vault.client.gui.widget.PrestigeSelectionWidget;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.network.message.ServerboundPrestigePowerToggleMessage;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;

import java.util.LinkedList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;

public class PrestigePowerSelectionScreen extends Screen {
    private BoardTextures frames;

    public PrestigePowerSelectionScreen() {
        super(new TextComponent(""));
    }

    /**
     * The atlas is built on first use and sized by the ladder's tier count. It is rebuilt after
     * m_7861_ has closed it and nulled the field.
     */
    private BoardTextures frames() {
        if (this.frames == null) {
            this.frames = new BoardTextures("prestige_radial", List.of());
            this.frames.buildFrameAtlas(PrestigeLadderFrames.allFrames(ModConfigs.PRESTIGE_POWERS.getLadder().getTierCount()));
        }
        return this.frames;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // The null check covers the case where the screen closes before any widget was ever built.
        if (this.frames != null) {
            frames.close();
            frames = null;
        }
    }

    private List<PrestigeSelectionWidget> getPrestigeWidgets() {
        List<PrestigeSelectionWidget> widgets = new LinkedList<>();

        Minecraft minecraft = Minecraft.m_91087_();
        float midX = minecraft.m_91268_().m_85445_() / 2f;
        float midY = minecraft.m_91268_().m_85446_() / 2f;
        float radius = 60f;

        List<TieredSkill> learned = ClientPrestigePowersData.getLearnedActivatablePrestigeNodes();
        // Returns before dividing by the node count, so an empty ring yields no widgets.
        if (learned.isEmpty()) {
            return widgets;
        }

        // Each widget is given half of its share of the circle. With 4 nodes the share is π/2, so
        // each widget gets π/4.
        double clickableAngle = (Math.PI * 2) / learned.size();
        for (int i = 0; i < learned.size(); i++) {
            TieredSkill prestige = learned.get(i);
            // The first node sits at -π/2, directly above the center, and the rest follow at equal
            // steps.
            double angle = i * ((Math.PI * 2) / learned.size()) - (Math.PI / 2);
            double x = radius * Math.cos(angle) + midX;
            double y = radius * Math.sin(angle) + midY;

            widgets.add(new PrestigeSelectionWidget((int) x, (int) y, prestige, clickableAngle / 2, this.frames()));
        }

        return widgets;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Picks the first widget that reports the point as over it, whatever the mouse button. The
        // screen closes whether or not any widget matched.
        for (PrestigeSelectionWidget widget : getPrestigeWidgets()) {
            if (widget.m_5953_(mouseX, mouseY)) {
                this.requestToggle(widget.getPrestige());
                this.m_7379_();
                return true;
            }
        }

        this.m_7379_();
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == ModKeybinds.prestigeActivationScreenKey.getKey().m_84873_()) {
            Minecraft minecraft = Minecraft.m_91087_();
            // The cursor position is divided by guiScaleFactor so it is comparable with the widget
            // positions, which come from the same window values.
            double guiScaleFactor = minecraft.m_91268_().m_85449_();
            double mouseX = minecraft.f_91067_.m_91589_() / guiScaleFactor;
            double mouseY = minecraft.f_91067_.m_91594_() / guiScaleFactor;

            for (PrestigeSelectionWidget widget : getPrestigeWidgets()) {
                if (widget.m_5953_(mouseX, mouseY)) {
                    this.requestToggle(widget.getPrestige());
                    // Only the first matching widget is toggled.
                    break;
                }
            }

            this.m_7379_();
            return true;
        }

        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    private void requestToggle(TieredSkill prestige) {
        // Nodes whose child is not an ActivatePrestigePower are skipped, and no message is sent
        // for them.
        if (!(prestige.getChild() instanceof ActivatePrestigePower power)) return;
        boolean newState = !power.isActive();
        ServerboundPrestigePowerToggleMessage.send(prestige.getId(), newState);
    }

    @Override
    public void m_6305_(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        super.m_7333_(matrixStack);

        Minecraft minecraft = Minecraft.m_91087_();
        float midX = minecraft.m_91268_().m_85445_() / 2f;
        float midY = minecraft.m_91268_().m_85446_() / 2f;
        float radius = 60f;
        List<PrestigeSelectionWidget> widgets = this.getPrestigeWidgets();
        boolean focusRendered = false;

        for (PrestigeSelectionWidget widget : widgets) {
            widget.m_6305_(matrixStack, mouseX, mouseY, partialTicks);

            // Only the first hovered widget gets its name and state drawn. They appear above the
            // ring, at radius+35 and radius+25 from the center, with green for Active and red for
            // Inactive.
            if (!focusRendered && widget.m_5953_(mouseX, mouseY)) {
                String powerName = widget.getPrestige().getName();
                int nameWidth = minecraft.f_91062_.m_92895_(powerName);
                minecraft.f_91062_.m_92750_(matrixStack, powerName, midX - nameWidth / 2f, midY - (radius + 35f), 0xFFFFFF);
                String state = widget.m_142518_() ? "Active" : "Inactive";
                int stateWidth = minecraft.f_91062_.m_92895_(state);
                minecraft.f_91062_.m_92750_(matrixStack, state, midX - stateWidth / 2f, midY - (radius + 25f), widget.m_142518_() ? ChatFormatting.GREEN.m_126665_() : ChatFormatting.RED.m_126665_());
                focusRendered = true;
            }
        }

        super.m_6305_(matrixStack, mouseX, mouseY, partialTicks);
    }
}
