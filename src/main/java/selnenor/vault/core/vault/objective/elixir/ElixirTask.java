package selnenor.vault.core.vault.objective.elixir;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.objective.ElixirObjective;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SummonElixirOrbMessage;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * One way of earning elixir for a runner (mining ores, ...): ELIXIR is paid per hit. Started per
 * runner by the elixir objective; the hooks are registered under the task and released with it.
 */
public abstract class ElixirTask extends DataObject<ElixirTask> implements ISupplierKey<ElixirTask> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    /** The orb sprite sheet's cells (4x4), and how long the orbs last. */
    private static final int ORB_CELLS = 16;
    private static final int ORB_LIFETIME_TICKS = 60;
    public static final FieldKey<Integer> ELIXIR = FieldKey.of("elixir", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all())
            .register(FIELDS);

    /** The task types, so a task can be written as its type and recreated; the elixir objective registers them. */
    public static final KeyRegistry<SupplierKey<ElixirTask>, Supplier<? extends ElixirTask>, Version> REGISTRY = new KeyRegistry<>();

    protected ElixirTask() {
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public abstract void initServer(VirtualWorld world, Vault vault, ElixirObjective objective, UUID listener);

    public abstract void releaseServer();

    /**
     * Shows the elixir rising from the hit: a burst of sparkles and a chime at the position, more
     * sparkles for more elixir.
     */
    protected static void summonOrbs(VirtualWorld world, Vault vault, ElixirObjective objective, Vec3 position, int amount) {
        int count = Math.max(1, Math.min(amount, 20));
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(position);
        // The orbs burst on every client watching the spot, each showing the elixir it is worth.
        ModNetwork.send(new SummonElixirOrbMessage(position.f_82479_, position.f_82480_ + 0.5D, position.f_82481_, Math.min(amount, ORB_CELLS - 1),
                amount, ORB_LIFETIME_TICKS, count, world.m_5822_().nextLong()), PacketDistributor.TRACKING_CHUNK.with(() -> world.m_46745_(pos)));
        world.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.4F, 1.4F);
    }

    /**
     * Rolls tasks of one type: the elixir per hit comes from a weighted choice of rolls.
     */
    public abstract static class Config<T extends ElixirTask> {
        private final WeightedList<IntRoll> elixir;

        public Config(WeightedList<IntRoll> elixir) {
            this.elixir = elixir;
        }

        protected abstract T create();

        public T generate(RandomSource random) {
            T task = this.create();
            task.set(ELIXIR, this.elixir.getRandom(random).map(roll -> roll.get(random)).orElse(0));
            return task;
        }
    }

    public static class List extends DataList<List, ElixirTask> {
        public List() {
            super(new ArrayList<>(), VaultRegistry.Keyed.of(() -> REGISTRY));
        }
    }
}
