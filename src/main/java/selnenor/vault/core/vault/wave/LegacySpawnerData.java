/*
 * Translates the NBT of spawners from the legacy ispawner namespace into the keys the current
 * spawner reads. convert does a full translation for live block entities: spawn spots come from
 * the manager's Actions list, mobs come from the inventory stacks, and integer settings are
 * renamed. convertPartial walks every key instead, so palette texts can report what it could not
 * carry over and, as a predicate, leave out spots and counts. Both share spotsOf, mobsOf and
 * entityOfStack, which turn legacy item stacks into entity NBT. The survival helpers read only the
 * Input inventory and the Mode setting.
 */
package selnenor.vault.core.vault.wave;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Converter for legacy {@code ispawner} spawner data into current spawner
 * data. Legacy trigger modes are 0 = pulse, 1 = redstone, 2 = always. The
 * legacy cap restrictions, check radius, wave counter, attempt modifiers and
 * charge consumption are ignored.
 */
public final class LegacySpawnerData {

    /**
     * The palette and tile converters match parsed blocks against this id.
     */
    public static final ResourceLocation LEGACY_SPAWNER_ID = ResourceLocation.fromNamespaceAndPath("ispawner", "spawner");
    public static final ResourceLocation LEGACY_SURVIVAL_SPAWNER_ID = ResourceLocation.fromNamespaceAndPath("ispawner", "survival_spawner");
    /**
     * Boolean key set on converted data when a legacy spawner had powered=true; the palette and
     * tile converters write it.
     */
    public static final String CHAMPION_SPAWNER = "champion_spawner";

    private static final String VAULT_SPAWNER_TILE_ID = "the_vault:vault_spawner_tile";
    private static final String SURVIVAL_SPAWNER_TILE_ID = "the_vault:survival_spawner_tile";

    private static final ResourceLocation LEGACY_SPAWN_EGG_ID = ResourceLocation.fromNamespaceAndPath("ispawner", "spawn_egg");

    private static final String MANAGER = "Manager";
    private static final String SETTINGS = "Settings";
    private static final String ACTIONS = "Actions";
    private static final String ACTION = "Action";
    private static final String INVENTORY = "Inventory";
    private static final String STACKS = "Stacks";
    private static final String OFFSET = "Offset";
    private static final String INPUT = "Input";

    /**
     * Indexed by the legacy integer Mode, so the array order is the mapping: Mode 1 reads as
     * "redstone", and values outside 0..2 have no trigger.
     */
    private static final String[] TRIGGERS_BY_MODE = { "pulse", "redstone", "always" };

    /**
     * Legacy keys with no counterpart; they are left out silently instead of being reported as
     * dropped.
     */
    private static final Set<String> DEAD_KEYS = Set.of(
            "CapRestrictions", "CheckRadius", "WaveCounter", "AttemptModifiers", "ConsumeCharge");

    /**
     * Top-level keys that convertPartial copies unchanged, whatever their tag type.
     */
    private static final Set<String> KEPT_MARKERS = Set.of("group", "rarity", "Difficulty");

    /**
     * Items that become a thrown potion entity carrying the item, rather than being read as spawn
     * eggs.
     */
    private static final Set<ResourceLocation> THROWN_ITEMS = Set.of(
            ResourceLocation.parse("minecraft:splash_potion"),
            ResourceLocation.parse("minecraft:lingering_potion"));

    private static final ResourceLocation THROWN_POTION_ENTITY = ResourceLocation.parse("minecraft:potion");

    /**
     * Result of a partial conversion of a legacy spawner tag.
     *
     * @param converted   the NBT with everything that could be converted
     * @param droppedKeys keys that couldnt be converted
     */
    public record PartialConversion(CompoundTag converted, List<String> droppedKeys) {
    }

    private LegacySpawnerData() {
    }

    /**
     * Maps a serialized block entity's {@code id} from the legacy spawner
     * ids to the current block entity ids.
     */
    public static void upgradeBlockEntityId(CompoundTag nbt) {
        // Any other id, including the current ones, is left as it is, so calling this twice
        // changes nothing more.
        String id = nbt.m_128461_("id");
        if (id.equals(LEGACY_SPAWNER_ID.toString())) {
            nbt.m_128359_("id", VAULT_SPAWNER_TILE_ID);
        } else if (id.equals(LEGACY_SURVIVAL_SPAWNER_ID.toString())) {
            nbt.m_128359_("id", SURVIVAL_SPAWNER_TILE_ID);
        }
    }

