/*
 * A drop-down picker over a list of strings. A 15-pixel header shows the current value, and
 * clicking it shows or hides a scrolling list of option buttons. Picking an option replaces the
 * header text, passes the string to the consumer and collapses the list again. The selection
 * starts as the first option, or "" when the list is empty.
 */
package selnenor.vault.client.gui.framework.element;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextComponent;

public class DropdownElement<E extends DropdownElement<E>> extends ContainerElement<E> {
    private final NineSliceElement<?> mainButtonBg;
    private final LabelElement<?> mainButtonLabel;
    private final DropdownListElement<?> listElement;

    // State
    private boolean isExpanded;
    private String selectedValue;
    private final Consumer<String> onSelect;
    private final List<String> options;

    public DropdownElement(ISpatial spatial, List<String> options, Consumer<String> onSelect) {
        super(spatial);
        this.isExpanded = false;
        this.options = options;
        this.onSelect = onSelect;
        this.selectedValue = options.isEmpty() ? "" : options.get(0);

        mainButtonBg = new NineSliceElement<>(
                Spatials.positionXY(0, 0).size(spatial.width(), 15),
                ScreenTextures.INSET_BLACK_BACKGROUND
        );

        // Centres the starting text in the header: width 100 and text 40 wide gives x = 50 - 20 =
        // 30. The offset is computed once here; selectOption replaces only the text.
        int i = (spatial.width() / 2) - Minecraft.m_91087_().f_91062_.m_92895_(selectedValue) / 2;
        // With integer division the y offset is 7 - 4 = 3.
        mainButtonLabel = new LabelElement<>(
                Spatials.positionXYZ(i, ((7 - (9 / 2))), 1).size(spatial.width(), 15),
                new TextComponent(selectedValue).m_130940_(ChatFormatting.WHITE),
                LabelTextStyle.defaultStyle().center()
        );

        // The list hangs just under the 15-pixel header at z 10 and is 20 pixels per option,
        // capped at 100: 3 options give 60, 8 options give 100 and the rest scroll.
        listElement = new DropdownListElement<>(
                Spatials.positionXYZ(0, 15, 10).size(spatial.width(), Math.min(options.size() * 20, 100)),
                options,
                this::selectOption
        );

        this.addElement(mainButtonBg);
        this.addElement(mainButtonLabel);

        // Hidden until the header is first clicked.
        listElement.setVisible(false);
        this.addElement(listElement);
    }

    private void toggleDropdown() {
        isExpanded = !isExpanded;
        listElement.setVisible(isExpanded);
        // A layout pass is requested so the visibility change takes effect.
        ScreenLayout.requestLayout();
    }

    private void selectOption(String option) {
        selectedValue = option;
        mainButtonLabel.set(new TextComponent(option).m_130940_(ChatFormatting.WHITE));
        VaultMod.LOGGER.info("Selected option: {}", option);
        onSelect.accept(option);
        // Flips the expanded state, so a pick made from the open list also closes it.
        toggleDropdown();
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int buttonIndex) {
        // The header is tested first, so a click on it only toggles and never reaches the list or
        // other children.
        if (mainButtonBg.getWorldSpatial().contains(mouseX, mouseY)) {
            toggleDropdown();
            return true;
        }

        // The list is offered the click directly before the normal child dispatch.
        if (listElement.m_6375_(mouseX, mouseY, buttonIndex)) {
            return true;
        }

        return super.onMouseClicked(mouseX, mouseY, buttonIndex);
    }

    /**
     * A vertical stack of 20-pixel buttons, one per option, each calling the selection callback
     * with its own string.
     */
    private static class DropdownListElement<E extends DropdownListElement<E>> extends VerticalScrollClipContainer<E> {

        public DropdownListElement(ISpatial spatial, List<String> options, Consumer<String> onSelect) {
            super(spatial);
            int y = 0;
            for (String option : options) {
                    // Each button spans the inner width of the scroll container and sits 20 pixels
                    // below the previous one.
                    var button = new NineSliceButtonElement<>(
                            Spatials.positionXYZ(0, y, 1).size(this.innerWidth(), 20),
                            ScreenTextures.BUTTON_EMPTY_GREEN_TEXTURES,
                            () -> {
                                VaultMod.LOGGER.info("Selected option: {}", option);
                                onSelect.accept(option);
                            })
                            .label(() -> new TextComponent(option), LabelTextStyle.defaultStyle().center());

                    button.setDisabled(false);

                    this.addElement(button);
                    y += 20;
            }
        }
    }
}
