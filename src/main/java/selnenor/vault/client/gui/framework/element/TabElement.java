package selnenor.vault.client.gui.framework.element;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;

/**
 * A tab at the edge of a window: a background picture with an icon on it. Clicking it runs
 * onClick. The background and icon are placed relative to the tab, and the tab covers its
 * background.
 * <p>
 * Built from an icon alone it is a tab on the left edge of the window: selecting it swaps in the
 * selected background, which sticks out 4 px further to the left, while the icon stays put.
 */
public class TabElement<E extends TabElement<E>> extends ContainerElement<E> {

    /**
     * How far a selected left tab sticks out past an unselected one.
     */
    private static final int SELECTED_OFFSET = 4;

    protected final TextureAtlasElement<?> background;
    protected final TextureAtlasElement<?> icon;
    protected final Runnable onClick;
    /**
     * The pictures for the unselected and selected look; null when the caller built the tab from
     * its own elements.
     */
    @Nullable
    private final TextureAtlasRegion unselectedTexture;
    @Nullable
    private final TextureAtlasRegion selectedTexture;
    private boolean selected;

    public TabElement(IPosition position, TextureAtlasElement<?> background, TextureAtlasElement<?> icon, Runnable onClick) {
        this(position, background, icon, onClick, null, null);
    }

    public TabElement(IPosition position, TextureAtlasRegion icon, Runnable onClick) {
        this(position,
                new TextureAtlasElement<>(ScreenTextures.TAB_BACKGROUND_LEFT),
                new TextureAtlasElement<>(Spatials.positionXYZ(4, 6, 1), icon),
                onClick,
                ScreenTextures.TAB_BACKGROUND_LEFT,
                ScreenTextures.TAB_BACKGROUND_LEFT_SELECTED);
    }

    private TabElement(IPosition position, TextureAtlasElement<?> background, TextureAtlasElement<?> icon, Runnable onClick,
                       @Nullable TextureAtlasRegion unselectedTexture, @Nullable TextureAtlasRegion selectedTexture) {
        super(Spatials.positionXYZ(position).size(
                background.getSpatial().x() + background.getSpatial().width(),
                background.getSpatial().y() + background.getSpatial().height()));
        this.background = background;
        this.icon = icon;
        this.onClick = onClick;
        this.unselectedTexture = unselectedTexture;
        this.selectedTexture = selectedTexture;
        this.addElement(background.layout(this.translateWorldSpatial()));
        this.addElement(icon.layout(this.translateWorldSpatial()));
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Marks the tab selected or not. A tab built from an icon changes its background and sticks
     * out further while selected.
     */
    public E setSelected(boolean selected) {
        this.selected = selected;
        if (this.selectedTexture != null && this.unselectedTexture != null) {
            TextureAtlasRegion texture = selected ? this.selectedTexture : this.unselectedTexture;
            this.background.setTexture(texture);
            this.background.getSpatial().positionX(selected ? -SELECTED_OFFSET : 0).size(texture.width(), texture.height());
            ScreenLayout.requestLayout();
        }
        return this.visible(this.isVisible());
    }

    /**
     * After the children are placed, the tab covers exactly its background, which is where it
     * can be clicked.
     */
    @Override
    public void onLayout(ISize screen, ISpatial gui, ISpatial parent) {
        super.onLayout(screen, gui, parent);
        this.worldSpatial.set(this.background.getWorldSpatial());
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        this.playDownSound(Minecraft.m_91087_().m_91106_());
        this.onClick.run();
        return true;
    }

}
