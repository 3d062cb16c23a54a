/*
 * Keeps a per-tier map of the values a stat card rolled, next to a Config that holds the attribute
 * id, per-tier roll ranges and per-tier fixed values. Until onPopulate runs, findValue previews
 * values from the config; onPopulate fills the map once, and from then on tooltips and
 * getSnapshotAttributes read the rolled map. Every value is encoded and decoded through the
 * attribute named in the config, so on each read path (NBT, JSON, bits) the config is restored
 * before the rolled values.
 */
package selnenor.vault.core.card.modifier.card;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearAttributeRegistry;
import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A stat card: gives one gear attribute (attribute), its value set per card tier. A tier either
 * rolls a number from its range (rolls) or has a fixed value in the attribute's own saved form
 * (values, for example an ability level). The values are rolled once; a card of a tier without its
 * own entry uses the highest tier below it.
 */
public class GearCardModifier<T> extends CardModifier<GearCardModifier.Config> {
    /**
     * Rolled values keyed by tier. The map is empty until onPopulate or a read of saved values
     * fills it, and while it is empty findValue previews from the config.
     */
    private final Map<Integer, T> values = new LinkedHashMap<>();

    public GearCardModifier() {
        this(new Config());
    }

    public GearCardModifier(Config config) {
        super(config);
    }

    /**
     * Returns an empty string rather than the base class's null when no attribute is configured,
     * so callers always get a non-null key from this class.
     */
    public String getAttributeKey() {
        return this.getConfig().attribute == null ? "" : this.getConfig().attribute;
    }

    /**
     * The cast assumes the registered attribute's value type is T. A null result (no id
     * configured, or a lookup that yields null) means values can be neither decoded nor encoded.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public VaultGearAttribute<T> getAttribute() {
        return this.getConfig().attribute == null ? null
                : (VaultGearAttribute<T>) VaultGearAttributeRegistry.getAttribute(ResourceLocation.parse(this.getConfig().attribute));
    }

    /**
     * The value of the card at the tier: the rolled one, or (before rolling) the middle of the
     * configured range.
     */
    public Optional<T> findValue(int tier) {
        if (!this.values.isEmpty()) {
            return CardEntry.getForTier(this.values, tier);
        }

        VaultGearAttribute<T> attribute = this.getAttribute();

        if (attribute == null) {
            return Optional.empty();
        }

        // Fixed values are checked before rolls, so a tier configured with both previews its fixed
        // value. onPopulate does the opposite, because it writes rolls last.
        Optional<Tag> fixed = CardEntry.getForTier(this.getConfig().values, tier);

        if (fixed.isPresent()) {
            return Optional.of(attribute.getType().nbtRead(fixed.get()));
        }

        // Before rolling, the preview is the midpoint of the range cast to the attribute's type: a
        // roll of 2 to 6 previews as 4.0F, cast.
        return CardEntry.getForTier(this.getConfig().rolls, tier).map(roll -> attribute.getType().cast((roll.getMin() + roll.getMax()) / 2.0F));
    }

    public boolean hasSameValues(GearCardModifier<?> other) {
        // Compares only the attribute key and the rolled maps, not the config ranges or the
        // populated flag. Two unrolled cards of one attribute count as equal, since both maps are
        // empty.
        return Objects.equals(this.getAttributeKey(), other.getAttributeKey()) && this.values.equals(other.values);
    }

    @Override
    public boolean onPopulate() {
        // The base onPopulate marks the modifier populated, so a second call returns false here
        // and never rerolls.
        if (!super.onPopulate()) {
            return false;
        }

        VaultGearAttribute<T> attribute = this.getAttribute();

        // With no attribute, the modifier still counts as populated but keeps an empty map, so it
        // gives no stats and writes an empty values tag.
        if (attribute == null) {
            return true;
        }

        // A nano-time seed for each population makes two cards built from the same config roll
        // independently.
        RandomSource random = JavaRandom.ofNanoTime();
        this.values.clear();
        this.getConfig().values.forEach((tier, tag) -> this.values.put(tier, attribute.getType().nbtRead(tag)));
        // Rolls are put after the fixed values, so for a tier that has both, the rolled number
        // replaces the fixed one.
        this.getConfig().rolls.forEach((tier, roll) -> this.values.put(tier, attribute.getType().cast(roll.get(random))));
        return true;
    }

