/*
 * Builds the incubator container screen from four framework elements: a background sized to the
 * GUI, a title label, the player inventory label and the slot grid. The two size fields are
 * assigned before any element is built because the background's size and the inventory label's
 * height read them at construction time. Each element's layout then translates these local
 * positions into world space.
 */
package selnenor.vault.client.gui.screen;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.CompanionIncubatorContainer;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;

public class CompanionIncubatorScreen
        extends AbstractElementContainerScreen<CompanionIncubatorContainer>
        implements MenuAccess<CompanionIncubatorContainer> {


    public CompanionIncubatorScreen(
            CompanionIncubatorContainer menu,
            Inventory inv,
            Component title
    ) {
        super(
                menu,
                inv,
                title,
                ScreenRenderers.getImmediate(),
                ScreenTooltipRenderer::create);

        // Set before the elements: changing them after the constructor would not resize the
        // background or move the inventory label, which took these values when built.
        this.f_97726_ = 176;
        this.f_97727_ = 166;

        // z -1 keeps the background below the labels, which sit at z 2.
        this.addElement(
                new NineSliceElement(Spatials.positionXYZ(0, 0, -1)
                        .size(this.f_97726_, this.f_97727_), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                        .layout(this.translateWorldSpatial())
        );

        this.addElement(
                new LabelElement(Spatials.positionXYZ(8, 6, 2), title.m_6881_()
                        .m_130948_(Style.f_131099_.m_178520_(0xFF404040)), LabelTextStyle.defaultStyle())
                        .layout(this.translateWorldSpatial())
        );

        MutableComponent inventoryName = inv.m_5446_().m_6881_();
        inventoryName.m_130948_(Style.f_131099_.m_178520_(0xFF404040));

        // f_97727_ - 94 gives 166 - 94 = 72, so the inventory label sits 72 pixels below the
        // window's top edge.
        this.addElement(
                new LabelElement(Spatials.positionXYZ(8, f_97727_ - 94, 2), inventoryName, LabelTextStyle.defaultStyle())
                        .layout(this.translateWorldSpatial())
        );

        // The slot grid gets the same layout as the other elements, so it moves with the window.
        this.addElement(
                new SlotsElement(this)
                        .layout(this.translateWorldSpatial())
        );
    }
}
