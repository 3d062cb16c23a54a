/*
 * Runs a vault whose objective list gains a material shrine objective through a minimal crystal
 * objective, and drives shrine use by posting right-click-block events on the Forge bus. Two
 * shrine blocks are placed 8 blocks apart on each horizontal axis; the test lights the first, then
 * the second, then the first again. After each click it checks which shrine the objective reports
 * active, the first shrine's FILLED property, and finally that the first shrine's reward name
 * matches the one read at its first lighting. The runner is added before any click and removed,
 * with the player sent home, in a finally block.
 */
package selnenor.vault.core;

import selnenor.vault.TestHost;
import selnenor.vault.block.ObeliskBlock;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.MaterialShrineObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.objective.CrystalObjective;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 12: in a material shrine vault a runner lights one shrine at a time; its reward is rolled once from the vault
 * seed and the shrine's place, so lighting it again later finds the same reward.
 */
class MaterialShrineTest {

    /** No crystal in the tree makes this objective yet: a crystal entry adds it as the others add theirs. */
    static final class ShrineCrystal extends CrystalObjective {
        @Override
        public void configure(Vault vault, RandomSource random, String sigil) {
            // Adds the objective, with the exit location id as its argument, only when the vault
            // has an OBJECTIVES entry; the random and sigil are not used.
            vault.ifPresent(Vault.OBJECTIVES, o -> o.add(MaterialShrineObjective.create(new ResourceLocation("the_vault", "exit"))));
        }

        @Override
        public Optional<Integer> getColor(float time) {
            return Optional.empty();
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag());
        }

        @Override
        public void readNbt(CompoundTag nbt) {
        }
    }

    /**
     * Posts the event straight to the bus, so only its listeners handle the click; the hit is at
     * the point m_82512_ gives for pos, on the up face.
     */
    static void use(ServerPlayer player, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @Test
    void aRunnerLightsOneShrineAtATimeAndEachKeepsItsRolledReward() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();

        try (VaultRuns.Run run = VaultRuns.open(new ShrineCrystal())) {
            Vault vault = run.vault();
            VirtualWorld world = run.world();
            // Looked up once; the same object is read after every click.
            MaterialShrineObjective objective = MaterialShrineObjective.findInVault(vault).orElseThrow();
            BlockPos first = new BlockPos(4, 80, 4);
            BlockPos second = new BlockPos(-4, 80, -4);
            world.m_7731_(first, ModBlocks.MATERIAL_SHRINE.m_49966_(), 3);
            world.m_7731_(second, ModBlocks.MATERIAL_SHRINE.m_49966_(), 3);

            // Added before the first click, so each click comes from a runner of this vault.
            vault.get(Vault.LISTENERS).add(world, vault, new Runner().set(Runner.ID, player.m_142081_()));
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            try {
                use(player, first);
                assertEquals(first, objective.getActiveShrine().orElseThrow().getPos());
                assertTrue(world.m_8055_(first).m_61143_(ObeliskBlock.FILLED), "the active shrine is lit");
                String firstReward = objective.getActiveShrine().orElseThrow().getRewardName().getString();

                // Lighting the second moves the active shrine there and clears FILLED on the
                // first: one lit shrine at a time.
                use(player, second);
                assertEquals(second, objective.getActiveShrine().orElseThrow().getPos());
                assertFalse(world.m_8055_(first).m_61143_(ObeliskBlock.FILLED), "the earlier shrine goes dark");

                use(player, first);
                // The reward names are compared as plain text.
                assertEquals(firstReward, objective.getActiveShrine().orElseThrow().getRewardName().getString());
            } finally {
                // Removes the listener the vault holds for the player's id, then sends the player
                // to the saved level and position before the run closes.
                vault.get(Vault.LISTENERS).remove(world, vault, vault.get(Vault.LISTENERS).get(player.m_142081_()));
                player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            }
        }
    }
}
