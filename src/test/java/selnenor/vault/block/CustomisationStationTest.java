/*
 * Sends wear-look messages as the host player and reads the outcome from DiscoveredTitlesData for
 * the kit's level. A player's titles persist in that data, so setUp records whether any prefix or
 * suffix was already discovered. The test only runs when none was, and tearDown resets the
 * player's titles only in that case, leaving existing titles alone.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.config.PlayerTitlesConfig.Affix;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.looks.LooksCategory;
import selnenor.vault.network.message.ServerboundWearLookMessage;
import selnenor.vault.world.data.DiscoveredTitlesData;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 16: at the customisation station the player wears a discovered title in a colour; a title not yet discovered is
 * refused, and wearing nothing takes the title off.
 */
class CustomisationStationTest {

    private BlockTestKit kit;
    private boolean hadTitles;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        // True if either affix already has any discovered title before the test.
        hadTitles = !titles().getDiscoveredTitles(me(), Affix.PREFIX).isEmpty()
                || !titles().getDiscoveredTitles(me(), Affix.SUFFIX).isEmpty();
    }

    @AfterEach
    void tearDown() {
        if (!hadTitles) {
            titles().reset(me());
        }
        kit.clear();
    }

    private DiscoveredTitlesData titles() {
        return DiscoveredTitlesData.get(kit.level());
    }

    private UUID me() {
        return kit.player().m_142081_();
    }

    @Test
    void discoveredTitleIsWornAndAnUndiscoveredOneRefused() {
        org.junit.jupiter.api.Assumptions.assumeFalse(hadTitles, "the host player already has titles");
        BlockPos pos = kit.place(ModBlocks.PLAYER_CUSTOMISATION_STATION);
        kit.use(pos);
        // Discovered after using the station and before any message, so this is the only title the
        // player knows.
        titles().discoverTitle(me(), Affix.PREFIX, "vault_hunter");

        // Asks to wear the title with colour index 2; the next assertions check the selection, the
        // enabled flag and the index.
        ModNetwork.sendToServer(new ServerboundWearLookMessage(LooksCategory.PREFIX, "vault_hunter", 2));
        assertEquals("vault_hunter", titles().getSelectedTitle(me(), Affix.PREFIX));
        assertTrue(titles().isTitleEnabled(me(), Affix.PREFIX));
        assertEquals(2, titles().getTitleColorIndex(me(), Affix.PREFIX));

        // A title never discovered in this test; the selected title must stay vault_hunter.
        ModNetwork.sendToServer(new ServerboundWearLookMessage(LooksCategory.PREFIX, "omega", 1));
        assertEquals("vault_hunter", titles().getSelectedTitle(me(), Affix.PREFIX));

        // A null title with colour 0 means wearing nothing, which turns the prefix off.
        ModNetwork.sendToServer(new ServerboundWearLookMessage(LooksCategory.PREFIX, null, 0));
        assertFalse(titles().isTitleEnabled(me(), Affix.PREFIX));
    }
}
