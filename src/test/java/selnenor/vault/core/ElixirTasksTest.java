/*
 * Holds two tests of elixir tasks. The first runs an elixir vault whose bar takes 20: after one
 * vault server tick, the player breaks generated alexandrite ore up to 5 times until the bar
 * fills. The player's recorded contribution must come to 20, and a right-click on a lodestone must
 * then finish them. The second test defines the elixir classes again in a fresh class loader,
 * initializes OreElixirTask before ElixirObjective, and checks that the task registry ends up with
 * one key.
 */
package selnenor.vault.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.block.VaultOreBlock;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.vault.objective.LodestoneObjective;
import selnenor.vault.core.vault.objective.elixir.ElixirTask;
import selnenor.vault.core.vault.objective.elixir.OreElixirTask;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.ElixirCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.jupiter.api.Assertions.*;

/** Elixir vaults roll their tasks from the elixir config: a runner mining ore fills the bar, then the lodestone finishes them. */
class ElixirTasksTest {

    @Test
    void aRunnerMiningOreFillsTheBarAndTheLodestoneFinishesTheRun() {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = player.m_183503_();
        Vec3 at = player.m_20182_();
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(new ElixirCrystalObjective(20)), player);
        ServerVaults.add(vault);
        VirtualWorld world = ServerVaults.getWorld(vault).orElseThrow();
        ElixirObjective elixir = vault.get(Vault.OBJECTIVES).findFirst(ElixirObjective.class).orElseThrow();
        Runner runner = new Runner();
        runner.set(Runner.ID, player.m_142081_());
        try {
            vault.get(Vault.LISTENERS).add(world, vault, runner);
            player.m_8999_(world, 0.5, 80, 0.5, 0, 0);
            // The vault is ticked once before any ore is broken, and the assert inside the loop
            // expects the very first break to raise CURRENT.
            vault.tickServer(world);
            BlockPos ore = new BlockPos(2, 80, 2);
            // At most 5 ores are broken. Each pass puts a fresh ore, marked GENERATED, back at the
            // same spot before the break, and the loop stops as soon as the bar is full.
            for (int mined = 0; mined < 5 && !elixir.isFilled(); mined++) {
                world.m_7731_(ore, ModBlocks.ALEXANDRITE_ORE.m_49966_().m_61124_(VaultOreBlock.GENERATED, true), 3);
                assertTrue(player.f_8941_.m_9280_(ore));
                assertTrue(elixir.get(ElixirObjective.CURRENT) > 0, "mined ore pours elixir");
            }
            assertTrue(elixir.isFilled(), "the bar fills");
            // The contribution equals the bar's 20, so the whole fill is credited to this player
            // and does not go past the target.
            assertEquals(20, elixir.get(ElixirObjective.CONTRIBUTIONS).get(player.m_142081_()));

            BlockPos pos = new BlockPos(4, 80, 4);
            world.m_7731_(pos, ModBlocks.LODESTONE.m_49966_(), 3);
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                    pos, new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false)));
            assertTrue(LodestoneObjective.find(vault).orElseThrow().hasFinished(player.m_142081_()));
        } finally {
            vault.get(Vault.LISTENERS).remove(world, vault, runner);
            player.m_8999_(home, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            world.markForDeletion();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
    }

    @Test
    void theOreTaskCanBeLoadedBeforeTheTaskTypes() throws Exception {
        // The elixir classes loaded afresh, the ore task first (as a saved task's type is met first).
        String elixir = ElixirTask.class.getPackageName() + ".";
        // The loader's only URL is the code location of the elixir classes, and the test's own
        // loader is its parent.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {ElixirTask.class.getProtectionDomain().getCodeSource().getLocation()},
                getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names outside the elixir package, other than ElixirObjective, go to the parent
                // as usual. The matching classes are defined again by this loader, so their static
                // state starts over.
                if (!name.startsWith(elixir) && !name.equals(ElixirObjective.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Under the class-loading lock, a class this loader has already defined is reused,
                // so each name is defined only once.
                synchronized (this.getClassLoadingLock(name)) {
                    Class<?> loaded = this.findLoadedClass(name);
                    return loaded != null ? loaded : this.findClass(name);
                }
            }
        }) {
            // Class.forName with true runs the static initializers, so the two classes are
            // initialized in this order and not merely loaded.
            Class.forName(OreElixirTask.class.getName(), true, fresh);
            Class.forName(ElixirObjective.class.getName(), true, fresh);
            // REGISTRY is read by reflection from the freshly defined ElixirTask, not from the
            // class the test was compiled against, so the count comes from this loader's
            // initialization order.
            KeyRegistry<?, ?, ?> types = (KeyRegistry<?, ?, ?>) fresh.loadClass(ElixirTask.class.getName()).getField("REGISTRY").get(null);
            assertEquals(1, types.getKeys().size());
        }
    }
}
