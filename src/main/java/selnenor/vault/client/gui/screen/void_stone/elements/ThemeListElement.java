/*
 * Builds a vertical, scrollable list of theme buttons, one per map entry, on a grey inset
 * background with zero padding. Each button spans the container's inner width. Its height is 20
 * times the number of non-empty lines in the theme name when wrapped at 125. Clicking a button
 * hands that entry's key to selectTheme, when one was given. Each button also gets a
 * Tooltips.shift tooltip whose second part is the name wrapped at 140.
 */
package selnenor.vault.client.gui.screen.void_stone.elements;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.render.Tooltips;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.UIHelper;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class ThemeListElement extends VerticalScrollClipContainer<ThemeListElement> {
    private final Map<ResourceLocation, String> themes;

    /**
     * May be null; buttons are still built, and their clicks then do nothing.
     */
    private final Consumer<ResourceLocation> selectTheme;

    public ThemeListElement(ISpatial spatial, Map<ResourceLocation, String> themes, Consumer<ResourceLocation> selectTheme) {
        super(spatial, Padding.ZERO, ScreenTextures.INSET_GREY_BACKGROUND);
        this.selectTheme = selectTheme;
        this.themes = themes;

        // Initialize theme buttons.
        initializeThemes();
    }

    private void initializeThemes() {
        // Read once here, so the buttons keep this width even if the inner width later changes.
        final int buttonWidth = this.innerWidth();
        final int buttonHeight = 20;

        int x = 0;
        int y = 0;
        for (Map.Entry<ResourceLocation, String> key : this.themes.entrySet()) {
            Component themeName = new TextComponent(key.getValue());

            // Empty lines are filtered out before counting, so they add no height.
            List<FormattedText> themeNameLines = UIHelper.getLines(themeName, 125).stream()
                    .filter(c -> !c.getString().isEmpty())
                    .toList();

            ThemeButtonElement button = new ThemeButtonElement(
                    Spatials.positionXY(x, y).size(buttonWidth, buttonHeight * (themeNameLines.size())), key,
                    () -> {
                        if (this.selectTheme != null) this.selectTheme.accept(key.getKey());
                    })
                    .tooltip(Tooltips.shift(
                            Tooltips.empty(),
                            Tooltips.multi(() ->
                                    Minecraft.m_91087_().f_91062_.m_92865_()
                                            .m_92432_(key.getValue(), 140, Style.f_131099_).stream()
                                            .map(formattedText -> (Component) new TextComponent(formattedText.getString()))
                                            .toList()
                            )
                    ));
            this.addElement(button);

            // The next button starts directly below this one. A name with no non-empty lines gives
            // a zero-height button and leaves y unchanged.
            y += buttonHeight * (themeNameLines.size());
        }
    }
}
