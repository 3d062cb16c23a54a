/*
 * Shows a booster pack's outcome stacks as a centred row of clickable card columns and tells the
 * server which one was picked. The constructor reads the outcomes once, and m_7856_ lays out one
 * CardSection per outcome. Each section draws its card at four times size, optional effect text
 * below it, and a tooltip while the mouse is over it. Clicking sends the section's index and calls
 * m_7379_. m_7861_ sends -1 instead when no pick went out, and the shared choiceSent flag stops a
 * click from being followed by that -1.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.core.card.Card;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.network.message.BoosterPackSelectionMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class BoosterPackSelectionScreen extends Screen {
    /**
     * Outcome stacks in display order; a stack's list position is the index sent to the server.
     */
    private final List<ItemStack> outcomes;
    /**
     * Set just before any message is sent; m_7861_ reads it to skip the -1 reply after a click.
     */
    private boolean choiceSent;

    public BoosterPackSelectionScreen(ItemStack stack) {
        super(new TextComponent("Booster Pack Selection"));
        this.outcomes = BoosterPackItem.getOutcomes(stack);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        float width = 56f;
        int padding = 10;

        // Row width is every card width plus the gaps between cards, so 3 outcomes give 3*56 +
        // 2*10 = 188; with no outcomes the loop below adds nothing.
        float spanX = width * this.outcomes.size() + (this.outcomes.size() - 1) * padding;

        for (int i = 0; i < this.outcomes.size(); i++) {
            ItemStack outcome = this.outcomes.get(i);

            // Each card starts half of spanX left of the centre, then steps 66 per card; with
            // f_96543_ = 400 and three cards, x is 106, 172 and 238.
            float x = this.f_96543_ / 2f - spanX / 2f + i * width + i * padding;

            // Every section runs from y 0 over the full f_96544_ height, so the whole column is
            // its click area.
            this.m_142416_(new CardSection(i, outcome, (int) x, 0, (int) width, this.f_96544_));
        }
    }

    @Override
    public void m_6305_(PoseStack matrixStack, int pMouseX, int pMouseY, float pPartialTick) {
        // m_7333_ runs before super so the section buttons draw on top of it.
        this.m_7333_(matrixStack);

        super.m_6305_(matrixStack, pMouseX, pMouseY, pPartialTick);
    }

    public class CardSection extends Button {
        private final int index;
        private final ItemStack stack;

        public CardSection(int index, ItemStack stack, int x, int y, int width, int height) {
            // The label is empty, and the press action calls m_5691_ on the button itself, which
            // CardSection overrides to send the choice.
            super(x, y, width, height, new TextComponent(""), Button::m_5691_);

            this.index = index;
            this.stack = stack;
        }

        @Override
        public void m_6303_(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
            // While m_198029_ holds, a faint fill over the section's bounds marks it.
            if (this.m_198029_()) {
                RenderSystem.m_69478_();

                ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buf ->
                        ScreenDrawHelper.rect(buf, matrixStack)
                                .at(this.f_93620_, this.f_93621_)
                                .dim(this.f_93618_, this.f_93619_)
                                .color(0x22cccccc)
                                .drawColored());
            }

            float scale = 4f;

            // Moves to the section's centre, scales by 4, then steps back 8 units so the 16-unit
            // item is centred, 64 px wide around the midpoint.
            matrixStack.m_85836_();
            matrixStack.m_85837_(this.f_93620_ + this.f_93618_ / 2f, this.f_93621_ + this.f_93619_ / 2f, 0f);
            matrixStack.m_85841_(scale, scale, 1.0F);
            matrixStack.m_85837_(-8f, -8f, 0f);

            // The item draw uses RenderSystem's own pose stack, so the local matrix is multiplied
            // into it first; m_157182_ is called after that change and again after the pop.
            PoseStack posestack = RenderSystem.m_157191_();
            posestack.m_85836_();
            posestack.m_166854_(matrixStack.m_85850_().m_85861_());
            RenderSystem.m_157182_();

            Minecraft.m_91087_().m_91291_().m_115123_(this.stack, 0, 0);

            posestack.m_85849_();

            RenderSystem.m_157182_();

            // Undoes the ×4 scale so the following shifts are in unscaled units, with the earlier
            // -8,-8 step still applied.
            matrixStack.m_85841_(1.0f / scale, 1.0f / scale, 1f);
            matrixStack.m_85837_(this.m_5711_() / 2, 0, 0);
            matrixStack.m_85841_(0.75f, 0.75F, 1.0F);

            // Effect text is only built when SHOW_UNBOXING_DETAILS is on, and it is rebuilt every
            // frame from the card using the current client tick.
            if (ModOptions.SHOW_UNBOXING_DETAILS.getValue()) {
                List<Component> components = new ArrayList<>();
                Card card = CardItem.getCard(this.stack);
                card.addEffectText(components, 0, TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick());

                if (!components.isEmpty()) {
                    matrixStack.m_85836_();

                    int yOffset = 0;

                    // Text starts (4+2)*16 = 96 units below the current origin, measured at the
                    // 0.75 scale.
                    matrixStack.m_85837_(0, (scale + 2.0f) * 16f, 0f);

                    for (Component comp : components) {
                        matrixStack.m_85836_();
                        matrixStack.m_85837_(0, yOffset, 0f);

                        // Each component wraps to m_5711_, and yOffset grows by its line count
                        // times f_92711_ plus 4; 2 lines at 9 add 22.
                        int thisLines = UIHelper.renderCenteredWrappedCenterAlignText(matrixStack, comp, this.m_5711_(), 0);

                        yOffset += thisLines * Minecraft.m_91087_().f_91062_.f_92710_ + 4;

                        matrixStack.m_85849_();
                    }

                    matrixStack.m_85849_();
                }
            }

            matrixStack.m_85849_();

            // The tooltip is tested against the section's own bounds and drawn after the matrix is
            // popped.
            if (mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ &&
                    mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_) {
                BoosterPackSelectionScreen.this.m_6057_(matrixStack, this.stack, mouseX, mouseY);
            }
        }

        @Override
        public void m_5691_() {
            // Set before sending so the later m_7861_ adds no -1 message.
            BoosterPackSelectionScreen.this.choiceSent = true;

            ModNetwork.CHANNEL.sendToServer(new BoosterPackSelectionMessage(this.index));

            BoosterPackSelectionScreen.this.m_7379_();
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();

        // closing without a pick still answers the server, with no selection
        if (!this.choiceSent) {
            this.choiceSent = true;
            ModNetwork.CHANNEL.sendToServer(new BoosterPackSelectionMessage(-1));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
