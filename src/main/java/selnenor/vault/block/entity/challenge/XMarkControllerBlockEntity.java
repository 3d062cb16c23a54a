/*
 * Builds an X-mark challenge from settings kept on a block entity: a zone, spawner positions, a
 * trap chance, a wave-count roll, a spawn delay and challenge actions. The settings are saved to
 * and loaded from NBT through the shared adapters. createManager copies them into a new
 * XMarkChallengeManager and rolls the wave target once with a seeded random.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.random.ChunkRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.xmark.XMarkChallengeManager;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.state.BlockState;

public class XMarkControllerBlockEntity extends ChallengeControllerBlockEntity<XMarkChallengeManager> {
    private BlockCuboid zone;
    private final List<BlockPos> spawners;
    private double trapChance;
    private IntRoll waves;
    private int spawnDelay;
    private final List<ChallengeAction<?>> actions;

    public XMarkControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.X_MARK_CONTROLLER_TILE_ENTITY, pos, state);
        this.setRenderer(0x908306, 0x908306, 0x908306);
        this.zone = null;
        this.spawners = new ArrayList<>();
        this.trapChance = 0.5;
        this.waves = IntRoll.ofConstant(2);
        this.spawnDelay = 100;
        this.actions = new ArrayList<>();
    }

    @Override
    public XMarkChallengeManager createManager() {
        ChunkRandom random = ChunkRandom.any();
        // The seed mixes the vault seed (0 when the level has no vault), this block's x and z, and
        // a fixed salt, so the same controller in the same vault always rolls the same wave
        // target.
        random.setDecoratorSeed(ServerVaults.get(this.f_58857_).map(vault -> vault.get(Vault.SEED)).orElse(0L), this.m_58899_().m_123341_(), this.m_58899_().m_123343_(), 329045113);
        XMarkChallengeManager manager = new XMarkChallengeManager(this.uuid, this.f_58857_.m_46472_(), this.m_58899_());
        manager.setZone(this.zone);
        manager.setTrapChance(this.trapChance);
        manager.getSpawner().add(this.spawners);
        // The roll happens here, so a ranged IntRoll still gives each manager one fixed wave
        // count; the default constant roll always gives 2.
        manager.getSpawner().setWaveTarget(this.waves.get(random));
        manager.getSpawner().setSpawnDelay(this.spawnDelay);
        manager.addActions(this.actions);
        return manager;
    }

    /**
     * Actions are stored in a List but passed through this adapter as arrays, via toArray on save
     * and Arrays.asList on load.
     */
    public static ArrayAdapter<ChallengeAction<?>> ACTIONS =
            Adapters.ofArray(ChallengeAction[]::new, Adapters.CHALLENGE_ACTION);

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
        ListTag spawners = new ListTag();

        for(BlockPos spawner : this.spawners) {
            // A position the adapter cannot encode is left out rather than failing the save.
            Adapters.BLOCK_POS.writeNbt(spawner).ifPresent(spawners::add);
        }

        // The spawner list tag is written even when it is empty.
        nbt.m_128365_("spawners", spawners);
        Adapters.DOUBLE.writeNbt(this.trapChance).ifPresent(tag -> nbt.m_128365_("trapChance", tag));
        Adapters.INT_ROLL.writeNbt(this.waves).ifPresent(tag -> nbt.m_128365_("waves", tag));
        Adapters.INT.writeNbt(this.spawnDelay).ifPresent(tag -> nbt.m_128365_("spawnDelay", tag));
        ACTIONS.writeNbt(this.actions.toArray(ChallengeAction[]::new)).ifPresent(tag -> nbt.m_128365_("actions", tag));
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // A missing or unreadable zone loads as null.
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        // Clearing first keeps a repeated load from adding the same spawners twice.
        this.spawners.clear();
        // If the tag is absent or not a list, the spawner list stays empty.
        if (nbt.m_128423_("spawners") instanceof ListTag spawners) {
            for(int i = 0; i < spawners.size(); ++i) {
                Adapters.BLOCK_POS.readNbt(spawners.get(i)).ifPresent(this.spawners::add);
            }
        }

        // A tag with no trapChance loads as 0.0, not the 0.5 set in the constructor.
        this.trapChance = Adapters.DOUBLE.readNbt(nbt.m_128423_("trapChance")).orElse(0.0);
        this.waves = Adapters.INT_ROLL.readNbt(nbt.m_128423_("waves")).orElse(IntRoll.ofConstant(2));
        this.spawnDelay = Adapters.INT.readNbt(nbt.m_128423_("spawnDelay")).orElse(100);
        this.actions.clear();
        // With no readable actions tag, the action list is left empty after the clear.
        ACTIONS.readNbt(nbt.m_128423_("actions")).ifPresent(actions -> this.actions.addAll(Arrays.asList(actions)));
    }
}
