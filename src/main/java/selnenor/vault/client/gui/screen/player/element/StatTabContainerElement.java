/*
 * Builds a column of four side tabs for the statistics window, stacked TAB_STEP apart, and keeps
 * exactly one of them selected. A SideTab left-clicked while unselected runs a callback into
 * select, which flips every tab's backgrounds and passes the index to the screen's IntConsumer. A
 * static pending index set by openOnTabNextTime is read and cleared by the next constructor, so
 * the request applies once.
 */
package selnenor.vault.client.gui.screen.player.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ElasticContainerElement;
import selnenor.vault.client.gui.framework.element.PlayerFaceElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * The column of side tabs on the right of the statistics window: player stats, vault stats, team
 * and looks. Tabs sit 31 apart; the selected tab sits 3 pixels further left than the others.
 * Picking a tab selects it and tells the screen which one it is. A tab asked for through
 * {@link #openOnTabNextTime} is the one the next column starts on; otherwise it starts on tab 0.
 */
public class StatTabContainerElement extends ElasticContainerElement<StatTabContainerElement> {
    /**
     * Tab i sits at y = i * 31, so the four tabs land at 0, 31, 62 and 93.
     */
    public static final int TAB_STEP = 31;
    /**
     * The plain background is drawn this far right of the selected one at x 0; showing one and
     * hiding the other makes the picked tab stick out 3 pixels.
     */
    public static final int UNSELECTED_TAB_SHIFT = 3;
    private static final int TAB_COUNT = 4;
    private static final List<Component> TITLES = List.of(
            new TextComponent("Player Statistics"),
            new TextComponent("Vault Statistics"),
            new TextComponent("Team"),
            new TextComponent("Looks"));

    /** The tab the next column opens on, or -1 for the first. */
    private static int nextTab = -1;

    /**
     * Called on every select, including the one the constructor makes, so it runs before the
     * constructor returns.
     */
    private final IntConsumer onTabSelected;
    private final SideTab[] tabs = new SideTab[TAB_COUNT];
    private int selected;

    public StatTabContainerElement(IPosition position, IntConsumer onTabSelected) {
        super(Spatials.positionXYZ(position));
        this.onTabSelected = onTabSelected;
        // openOnTabNextTime(2) gives start 2, while -1 or an out-of-range value such as 7 falls
        // back to tab 0.
        int start = nextTab >= 0 && nextTab < TAB_COUNT ? nextTab : 0;
        // Cleared even when out of range, so only the very next column honours the request and
        // later ones start on tab 0.
        nextTab = -1;

        for (int i = 0; i < TAB_COUNT; i++) {
            // The click lambda needs an effectively final copy of i.
            int index = i;
            this.tabs[i] = this.addElement(new SideTab(Spatials.positionXY(0, i * TAB_STEP), index, () -> this.select(index)));
        }

        // Must follow the loop, because select walks the tabs array, which is only fully filled
        // here.
        this.select(start);
    }

    /** Makes the next statistics window open on the given side tab. */
    public static void openOnTabNextTime(int index) {
        nextTab = index;
    }

    public int getSelected() {
        return this.selected;
    }

    /**
     * The index is not checked; the constructor and the tab callbacks only ever pass 0 to 3.
     */
    private void select(int index) {
        this.selected = index;
        for (SideTab tab : this.tabs) {
            tab.setSelected(tab.index == index);
        }
        this.onTabSelected.accept(index);
    }

    private static ILayoutElement<?> iconOf(int index) {
        // Index 3, and any value past 2, takes the emblem icon through the default branch.
        return switch (index) {
            case 0 -> new PlayerFaceElement<>(Spatials.positionXYZ(7, 8, 1), Spatials.size(12, 12), () -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // Gives an empty string while f_91074_ is null.
                return minecraft.f_91074_ == null ? "" : minecraft.f_91074_.m_7755_().getString();
            });
            case 1 -> new TextureAtlasElement<>(Spatials.positionXYZ(4, 6, 1), ScreenTextures.TAB_ICON_PORTAL_VAULT);
            case 2 -> new TextureAtlasElement<>(Spatials.positionXYZ(5, 6, 1), ScreenTextures.TAB_ICON_TEAM);
            default -> new TextureAtlasElement<>(Spatials.positionXYZ(5, 6, 1), ScreenTextures.TAB_ICON_EMBLEM);
        };
    }

    /** One side tab: its background, its icon, and a click that selects it. */
    private static final class SideTab extends ElasticContainerElement<SideTab> {
        private final int index;
        private final Runnable onClick;
        private final TextureAtlasElement<?> background;
        private final TextureAtlasElement<?> selectedBackground;
        private boolean selected;

        private SideTab(IPosition position, int index, Runnable onClick) {
            super(Spatials.positionXYZ(position));
            this.index = index;
            this.onClick = onClick;
            // Both backgrounds are added and laid out up front; setSelected only flips which one
            // is visible.
            this.background = this.addElement(new TextureAtlasElement<>(Spatials.positionX(UNSELECTED_TAB_SHIFT), ScreenTextures.TAB_BACKGROUND_RIGHT));
            this.background.layout(this.translateWorldSpatial());
            this.selectedBackground = this.addElement(new TextureAtlasElement<>(Spatials.zero(), ScreenTextures.TAB_BACKGROUND_RIGHT_SELECTED));
            this.selectedBackground.layout(this.translateWorldSpatial());
            this.addElement(iconOf(index)).layout(this.translateWorldSpatial());
            this.layout(this.translateWorldSpatial());
            this.tooltip((tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
                tooltipRenderer.renderTooltip(poseStack, List.of(TITLES.get(this.index)), mouseX, mouseY, ItemStack.f_41583_, TooltipDirection.RIGHT);
                return true;
            });
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
            this.background.setVisible(!selected);
            this.selectedBackground.setVisible(selected);
        }

        @Override
        public boolean onMouseClicked(double mouseX, double mouseY, int button) {
            // A click on the tab already selected, or with any button but 0, returns false, so
            // re-picking a tab plays no sound and does not call the screen again.
            if (this.selected || button != 0) {
                return false;
            }
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
            this.onClick.run();
            return true;
        }
    }
}
