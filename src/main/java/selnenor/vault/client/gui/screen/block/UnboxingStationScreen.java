/*
 * Shows the cards of the station's current pack as full-height CardSection buttons side by side,
 * plus one trailing scrap section, and sends the player's pick to the server. Every frame, m_6305_
 * compares the queue size, card count and pack id with the values cached at the last rebuild; on
 * any change, rebuildWidgets clears and recreates all sections. cardSections mirrors the added
 * widgets so number keys can find them by index. A click or a number key ends in
 * CardSection.m_5691_, which sends an UnboxingStationClaimMessage with the section index and a
 * scrap flag. Each section draws its item at four times scale and, when the details option is on,
 * wrapped jewel suffix or card text below it.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.container.UnboxingStationContainer;
import selnenor.vault.core.card.Card;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.JewelPouchItem;
import selnenor.vault.network.message.UnboxingStationClaimMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;

public class UnboxingStationScreen extends AbstractContainerScreen<UnboxingStationContainer> {
    /**
     * Cached state from the last rebuild; the counts start at -1 so the first render with a tile
     * entity always rebuilds.
     */
    private int lastPackCount = -1;
    private int lastCardCount = -1;
    private String lastPackId = "";
    /**
     * Sections in left-to-right order; index i matches card index i, and the last entry is the
     * scrap section.
     */
    private final List<CardSection> cardSections = new ArrayList<>();
    
    public UnboxingStationScreen(UnboxingStationContainer container, Inventory inv, Component title) {
        super(container, inv, title);
        this.f_97726_ = 256;
        this.f_97727_ = 256;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Builds the sections right away; the first m_6305_ call still rebuilds once, because the
        // cached counts are still -1.
        rebuildWidgets();
    }

    private void rebuildWidgets() {
        this.m_169413_(); // remove widgets
        cardSections.clear(); // clear section tracking
        // Without a tile entity or with an empty current pack, the screen keeps no sections and
        // cardSections stays empty.
        if(this.f_97732_.getTileEntity() == null) return;

        List<ItemStack> currentPack = this.f_97732_.getTileEntity().getCurrentPackCards();
        this.f_97732_.getTileEntity().getQueueSize();

        if(currentPack.isEmpty()) return;

        float width = 56;
        int padding = 20;
        // Total width of n card sections plus the scrap one and the n gaps between them; with 3
        // cards that is 56 * 4 + 20 * 3 = 284.
        float spanX = width * (currentPack.size() + 1) + padding * currentPack.size();
        
        // Create a scrap item stack for the last section
        ItemStack scrapStack = new ItemStack(ModItems.CARD_JUICE);
        
        // If the item in queue is a jewel pouch, show the jewel recycling output instead
        if(!this.f_97732_.getTileEntity().getQueuedPacks().isEmpty()) {
            // Only the first queued entry decides the scrap item: a jewel pouch swaps card juice
            // for the recycler's main output for a jewel.
            ItemStack firstPack = this.f_97732_.getTileEntity().getQueuedPacks().get(0);
            if(firstPack.m_41720_() instanceof JewelPouchItem) {
                scrapStack = ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(ModItems.JEWEL).getMainOutputMatching();
            }
        }

        // Create sections for each cards plus one scrap section
        for(int i = 0; i < currentPack.size() + 1; i++) {
            // Handle the last section (scrap)
            if(i >= currentPack.size()) {
                // Section i starts at half the screen width minus half the span, plus i * (56 +
                // 20). On a 400-wide screen with 3 cards, the cards start at 58, 134 and 210 and
                // scrap starts at 286, ending at 342 = 58 + 284.
                float x = (float)this.f_96543_ / 2f - spanX / 2f + i * width;
                if(i > 0) {
                    x += padding * i;
                }
                
                // The scrap section gets index currentPack.size(), one past the last card.
                CardSection section = new CardSection(i, scrapStack, (int)x, 0, (int)width, this.f_96544_);
                cardSections.add(section);
                this.m_142416_(section);
                continue;
            }
            
            ItemStack outcome = currentPack.get(i);
            float x = (float)this.f_96543_ / 2f - spanX / 2f + i * width;
            if(i > 0) {
                x += padding * i;
            }
            
            // Each section spans the full screen height from y 0, so its hover and click area is a
            // whole column.
            CardSection section = new CardSection(i, outcome, (int)x, 0, (int)width, this.f_96544_);
            cardSections.add(section);
            this.m_142416_(section);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);

        // Escape, or a key matching the key mapping read from the game options, closes the screen
        // and consumes the event.
        if(keyCode == GLFW.GLFW_KEY_ESCAPE || Minecraft.m_91087_().f_91066_.f_92092_.isActiveAndMatches(key)) {
            this.m_7379_();
            return true;
        } else {
            // Handle number keys (1-9)
            int index = -1;
            
            // With 3 cards there are 4 sections: keys 1 to 3 pick cards, keys 0 and 4 both pick
            // scrap, and keys 5 to 9 fall outside the range and reach the super call.
            if(keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
                // Keys 1-9 map to indices 0-8
                index = keyCode - GLFW.GLFW_KEY_1;
            } else if(keyCode == GLFW.GLFW_KEY_0) {
                // Key 0 maps to the scrap section (last index)
                index = this.cardSections.size() - 1;
            }
            
            if(index >= 0 && index < this.cardSections.size()) {
                // Plays the section's press sound, then runs the same m_5691_ that a mouse click
                // reaches, so keyboard and mouse claims send identical messages.
                CardSection section = this.cardSections.get(index);
                // Play button click sound
                section.m_7435_(Minecraft.m_91087_().m_91106_());
                section.m_5691_();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        this.m_7333_(poseStack);

        // Check if we need to rebuild the widgets
        if(this.f_97732_.getTileEntity() != null) {
            // Read before the super call, so any rebuild happens before this frame's widgets are
            // drawn.
            int currentPackCount = this.f_97732_.getTileEntity().getQueueSize();
            int currentCardCount = this.f_97732_.getTileEntity().getCurrentPackCards().size();
            String currentPackId = this.f_97732_.getTileEntity().getCurrentPackId();
            
            // If pack count, card count, or pack ID changed, rebuild widgets
            if(currentPackCount != this.lastPackCount || 
               currentCardCount != this.lastCardCount || 
               !currentPackId.equals(this.lastPackId)) {
               
                this.lastPackCount = currentPackCount;
                this.lastCardCount = currentCardCount;
                this.lastPackId = currentPackId;
                
                rebuildWidgets();
            }
        }

        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);


        if(this.f_97732_.getTileEntity() != null) {
            int queueSize = this.f_97732_.getTileEntity().getQueueSize();

            // Get the current pack's cards
            List<ItemStack> currentPack = this.f_97732_.getTileEntity().getCurrentPackCards();
            
            // Display different messages based on pack availability
            if (currentPack.isEmpty() && queueSize == 0) {
                // The message is centred both ways, and only when nothing is current and nothing
                // is queued.
                String emptyMsg = "No packs/pouches in queue";
                int textWidth = this.f_96547_.m_92895_(emptyMsg);
                this.f_96547_.m_92883_(poseStack, emptyMsg,
                        (float)this.f_96543_ / 2f - (float)textWidth / 2f,
                        (float)this.f_96544_ / 2f - (this.f_96547_.f_92710_ / 2),
                        0xFFFFFF);
            } else if(queueSize > 1) {
                // Only show queue size if there are additional items
                String packInfo = "Items in Queue: " + queueSize;
                // Centred horizontally and drawn 10 pixels below the f_97736_ offset.
                int textWidth = this.f_96547_.m_92895_(packInfo);
                this.f_96547_.m_92883_(poseStack, packInfo,
                        (float)this.f_96543_ / 2f - (float)textWidth / 2f,
                        this.f_97736_ + 10,
                        0xFFFFFF);
            }
        }
    }

    @Override
    protected void m_7286_(PoseStack pPoseStack, float pPartialTick, int pMouseX, int pMouseY) {
        // No background is drawn
    }

    @Override
    protected void m_7027_(PoseStack pPoseStack, int pMouseX, int pMouseY) {
        // The GUI title is not drawn
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    public class CardSection extends Button {
        /**
         * Position of this section, sent to the server as the claim index; for scrap it equals the
         * card count.
         */
        private final int cardIndex;
        private final ItemStack stack;
        /**
         * A one-item copy of stack, passed to the overlay item call instead of stack so that call
         * sees a count of 1 rather than the real stack size.
         */
        private final ItemStack displayStack;

        public CardSection(int cardIndex, ItemStack stack, int x, int y, int width, int height) {
            // The press action Button::m_5691_ calls back into this object's overridden m_5691_,
            // so clicks go through the claim logic below.
            super(x, y, width, height, new TextComponent(""), Button::m_5691_);

            this.cardIndex = cardIndex;
            this.stack = stack;
            this.displayStack = stack.m_41777_();
            this.displayStack.m_41764_(1);
        }

        @Override
        public void m_6303_(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
            // While hovered, tints the whole section column with a low-alpha grey quad.
            if (this.m_198029_()) {
                RenderSystem.m_69478_();
                ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buf -> {
                    ScreenDrawHelper.rect(buf, matrixStack)
                            .at(this.f_93620_, this.f_93621_)
                            .dim(this.f_93618_, this.f_93619_)
                            .color(0x22CCCCCC)
                            .drawColored();
                });
            }
            float scale = 4f;
            matrixStack.m_85836_();
            // Moves to the section centre, scales by 4 and shifts back by half an item (8 units,
            // 32 pixels), so the 16-pixel item is drawn 64 pixels wide and centred in the section.
            matrixStack.m_85837_((float)this.f_93620_ + ((float)this.f_93618_ / 2f), (float)this.f_93621_ + ((float)this.f_93619_ / 2f), 0);
            matrixStack.m_85841_(scale, scale, 1f);
            matrixStack.m_85837_(-8, -8, 0);
            // The item calls take no pose stack, so the current matrix is multiplied onto
            // RenderSystem's model-view stack and applied, then popped and reapplied after the two
            // calls.
            PoseStack posestack = RenderSystem.m_157191_();
            posestack.m_85836_();
            posestack.m_166854_(matrixStack.m_85850_().m_85861_());
            RenderSystem.m_157182_();
            Minecraft.m_91087_().m_91291_().m_115123_(this.stack, 0, 0);
            Minecraft.m_91087_().m_91291_().m_115169_(UnboxingStationScreen.this.f_96547_, this.displayStack, 0, 0);
            posestack.m_85849_();
            RenderSystem.m_157182_();
            // Undoing the 4x scale leaves the origin at the item's top-left corner; shifting by
            // half the width (28 for 56) and scaling by 0.75 sets up the text frame.
            matrixStack.m_85841_(1f / scale, 1f / scale, 1f);
            matrixStack.m_85837_(this.m_5711_() / 2, 0, 0);
            matrixStack.m_85841_(0.75f, 0.75f, 1f);
            if (!ModOptions.SHOW_UNBOXING_DETAILS.getValue()) {
                // Skip rendering details
            } else {
                List<MutableComponent> coms = new ArrayList<>();
                // Jewels list only their suffix modifiers, coloured through the accessibility
                // helper; cards list the text each entry adds, using the client tick and the card
                // tier; any other item shows no details.
                if (this.stack.m_150930_(ModItems.JEWEL)) {
                    VaultGearData data = (VaultGearData) AttributeGearData.read(this.stack);
                    
                    // Add only suffix modifiers
                    data.getModifiers(VaultGearModifier.AffixType.SUFFIX).forEach(m -> {
                        Optional<MutableComponent> comp = m.getDisplay(data, VaultGearModifier.AffixType.SUFFIX, this.stack, false);
                        if (comp.isPresent()) {
                            coms.add(VaultGearModifierReader.applyAccessibilityColour(comp.get()));
                        }
                    });
                } else if (this.stack.m_150930_(ModItems.CARD)) {
                    List<Component> components = new ArrayList<>();
                    Card card = CardItem.getCard(this.stack);
                    card.getEntries().forEach(e ->
                            e.addText(components, components.size(),
                                    TooltipFlag.Default.NORMAL, ClientScheduler.INSTANCE.getTick(),
                                    card.getTier()));

                    // Converts each line to a MutableComponent via m_6881_ so both item kinds fill
                    // the same list.
                    components.forEach(c -> coms.add(c.m_6881_()));
                }
                if (!coms.isEmpty()) {
                    matrixStack.m_85836_();
                    int yOffset = 0;
                    // In the 0.75 frame, this moves left by 32 units (24 pixels) and down by 96
                    // units (72 pixels). With the half-width shift above, a 56-wide section's text
                    // origin lands at its left edge, 8 pixels under the item.
                    matrixStack.m_85837_(-(this.f_93618_ / 2) - 4, (scale + 2) * 16, 0);
                    int width = this.m_5711_() + 19;
                    // The wrap width of 75 units is about 56 pixels at 0.75 scale, and the 37-unit
                    // shift puts the text centre within a pixel of the section centre.
                    matrixStack.m_85837_((float)(width / 2), 0f, 0f);
                    for(MutableComponent comp : coms) {
                        matrixStack.m_85836_();
                        matrixStack.m_85837_(0, yOffset, 0);
                        int thisLines = UIHelper.renderCenteredWrappedCenterAlignText(matrixStack, comp, width, 0);
                        // Each block advances by its wrapped line count times the font line
                        // height, plus 2 units of spacing.
                        yOffset += thisLines * UnboxingStationScreen.this.f_96547_.f_92710_ + 2;
                        matrixStack.m_85849_();
                    }
                    matrixStack.m_85849_();
                }
            }

            matrixStack.m_85849_();
            // Render tooltip
            if(mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ && mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_) {
                UnboxingStationScreen.this.m_6057_(matrixStack, this.stack, mouseX, mouseY);
            }
        }

        /**
         * The scrap flag comes from the item rather than the index: card juice or the jewel
         * recycler's main output item count as scrap. The message carries cardIndex and that flag,
         * and the success sound plays locally through the player without waiting for the server.
         */
        @Override
        public void m_5691_() {
            // Check if this is the scrap section
            boolean isScrap = stack.m_41720_() == ModItems.CARD_JUICE || 
                              stack.m_150930_(ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(ModItems.JEWEL).getMainOutputMatching().m_41720_());
            
            // Send selection to server with index and scrap flag
            ModNetwork.CHANNEL.sendToServer(new UnboxingStationClaimMessage(cardIndex, isScrap));

            Minecraft.m_91087_().f_91074_.m_6330_(
                ModSounds.BOOSTER_PACK_SUCCESS_SFX,
                Minecraft.m_91087_().f_91074_.m_5720_(), 0.7f, 1.0f
            );
        }

        /**
         * Plays a fixed vanilla sound in place of the button's default; the number-key path in
         * m_7933_ also calls this directly.
         */
        @Override
        public void m_7435_(SoundManager handler) {
            handler.m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1F)
            );
        }
    }
}
