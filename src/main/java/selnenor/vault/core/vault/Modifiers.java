package selnenor.vault.core.vault;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * The modifiers of a vault, one entry per stack, in the order they were added. An entry keeps the
 * modifier's id and its context. Expired entries stay in the list (marked in their context), so
 * the order and the history remain; only live entries act and count.
 */
public class Modifiers extends DataObject<Modifiers> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<Modifiers.List> LIST = FieldKey.of("list", Modifiers.List.class)
            .with(Version.v1_0, CompoundAdapter.of(Modifiers.List::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Contexts whose modifier was started on this server and not yet released; not saved.
     */
    private final Set<UUID> started = new HashSet<>();

    public Modifiers() {
        this.set(LIST, new Modifiers.List());
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Adds count stacks of the modifier, each with a fresh context the consumer may fill. In a
     * running vault the new stacks start with the next applyPending or tick. Shown stacks appear
     * in the modifier display.
     */
    public java.util.List<Entry> addModifier(VaultModifier<?> modifier, int count, boolean display, RandomSource random, Consumer<ModifierContext> contextConsumer) {
        java.util.List<Entry> added = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // Listeners are keyed by the context's id, so a random seeded as before (a command's) must not repeat one.
            UUID id;
            do {
                id = new UUID(random.nextLong(), random.nextLong());
            } while (this.isTaken(id));
            ModifierContext context = new ModifierContext(id);
            contextConsumer.accept(context);
            Entry entry = new Entry(modifier.getId(), context, display);
            this.get(LIST).add(entry);
            added.add(entry);
        }

        return added;
    }

    private boolean isTaken(UUID id) {
        return this.get(LIST).stream().anyMatch(entry -> entry.getContext().getUUID().equals(id));
    }

    public java.util.List<Entry> addModifier(VaultModifier<?> modifier, int count, boolean display, RandomSource random) {
        return this.addModifier(modifier, count, display, random, context -> {});
    }

    /**
     * Adds one shown stack.
     */
    public java.util.List<Entry> addModifier(VaultModifier<?> modifier, RandomSource random) {
        return this.addModifier(modifier, 1, true, random);
    }

    /**
     * Every entry, expired ones included, oldest first.
     */
    public java.util.List<Entry> getEntries() {
        return this.get(LIST);
    }

    public java.util.List<Entry> getLiveEntries() {
        java.util.List<Entry> live = new ArrayList<>();

        for (Entry entry : this.get(LIST)) {
            if (!entry.hasExpired()) {
                live.add(entry);
            }
        }

        return live;
    }

    /**
     * The live entries that are shown.
     */
    public java.util.List<Entry> getDisplayEntries() {
        java.util.List<Entry> shown = new ArrayList<>();

        for (Entry entry : this.getLiveEntries()) {
            if (entry.has(Entry.DISPLAY)) {
                shown.add(entry);
            }
        }

        return shown;
    }

    /**
     * The live entries of the modifier.
     */
    public java.util.List<Entry> getEntriesOf(VaultModifier<?> modifier) {
        java.util.List<Entry> entries = new ArrayList<>();

        for (Entry entry : this.getLiveEntries()) {
            if (modifier.getId().equals(entry.get(Entry.MODIFIER))) {
                entries.add(entry);
            }
        }

        return entries;
    }

    public int countLiveEntries(VaultModifier<?> modifier) {
        return this.getEntriesOf(modifier).size();
    }

    /**
     * The modifier of every live entry, once per stack.
     */
    public java.util.List<VaultModifier<?>> getModifiers() {
        java.util.List<VaultModifier<?>> modifiers = new ArrayList<>();

        for (Entry entry : this.getLiveEntries()) {
            entry.getModifier().ifPresent(modifiers::add);
        }

        return modifiers;
    }

    /**
     * The distinct live modifiers of the type, in the order first added.
     */
    public <T> java.util.List<T> getModifiersOfType(Class<T> type) {
        java.util.List<T> modifiers = new ArrayList<>();

        for (VaultModifier<?> modifier : this.getModifiers()) {
            if (type.isInstance(modifier) && !modifiers.contains(type.cast(modifier))) {
                modifiers.add(type.cast(modifier));
            }
        }

        return modifiers;
    }

    public boolean hasModifier(ResourceLocation id) {
        return this.getLiveEntries().stream().anyMatch(entry -> id.equals(entry.get(Entry.MODIFIER)));
    }

    public boolean hasModifierOfType(Class<?> type) {
        return this.getModifiers().stream().anyMatch(type::isInstance);
    }

    public boolean hasEntryOfType(Class<?> type, Predicate<Entry> filter) {
        return this.getLiveEntries().stream().anyMatch(entry -> entry.getModifier().filter(type::isInstance).isPresent() && filter.test(entry));
    }

    /**
     * The shown live modifiers with their number of stacks, in the order first added.
     */
    public Object2IntMap<VaultModifier<?>> getDisplayGroup() {
        Object2IntMap<VaultModifier<?>> group = new Object2IntLinkedOpenHashMap<>();

        for (Entry entry : this.getDisplayEntries()) {
            entry.getModifier().ifPresent(modifier -> group.put(modifier, group.getInt(modifier) + 1));
        }

        return group;
    }

    /**
     * Ends the entry; its modifier stops at the next tick.
     */
    public void expire(Entry entry) {
        entry.modify(Entry.CONTEXT, context -> {
            context.setExpired();
            return context;
        });
    }

    public void initServer(VirtualWorld world, Vault vault) {
        this.applyPending(world, vault);

        // Listeners already in the vault (a vault loaded again) get what their modifiers give
        // them again.
        vault.ifPresent(Vault.LISTENERS, listeners -> listeners.getAll().forEach(listener ->
                this.forEachStarted((modifier, entry) -> modifier.onListenerAdd(world, vault, entry.getContext(), listener))));

        CommonEvents.LISTENER_JOIN.register(this, data -> {
            if (data.getVault() == vault) {
                this.forEachStarted((modifier, entry) -> modifier.onListenerAdd(world, vault, entry.getContext(), data.getListener()));
            }
        });

        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() == vault) {
                this.forEachStarted((modifier, entry) -> modifier.onListenerRemove(world, vault, entry.getContext(), data.getListener()));
            }
        });
    }

    /**
     * Starts the live entries that have not started yet.
     */
    public void applyPending(VirtualWorld world, Vault vault) {
        for (Entry entry : this.getLiveEntries()) {
            UUID id = entry.getContext().getUUID();

            if (!this.started.contains(id)) {
                entry.getModifier().ifPresent(modifier -> {
                    this.started.add(id);
                    modifier.initServer(world, vault, entry.getContext());
                });
            }
        }
    }

    /**
     * Starts pending entries, counts down timed ones and stops the ones that expired.
     */
    public void tickServer(VirtualWorld world, Vault vault) {
        this.applyPending(world, vault);

        for (Entry entry : new ArrayList<>(this.get(LIST))) {
            ModifierContext context = entry.getContext();

            if (!this.started.contains(context.getUUID())) {
                continue;
            }

            if (!context.isExpired() && context.has(ModifierContext.TICKS_LEFT)) {
                entry.modify(Entry.CONTEXT, c -> {
                    c.tick();
                    return c;
                });
            }

            if (context.isExpired()) {
                this.started.remove(context.getUUID());
                entry.getModifier().ifPresent(modifier -> {
                    modifier.onVaultRemove(world, vault, context);
                    modifier.releaseServer(context);
                });
                this.markDirty(LIST);
            }
        }
    }

    public void releaseServer() {
        for (Entry entry : new ArrayList<>(this.get(LIST))) {
            if (this.started.contains(entry.getContext().getUUID())) {
                entry.getModifier().ifPresent(modifier -> modifier.releaseServer(entry.getContext()));
            }
        }
        this.started.clear();
        CommonEvents.release(this);
    }

    private void forEachStarted(java.util.function.BiConsumer<VaultModifier<?>, Entry> action) {
        for (Entry entry : new ArrayList<>(this.get(LIST))) {
            if (this.started.contains(entry.getContext().getUUID()) && !entry.hasExpired()) {
                entry.getModifier().ifPresent(modifier -> action.accept(modifier, entry));
            }
        }
    }

    /**
     * One stack of a modifier in the vault.
     */
    public static class Entry extends DataObject<Entry> {
        public static final FieldRegistry FIELDS = new FieldRegistry();

        public static final FieldKey<ResourceLocation> MODIFIER = FieldKey.of("modifier", ResourceLocation.class)
                .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<ModifierContext> CONTEXT = FieldKey.of("context", ModifierContext.class)
                .with(Version.v1_0, CompoundAdapter.of(ModifierContext::new), DISK.all().or(CLIENT.all()))
                .register(FIELDS);
        public static final FieldKey<Void> DISPLAY = FieldKey.of("display", Void.class)
                .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
                .register(FIELDS);

        public Entry() {
        }

        public Entry(ResourceLocation modifier, ModifierContext context, boolean display) {
            this.set(MODIFIER, modifier);
            this.set(CONTEXT, context);

            if (display) {
                this.set(DISPLAY);
            }
        }

        @Override
        public FieldRegistry getFields() {
            return FIELDS;
        }

        public Optional<VaultModifier<?>> getModifier() {
            return this.getOptional(MODIFIER).flatMap(VaultModifierRegistry::getOpt);
        }

        public ModifierContext getContext() {
            return this.get(CONTEXT);
        }

        public boolean hasExpired() {
            return this.get(CONTEXT).isExpired();
        }
    }

    public static class List extends DataList<Modifiers.List, Entry> {
        public List() {
            super(new ArrayList<>(), CompoundAdapter.of(Entry::new));
        }
    }
}
