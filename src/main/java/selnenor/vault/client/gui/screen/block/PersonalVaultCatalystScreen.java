/*
 * Catalyst page of the personal vault: a 176x188 window with the menu's slots, a side panel
 * listing vault text, and three left-edge tabs that switch between pages 1, 2 and 3. Locked
 * catalyst slots get a disabled slot background and, when hovered, show their own tooltip instead
 * of an item tooltip. On every render pass the side list's text is fetched again from
 * PersonalVaultScreen and passed to the list element before drawing, and tooltips are drawn last.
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
import selnenor.vault.container.PersonalVaultCatalystContainer;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class PersonalVaultCatalystScreen extends AbstractElementContainerScreen<PersonalVaultCatalystContainer> {

    private static final int CATALYST_ROWS = 4;

    private final PersonalVaultListContainerElement listContainerElement;

    public PersonalVaultCatalystScreen(PersonalVaultCatalystContainer menu, Inventory inv, Component title) {
        super(menu, inv, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // The window size is set before any element is built, because the background, side panel
        // and list sizes are derived from it.
        this.f_97726_ = 176;
        this.f_97727_ = 188;

        // Main background
        this.addElement(new NineSliceElement(Spatials.positionXYZ(0, 0, -1).size(this.f_97726_, this.f_97727_),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        // Inventory label, placed 12 pixels above slot 36
        MutableComponent inventoryName = inv.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));
        // The label's y follows slot 36 in the menu, so the menu must have at least 37 slots.
        this.addElement(new LabelElement(Spatials.positionXYZ(8, m_6262_().m_38853_(36).f_40221_ - 12, 2),
                inventoryName, LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // Screen title
        this.addElement(new LabelElement(Spatials.positionXY(8, 6),
                new TranslatableComponent("screen.the_vault.personal_vault_catalysts").m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F)),
                LabelTextStyle.defaultStyle()
        ).layout(this.translateWorldSpatial()));

        // Slots — locked catalyst slots use a different background
        this.addElement(new SlotsElement(Spatials.zero(), menu.f_38839_,
                slot -> {
                    // A locked CatalystSlot gets the disabled background; every other slot,
                    // including an unlocked catalyst slot, uses the normal one.
                    if (slot instanceof PersonalVaultCatalystContainer.CatalystSlot catalystSlot && catalystSlot.locked()) {
                        return ScreenTextures.INSET_DISABLED_ITEM_SLOT_BACKGROUND;
                    }
                    return ScreenTextures.INSET_ITEM_SLOT_BACKGROUND;
                }
        ).layout(this.translateWorldSpatial()));

        // Side panel for vault list
        this.addElement(new NineSliceElement(
                Spatials.positionXYZ(this.f_97726_ - 3, 12, -2).size(150, this.f_97727_ - 24),
                ScreenTextures.DEFAULT_WINDOW_BACKGROUND
        ).layout(this.translateWorldSpatial()));

        // Set 4 px inside the side panel (177 = 173 + 4, 16 = 12 + 4), with height 188 - 32 = 156.
        this.listContainerElement = this.addElement(new PersonalVaultListContainerElement(
                Spatials.positionXY(this.f_97726_ + 1, 16).size(142, this.f_97727_ - 8 - 24),
                PersonalVaultScreen.getListText()
        ).layout(this.translateWorldSpatial()));

        // Side tabs
        this.addElement(new TabElement(
                Spatials.positionXY(-24, 10),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXY(5, 6), ScreenTextures.TAB_ICON_INSCRIPTION),
                () -> PersonalVaultScreen.changeTab(1, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
        // This tab is page 2, the current page: it uses the selected background and sits 4 px
        // further left than the other two tabs, with its icon shifted to x 8 to match.
        this.addElement(new TabElement(
                Spatials.positionXY(-28, 40),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED),
                new TextureAtlasElement<>(Spatials.positionXY(8, 6), ScreenTextures.TAB_ICON_CATALYST),
                () -> PersonalVaultScreen.changeTab(2, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
        this.addElement(new TabElement(
                Spatials.positionXY(-24, 70),
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXY(5, 6), ScreenTextures.TAB_ICON_CRYSTAL),
                () -> PersonalVaultScreen.changeTab(3, m_6262_().getBlockPos())
        ).layout(this.translateWorldSpatial()));
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        if (this.listContainerElement != null) {
            // Refreshing every frame keeps the list current while the screen is open, without any
            // separate update call.
            this.listContainerElement.refresh(PersonalVaultScreen.getListText());
        }
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        this.renderTooltips(poseStack, mouseX, mouseY);
    }

    @Override
    protected boolean renderHoveredSlotTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        // Locked slots are checked first, so a locked slot shows its own tooltip even if it holds
        // an item; returning true marks the tooltip as drawn.
        if (this.f_97734_ instanceof PersonalVaultCatalystContainer.CatalystSlot catalystSlot && catalystSlot.locked()) {
            this.m_169388_(poseStack, catalystSlot.getTooltip(), Optional.empty(), mouseX, mouseY);
            return true;
        }
        // Otherwise a hovered slot that holds an item gets the normal item tooltip; false means
        // nothing was drawn here.
        if (this.f_97734_ != null && this.f_97734_.m_6657_()) {
            this.m_6057_(poseStack, this.f_97734_.m_7993_(), mouseX, mouseY);
            return true;
        }
        return false;
    }
}