    /** Whether this tag is in the legacy spawner format. */
    public static boolean isLegacy(CompoundTag nbt) {
        // Type 10 is a compound tag; either a Manager or an Inventory compound is enough to treat
        // the tag as legacy.
        return nbt.m_128425_(MANAGER, 10) || nbt.m_128425_(INVENTORY, 10);
    }

    /** Converts a raw legacy world data tag into current spawner world data. */
    public static CompoundTag convert(CompoundTag legacy) {
        CompoundTag converted = new CompoundTag();
        // Missing compounds read as empty tags, so every read below falls back to empty lists or
        // absent keys instead of failing.
        CompoundTag manager = legacy.m_128469_(MANAGER);
        CompoundTag settings = manager.m_128469_(SETTINGS);

        // Spots are moved by the legacy Offset so they stay relative to the same centre; see
        // centreOffsetOf.
        converted.m_128365_("spots", SpawnSpot.writeAll(spotsOf(manager.m_128437_(ACTIONS, 10), centreOffsetOf(legacy))));
        converted.m_128365_("mobs", SpawnerMob.writeAll(mobsOf(legacy.m_128469_(INVENTORY).m_128437_(STACKS, 10))));

        // copyInt writes a key only when its legacy value is an int, so absent settings stay
        // absent in the result.
        copyInt(settings, "Attempts", converted, "attempts");
        copyInt(settings, "SpawnDelay", converted, "pause");
        copyInt(settings, "PlayerRadius", converted, "wake_radius");
        copyInt(manager, "SpawnTimer", converted, "timer");
        copyInt(manager, "UsesLeft", converted, "waves");

        // Type 3 is int. A missing or out-of-range Mode writes no trigger at all; for example,
        // Mode 3 is skipped.
        if (settings.m_128425_("Mode", 3)) {
            int mode = settings.m_128451_("Mode");
            if (mode >= 0 && mode < TRIGGERS_BY_MODE.length) {
                converted.m_128359_("trigger", TRIGGERS_BY_MODE[mode]);
            }
        }
        // Only a string group is copied here, whereas convertPartial copies a group of any tag
        // type.
        if (legacy.m_128425_("group", 8)) {
            converted.m_128359_("group", legacy.m_128461_("group"));
        }
        return converted;
    }

    /**
     * Best effort conversion of a legacy spawner tag. Keys that can't be
     * converted are reported as dropped. As a predicate, spawn spots are
     * dropped and mobs lose their counts.
     */
    public static PartialConversion convertPartial(CompoundTag legacy, boolean asPredicate) {
        CompoundTag converted = new CompoundTag();
        List<String> dropped = new ArrayList<>();

        // Each top-level key is kept, converted, silently skipped when it is in DEAD_KEYS, or
        // reported. An Offset key, for instance, falls to the last branch and is reported, because
        // partial conversion places spots without a centre offset.
        for (String key : legacy.m_128431_()) {
            Tag value = legacy.m_128423_(key);
            if (KEPT_MARKERS.contains(key)) {
                converted.m_128365_(key, value.m_6426_());
            } else if (key.equals(MANAGER) && value instanceof CompoundTag manager) {
                convertPartialManager(manager, converted, dropped, asPredicate);
            } else if (key.equals(INVENTORY) && value instanceof CompoundTag inventory) {
                converted.m_128365_("mobs", mobsForPartial(inventory.m_128437_(STACKS, 10), asPredicate));
            } else if (!DEAD_KEYS.contains(key)) {
                dropped.add(key);
            }
        }
        return new PartialConversion(converted, dropped);
    }

    private static void convertPartialManager(CompoundTag manager, CompoundTag converted, List<String> dropped, boolean asPredicate) {
        // Each manager key is handled once by name: Settings is expanded, the integer counters are
        // renamed, and Actions become spots at offset zero.
        for (String key : manager.m_128431_()) {
            switch (key) {
                case SETTINGS -> convertPartialSettings(manager.m_128469_(SETTINGS), converted, dropped);
                case "SpawnTimer" -> copyInt(manager, key, converted, "timer");
                case "UsesLeft" -> copyInt(manager, key, converted, "waves");
                case ACTIONS -> {
                    // predicates don't keep spawn spots
                    if (!asPredicate) {
                        // Partial conversion has no centre offset to add, so positions stay as
                        // stored.
                        converted.m_128365_("spots", SpawnSpot.writeAll(spotsOf(manager.m_128437_(ACTIONS, 10), BlockPos.f_121853_)));
                    } else {
                        dropped.add(ACTIONS);
                    }
                }
                default -> {
                    if (!DEAD_KEYS.contains(key)) {
                        dropped.add(key);
                    }
                }
            }
        }
    }

