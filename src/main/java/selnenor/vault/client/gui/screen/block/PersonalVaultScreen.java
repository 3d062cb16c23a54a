/*
 * Builds the personal vault builder screen. It has a slot grid with a scrollable window of rows,
 * and a side panel listing the vault modifiers and the total time taken from the client-side
 * PersonalVaultData entry. It also has three left-hand tabs, and each sends a
 * ServerboundPersonalVaultTabMessage for the container's block position. Every element is laid out
 * once in the constructor. Each render rebuilds the panel text through getListText, draws the base
 * elements, overlays a scrollbar and then draws tooltips. The scrollOffs field is shared by scroll
 * handling, which turns it into a container row offset, and by the scrollbar drawing, which places
 * the thumb from it.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.element.TabElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.container.PersonalVaultContainer;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.network.message.ServerboundPersonalVaultTabMessage;
import selnenor.vault.world.data.PersonalVaultData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PersonalVaultScreen extends AbstractElementContainerScreen<PersonalVaultContainer> {

    /**
     * Assigned once in the constructor and refreshed with new text on every render.
     */
    private final PersonalVaultListContainerElement listContainerElement;

    /**
     * Used only to size the scrollbar thumb, as a share of 9 rows.
     */
    private static final int VISIBLE_ROWS = 7;
    /**
     * Scroll position clamped to 0..1. It starts at 0.4, so the thumb first sits at 0.4 of its
     * travel before any scroll has happened.
     */
    private float scrollOffs = 0.4F;


    public PersonalVaultScreen(PersonalVaultContainer container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);
        container.centerOnSlot(40);

        // Both fields must be set before the elements below, because the background and list panel
        // sizes are computed from them.
        this.f_97726_ = 176;
        this.f_97727_ = 242;

        this.addElement(new NineSliceElement<>(Spatials.positionXYZ(0, 0, -1).size(this.f_97726_, this.f_97727_), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                .layout(this.translateWorldSpatial()));

        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(-12632257));
        this.addElement(new LabelElement<>(Spatials.positionXYZ(8, this.m_6262_().m_38853_(81).f_40221_ - 12, 2),
                inventoryName, LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        MutableComponent builderTitle = new TranslatableComponent("screen.the_vault.personal_vault_builder");
        builderTitle.m_130948_(Style.f_131099_.m_178520_(-12632257));
        this.addElement(new LabelElement<>(Spatials.positionXY(8, 6),
                builderTitle, LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // Locked data slots get the disabled background. Every other slot, including slots that
        // are not data slots, gets the normal inset background.
        this.addElement(new SlotsElement(Spatials.zero(), container.f_38839_, slot -> {
            if (slot instanceof PersonalVaultContainer.DataSlot dataSlot && dataSlot.getSlotStatus() == PersonalVaultData.Entry.SlotStatus.LOCKED) {
                return ScreenTextures.INSET_DISABLED_ITEM_SLOT_BACKGROUND;
            }
            return ScreenTextures.INSET_ITEM_SLOT_BACKGROUND;
        }).layout(this.translateWorldSpatial()));

        // The panel background starts 3 pixels inside the window's right edge at z -2, behind the
        // window at z -1. Its height is the window height minus 24, which is 218 for a height of
        // 242.
        NineSliceElement<?> listBackground = this.addElement(new NineSliceElement<>(Spatials.positionXYZ(this.f_97726_ - 3, 12, -2)
                .size(150, this.f_97727_ - 8 - 16), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
        );
        listBackground.layout(this.translateWorldSpatial());

        // The list is inset 4 pixels from its background on each side: x 177, y 16, 142 wide and
        // 210 tall.
        this.listContainerElement = this.addElement(new PersonalVaultListContainerElement(
                Spatials.positionXY(this.f_97726_ + 1, 16).size(142, this.f_97727_ - 8 - 24),
                getListText()
        ));
        this.listContainerElement.layout(this.translateWorldSpatial());

        // Only the first tab uses the selected background and sits 4 pixels further left. Each
        // callback reads the block position at click time.
        this.addElement(new TabElement(
                Spatials.positionXY(-28, 10),
                new TextureAtlasElement(ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED),
                new TextureAtlasElement(Spatials.positionXY(8, 6), ScreenTextures.TAB_ICON_INSCRIPTION),
                () -> changeTab(1, this.m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));

        this.addElement(new TabElement(
                Spatials.positionXY(-24, 40),
                new TextureAtlasElement(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement(Spatials.positionXY(5, 6), ScreenTextures.TAB_ICON_CATALYST),
                () -> changeTab(2, this.m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));

        this.addElement(new TabElement(
                Spatials.positionXY(-24, 70),
                new TextureAtlasElement(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement(Spatials.positionXY(5, 6), ScreenTextures.TAB_ICON_CRYSTAL),
                () -> changeTab(3, this.m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
    }


    /**
     * Counts each modifier id once for every catalyst or inscription that lists it, and sums the
     * inscription times. It returns a total time line first when that sum is above zero, then one
     * line per id sorted by count. Example: a catalyst with ids A and B plus an inscription with A
     * and a time of 1200 gives the time line, then 2x A, then 1x B.
     */
    public static List<? extends Component> getListText() {
        PersonalVaultData.Entry entry = PersonalVaultData.CLIENT.getOrCreate(Minecraft.m_91087_().f_91074_.m_142081_());

        // Aggregate modifiers with their counts
        Map<ResourceLocation, Integer> modifiers = new HashMap<>();
        int totalTime = 0;
        // First, catalysts
        for(ItemStack catalyst : entry.getInfusedCatalysts()) {
            // Stacks for which m_41619_ is true add no counts.
            if(catalyst.m_41619_()) continue;
            for(ResourceLocation id : InfusedCatalystItem.getModifiers(catalyst)) {
                // A modifier listed twice on one item counts twice.
                modifiers.put(id, modifiers.getOrDefault(id, 0) + 1);
            }
        }
        // Second, inscriptions
        for(ItemStack inscription : entry.getSlotItems().values()) {
            if(inscription.m_41619_()) continue;
            InscriptionData data = InscriptionData.from(inscription);
            for(ResourceLocation id : data.getModifiers()) {
                modifiers.put(id, modifiers.getOrDefault(id, 0) + 1);
            }
            // Inscriptions without a time add nothing to the total.
            Integer inscriptionTime = data.getTime();
            if(inscriptionTime != null) {
                totalTime += inscriptionTime;
            }
        }
        // Convert aggregated modifiers to text components
        List<Component> result = new ArrayList<>();
        if(totalTime > 0) {
            result.add(new TextComponent("Total Time: ")
                    .m_7220_(new TextComponent(UIHelper.formatTimeString(totalTime)).m_130948_(Style.f_131099_.m_178520_(0x48BAF8)))
            );
        }
        // Tied counts keep the HashMap's unspecified iteration order, so lines with equal counts
        // can come out in any order.
        modifiers.entrySet().stream()
            .sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue())) // Sort by count descending
            .map(modEntry -> {
                ResourceLocation modifierId = modEntry.getKey();
                int count = modEntry.getValue();

                // Ids known to the registry show their display name and color. Unknown ids fall
                // back to the raw id text in the label style.
                return VaultModifierRegistry.getOpt(modifierId)
                    .map(vaultModifier -> new TextComponent("• " + count + "x " + vaultModifier.getDisplayName())
                        .m_130948_(Style.f_131099_.m_131148_(vaultModifier.getDisplayTextColor()))
                    )
                    .orElse(new TextComponent("• " + count + "x " + modifierId.toString())
                            .m_130948_(Style.f_131099_.m_178520_(-12632257)))
                    ;
            })
            .forEach(result::add);

        return result;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scrolls only inside the slot grid, a 162 by 126 pixel area starting at guiLeft+8, guiTop+18.
     * Anywhere else the event goes to super.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Check if mouse is within the slot grid area
        int gridX = this.getGuiLeft() + 8;
        int gridY = this.getGuiTop() + 18;
        // 9 columns by 7 visible rows
        int gridW = 18 * 9;
        int gridH = 18 * 7;

        if(mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
            PersonalVaultContainer container = this.f_97732_;
            // Two rows of travel, so the container offset is always 0, 1 or 2.
            int rowsRange = 2;
            if(rowsRange <= 0) {
                return super.m_6050_(mouseX, mouseY, delta);
            }

            // Each unit of delta moves half the range. Example: from 0.4 with delta 1, 0.4 - 0.5
            // clamps to 0 and the offset is (int)(0 + 0.5) = 0. With delta -1 the value becomes
            // 0.9, giving (int)(1.8 + 0.5) = 2.
            this.scrollOffs = Mth.m_14036_(this.scrollOffs - (float)delta / rowsRange, 0f, 1f);
            container.scrollTo((int)(this.scrollOffs * rowsRange + 0.5f));
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Maps tabs 1, 2 and 3 to the INSCRIPTION, CATALYST and CRAFT actions. Any other index sends
     * nothing.
     */
    protected static void changeTab(int index, BlockPos pos) {
        switch(index) {
            case 1 -> ModNetwork.CHANNEL.sendToServer(new ServerboundPersonalVaultTabMessage(
                    ServerboundPersonalVaultTabMessage.Action.INSCRIPTION, pos
            ));
            case 2 -> ModNetwork.CHANNEL.sendToServer(new ServerboundPersonalVaultTabMessage(
                    ServerboundPersonalVaultTabMessage.Action.CATALYST, pos
            ));
            case 3 -> ModNetwork.CHANNEL.sendToServer(new ServerboundPersonalVaultTabMessage(
                    ServerboundPersonalVaultTabMessage.Action.CRAFT, pos
            ));
        }
    }

    /**
     * Recounts the list text every frame, so the panel follows the client data without any change
     * listener.
     */
    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            // Update list text with aggregated modifiers
            if(this.listContainerElement != null) {
                this.listContainerElement.refresh(getListText());
            }

            super.m_6305_(poseStack, mouseX, mouseY, partialTick);

        // The push, the z+1 translate and the pop wrap only the scrollbar. This lifts it above the
        // base elements without shifting the tooltips drawn afterwards.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.0, 1.0);

        // Scrollbar params
        int barHeight = 128;
        int barWidth = 4;
        int barX = this.getGuiLeft() + this.f_97726_ - barWidth - 3;
        int barY = this.getGuiTop() + 16;

        // Track
        m_93179_(poseStack, barX, barY, barX + barWidth, barY + barHeight, 0x88000000, 0x88000000);

        // 128*7/9 is 99 in integer math, above the 20 minimum, so the thumb travels 29 pixels. At
        // scrollOffs 0.4 it sits 11 pixels down.
        int thumbHeight = Math.max(20, barHeight * VISIBLE_ROWS / 9);
        int thumbY = (int) Math.floor(barY + this.scrollOffs * (barHeight - thumbHeight));
        // Thumb
        m_93179_(poseStack, barX, thumbY, barX + barWidth, thumbY + thumbHeight, 0xFF000000, 0xFF000000);

        poseStack.m_85849_();

        renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * A locked data slot shows its own tooltip and stops further handling, while a ROCK slot shows
     * nothing. Otherwise a hovered slot for which m_6657_ holds shows its item tooltip. Returning
     * true reports that a tooltip was drawn.
     */
    @Override
    protected boolean renderHoveredSlotTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        if(this.f_97734_ instanceof PersonalVaultContainer.DataSlot dataSlot) {
            if(dataSlot.getSlotStatus() == PersonalVaultData.Entry.SlotStatus.LOCKED) {
                this.m_169388_(poseStack, dataSlot.getTooltip(), Optional.empty(), mouseX, mouseY);
                return true;
            } else if(dataSlot.getSlotStatus() == PersonalVaultData.Entry.SlotStatus.ROCK) {
                return false;
            }
        }

        if(this.f_97734_ != null && this.f_97734_.m_6657_()) {
            this.m_6057_(poseStack, this.f_97734_.m_7993_(), mouseX, mouseY);
            return true;
        }
        return false;
    }
}
