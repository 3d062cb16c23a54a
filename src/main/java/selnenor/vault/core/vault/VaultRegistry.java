package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.ICompound;
import selnenor.vault.core.data.adapter.IBitAdapter;
import selnenor.vault.core.data.adapter.vault.RegistryKeyAdapter;
import selnenor.vault.core.data.key.LootPoolKey;
import selnenor.vault.core.data.key.LootTableKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.data.key.registry.KeyRegistry;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.player.ClassicListenersLogic;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.ListenersLogic;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.vault.time.TickStopwatch;
import selnenor.vault.core.vault.time.TickTimer;
import selnenor.vault.core.vault.time.TimeTrialTimer;
import selnenor.vault.core.vault.time.modifier.ClockModifier;
import selnenor.vault.core.vault.time.modifier.FruitExtension;
import selnenor.vault.core.vault.time.modifier.GreedExtension;

import java.util.Optional;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The registries of the vault runtime. Named content (themes, templates, template pools,
 * palettes, loot tables and pools) is registered by whoever loads it. Each polymorphic family of
 * vault parts has a registry of its member types' keys, so a part can be written as its type's
 * index and recreated from it (see Keyed): the families of this package are listed below,
 * objectives are listed by Objectives and generators by their own package.
 */
public final class VaultRegistry {
    public static final KeyRegistry<ThemeKey, Object, Version> THEME = new KeyRegistry<>();
    public static final KeyRegistry<TemplateKey, Object, Version> TEMPLATE = new KeyRegistry<>();
    public static final KeyRegistry<TemplatePoolKey, Object, Version> TEMPLATE_POOL = new KeyRegistry<>();
    public static final KeyRegistry<PaletteKey, Object, Version> PALETTE = new KeyRegistry<>();
    public static final KeyRegistry<LootTableKey, Object, Version> LOOT_TABLE = new KeyRegistry<>();
    public static final KeyRegistry<LootPoolKey, Object, Version> LOOT_POOL = new KeyRegistry<>();

    /**
     * Objective types; each objective's KEY must be registered here before a vault is read.
     */
    public static final KeyRegistry<SupplierKey<Objective>, Supplier<? extends Objective>, Version> OBJECTIVE = new KeyRegistry<>();
    public static final KeyRegistry<SupplierKey<TickClock>, Supplier<? extends TickClock>, Version> CLOCK = new KeyRegistry<>();
    public static final KeyRegistry<SupplierKey<ClockModifier>, Supplier<? extends ClockModifier>, Version> CLOCK_MODIFIER = new KeyRegistry<>();
    public static final KeyRegistry<SupplierKey<Listener>, Supplier<? extends Listener>, Version> LISTENER = new KeyRegistry<>();
    public static final KeyRegistry<SupplierKey<ListenersLogic>, Supplier<? extends ListenersLogic>, Version> LISTENERS_LOGIC = new KeyRegistry<>();
    /**
     * Vault world generators; each generator type registers its key here.
     */
    public static final KeyRegistry<SupplierKey<VaultGenerator>, Supplier<? extends VaultGenerator>, Version> GENERATOR = new KeyRegistry<>();
    public static final KeyRegistry<SupplierKey<PortalLogic>, Supplier<? extends PortalLogic>, Version> PORTAL_LOGIC = new KeyRegistry<>();

    static {
        CLOCK.register(TickTimer.KEY);
        CLOCK.register(TickStopwatch.KEY);
        CLOCK.register(TimeTrialTimer.KEY);
        CLOCK_MODIFIER.register(FruitExtension.KEY);
        CLOCK_MODIFIER.register(GreedExtension.KEY);
        LISTENER.register(Listener.KEY);
        LISTENER.register(Runner.KEY);
        LISTENERS_LOGIC.register(ClassicListenersLogic.KEY);
        PORTAL_LOGIC.register(ClassicPortalLogic.KEY);
        GENERATOR.register(selnenor.vault.core.world.generator.GridGenerator.KEY);

    }

    private VaultRegistry() {
    }

    /**
     * Writes a member of a polymorphic family as its type's key (by index, see RegistryKeyAdapter)
     * followed by its own full write, and reads it back into a fresh instance from the key's
     * supplier for the data version.
     */
    public static class Keyed<T extends ICompound<?> & ISupplierKey<T>> implements IBitAdapter<T, SyncContext> {
        private final RegistryKeyAdapter<SupplierKey<T>> keys;

        public Keyed(Supplier<? extends KeyRegistry<SupplierKey<T>, ?, Version>> registry) {
            this.keys = RegistryKeyAdapter.of(registry);
        }

        public static <T extends ICompound<?> & ISupplierKey<T>> Keyed<T> of(Supplier<? extends KeyRegistry<SupplierKey<T>, ?, Version>> registry) {
            return new Keyed<>(registry);
        }

        @Override
        public void writeBits(@Nullable T value, BitBuffer buffer, SyncContext context) {
            this.keys.writeBits(value == null ? null : value.getKey(), buffer, context);

            if (value != null) {
                value.write(buffer, context);
            }
        }

        @Override
        public Optional<T> readBits(BitBuffer buffer, SyncContext context) {
            Optional<SupplierKey<T>> key = this.keys.readBits(buffer, context);

            if (key.isEmpty()) {
                return Optional.empty();
            }

            Version version = context.getVersion();
            Supplier<? extends T> supplier = key.get().get(version);

            if (supplier == null) {
                throw new IllegalStateException("Type " + key.get().getId() + " does not exist in version " + version);
            }

            T value = supplier.get();
            value.read(buffer, context);
            return Optional.of(value);
        }
    }
}