    @Override
    public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int tier) {
        VaultGearAttribute<T> attribute = this.getAttribute();

        if (attribute == null) {
            return List.of();
        }

        // A tier for which findValue finds nothing yields an empty list rather than an instance
        // without a value.
        return this.findValue(tier).<List<VaultGearAttributeInstance<?>>>map(value -> List.of(new VaultGearAttributeInstance<>(attribute, value))).orElse(List.of());
    }

    @Override
    public int getHighlightColor() {
        VaultGearAttribute<T> attribute = this.getAttribute();
        // White when no attribute is known, otherwise the color given by the attribute's reader.
        return attribute == null ? 0xFFFFFF : attribute.getReader().getRgbColor();
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
        VaultGearAttribute<T> attribute = this.getAttribute();

        if (attribute == null) {
            return;
        }

        this.findValue(tier).ifPresent(value -> {
            // Shown as a prefix affix; a reader that returns no display adds no line.
            MutableComponent display = attribute.getReader().getDisplay(new VaultGearAttributeInstance<>(attribute, value), VaultGearModifier.AffixType.PREFIX);

            if (display != null) {
                tooltip.add(display);
            }
        });
    }

    @Override
    public GearCardModifier<T> createSharingConfig() {
        // Shares the same Config object, so changes to it show on both modifiers. The new one
        // starts unpopulated with an empty map and rolls afresh.
        return new GearCardModifier<>(this.getConfig());
    }

    @Override
    public boolean voidConfigIfPopulated() {
        // readValues decodes through getAttribute, which reads the attribute id from this
        // modifier's own config. Keeping the config in the populated saved form lets a read
        // restore that id before the values are decoded.
        return false;
    }

    @Override
    public CompoundTag writeState() {
        CompoundTag state = super.writeState();
        // The state carries the rolled values under "values", so hasSameRolledState compares the
        // rolls tier by tier.
        state.m_128365_("values", this.writeValues());
        return state;
    }

    @Override
    public void readState(CompoundTag state) {
        super.readState(state);
        // Decodes with whatever attribute the config already holds. The state tag carries no
        // config, so the config must be in place before readState.
        this.readValues(state.m_128469_("values"));
    }

    private CompoundTag writeValues() {
        CompoundTag tag = new CompoundTag();
        VaultGearAttribute<T> attribute = this.getAttribute();

        if (attribute != null) {
            // Tier keys are written as decimal strings, for example tier 3 under "3". Without an
            // attribute the tag stays empty.
            this.values.forEach((tier, value) -> tag.m_128365_(String.valueOf(tier), attribute.getType().nbtWrite(value)));
        }

        return tag;
    }

    private void readValues(CompoundTag tag) {
        // Clears first, so a read replaces the map rather than merging into it. A key that is not
        // a whole number makes Integer.parseInt throw NumberFormatException.
        this.values.clear();
        VaultGearAttribute<T> attribute = this.getAttribute();

        if (attribute != null) {
            for (String key : tag.m_128431_()) {
                this.values.put(Integer.parseInt(key), attribute.getType().nbtRead(tag.m_128423_(key)));
            }
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);
        // The values follow the populated flag and config written by super, matching the order
        // readBits reads them. Bits carry the values even when unpopulated, as an empty tag.
        Adapters.COMPOUND_NBT.writeBits(this.writeValues(), buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        this.readValues(Adapters.COMPOUND_NBT.readBits(buffer).orElseGet(CompoundTag::new));
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            // Only a populated modifier writes values; an unpopulated one's flat form is the
            // config alone.
            if (this.isPopulated()) {
                nbt.m_128365_("values", this.writeValues());
            }

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // super.readNbt restores the populated flag and, from "config", the attribute id that
        // readValues then needs.
        super.readNbt(nbt);

        if (this.isPopulated()) {
            this.readValues(nbt.m_128469_("values"));
        }
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            if (this.isPopulated()) {
                Adapters.COMPOUND_NBT.writeJson(this.writeValues()).ifPresent(element -> json.add("values", element));
            }

            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);

        if (this.isPopulated()) {
            this.readValues(Adapters.COMPOUND_NBT.readJson(json.get("values")).orElseGet(CompoundTag::new));
        }
    }

    /**
     * Roll ranges and fixed values are both keyed by tier number; a tier may appear in either map
     * or in both.
     */
    public static class Config extends CardModifier.Config {
        private String attribute;
        private final Map<Integer, FloatRoll> rolls = new LinkedHashMap<>();
        private final Map<Integer, Tag> values = new LinkedHashMap<>();

        /** A card of the attribute whose tier rolls from the range given. */
        public static Config of(String attribute, int tier, FloatRoll roll) {
            Config config = new Config();
            config.attribute = attribute;
            config.rolls.put(tier, roll);
            return config;
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            // Bits carry the config in its NBT form, so writeNbt and readNbt define that layout
            // for both paths.
            Adapters.COMPOUND_NBT.writeBits(this.writeNbt().orElseGet(CompoundTag::new), buffer);
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.readNbt(Adapters.COMPOUND_NBT.readBits(buffer).orElseGet(CompoundTag::new));
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            CompoundTag nbt = new CompoundTag();

            if (this.attribute != null) {
                nbt.m_128359_("attribute", this.attribute);
            }

            CompoundTag rolls = new CompoundTag();
            // A roll for which the adapter gives no tag is left out of "rolls".
            this.rolls.forEach((tier, roll) -> Adapters.FLOAT_ROLL.writeNbt(roll).ifPresent(tag -> rolls.m_128365_(String.valueOf(tier), tag)));
            nbt.m_128365_("rolls", rolls);
            CompoundTag values = new CompoundTag();
            this.values.forEach((tier, value) -> values.m_128365_(String.valueOf(tier), value.m_6426_()));
            nbt.m_128365_("values", values);
            return Optional.of(nbt);
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            // An absent attribute reads back as null, matching the omission in writeNbt. Both maps
            // are cleared, so a read replaces the whole config.
            this.attribute = nbt.m_128441_("attribute") ? nbt.m_128461_("attribute") : null;
            this.rolls.clear();
            this.values.clear();
            CompoundTag rolls = nbt.m_128469_("rolls");
            CompoundTag values = nbt.m_128469_("values");

            for (String key : rolls.m_128431_()) {
                Adapters.FLOAT_ROLL.readNbt(rolls.m_128423_(key)).ifPresent(roll -> this.rolls.put(Integer.parseInt(key), roll));
            }

            for (String key : values.m_128431_()) {
                this.values.put(Integer.parseInt(key), values.m_128423_(key).m_6426_());
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            JsonObject json = new JsonObject();

            if (this.attribute != null) {
                json.addProperty("attribute", this.attribute);
            }

            JsonObject rolls = new JsonObject();
            this.rolls.forEach((tier, roll) -> Adapters.FLOAT_ROLL.writeJson(roll).ifPresent(element -> rolls.add(String.valueOf(tier), element)));
            json.add("rolls", rolls);
            JsonObject values = new JsonObject();
            this.values.forEach((tier, value) -> Adapters.GENERIC_NBT.writeJson(value).ifPresent(element -> values.add(String.valueOf(tier), element)));
            json.add("values", values);
            return Optional.of(json);
        }

        @Override
        public void readJson(JsonObject json) {
            this.attribute = json.has("attribute") ? json.get("attribute").getAsString() : null;
            this.rolls.clear();
            this.values.clear();

            // A missing or non-object "rolls" or "values" entry leaves that map empty instead of
            // failing.
            if (json.get("rolls") instanceof JsonObject rolls) {
                rolls.entrySet().forEach(entry -> Adapters.FLOAT_ROLL.readJson(entry.getValue()).ifPresent(roll -> this.rolls.put(Integer.parseInt(entry.getKey()), roll)));
            }

            if (json.get("values") instanceof JsonObject values) {
                values.entrySet().forEach(entry -> Adapters.GENERIC_NBT.readJson(entry.getValue()).ifPresent(tag -> this.values.put(Integer.parseInt(entry.getKey()), tag)));
            }
        }
    }
}
