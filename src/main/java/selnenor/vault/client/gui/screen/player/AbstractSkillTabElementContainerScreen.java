/*
 * Base class for container screens that show a tab strip above a content panel. The constructor
 * places a SkillTabContainerElement and the tab title label, both positioned relative to the panel
 * rectangle from getTabContentSpatial, and asks the subclass for the active tab index and the
 * title. These abstract methods run while this constructor is executing, so a subclass must answer
 * them without relying on its own fields.
 */
package selnenor.vault.client.gui.screen.player;

import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.player.element.SkillTabContainerElement;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.init.ModKeybinds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractSkillTabElementContainerScreen<C extends AbstractElementContainer> extends AbstractElementContainerScreen<C>
{
    public static final int TAB_BAR_PAD_LEFT = 21;
    public static final int TAB_BAR_PAD_TOP = 42;
    public static final int TAB_BAR_PAD_BOTTOM = 30;

    public static final int TAB_TITLE_X = 8;
    public static final int TAB_TITLE_Y = 6;

    public static final int SKILL_TABS_X = 15;
    public static final int SKILL_TABS_Y = -28;

    public AbstractSkillTabElementContainerScreen(C container, Inventory playerInventory, Component title, IElementRenderer backgroundRenderer)
    {
        super(container, playerInventory, title, backgroundRenderer, ScreenTooltipRenderer::create);
        // The tab strip is placed at (15, -28), and its layout callback translates it by the panel
        // origin. With the panel at y 42, the tabs sit at y 14, just above the panel.
        this.addElement(new SkillTabContainerElement(Spatials.positionXYZ(SKILL_TABS_X, SKILL_TABS_Y, 1), this.getTabIndex())
            .layout((screen, gui, parent, world) -> world.translateXY(this.getTabContentSpatial())));
        // The title's position is taken from the panel spatial once, here, and offset by 8, 6 at
        // depth 2; the title is coloured black.
        this.addElement(new LabelElement<>(Spatials.positionXY(this.getTabContentSpatial()).translateXYZ(TAB_TITLE_X, TAB_TITLE_Y, 2), this.getTabTitle().m_130940_(ChatFormatting.BLACK), LabelTextStyle.defaultStyle()));
    }

    public ISpatial getTabContentSpatial()
    {
        // The panel is inset 21 px on each side, 42 px at the top and 30 px at the bottom. With
        // f_96543_ 400 and f_96544_ 300, it spans 358 by 228 starting at (21, 42).
        int width = this.f_96543_ - TAB_BAR_PAD_LEFT * 2;
        int height = this.f_96544_ - TAB_BAR_PAD_BOTTOM - TAB_BAR_PAD_TOP;
        return Spatials.positionXY(TAB_BAR_PAD_LEFT, TAB_BAR_PAD_TOP)
            .size(width, height);
    }

    @Override
    public boolean isCloseKey(int keyCode, int scanCode)
    {
        // Any key that ModKeybinds.openAbilityTree matches through m_90832_ also closes the
        // screen, in addition to the usual close keys.
        return super.isCloseKey(keyCode, scanCode) ||
            ModKeybinds.openAbilityTree.m_90832_(keyCode, scanCode);
    }

    public abstract int getTabIndex();
    public abstract MutableComponent getTabTitle();
}
