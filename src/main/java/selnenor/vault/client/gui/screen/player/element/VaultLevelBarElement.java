package selnenor.vault.client.gui.screen.player.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.HorizontalNumberedProgressBarElement;
import selnenor.vault.client.gui.framework.element.HorizontalProgressBarElement;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Supplier;

import net.minecraft.network.chat.TextColor;

/**
 * A numbered progress bar drawn with the vault level bar textures: it fills left to right with the
 * progress and shows the level in yellow with a dark border, placed by the given style and offset.
 */
public class VaultLevelBarElement extends HorizontalNumberedProgressBarElement {
    private static final int LEVEL_COLOR = 0xFFE637;
    private static final int LEVEL_BORDER_COLOR = 0x3E3E3E;

    public VaultLevelBarElement(IPosition position, Supplier<Float> progress, Supplier<Integer> level,
                                HorizontalNumberedProgressBarElement.Style style, IPosition numberOffset) {
        super(position, ScreenTextures.VAULT_LEVEL_BAR_BACKGROUND, ScreenTextures.VAULT_LEVEL_BAR, progress,
                HorizontalProgressBarElement.Direction.LEFT_TO_RIGHT, level, String::valueOf,
                TextColor.m_131266_(LEVEL_COLOR), LabelTextStyle.border4(TextColor.m_131266_(LEVEL_BORDER_COLOR)),
                style, numberOffset);
    }
}
