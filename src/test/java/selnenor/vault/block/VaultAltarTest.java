/*
 * Exercises the vault altar through block use and ticks, the same way a player would. An owner
 * places a vault rock, and the altar gets a recipe of required-item lines, one per pillar. Feeding
 * each line's accepted item, or one infusion dust, makes the altar COMPLETE. A full-power block
 * placed next to it starts infusion, and enough ticks return the altar to IDLE with a vault
 * crystal dropped. Sneaking takes the rock back, and an echoed ender aimed at a finished pillar is
 * refused with a message. Teardown removes the player's stored recipe for the rock, stops the
 * player sneaking and overwrites any power block, because each of these would carry into the next
 * test.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.altar.AltarDemand;
import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.block.entity.VaultAltarTileEntity.AltarState;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.world.data.PlayerVaultAltarData;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 1: the owner puts a vault rock on the altar, feeds the rolled required items, powers it with redstone, and the
 * infusion hands out a vault crystal; infusion dust completes every line at once; an echoed ender rerolls only an
 * unfinished pillar; sneaking takes the rock back; a stranger cannot start someone else's altar.
 */
class VaultAltarTest {

    /** A block giving full redstone power, like a block of redstone. */
    private static final Block POWER = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76279_)) {
        @Override
        public boolean m_7899_(BlockState state) {
            return true;
        }

        // 15 is the highest redstone power level, given to every side.
        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    private BlockTestKit kit;
    /**
     * Set only by the test that places POWER, so teardown knows where to clear it; it stays null
     * otherwise.
     */
    private BlockPos powerPos;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        // The player's recipe for the rock is kept between visits; each test starts from a fresh one.
        ItemStack rock = new ItemStack(ModItems.VAULT_ROCK);
        AltarRecipeKind.of(rock).removeStoredRecipe(PlayerVaultAltarData.get(kit.level()), kit.player().m_142081_(), rock);
        kit.player().m_20260_(false);
        if (powerPos != null) {
            // Overwrites the power block's position so the next altar placed there is not already
            // powered.
            kit.level().m_7731_(powerPos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
        kit.clear();
    }

    /**
     * Uses the altar with one vault rock in hand. SUCCESS and an empty hand show that the altar
     * took the rock and now has a recipe to read.
     */
    private VaultAltarTileEntity startWithRock(BlockPos pos) {
        kit.hold(new ItemStack(ModItems.VAULT_ROCK, 1));
        assertEquals(InteractionResult.SUCCESS, kit.use(pos));
        assertTrue(kit.held().m_41619_());
        return (VaultAltarTileEntity) kit.tile(pos);
    }

    @Test
    void feedingTheRequiredItemsAndPoweringTheAltarInfusesACrystal() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        VaultAltarTileEntity altar = startWithRock(pos);
        assertEquals(AltarState.ACCEPTING, altar.getAltarState());

        List<RequiredItems> lines = altar.getRecipe().getRequiredItems();
        assertFalse(lines.isEmpty());
        for (int pillar = 0; pillar < lines.size(); pillar++) {
            RequiredItems line = lines.get(pillar);
            // Only the first accepted item of each pillar's demand is fed.
            AltarDemand.AcceptedItem accepted = AltarDemand.of(pillar, line).accepted().get(0);
            // A line may already hold some items, so only the remainder is supplied.
            int needed = line.getAmountRequired() - line.getCurrentAmount();
            // Ceiling division of what is still needed by what one item counts for. For example,
            // 10 needed at 3 per item gives (10 + 2) / 3 = 4 items.
            int items = (needed + accepted.baseItemsPerItem() - 1) / accepted.baseItemsPerItem();
            while (items > 0) {
                // Each use gives at most one full stack of the item, so a large need is fed over
                // several uses.
                int piece = Math.min(items, accepted.item().m_41459_());
                kit.hold(new ItemStack(accepted.item(), piece));
                kit.use(pos);
                assertTrue(kit.held().m_41619_(), "the altar takes what the line still needs");
                items -= piece;
            }
        }
        assertEquals(AltarState.COMPLETE, altar.getAltarState());

        // The power block goes on the neighbouring position given by pos.m_142126_(), and placing
        // it must on its own move the altar to INFUSING.
        powerPos = pos.m_142126_();
        kit.level().m_7731_(powerPos, POWER.m_49966_(), 3);
        assertEquals(AltarState.INFUSING, altar.getAltarState());
        // Runs INFUSION_TIME times 20 ticks, plus one because the bound is inclusive; a time of 5
        // gives 101 ticks.
        for (int t = 0; t <= ModConfigs.VAULT_ALTAR.INFUSION_TIME * 20; t++) {
            kit.tick(pos);
        }
        assertEquals(AltarState.IDLE, altar.getAltarState());
        assertTrue(kit.drops(pos).stream().anyMatch(s -> s.m_150930_(ModItems.VAULT_CRYSTAL)), kit.drops(pos).toString());
    }

    @Test
    void sneakClickTakesTheRockBack() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        VaultAltarTileEntity altar = startWithRock(pos);
        // Sneaking stays set until teardown resets it.
        kit.player().m_20260_(true);
        kit.use(pos);
        assertEquals(AltarState.IDLE, altar.getAltarState());
        assertTrue(kit.drops(pos).stream().anyMatch(s -> s.m_150930_(ModItems.VAULT_ROCK)));
    }

    @Test
    void strangerCannotStartSomeoneElsesAltar() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        VaultAltarTileEntity altar = (VaultAltarTileEntity) kit.tile(pos);
        // A random owner makes the test player a stranger to this altar.
        altar.setOwner(UUID.randomUUID());
        kit.hold(new ItemStack(ModItems.VAULT_ROCK, 1));
        // FAIL, the rock still in hand and an IDLE altar together show that nothing started.
        assertEquals(InteractionResult.FAIL, kit.use(pos));
        assertEquals(1, kit.held().m_41613_());
        assertEquals(AltarState.IDLE, altar.getAltarState());
    }

    @Test
    void infusionDustCompletesEveryLineForOneDust() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        VaultAltarTileEntity altar = startWithRock(pos);
        // Two dust are held so the remaining count shows exactly one was used.
        kit.hold(new ItemStack(ModItems.INFUSION_DUST, 2));
        kit.use(pos);
        assertEquals(AltarState.COMPLETE, altar.getAltarState());
        assertTrue(altar.getRecipe().getRequiredItems().stream().allMatch(RequiredItems::isComplete));
        assertEquals(1, kit.held().m_41613_());

        // A second use on a COMPLETE altar must leave the last dust in hand.
        kit.use(pos);
        assertEquals(1, kit.held().m_41613_(), "a complete altar takes no more dust");
    }

    @Test
    void echoedEnderWillNotRerollAFinishedPillar() {
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        VaultAltarTileEntity altar = startWithRock(pos);
        RequiredItems first = altar.getRecipe().getRequiredItems().get(0);
        // Finishes pillar 0 directly so the echoed ender meets a done line.
        first.setCurrentAmount(first.getAmountRequired());

        kit.hold(new ItemStack(ModItems.ECHOED_ENDER, 1));
        // Pillar 0 sits on the north-east quarter of the altar's top.
        kit.use(pos, new Vec3(pos.m_123341_() + 0.75, pos.m_123342_() + 1.0, pos.m_123343_() + 0.25), Direction.UP);

        assertTrue(kit.output().contains("This line is done"), kit.output());
        // The ender is refused, so it stays in hand.
        assertEquals(1, kit.held().m_41613_());
        // The same object is still there, so the line was not replaced by a reroll.
        assertSame(first, altar.getRecipe().getRequiredItems().get(0));
    }
}
