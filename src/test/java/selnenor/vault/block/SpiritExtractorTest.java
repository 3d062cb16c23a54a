/*
 * Exercises the spirit extractor with the kit's player leading spirit entities. Each spirit is
 * spawned at the player, given a profile and items and put in the player's hand, and a use of the
 * extractor then deposits it. The tests check a deposit, a refused second deposit, a sneaking
 * pick-up and reloading the tile from its saved tag. tearDown clears sneaking and discards any
 * passenger the player still carries.
 */
package selnenor.vault.block;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.entity.entity.SpiritEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEntities;
import selnenor.vault.world.data.InventorySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Job 34: a led spirit is deposited into the extractor with its items (one per extractor); sneaking picks it up again. */
class SpiritExtractorTest {

    private BlockTestKit kit;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        kit.player().m_20260_(false);
        // The passenger list is copied because dismounting each entity changes the list while it
        // is being walked.
        for (Entity passenger : new ArrayList<>(kit.player().m_20197_())) {
            passenger.m_8127_();
            passenger.m_146870_();
        }
        kit.clear();
    }

    /**
     * Spawns a spirit at the player carrying three of one item, so tests can compare deposited and
     * returned counts against 3.
     */
    private SpiritEntity leadSpirit(String name) {
        SpiritEntity spirit = ModEntities.SPIRIT.m_20615_(kit.level());
        spirit.m_6027_(kit.player().m_20185_(), kit.player().m_20186_(), kit.player().m_20189_());
        kit.level().m_7967_(spirit);
        spirit.setGameProfile(new GameProfile(UUID.randomUUID(), name));
        spirit.setItems(new ArrayList<>(List.of(new ItemStack(Items.f_42415_, 3))));
        // The spirit ends up among the player's passengers, which is where the extractor finds it
        // on use and where a picked-up spirit reappears.
        spirit.putInPlayersHand(kit.player());
        return spirit;
    }

    @Test
    void aSpiritIsDepositedOnceAndPickedUpBySneaking() {
        BlockPos pos = kit.place(ModBlocks.SPIRIT_EXTRACTOR);
        SpiritExtractorTileEntity tile = (SpiritExtractorTileEntity) kit.tile(pos);
        SpiritEntity spirit = leadSpirit("Fallen");

        assertEquals(InteractionResult.SUCCESS, kit.use(pos));
        // A successful deposit removes the led entity, and its profile and items move into the
        // tile.
        assertTrue(spirit.m_146910_(), "the deposited spirit is gone");
        assertEquals("Fallen", tile.getGameProfile().orElseThrow().getName());
        assertTrue(tile.getItems().stream().anyMatch(s -> s.m_150930_(Items.f_42415_) && s.m_41613_() == 3));

        SpiritEntity second = leadSpirit("Other");
        // The extractor already holds one spirit, so the second is refused with FAIL and stays
        // alive; it is then dismounted and discarded by hand so it does not linger.
        assertEquals(InteractionResult.FAIL, kit.use(pos));
        assertFalse(second.m_146910_());
        second.m_8127_();
        second.m_146870_();

        // Sneaking while using empties the tile and puts the stored spirit back on the player as
        // the first passenger, with the same three items.
        kit.player().m_20260_(true);
        kit.use(pos);
        assertTrue(tile.getGameProfile().isEmpty(), "the extractor is empty again");
        SpiritEntity carried = (SpiritEntity) kit.player().m_20197_().get(0);
        assertEquals("Fallen", carried.getGameProfile().orElseThrow().getName());
        assertEquals(3, carried.getItems().stream().filter(s -> s.m_150930_(Items.f_42415_)).mapToInt(ItemStack::m_41613_).sum());
    }

    @Test
    void theSpiritsInventorySnapshotsAreKeptWhenTheExtractorIsLoadedAgain() {
        BlockPos pos = kit.place(ModBlocks.SPIRIT_EXTRACTOR);
        kit.hold(new ItemStack(Items.f_42415_, 2));
        // The two snapshots are taken with different held stacks so their tags differ, and a
        // swapped or lost snapshot fails the equality checks; the hand is emptied before the
        // spirit is led.
        InventorySnapshot atDeath = new InventorySnapshot.Builder(kit.player()).createSnapshot();
        kit.hold(new ItemStack(Items.f_42455_));
        InventorySnapshot atJoin = new InventorySnapshot.Builder(kit.player()).createSnapshot();
        kit.hold(ItemStack.f_41583_);
        SpiritEntity spirit = leadSpirit("Fallen");
        spirit.setInventorySnapshot(atDeath);
        spirit.setJoinInventorySnapshot(atJoin);
        kit.use(pos);

        // A new tile is built from the placed tile's saved tag, as when a chunk loads, and its
        // snapshots must serialize to the same tags as the originals.
        SpiritExtractorTileEntity loaded = (SpiritExtractorTileEntity) BlockEntity.m_155241_(pos, kit.level().m_8055_(pos), kit.tile(pos).m_187482_());
        assertNotNull(loaded.getInventorySnapshot());
        assertNotNull(loaded.getJoinInventorySnapshot());
        assertEquals(atDeath.serializeNBT(), loaded.getInventorySnapshot().serializeNBT());
        assertEquals(atJoin.serializeNBT(), loaded.getJoinInventorySnapshot().serializeNBT());
    }
}
