/*
 * Holds shared adapter instances as static final fields, built once when the class is first
 * initialized, and static factories that build a new adapter on every call for types that need
 * parameters. Most basic and utility adapters get false as their constructor argument; for
 * BooleanAdapter that means not nullable, and a nullable variant comes from calling asNullable on
 * the shared instance. The collection factories take element, key and value adapters as plain
 * Object, so any adapter can be passed and a wrong one is not caught by the compiler. The two
 * NBT-form task adapters wrap fields declared above them, which ties them to declaration order.
 */
package selnenor.vault.core.data.adapter;

import com.google.gson.JsonElement;

import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.BooleanAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.basic.NbtFormAdapter;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.adapter.basic.StringAdapter;
import selnenor.vault.core.data.adapter.basic.UuidAdapter;
import selnenor.vault.core.data.adapter.basic.VoidAdapter;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.data.adapter.map.MapAdapter;
import selnenor.vault.core.data.adapter.number.DoubleAdapter;
import selnenor.vault.core.data.adapter.number.FloatAdapter;
import selnenor.vault.core.data.adapter.number.IntAdapter;
import selnenor.vault.core.data.adapter.number.IntArrayAdapter;
import selnenor.vault.core.data.adapter.number.LongAdapter;
import selnenor.vault.core.data.adapter.number.SegmentedIntAdapter;
import selnenor.vault.core.data.adapter.util.BlockPosAdapter;
import selnenor.vault.core.data.adapter.util.ComponentAdapter;
import selnenor.vault.core.data.adapter.util.IdentifierAdapter;
import selnenor.vault.core.data.adapter.util.ItemStackAdapter;
import selnenor.vault.core.data.adapter.util.RegionPosAdapter;
import selnenor.vault.core.data.adapter.util.RegistryEntryAdapter;
import selnenor.vault.core.data.adapter.util.WeightedListAdapter;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.renderer.ChallengeCurseRenderer;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.core.vault.pandora.PandoraAction;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.data.item.ItemPredicate;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.roll.DoubleRoll;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.preset.StructurePreset;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.task.Task;
import selnenor.vault.task.source.TaskSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The catalogue of adapters: one shared instance per value type, and factories for collections,
 * enums, serializable objects and presence-only fields. Families of polymorphic game objects
 * (tasks, challenge actions, pandora actions, rolls, predicates ...) are adapted by the Adapter
 * their own base type declares, which registers each member type under its id.
 */
public final class Adapters {

    /**
     * Every caller of Adapters.INT and its neighbours gets the same instance, so a nullable
     * variant must come from asNullable rather than from changing a shared field.
     */
    public static final IntAdapter INT = new IntAdapter(false);
    /**
     * The two segmented int adapters differ only in the first constructor argument, 3 or 7; both
     * are non-nullable like INT.
     */
    public static final SegmentedIntAdapter INT_SEGMENTED_3 = new SegmentedIntAdapter(3, false);
    public static final SegmentedIntAdapter INT_SEGMENTED_7 = new SegmentedIntAdapter(7, false);
    public static final LongAdapter LONG = new LongAdapter(false);
    public static final FloatAdapter FLOAT = new FloatAdapter(false);
    public static final DoubleAdapter DOUBLE = new DoubleAdapter(false);
    public static final BooleanAdapter BOOLEAN = new BooleanAdapter(false);
    public static final StringAdapter UTF_8 = new StringAdapter(false);
    public static final UuidAdapter UUID = new UuidAdapter(false);
    public static final IntArrayAdapter INT_ARRAY = new IntArrayAdapter(false);

    public static final IdentifierAdapter IDENTIFIER = new IdentifierAdapter(false);
    public static final BlockPosAdapter BLOCK_POS = new BlockPosAdapter(false);
    public static final RegionPosAdapter REGION_POS = new RegionPosAdapter(false);
    /**
     * These two reuse LegacyNbtAdapter's own constants instead of building new adapters, so
     * COMPOUND_NBT and LegacyNbtAdapter.COMPOUND are the same object.
     */
    public static final LegacyNbtAdapter<CompoundTag> COMPOUND_NBT = LegacyNbtAdapter.COMPOUND;
    public static final LegacyNbtAdapter<Tag> GENERIC_NBT = LegacyNbtAdapter.GENERIC;
    public static final ItemStackAdapter ITEM_STACK = new ItemStackAdapter(false);
    public static final ComponentAdapter COMPONENT = new ComponentAdapter(false);
    /**
     * The registry is passed as a lambda, so ForgeRegistries.ITEMS is read only when the adapter
     * calls the supplier, not when Adapters is initialized; the same holds for the effect and
     * enchantment registries below.
     */
    public static final RegistryEntryAdapter<Item> ITEM = new RegistryEntryAdapter<>(() -> ForgeRegistries.ITEMS, false);
    public static final RegistryEntryAdapter<MobEffect> EFFECT = new RegistryEntryAdapter<>(() -> ForgeRegistries.MOB_EFFECTS, false);
    public static final RegistryEntryAdapter<Enchantment> ENCHANTMENT = new RegistryEntryAdapter<>(() -> ForgeRegistries.ENCHANTMENTS, false);
    /**
     * A method reference defers the call in the same way: getRegistry runs each time the supplier
     * is invoked, not while this field is set up.
     */
    public static final RegistryEntryAdapter<VaultGearAttribute<?>> GEAR_ATTRIBUTE = new RegistryEntryAdapter<>(VaultGearAttributeRegistry::getRegistry, false);

