/*
 * Turns one configured vault crystal into an item stack and saves that configuration as bits, NBT
 * or JSON. getStack and getOverStack both call buildStack. buildStack copies each non-null crystal
 * part onto the data of a new crystal stack. It then adds modifiers chosen by rollModifiers, which
 * draws a count between the min and max bounds and picks that many distinct ids by weight through
 * rollWeightedModifier. A null field means the new stack keeps its default for that part. Each
 * pair of read and write methods covers the same fields, and the bit pair must read in exactly the
 * order it writes.
 */
package selnenor.vault.core.world.loot.entry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.layout.CrystalLayout;
import selnenor.vault.item.crystal.model.CrystalModel;
import selnenor.vault.item.crystal.modifiers.DefaultCrystalModifiers;
import selnenor.vault.item.crystal.objective.CrystalObjective;
import selnenor.vault.item.crystal.properties.CrystalProperties;
import selnenor.vault.item.crystal.theme.CrystalTheme;
import selnenor.vault.item.crystal.time.CrystalTime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class CrystalLootEntry implements LootEntry {

    private CrystalModel model;
    private CrystalTheme theme;
    private CrystalLayout layout;
    private CrystalObjective objective;
    private CrystalTime time;
    private CrystalProperties properties;
    /**
     * Boxed so that null means leave the crystal alone; when it is set, buildStack stores its
     * negation as the unmodifiable flag of the properties.
     */
    private Boolean modifiable;
    /**
     * Null lets buildStack decide: random modifiers are then turned off only when an explicit
     * modifier list exists.
     */
    private Boolean randomModifiers;
    private String sigil;
    /**
     * Bounds on how many distinct modifiers are rolled; validate rejects a negative min or a max
     * below min, while rollModifiers clamps such values instead.
     */
    private int minModifiers;
    private int maxModifiers;
    /**
     * Final, so each reader clears and refills this list rather than replacing it.
     */
    private final List<WeightedModifier> modifiers = new ArrayList<>();

    @Override
    public List<ItemStack> getStack(RandomSource random) {
        // Always a one-element list; each call rolls modifiers again, so repeated calls can give
        // different crystals.
        return List.of(this.buildStack(random));
    }

    @Override
    public OverSizedItemStack getOverStack(RandomSource random) {
        return OverSizedItemStack.of(this.buildStack(random));
    }

    private ItemStack buildStack(RandomSource random) {
        ItemStack stack = new ItemStack(ModItems.VAULT_CRYSTAL);
        // Starting from the data of a brand-new stack lets every unset field keep that stack's
        // defaults.
        CrystalData data = CrystalData.read(stack);

        if (this.model != null) {
            data.setModel(this.model);
        }
        if (this.theme != null) {
            data.setTheme(this.theme);
        }
        if (this.layout != null) {
            data.setLayout(this.layout);
        }
        if (this.objective != null) {
            data.setObjective(this.objective);
        }
        if (this.time != null) {
            data.setTime(this.time);
        }
        if (this.properties != null) {
            data.setProperties(this.properties);
        }
        if (this.sigil != null) {
            data.setSigil(this.sigil);
        }
        // Runs after the properties are replaced, so this flag overrides any unmodifiable value
        // carried inside a configured properties object.
        if (this.modifiable != null) {
            data.getProperties().setUnmodifiable(!this.modifiable);
        }

        DefaultCrystalModifiers modifiers = new DefaultCrystalModifiers();
        // An explicit flag wins; otherwise a non-empty modifier list turns random modifiers off;
        // with neither, the default of the fresh set stays.
        if (this.randomModifiers != null) {
            modifiers.setRandomModifiers(this.randomModifiers);
        } else if (!this.modifiers.isEmpty()) {
            modifiers.setRandomModifiers(false);
        }

        for (WeightedModifier modifier : this.rollModifiers(random)) {
            // Ids missing from the registry are skipped without error, and a count below 1 is
            // raised to 1, so a count of 0 still yields a stack of one.
            VaultModifierRegistry.getOpt(modifier.modifier)
                    .ifPresent(mod -> modifiers.add(VaultModifierStack.of(mod, Math.max(1, modifier.count))));
        }

        data.setModifiers(modifiers);
        // Must follow every setter, because only this call stores the changes on the stack.
        data.write(stack);
        return stack;
    }

    private List<WeightedModifier> rollModifiers(RandomSource random) {
        List<WeightedModifier> rolled = new ArrayList<>();
        // Returns before any random number is drawn, so entries without modifiers consume no
        // randomness.
        if (this.modifiers.isEmpty()) {
            return rolled;
        }

        // Clamps bad bounds instead of failing: min -2 and max 3 become 0 and 3, and min 4 with
        // max 2 becomes 4 and 4, which gives exactly 4 picks with no random call.
        int min = Math.max(0, this.minModifiers);
        int max = Math.max(min, this.maxModifiers);
        int amount = min == max ? min : random.nextInt(max - min + 1) + min;
        if (amount <= 0) {
            return rolled;
        }

        // A copy, so the removals below never touch the configured list.
        List<WeightedModifier> pool = new ArrayList<>(this.modifiers);
        Set<ResourceLocation> selected = new HashSet<>();

        // Picks without repeating a modifier id
        while (rolled.size() < amount && !pool.isEmpty()) {
            WeightedModifier picked = this.rollWeightedModifier(pool, random);
            // Null means the remaining entries have no positive weight, so the loop can return
            // fewer than amount picks; it also stops early when the pool runs out of distinct ids.
            if (picked == null) {
                break;
            }
            rolled.add(picked);
            selected.add(picked.modifier);
            // Removes every entry with the picked id, not just the picked one. Duplicate ids in
            // the configuration therefore add their weights together for a single draw, but only
            // one of them can be chosen.
            pool.removeIf(modifier -> selected.contains(modifier.modifier));
        }

        return rolled;
    }

    private WeightedModifier rollWeightedModifier(List<WeightedModifier> pool, RandomSource random) {
        double totalWeight = 0.0D;
        for (WeightedModifier modifier : pool) {
            // Negative weights count as zero, so entries at or below zero never reduce remaining
            // and are not chosen.
            totalWeight += Math.max(0.0D, modifier.weight);
        }
        if (totalWeight <= 0.0D) {
            return null;
        }

        // Example with weights 1 and 3, giving a total of 4: a draw of 2.5 becomes 1.5 after the
        // first entry and -1.5 after the second, so the second entry is returned.
        double remaining = random.nextDouble(totalWeight);
        for (WeightedModifier modifier : pool) {
            remaining -= Math.max(0.0D, modifier.weight);
            if (remaining < 0.0D) {
                return modifier;
            }
        }
        // Fallback when the subtraction never drops below zero.
        return null;
    }

    @Override
    public LootEntry flatten(Version version, RandomSource random) {
        // Returns this entry unchanged; version and random are ignored, and all rolling waits
        // until buildStack.
        return this;
    }

    @Override
    public boolean validate() {
        // Checks only the modifier bounds and ids; counts, weights and crystal parts are not
        // checked.
        if (this.minModifiers < 0 || this.maxModifiers < this.minModifiers) {
            return false;
        }
        for (WeightedModifier modifier : this.modifiers) {
            // A null or unregistered id fails the whole entry, while buildStack would simply skip
            // it.
            if (modifier.modifier == null || VaultModifierRegistry.getOpt(modifier.modifier).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The order of these writes is the wire format and readBits mirrors it step by step, so a
        // new field must go in the same position on both sides.
        writeOptionalBits(buffer, this.model, CrystalData.MODEL);
        writeOptionalBits(buffer, this.theme, CrystalData.THEME);
        writeOptionalBits(buffer, this.layout, CrystalData.LAYOUT);
        writeOptionalBits(buffer, this.objective, CrystalData.OBJECTIVE);
        writeOptionalBits(buffer, this.time, CrystalData.TIME);
        writeOptionalBits(buffer, this.properties, CrystalData.PROPERTIES);
        Adapters.BOOLEAN.asNullable().writeBits(this.modifiable, buffer);
        Adapters.BOOLEAN.asNullable().writeBits(this.randomModifiers, buffer);
        Adapters.UTF_8.asNullable().writeBits(this.sigil, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.minModifiers, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.maxModifiers, buffer);
        // The size prefix tells readBits how many WeightedModifier records follow.
        Adapters.INT_SEGMENTED_7.writeBits(this.modifiers.size(), buffer);
        for (WeightedModifier modifier : this.modifiers) {
            modifier.writeBits(buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Reads in the same order writeBits wrote, turning an absent value back into null.
        this.model = readOptionalBits(buffer, CrystalData.MODEL).orElse(null);
        this.theme = readOptionalBits(buffer, CrystalData.THEME).orElse(null);
        this.layout = readOptionalBits(buffer, CrystalData.LAYOUT).orElse(null);
        this.objective = readOptionalBits(buffer, CrystalData.OBJECTIVE).orElse(null);
        this.time = readOptionalBits(buffer, CrystalData.TIME).orElse(null);
        this.properties = readOptionalBits(buffer, CrystalData.PROPERTIES).orElse(null);
        this.modifiable = Adapters.BOOLEAN.asNullable().readBits(buffer).orElse(null);
        this.randomModifiers = Adapters.BOOLEAN.asNullable().readBits(buffer).orElse(null);
        this.sigil = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
        // Falls back to 0 for each bound if the adapter yields nothing.
        this.minModifiers = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        this.maxModifiers = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        // Cleared first, so reading into a reused instance does not append to old modifiers.
        this.modifiers.clear();
        int count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
        for (int i = 0; i < count; i++) {
            WeightedModifier modifier = new WeightedModifier();
            modifier.readBits(buffer);
            this.modifiers.add(modifier);
        }
    }

    // A leading true bit marks an absent value
    private static <T extends ISerializable<?, ?>> void writeOptionalBits(BitBuffer buffer, T value, TypeSupplierAdapter<T> adapter) {
        // Written even when the value is present, so the reader always consumes exactly one flag
        // bit per part.
        buffer.writeBoolean(value == null);
        if (value != null) {
            adapter.writeBits(value, buffer);
        }
    }

    private static <T extends ISerializable<?, ?>> Optional<T> readOptionalBits(BitBuffer buffer, TypeSupplierAdapter<T> adapter) {
        // A true flag means nothing else was written for this part, so no adapter read happens.
        if (buffer.readBoolean()) {
            return Optional.empty();
        }
        return adapter.readBits(buffer);
    }

    @Override
    public Optional<Tag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        CrystalData.MODEL.writeNbt(this.model).ifPresent(tag -> nbt.m_128365_("model", tag));
        CrystalData.THEME.writeNbt(this.theme).ifPresent(tag -> nbt.m_128365_("theme", tag));
        CrystalData.LAYOUT.writeNbt(this.layout).ifPresent(tag -> nbt.m_128365_("layout", tag));
        CrystalData.OBJECTIVE.writeNbt(this.objective).ifPresent(tag -> nbt.m_128365_("objective", tag));
        CrystalData.TIME.writeNbt(this.time).ifPresent(tag -> nbt.m_128365_("time", tag));
        CrystalData.PROPERTIES.writeNbt(this.properties).ifPresent(tag -> nbt.m_128365_("properties", tag));
        Adapters.BOOLEAN.writeNbt(this.modifiable).ifPresent(tag -> nbt.m_128365_("modifiable", tag));
        Adapters.BOOLEAN.writeNbt(this.randomModifiers).ifPresent(tag -> nbt.m_128365_("random_modifiers", tag));
        Adapters.UTF_8.writeNbt(this.sigil).ifPresent(tag -> nbt.m_128365_("sigil", tag));
        Adapters.INT.writeNbt(this.minModifiers).ifPresent(tag -> nbt.m_128365_("min_modifiers", tag));
        Adapters.INT.writeNbt(this.maxModifiers).ifPresent(tag -> nbt.m_128365_("max_modifiers", tag));
        ListTag modifierTag = new ListTag();
        for (WeightedModifier modifier : this.modifiers) {
            modifier.writeNbt().ifPresent(modifierTag::add);
        }
        // The modifiers list is added even when it is empty.
        nbt.m_128365_("modifiers", modifierTag);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(Tag base) {
        // Input that is not a compound leaves every field as it was.
        if (!(base instanceof CompoundTag nbt)) {
            return;
        }
        this.model = CrystalData.MODEL.readNbt(nbt.m_128469_("model")).orElse(null);
        this.theme = CrystalData.THEME.readNbt(nbt.m_128469_("theme")).orElse(null);
        this.layout = CrystalData.LAYOUT.readNbt(nbt.m_128469_("layout")).orElse(null);
        this.objective = CrystalData.OBJECTIVE.readNbt(nbt.m_128469_("objective")).orElse(null);
        this.time = CrystalData.TIME.readNbt(nbt.m_128469_("time")).orElse(null);
        this.properties = CrystalData.PROPERTIES.readNbt(nbt.m_128469_("properties")).orElse(null);
        this.modifiable = Adapters.BOOLEAN.readNbt(nbt.m_128423_("modifiable")).orElse(null);
        this.randomModifiers = Adapters.BOOLEAN.readNbt(nbt.m_128423_("random_modifiers")).orElse(null);
        this.sigil = Adapters.UTF_8.readNbt(nbt.m_128423_("sigil")).orElse(null);
        this.minModifiers = Adapters.INT.readNbt(nbt.m_128423_("min_modifiers")).orElse(0);
        // Unlike readJson, a missing max falls back to 0 here rather than to min.
        this.maxModifiers = Adapters.INT.readNbt(nbt.m_128423_("max_modifiers")).orElse(0);
        // Cleared before refilling so reused instances start empty.
        this.modifiers.clear();
        for (Tag child : nbt.m_128437_("modifiers", 10)) {
            WeightedModifier modifier = new WeightedModifier();
            modifier.readNbt(child);
            this.modifiers.add(modifier);
        }
    }

    @Override
    public Optional<JsonElement> writeJson() {
        JsonObject json = new JsonObject();
        CrystalData.MODEL.writeJson(this.model).ifPresent(tag -> json.add("model", tag));
        CrystalData.THEME.writeJson(this.theme).ifPresent(tag -> json.add("theme", tag));
        CrystalData.LAYOUT.writeJson(this.layout).ifPresent(tag -> json.add("layout", tag));
        CrystalData.OBJECTIVE.writeJson(this.objective).ifPresent(tag -> json.add("objective", tag));
        CrystalData.TIME.writeJson(this.time).ifPresent(tag -> json.add("time", tag));
        CrystalData.PROPERTIES.writeJson(this.properties).ifPresent(tag -> json.add("properties", tag));
        Adapters.BOOLEAN.writeJson(this.modifiable).ifPresent(tag -> json.add("modifiable", tag));
        Adapters.BOOLEAN.writeJson(this.randomModifiers).ifPresent(tag -> json.add("random_modifiers", tag));
        Adapters.UTF_8.writeJson(this.sigil).ifPresent(tag -> json.add("sigil", tag));
        Adapters.INT.writeJson(this.minModifiers).ifPresent(tag -> json.add("min_modifiers", tag));
        Adapters.INT.writeJson(this.maxModifiers).ifPresent(tag -> json.add("max_modifiers", tag));
        JsonArray modifierArray = new JsonArray();
        for (WeightedModifier modifier : this.modifiers) {
            modifier.writeJson().ifPresent(modifierArray::add);
        }
        json.add("modifiers", modifierArray);
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonElement base) {
        // Input that is not a JSON object leaves the entry unchanged.
        if (!(base instanceof JsonObject json)) {
            return;
        }
        // The has check skips absent parts, but a present value that is not an object makes Gson's
        // getAsJsonObject throw.
        this.model = json.has("model") ? CrystalData.MODEL.readJson(json.getAsJsonObject("model")).orElse(null) : null;
        this.theme = json.has("theme") ? CrystalData.THEME.readJson(json.getAsJsonObject("theme")).orElse(null) : null;
        this.layout = json.has("layout") ? CrystalData.LAYOUT.readJson(json.getAsJsonObject("layout")).orElse(null) : null;
        this.objective = json.has("objective") ? CrystalData.OBJECTIVE.readJson(json.getAsJsonObject("objective")).orElse(null) : null;
        this.time = json.has("time") ? CrystalData.TIME.readJson(json.getAsJsonObject("time")).orElse(null) : null;
        this.properties = json.has("properties") ? CrystalData.PROPERTIES.readJson(json.getAsJsonObject("properties")).orElse(null) : null;
        this.modifiable = Adapters.BOOLEAN.readJson(json.get("modifiable")).orElse(null);
        this.randomModifiers = Adapters.BOOLEAN.readJson(json.get("random_modifiers")).orElse(null);
        this.sigil = Adapters.UTF_8.readJson(json.get("sigil")).orElse(null);
        this.minModifiers = Adapters.INT.readJson(json.get("min_modifiers")).orElse(0);
        // Falls back to the min just read, so {"min_modifiers": 2} alone gives exactly two picks,
        // and both absent gives zero.
        this.maxModifiers = Adapters.INT.readJson(json.get("max_modifiers")).orElse(this.minModifiers);
        this.modifiers.clear();
        // Without a modifiers array the list stays empty, so no modifiers are rolled and random
        // modifiers keep their default unless set.
        if (json.has("modifiers")) {
            for (JsonElement modifierJson : json.getAsJsonArray("modifiers")) {
                WeightedModifier modifier = new WeightedModifier();
                modifier.readJson(modifierJson);
                this.modifiers.add(modifier);
            }
        }
    }

    /**
     * One candidate for rolling: a registry id, the stack size to add and a relative weight. The
     * defaults of 1 and 1.0 apply to new instances and are the fallbacks in every reader.
     */
    public static class WeightedModifier {
        private ResourceLocation modifier;
        /**
         * Used as the stack size of the added modifier; buildStack raises values below 1 to 1.
         */
        private int count = 1;
        /**
         * Relative to the other entries still in the pool; values of zero or less are never
         * picked.
         */
        private double weight = 1.0D;

        public void writeBits(BitBuffer buffer) {
            // Nullable on the wire, so an entry without an id still serializes; validate rejects
            // it later.
            Adapters.IDENTIFIER.asNullable().writeBits(this.modifier, buffer);
            Adapters.INT_SEGMENTED_7.writeBits(this.count, buffer);
            Adapters.DOUBLE.writeBits(this.weight, buffer);
        }

        public void readBits(BitBuffer buffer) {
            this.modifier = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
            // Missing values fall back to the same defaults as the field initializers.
            this.count = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(1);
            this.weight = Adapters.DOUBLE.readBits(buffer).orElse(1.0D);
        }

        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();
            Adapters.IDENTIFIER.writeNbt(this.modifier).ifPresent(tag -> nbt.m_128365_("modifier", tag));
            Adapters.INT.writeNbt(this.count).ifPresent(tag -> nbt.m_128365_("count", tag));
            Adapters.DOUBLE.writeNbt(this.weight).ifPresent(tag -> nbt.m_128365_("weight", tag));
            return Optional.of(nbt);
        }

        public void readNbt(Tag base) {
            if (!(base instanceof CompoundTag nbt)) {
                return;
            }
            this.modifier = Adapters.IDENTIFIER.readNbt(nbt.m_128423_("modifier")).orElse(null);
            this.count = Adapters.INT.readNbt(nbt.m_128423_("count")).orElse(1);
            this.weight = Adapters.DOUBLE.readNbt(nbt.m_128423_("weight")).orElse(1.0D);
        }

        public Optional<JsonElement> writeJson() {
            JsonObject json = new JsonObject();
            Adapters.IDENTIFIER.writeJson(this.modifier).ifPresent(tag -> json.add("modifier", tag));
            Adapters.INT.writeJson(this.count).ifPresent(tag -> json.add("count", tag));
            Adapters.DOUBLE.writeJson(this.weight).ifPresent(tag -> json.add("weight", tag));
            return Optional.of(json);
        }

        public void readJson(JsonElement base) {
            if (!(base instanceof JsonObject json)) {
                return;
            }
            this.modifier = Adapters.IDENTIFIER.readJson(json.get("modifier")).orElse(null);
            this.count = Adapters.INT.readJson(json.get("count")).orElse(1);
            this.weight = Adapters.DOUBLE.readJson(json.get("weight")).orElse(1.0D);
        }
    }
}
