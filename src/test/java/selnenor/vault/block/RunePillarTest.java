/*
 * Drives the rune pillar block inside a newly built rune boss vault. Each test builds a vault from
 * a rune boss crystal objective, registers it with ServerVaults, places a pillar in the vault's
 * virtual world and reads the pillar's tile entity. The world field is shared with tearDown, which
 * marks it for deletion and then runs one server end tick so ServerVaults acts on the mark. The
 * use helper calls the block's use handler directly as the kit's player.
 */
package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import selnenor.vault.block.entity.BossRunePillarTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultFactory;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.objective.VaultRuneBossCrystalObjective;
import selnenor.vault.world.data.ServerVaults;

import static org.junit.jupiter.api.Assertions.*;

/** Job 39: in a rune boss vault the rune pillar primes only once the hoarded runes reach its fury minimum, and a non-runner's click passes. */
class RunePillarTest {

    private BlockTestKit kit;
    /**
     * Set by each test once its vault exists; it stays null if a test fails before that, which
     * tearDown checks.
     */
    private VirtualWorld world;

    @BeforeEach
    void setUp() {
        kit = new BlockTestKit();
    }

    @AfterEach
    void tearDown() {
        if (world != null) {
            world.markForDeletion();
            ServerVaults.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
        kit.clear();
    }

    /**
     * Calls the use handler of whatever block sits at pos, aiming at the block's centre from above
     * with the main hand, and returns the result unchanged.
     */
    private InteractionResult use(BlockPos pos) {
        BlockState state = world.m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        return state.m_60734_().m_6227_(state, world, pos, kit.player(), InteractionHand.MAIN_HAND, hit);
    }

    @Test
    void thePillarPrimesOnlyWithEnoughFuryAndOnlyForRunners() {
        VaultRuneBossCrystalObjective crystal = new VaultRuneBossCrystalObjective();
        crystal.readNbt(new net.minecraft.nbt.CompoundTag()); // as a crystal's tag is read: default rune roll
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(crystal), kit.player());
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        RuneBossObjective rune = vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class).get(0);
        BlockPos pos = new BlockPos(5, 70, 5);
        world.m_7731_(pos, ModBlocks.RUNE_PILLAR.m_49966_(), 3);
        BossRunePillarTileEntity pillar = (BossRunePillarTileEntity) world.m_7702_(pos);

        // The kit's player is not yet a Runner listener of the vault, so the pillar declines the
        // click with PASS.
        assertEquals(InteractionResult.PASS, use(pos), "not a runner of this vault");

        Runner runner = new Runner();
        runner.set(Runner.ID, kit.player().m_142081_());
        vault.get(Vault.LISTENERS).add(world, vault, runner);
        // Once the player is a Runner the click is handled with SUCCESS even though priming fails;
        // the failure shows only as the not-enough-runes flash.
        assertEquals(InteractionResult.SUCCESS, use(pos));
        assertFalse(pillar.isPrimed(), "no runes hoarded");
        assertTrue(pillar.isFlashingNotEnoughRunes());

        // A strength with positive fury is picked so each add raises the hoard's fury and the loop
        // below ends; with a zero-fury strength the loop would never reach the minimum.
        String strength = ModConfigs.RUNE_BOSS.getStrengths().stream().filter(s -> s.getFury() > 0).findFirst().orElseThrow().getKey();
        while (rune.getHoard().fury(ModConfigs.RUNE_BOSS) < pillar.getFuryMinimum()) {
            rune.getHoard().add(strength, 1);
        }
        assertEquals(InteractionResult.SUCCESS, use(pos));
        assertTrue(pillar.isPrimed());
    }

    @Test
    void aPillarGeneratesWithoutAMinimumRuneRoll() {
        // Unlike the first test, readNbt is never called on this objective, so the vault is built
        // without a rune roll and the pillar must still get a minimum.
        VaultRuneBossCrystalObjective crystal = new VaultRuneBossCrystalObjective(0.0F); // never read: no rune roll
        Vault vault = VaultFactory.create(Version.latest(), CrystalData.empty().setObjective(crystal), kit.player());
        ServerVaults.add(vault);
        world = ServerVaults.getWorld(vault).orElseThrow();
        BlockPos pos = new BlockPos(5, 70, 5);
        world.m_7731_(pos, ModBlocks.RUNE_PILLAR.m_49966_(), 3);
        BossRunePillarTileEntity pillar = (BossRunePillarTileEntity) world.m_7702_(pos);

        // onPopulate sets the minimum as room generation would; the expected value comes from
        // RuneBossObjective.furyMinimumOf with this vault and the config's minimum fury.
        pillar.onPopulate();
        assertEquals(RuneBossObjective.furyMinimumOf(vault, ModConfigs.RUNE_BOSS.getMinimumFury()), pillar.getFuryMinimum());
    }
}