    /**
     * These adapters come from the nested Adapter class of each type and take no arguments, so any
     * settings they have are fixed inside those classes.
     */
    public static final BlockCuboid.Adapter BLOCK_CUBOID = new BlockCuboid.Adapter();
    public static final IntRoll.Adapter INT_ROLL = new IntRoll.Adapter();
    public static final FloatRoll.Adapter FLOAT_ROLL = new FloatRoll.Adapter();
    public static final DoubleRoll.Adapter DOUBLE_ROLL = new DoubleRoll.Adapter();
    public static final PartialEntity.Adapter PARTIAL_ENTITY = new PartialEntity.Adapter();
    public static final PartialTile.Adapter PARTIAL_TILE = new PartialTile.Adapter();
    public static final ItemPredicate.Adapter ITEM_PREDICATE = new ItemPredicate.Adapter();
    public static final TilePredicate.Adapter TILE_PREDICATE = new TilePredicate.Adapter();
    public static final EntityPredicate.Adapter ENTITY_PREDICATE = new EntityPredicate.Adapter();
    public static final ModifierPredicate.Adapter MODIFIER_PREDICATE = new ModifierPredicate.Adapter();
    public static final StructurePreset.Adapter STRUCTURE_PRESET = new StructurePreset.Adapter();
    public static final CrystalData.Adapter CRYSTAL = new CrystalData.Adapter();
    public static final Skill.Adapter SKILL = new Skill.Adapter();
    public static final Task.Adapter TASK = new Task.Adapter();
    /**
     * TASK_SOURCE is private; code outside this class reaches task sources only through
     * TASK_SOURCE_NBT.
     */
    private static final TaskSource.Adapter TASK_SOURCE = new TaskSource.Adapter();
    public static final ChallengeAction.Adapter CHALLENGE_ACTION = new ChallengeAction.Adapter();
    public static final ChallengeManager.Adapter CHALLENGE_MANAGER = new ChallengeManager.Adapter();
    public static final ChallengeCurse.Adapter CHALLENGE_CURSE = new ChallengeCurse.Adapter();
    public static final ChallengeCurseRenderer.Adapter CHALLENGE_CURSE_RENDERER = new ChallengeCurseRenderer.Adapter();
    public static final PandoraAction.Adapter PANDORA_ACTION = new PandoraAction.Adapter();

    /**
     * Tasks and task sources in their NBT form, also when synced bit by bit.
     */
    public static final NbtFormAdapter<Task> TASK_NBT = new NbtFormAdapter<>(TASK);
    /**
     * Static fields are initialized in source order, so TASK and TASK_SOURCE are already set when
     * these wrappers are built; moving either wrapper above its adapter would pass null into
     * NbtFormAdapter.
     */
    public static final NbtFormAdapter<TaskSource> TASK_SOURCE_NBT = new NbtFormAdapter<>(TASK_SOURCE);

    /**
     * Only static members are meant to be used, so no instance can be created.
     */
    private Adapters() {
    }

    /**
     * For Void fields, which only mark presence.
     */
    public static <T> VoidAdapter<T> ofVoid() {
        // A new VoidAdapter on each call; the type parameter lets one factory match a field of any
        // declared type.
        return new VoidAdapter<>();
    }

    /**
     * A new EnumAdapter for each call; the mode is passed through unchanged, so two calls with
     * different modes give independent adapters for the same enum.
     */
    public static <E extends Enum<E>> EnumAdapter<E> ofEnum(Class<E> type, EnumAdapter.Mode mode) {
        return new EnumAdapter<>(type, mode);
    }

    /**
     * The tag type N and JSON type J follow from T's ISerializable declaration, so the adapter's
     * NBT and JSON forms match what T itself reads and writes.
     */
    public static <T extends ISerializable<N, J>, N extends Tag, J extends JsonElement> SerializableAdapter<T, N, J> of(Supplier<T> constructor, boolean nullable) {
        return new SerializableAdapter<>(constructor, nullable);
    }

    /**
     * Goes through ArrayAdapter's two-argument constructor, which sets no default element and
     * false for nullable.
     */
    public static <T> ArrayAdapter<T> ofArray(IntFunction<T[]> constructor, Object elementAdapter) {
        return new ArrayAdapter<>(constructor, elementAdapter);
    }

    /**
     * The IntFunction receives an int and must return the list the adapter fills; ofArrayList
     * below is this with ArrayList::new.
     */
    public static <T> ListAdapter<T> ofList(IntFunction<List<T>> constructor, Object elementAdapter) {
        return new ListAdapter<>(constructor, elementAdapter);
    }

    public static <T> ListAdapter<T> ofArrayList(Object elementAdapter) {
        // As an IntFunction, ArrayList::new resolves to the ArrayList(int) constructor, so the int
        // becomes the list's initial capacity.
        return new ListAdapter<>(ArrayList::new, elementAdapter);
    }

    public static <K, V> MapAdapter<K, V> ofHashMap(Object keyAdapter, Object valueAdapter) {
        // Only the key and value adapters vary between maps built here; the two suppliers
        // returning null and the final false are the same for all of them.
        return new MapAdapter<>(HashMap::new, keyAdapter, valueAdapter, () -> null, () -> null, false);
    }

    public static <T> WeightedListAdapter<T, WeightedList<T>> ofWeightedList(Object elementAdapter) {
        // WeightedList::new is passed as the container factory, so results are WeightedList
        // instances.
        return new WeightedListAdapter<>(WeightedList::new, elementAdapter);
    }
}
