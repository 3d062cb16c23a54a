/*
 * Builds the overview page of the vault exit summary. The left column holds run info, experience
 * stats and a level bar; the right column holds a map of the vault with a dark inset behind it.
 * Values come from the start and end vault snapshots and the StatCollector in the screen data.
 * Some rows are fixed when the page is built, and others read through suppliers. The map element
 * is kept in a field so scroll events over it go to the map instead of scrolling the container.
 */
package selnenor.vault.client.gui.screen.summary.element;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.screen.summary.VaultExitContainerScreenData;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.core.vault.time.TickClock;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class OverviewContainerElement extends VerticalScrollClipContainer<OverviewContainerElement> {

    /**
     * Set once in the constructor. onMouseScrolled uses it to send wheel input to the map.
     */
    private VaultMapElement<?> mapElement;

    public OverviewContainerElement(
        ISpatial spatial,
        VaultExitContainerScreenData screenData) {
        super(spatial, Padding.of(0, 0));

        final int width = 160;

        VaultSnapshot snapshot = screenData.getSnapshot();
        Vault startVault = snapshot.getStart();
        Vault endVault = snapshot.getEnd();
        StatCollector statCollector = screenData.getStatsCollector();
        // Both clocks hold logical time in ticks, so their difference is the ticks spent inside
        // the vault.
        int finishedTime = endVault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);
        int enterTime = startVault.get(Vault.CLOCK).get(TickClock.LOGICAL_TIME);

        // --- Generic Stats ---
        {
            List<StatLabelListElement.Stat<?>> genericStats = new ArrayList<>();

            // The seed is masked to its low 48 bits. The click handler copies that same masked
            // decimal value to the clipboard, so the copied text matches the displayed number.
            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Seed")
                    .description("The random seed of this vault run")
                    .value((endVault.get(Vault.SEED)) & 0xFFFFFFFFFFFFL)
                    .valueFormatter(StatLabelElement.LONG_FORMATTER)
                    .onClick(() -> {
                        String seed = String.valueOf((endVault.get(Vault.SEED)) & 0xFFFFFFFFFFFFL);

                        GLFW.glfwSetClipboardString(GLFW.glfwGetCurrentContext(),
                            seed);
                    })
                    .build());

            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Level")
                    .description("Vault level of the vault")
                    .value(endVault.get(Vault.LEVEL).get())
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .build());

            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Rooms Discovered")
                    .description("Total number of rooms you entered in the vault")
                    .value(statCollector::getTotalDiscoveredRoomsExcludingStart)
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .build());

            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Time Left")
                    .description("Time remaining when you exited the vault")
                    .value(endVault.get(Vault.CLOCK).get(TickClock.DISPLAY_TIME) / 20)
                    .valueFormatter(StatLabelElement.SECONDS_TO_HOURS_MINUTES_SECONDS_FORMATTER)
                    .build());

            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Time Spent")
                    .description("Total time spent in the vault")
                    .value((finishedTime - enterTime) / 20)
                    .valueFormatter(StatLabelElement.SECONDS_TO_HOURS_MINUTES_SECONDS_FORMATTER)
                    .build());

            // The score uses the experience without the multiplier, divided by 12 and floored. For
            // example, 100 xp gives 8.33, which floors to 8.
            int xp = statCollector.getExperienceWithoutMultiplier(endVault);
            genericStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Score")
                    .description("Your score based on this vault.")
                    .value((int) Math.floor(xp / 12f))
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .build());

            addElements(StringStatDisplayElement
                    .builder()
                    .position(Spatials.positionY(0).positionX(0))
                    .name("Generic Info")
                    .width(width - 4)
                    .height(105)
                    .addStats(genericStats)
                    .titleOffset(Spatials.positionY(6))
                    .build());
        }

        // --- Experience ---
        {
            // Captured as a local so the click handler copies the same value the row shows,
            // formatted by String.valueOf instead of the row formatter.
            float experienceMultiplier = VaultExitContainerScreenData.getDisplayedXpMultiplier(statCollector);
            List<StatLabelListElement.Stat<?>> experienceStats = new ArrayList<>();
            experienceStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Experience Multiplier")
                    .description("Experience multiplier for this vault run")
                    .value(experienceMultiplier)
                    .valueFormatter(StatLabelElement.FLOAT_FORMATTER)
                    .onClick(() -> {
                        String multiplier = String.valueOf(experienceMultiplier);

                        GLFW.glfwSetClipboardString(GLFW.glfwGetCurrentContext(),
                            multiplier);
                    })
                    .build());

            experienceStats.add(StatLabelListElement.Stat
                    .builder()
                    .name("Experience Gained")
                    .description("Total experience you gained in the vault")
                    .value(() -> VaultExitContainerScreenData.applyGreedXpBonus(screenData.getStatsCollector().getExperience(screenData.getSnapshot().getEnd())))
                    .valueFormatter(StatLabelElement.INTEGER_FORMATTER)
                    .build());

            addElements(StringStatDisplayElement
                    .builder()
                    .position(Spatials.positionY(84).positionX(0))
                    .name("Experience")
                    .titleOffset(Spatials.positionY(6))
                    .width(width - 4)
                    .height(50)
                    .addStats(experienceStats)
                    .build());

            // The level bar sits at y 126, below the 50 px experience block that starts at y 84.
            addElement(new VaultLevelBarWithRewardElement<>(
                    Spatials.positionY(126).positionX(0),
                    width - 4,
                    screenData));
        }
        // --- Right Side ---
        {
            // The splitter is placed at x 170, just past the 160 px column width.
            addElement(new NineSliceElement<>(
                    Spatials
                            .positionXY(width + 10, 5)
                            .size(3, 135),
                    ScreenTextures.VAULT_EXIT_ELEMENT_VERTICAL_SPLITTER));

            // The map receives the end vault along with the discovered rooms and tunnels from the
            // collector. The reference is stored in mapElement in the same expression.
            addElement(mapElement = new VaultMapElement<>(Spatials.positionXY(width + 21, 6),
                    Spatials.size(width - 2, 128),
                    snapshot.getEnd(),
                    statCollector.get(StatCollector.ROOMS_DISCOVERED),
                    statCollector.get(StatCollector.DISCOVERED_TUNNELS)));

            // The dark inset is placed at z 0 and spans 160 by 130 around the map's 158 by 128
            // area.
            addElement(new NineSliceElement<>(
                    Spatials.positionXYZ(width + 20, 5, 0).size(width, 130),
                    ScreenTextures.INSET_DARK_GREY_BACKGROUND));
        }
    }

    /**
     * When the map's hit test call returns true for the pointer, the scroll is forwarded to the
     * map and reported as handled, so the container does not scroll. Otherwise the parent's
     * scrolling runs.
     */
    @Override
    public boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        if (mapElement != null && mapElement.m_5953_(mouseX, mouseY)) {
            mapElement.onMouseScrolled(mouseX, mouseY, delta);
            return true;
        }

        return super.onMouseScrolled(mouseX, mouseY, delta);
    }
}