    private static void convertPartialSettings(CompoundTag settings, CompoundTag converted, List<String> dropped) {
        // A non-int Attempts, SpawnDelay or PlayerRadius is neither copied nor reported, since
        // copyInt checks the type.
        for (String key : settings.m_128431_()) {
            switch (key) {
                case "Attempts" -> copyInt(settings, key, converted, "attempts");
                case "SpawnDelay" -> copyInt(settings, key, converted, "pause");
                case "PlayerRadius" -> copyInt(settings, key, converted, "wake_radius");
                case "Mode" -> {
                    int mode = settings.m_128451_(key);
                    // Mode 2 gives "always"; a Mode such as -1 or 7 is reported as dropped instead
                    // of being mapped.
                    if (mode >= 0 && mode < TRIGGERS_BY_MODE.length) {
                        converted.m_128359_("trigger", TRIGGERS_BY_MODE[mode]);
                    } else {
                        dropped.add(key);
                    }
                }
                default -> {
                    if (!DEAD_KEYS.contains(key)) {
                        dropped.add(key);
                    }
                }
            }
        }
    }

    /**
     * Converts the legacy mob stacks. As a predicate, only the entity id of
     * each mob is kept.
     */
    private static ListTag mobsForPartial(ListTag stacks, boolean asPredicate) {
        // Without the predicate flag, the mobs are the same as in a full conversion, counts
        // included.
        if (!asPredicate) {
            return SpawnerMob.writeAll(mobsOf(stacks));
        }
        ListTag predicates = new ListTag();
        // Stacks are not filtered by Count here, so even a stack with Count 0 adds an id if its
        // item resolves to an entity.
        for (int i = 0; i < stacks.size(); i++) {
            entityOfStack(stacks.m_128728_(i)).ifPresent(entity -> {
                CompoundTag entityId = new CompoundTag();
                // Only the id is copied from the entity NBT; every other entity key is left out.
                entityId.m_128359_("id", entity.m_128461_("id"));
                CompoundTag mob = new CompoundTag();
                mob.m_128365_("entity", entityId);
                predicates.add(mob);
            });
        }
        return predicates;
    }

    /** The offset stored in the legacy tag, added to every spawn spot. */
    private static BlockPos centreOffsetOf(CompoundTag legacy) {
        CompoundTag offset = legacy.m_128469_(OFFSET);
        // A missing X, Y or Z reads as 0, so a tag without Offset gives the origin and leaves
        // spots unmoved.
        return new BlockPos(offset.m_128451_("X"), offset.m_128451_("Y"), offset.m_128451_("Z"));
    }

    /** Whether the tag holds legacy survival spawner data. */
    public static boolean isLegacySurvival(CompoundTag nbt) {
        // Only the Input compound is checked, so a tag can be both legacy and legacy survival.
        return nbt.m_128425_(INPUT, 10);
    }

    /** The first valid stack of a legacy survival spawner's input, empty when there is none. */
    public static ItemStack survivalEggOf(CompoundTag legacy) {
        ListTag stacks = legacy.m_128469_(INPUT).m_128437_(STACKS, 10);
        for (int i = 0; i < stacks.size(); i++) {
            CompoundTag stack = stacks.m_128728_(i);
            ResourceLocation itemId = ResourceLocation.m_135820_(stack.m_128461_("id"));
            Item item = itemId == null ? null : ForgeRegistries.ITEMS.getValue(itemId);
            // A stack is skipped when its id doesn't parse, isn't registered, resolves to air, or
            // has a Count of 0 or less; the next stack is then tried.
            if (item == null || item == Items.f_41852_ || stack.m_128451_("Count") <= 0) {
                continue;
            }
            // The returned stack always holds one item; the legacy Count is used only to skip
            // empty stacks.
            ItemStack egg = new ItemStack(item);
            if (stack.m_128425_("tag", 10)) {
                // The tag is copied, so the returned stack does not share NBT with the legacy tag.
                egg.m_41751_(stack.m_128469_("tag").m_6426_());
            }
            return egg;
        }
        return ItemStack.f_41583_;
    }

