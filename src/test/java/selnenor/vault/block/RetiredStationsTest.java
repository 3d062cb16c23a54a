/*
 * Places each retired station and loads legacy contents into its block entity by reading its saved
 * tag, adding a key and loading the tag back, then uses the station twice. The first use must
 * return the contents; the second must only explain, with the totals unchanged. setUp snapshots
 * the player's stash as NBT, and tearDown empties the stash and reads the snapshot back.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModItems;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.VaultStash;

import static org.junit.jupiter.api.Assertions.*;

/** Job 24: retired stations give back what they still hold, once, and otherwise only say where the feature went. */
class RetiredStationsTest {

    private BlockTestKit kit;
    private CompoundTag stashBefore;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
        stashBefore = VaultStash.of(kit.player()).toNbt();
    }

    @AfterEach
    void tearDown() {
        PlayerStash stash = VaultStash.of(kit.player());
        // readNbt adds to what the stash holds, so what the test stashed is taken out first.
        stash.countsCopy().forEach((key, units) -> stash.takeUnits(key, 1, units));
        stash.readNbt(stashBefore);
        kit.clear();
    }

    private long juiceHeld() {
        PlayerStash stash = VaultStash.of(kit.player());
        // Card juice is counted in the inventory plus every unit the stash holds, so the check
        // does not depend on where the returned essence lands.
        return kit.count(ModItems.CARD_JUICE) + stash.countsCopy().values().stream().mapToLong(Long::longValue).sum();
    }

    @Test
    void essenceExtractorHandsBackLegacyEssenceOnce() {
        BlockPos pos = kit.place(ModBlocks.CARD_ESSENCE_EXTRACTOR);
        CompoundTag legacy = kit.tile(pos).m_187480_();
        legacy.m_128405_("essence", 5);
        kit.tile(pos).m_142466_(legacy);
        long before = juiceHeld();

        kit.use(pos);
        assertTrue(kit.output().contains("Gave back what was inside"), kit.output());
        // The 5 essence written into the tag must come back as exactly 5 more, and the second use
        // must add nothing.
        assertEquals(before + 5, juiceHeld());

        kit.use(pos);
        assertTrue(kit.output().contains("right-click a card there"), kit.output());
        assertEquals(before + 5, juiceHeld());
    }

    @Test
    void reclamationAltarReturnsItsCoreOutputThenOnlyExplains() {
        BlockPos pos = kit.place(ModBlocks.RECLAMATION_ALTAR);
        CompoundTag stored = kit.tile(pos).m_187480_();
        stored.m_128365_("CoreOutput", new ItemStack(Items.f_42415_, 2).m_41739_(new CompoundTag()));
        kit.tile(pos).m_142466_(stored);

        kit.use(pos);
        assertEquals(2, kit.count(Items.f_42415_));
        // Returning the core prints nothing; only the later use explains.
        assertEquals("", kit.output().trim());

        kit.use(pos);
        assertTrue(kit.output().contains("Cores now sit in your deck's own Core slot"), kit.output());
        assertEquals(2, kit.count(Items.f_42415_));
    }
}
