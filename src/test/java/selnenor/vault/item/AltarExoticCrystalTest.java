/*
 * Drives a vault altar through one full infusion in a block test kit and checks the crystal it
 * drops. A vault rock used on the altar gives it a recipe. The first required line of that recipe
 * is switched to its exotic choice. Infusion dust then goes in, and a powered block is placed
 * beside the altar before the ticks run. The finally block removes the player's stored recipe for
 * that rock and the power block before clearing the kit, so later tests start without them.
 */
package selnenor.vault.item;

import selnenor.vault.altar.AltarRecipeKind;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.BlockTestKit;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.world.data.PlayerVaultAltarData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Material;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Job 8 (altar): a pillar fed its exotic option makes the infused crystal carry that exotic pillar. */
class AltarExoticCrystalTest {

    /** A block giving full redstone power. */
    private static final Block POWER = new Block(BlockBehaviour.Properties.m_60939_(Material.f_76279_)) {
        @Override
        public boolean m_7899_(BlockState state) {
            return true;
        }

        // Returns 15 whatever the state, position or side, so a neighbour reading this block
        // always gets the highest value a redstone signal can have.
        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    @Test
    void anExoticPillarReachesTheCrystal() {
        BlockTestKit kit = new BlockTestKit();
        ItemStack rock = new ItemStack(ModItems.VAULT_ROCK);
        BlockPos pos = kit.place(ModBlocks.VAULT_ALTAR);
        // A neighbouring position of the altar; the finally block sets this same position back to
        // air.
        BlockPos power = pos.m_142126_();
        try {
            kit.hold(rock.m_41777_());
            kit.use(pos);
            VaultAltarTileEntity altar = (VaultAltarTileEntity) kit.tile(pos);
            RequiredItems line = altar.getRecipe().getRequiredItems().get(0);
            // The exotic choice is opened on a copy of the first required line and then picked, so
            // the recipe asks for its exotic option before the dust goes in.
            line.openExoticChoice(line.copy(), 0, 60);
            line.chooseExotic();
            kit.hold(new ItemStack(ModItems.INFUSION_DUST));
            kit.use(pos);
            kit.level().m_7731_(power, POWER.m_49966_(), 3);
            // Runs the configured infusion time at 20 ticks per second, plus one tick because the
            // bound is inclusive: an infusion time of 5 gives 101 ticks.
            for (int t = 0; t <= ModConfigs.VAULT_ALTAR.INFUSION_TIME * 20; t++) {
                kit.tick(pos);
            }
            // Only the first dropped vault crystal is checked; orElseThrow fails the test when the
            // altar dropped none.
            ItemStack crystal = kit.drops(pos).stream().filter(s -> s.m_150930_(ModItems.VAULT_CRYSTAL)).findFirst().orElseThrow();
            assertEquals(1, CrystalData.read(crystal).getProperties().getExoticPillarCount());
        } finally {
            // The same rock stack used at the start is needed here to find the recipe kind and the
            // stored recipe to remove.
            AltarRecipeKind.of(rock).removeStoredRecipe(PlayerVaultAltarData.get(kit.level()), kit.player().m_142081_(), rock);
            kit.level().m_7731_(power, Blocks.f_50016_.m_49966_(), 3);
            kit.clear();
        }
    }
}