    /** Survival spawner trigger mode, 0 = pulse, 1 = redstone, 2 = always; redstone when missing or invalid. */
    public static SpawnerSetup.Trigger survivalTriggerOf(CompoundTag legacy) {
        // Reads the same Manager.Settings.Mode as convert, but falls back to REDSTONE where
        // convert would write no trigger.
        CompoundTag settings = legacy.m_128469_(MANAGER).m_128469_(SETTINGS);
        if (!settings.m_128425_("Mode", 3)) {
            return SpawnerSetup.Trigger.REDSTONE;
        }
        int mode = settings.m_128451_("Mode");
        return mode >= 0 && mode < TRIGGERS_BY_MODE.length
                ? SpawnerSetup.Trigger.byId(TRIGGERS_BY_MODE[mode]) : SpawnerSetup.Trigger.REDSTONE;
    }

    private static List<SpawnSpot> spotsOf(ListTag actions, BlockPos centreOffset) {
        List<SpawnSpot> spots = new ArrayList<>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            CompoundTag entry = actions.m_128728_(i);
            CompoundTag action = entry.m_128469_(ACTION);
            int side = action.m_128451_("Side");
            int weight = entry.m_128451_("Weight");
            // Entries without a positive Weight, or with a Side outside the Direction values, are
            // skipped. Side indexes Direction.values(), so 1 is UP.
            if (weight <= 0 || side < 0 || side >= Direction.values().length) {
                continue;
            }
            // Pos is a packed long that is unpacked and moved by the centre offset; for example,
            // Pos (1, 2, 3) with Offset (-4, 0, 4) gives (-3, 2, 7).
            spots.add(new SpawnSpot(
                    BlockPos.m_122022_(action.m_128454_("Pos")).m_141952_(centreOffset),
                    Direction.values()[side], weight));
        }
        return spots;
    }

    private static List<SpawnerMob> mobsOf(ListTag stacks) {
        List<SpawnerMob> mobs = new ArrayList<>(stacks.size());
        for (int i = 0; i < stacks.size(); i++) {
            CompoundTag stack = stacks.m_128728_(i);
            // A Count of 0 or less drops the stack; any other count is passed on unchanged with
            // the entity.
            int count = stack.m_128451_("Count");
            if (count <= 0) {
                continue;
            }
            entityOfStack(stack).ifPresent(entity -> mobs.add(new SpawnerMob(entity, count)));
        }
        return mobs;
    }

    /** Entity NBT for a legacy mob stack; splash and lingering potions become thrown potion entities. */
    private static Optional<CompoundTag> entityOfStack(CompoundTag stack) {
        ResourceLocation itemId = ResourceLocation.m_135820_(stack.m_128461_("id"));
        if (itemId == null) {
            return Optional.empty();
        }
        // A missing tag reads as an empty compound, so the lookups below get empty tags rather
        // than failing.
        CompoundTag itemTag = stack.m_128469_("tag");

        // Splash and lingering potions become a minecraft:potion entity holding a one-item copy of
        // the stack, which keeps its tag when it has one.
        if (THROWN_ITEMS.contains(itemId)) {
            CompoundTag thrownItem = new CompoundTag();
            thrownItem.m_128359_("id", itemId.toString());
            thrownItem.m_128344_("Count", (byte) 1);
            if (!itemTag.m_128456_()) {
                thrownItem.m_128365_("tag", itemTag.m_6426_());
            }

            CompoundTag potion = new CompoundTag();
            potion.m_128359_("id", THROWN_POTION_ENTITY.toString());
            potion.m_128365_("Item", thrownItem);
            return Optional.of(potion);
        }

        // The EntityTag is copied, so the id written below never touches the legacy stack.
        CompoundTag entity = itemTag.m_128469_("EntityTag").m_6426_();
        // Legacy spawn eggs must carry their own entity id in EntityTag; without a string id, the
        // stack gives no entity.
        if (LEGACY_SPAWN_EGG_ID.equals(itemId)) {
            return entity.m_128425_("id", 8) ? Optional.of(entity) : Optional.empty();
        }
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // Other spawn eggs get their entity type from the item, which may take it from the
        // EntityTag, and that type's registry name overwrites any stored id.
        if (item instanceof SpawnEggItem egg) {
            ResourceLocation entityId = egg.m_43228_(itemTag).getRegistryName();
            if (entityId == null) {
                return Optional.empty();
            }
            entity.m_128359_("id", entityId.toString());
            return Optional.of(entity);
        }
        // Any other item gives no entity, so mobsOf and mobsForPartial skip the stack.
        return Optional.empty();
    }

    private static void copyInt(CompoundTag from, String fromKey, CompoundTag to, String toKey) {
        // Type 3 is int; a key of another type, such as a stored string, is not copied.
        if (from.m_128425_(fromKey, 3)) {
            to.m_128405_(toKey, from.m_128451_(fromKey));
        }
    }
}
