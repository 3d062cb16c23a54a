/*
 * Defines an abstract deck modifier that keeps a configuration of value ranges, rolls one value
 * from the active range the first time it is populated, and carries display data (model id, name,
 * colour) plus an id. Subclasses supply the per-card value and any target fields, while the base
 * class handles population, realignment against a template looked up by id in the global
 * deck-modifier config, and serialization to bits, NBT and JSON. The nested Config holds a base
 * roll plus named RollVariants, and selecting a variant replaces the active roll. Because of that,
 * applyModifierRoll must run before population for the rolled value to come from that variant.
 * Unpopulated modifiers write their config flat at the top level, while populated ones nest it
 * under "config" next to the rolled value.
 */
package selnenor.vault.core.card.modifier.deck;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.init.ModConfigs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class DeckModifier<C extends DeckModifier.Config> implements ISerializable<CompoundTag, JsonObject> {
   /**
    * Shared polymorphic adapter, used to build the right subclass from a type key when reading.
    */
   public static final DeckModifier.Adapter ADAPTER = new DeckModifier.Adapter();
   protected final C config;
   /**
    * -1.0F stands for "not rolled yet"; both readers reset it to this when they load data that has
    * no "config" key.
    */
   private float modifierValue = -1.0F;
   /**
    * Once true, onPopulate does nothing, so the rolled value stays fixed across ticks and reloads.
    */
   private boolean populated = false;
   private String modelId;
   @Getter
   private String id;
   @Getter
   private String name;
   @Getter
   private int colour;

   public DeckModifier(C config) {
      this.config = config;
   }

   public C getConfig() {
      return this.config;
   }

   public float getModifierValue() {
      return this.modifierValue;
   }

   /**
    * Per-card value supplied by subclasses for a card at a position in a deck; the base class
    * never calls it.
    */
   public abstract float getModifierValue(Card card, CardPos pos, CardDeck deck);

   @OnlyIn(Dist.CLIENT)
   public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
   }

   public Optional<String> getShortEffect() {
      return Optional.empty();
   }

   public boolean isPopulated() {
      return this.populated;
   }

   public void setPopulated(boolean populated) {
      this.populated = populated;
   }

   /**
    * Returns true only on the call that populates, and false on every later call.
    */
   public boolean onPopulate(RandomSource random) {
      if (this.isPopulated()) {
         return false;
      } else {
         boolean result = !this.isPopulated();
         this.setPopulated(true);
         // getModifierRoll(null) returns the config's active roll, which is the one
         // selectModifierRoll last set, so the selected variant decides the range the value is
         // drawn from.
         this.modifierValue = this.getConfig().getModifierRoll(null).get(random);
         return result;
      }
   }

   public abstract boolean voidConfigIfPopulated();

   /**
    * Lazy population: a modifier that has not been rolled yet gets its value on the first
    * inventory tick, using a random source seeded from the current nano time.
    */
   public void onInventoryTick(CardDeck deck) {
      if (!this.populated) {
         this.onPopulate(JavaRandom.ofNanoTime());
      }
   }

   public String getModelId() {
      return this.modelId;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setColour(int colour) {
      this.colour = colour;
   }

   public void setModelId(String modelId) {
      this.modelId = modelId;
   }

   public void setId(String id) {
      this.id = id;
   }
   
   /**
    * Check if this modifier instance is better than another for selection purposes.
    * By default, higher modifier value is better.
    * Subclasses can override this for custom selection logic.
    */
   public boolean isBetter(DeckModifier<?> other) {
      // Uses strict comparison, so equal values return false in both directions and neither
      // instance wins a tie.
      return this.getModifierValue() > other.getModifierValue();
   }

   /**
    * Returns false when there is no id, when the registry is not loaded, or when no template
    * matches the id; otherwise it reports whether anything was changed.
    */
   public boolean followConfig() {
      if (this.id == null || ModConfigs.DECK_MODIFIERS == null) {
         return false;
      }

      return ModConfigs.DECK_MODIFIERS.getById(this.id)
         .map(this::followConfig)
         .orElse(false);
   }

   public boolean hasLegacyGreaterRoll() {
      return "greater".equals(this.config.getSelectedRollId());
   }

   /**
    * The non-short-circuit |= makes all three steps run. Retiring comes first because it resets
    * the selection to null and copies the template's rolls, so followRange then compares against
    * the template's default roll.
    */
   private boolean followConfig(DeckModifier<?> template) {
      boolean changed = this.retireGreaterRoll(template);
      changed |= this.followRange(template);
      changed |= this.followTargets(template);
      return changed;
   }

   /**
    * Only acts when the selected roll id is "greater". In that case it switches to the template's
    * default roll, takes the template's variant map and display data, and pins the value to that
    * roll's maximum.
    */
   private boolean retireGreaterRoll(DeckModifier<?> template) {
      if (!this.hasLegacyGreaterRoll()) {
         return false;
      }

      FloatRoll normalRoll = template.getConfig().getModifierRoll(null);
      this.config.modifierRoll = normalRoll;
      // Takes a new HashMap of the template's entries, so later puts or removes on this map do not
      // change the template's map.
      this.config.modifierRolls = new HashMap(((Config)template.getConfig()).modifierRolls);
      this.config.selectModifierRoll(null);
      // Uses the top of the default range, so the retired modifier keeps the best value its new
      // range allows. The populated flag is set so onPopulate will not re-roll it.
      this.modifierValue = normalRoll.getMax();
      this.populated = true;
      this.modelId = template.getModelId();
      this.name = template.getName();
      this.colour = template.getColour();
      return true;
   }
   
   /**
    * Override in subclasses to follow config for target fields.
    * @return true if any change was made
    */
   protected boolean followTargets(DeckModifier<?> template) {
      return false;
   }

   /**
    * Rescales the rolled value into the template's range, keeping its relative position. Example:
    * with a current range of 1..3 and a value of 2.5, the width is 2 and the position is 0.75. A
    * target range of 2..6 then gives 2 + 0.75 * 4 = 5.
    */
   private boolean followRange(DeckModifier<?> template) {
      String rollId = this.config.getSelectedRollId();
      FloatRoll current = this.config.getModifierRoll(rollId);
      FloatRoll target = template.getConfig().getModifierRoll(rollId);
      // Exact float comparison. If the range bounds already match, nothing changes and the value
      // is left as is.
      if (current.getMin() == target.getMin() && current.getMax() == target.getMax()) {
         return false;
      }

      // Unpopulated modifiers skip the rescale because they will roll from the new range later.
      if (this.populated) {
         float width = current.getMax() - current.getMin();
         // Values outside the old range are clamped to 0..1. A zero-width (constant) old range
         // maps to position 1, which is the target maximum.
         float position = width > 0.0F
               ? Math.max(0.0F, Math.min(1.0F, (this.modifierValue - current.getMin()) / width))
               : 1.0F;
         this.modifierValue = target.getMin() + position * (target.getMax() - target.getMin());
      }

      this.config.modifierRoll = target;
      this.config.modifierRolls = new HashMap(((Config)template.getConfig()).modifierRolls);
      return true;
   }

   /**
    * Sets the active roll and then copies any visual overrides from the variant. An unknown or
    * null id yields a default variant with no overrides, so only the roll selection applies.
    */
   public void applyModifierRoll(@Nullable String rollId) {
      this.config.selectModifierRoll(rollId);
      Config.RollVariant variant = this.config.getRollVariant(rollId);
      if (variant.modelId != null) {
         this.setModelId(variant.modelId);
      }
      if (variant.name != null) {
         this.setName(variant.name);
      }
      if (variant.colour != null) {
         this.setColour(variant.colour);
      }
   }

   /**
    * The field order here must match readBits exactly, since the buffer carries no keys.
    */
   public void writeBits(BitBuffer buffer) {
      Adapters.BOOLEAN.writeBits(this.populated, buffer);
      Adapters.FLOAT.writeBits(this.modifierValue, buffer);
      this.config.writeBits(buffer);
      Adapters.UTF_8.asNullable().writeBits(this.modelId, buffer);
      Adapters.UTF_8.asNullable().writeBits(this.name, buffer);
      Adapters.INT.asNullable().writeBits(this.colour, buffer);
   }

   public void readBits(BitBuffer buffer) {
      this.populated = Adapters.BOOLEAN.readBits(buffer).orElseThrow();
      this.modifierValue = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.config.readBits(buffer);
      this.modelId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
      this.name = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
      // A missing colour falls back to 16777215; the NBT and JSON readers use the same default.
      this.colour = Adapters.INT.asNullable().readBits(buffer).orElse(16777215);
   }

   public Optional<CompoundTag> writeNbt() {
      return Optional.of(new CompoundTag()).map(nbt -> {
         // Unpopulated: the config's own keys are merged into this tag, so the stored data looks
         // like a plain config entry.
         if (!this.populated) {
            CompoundTag other = this.config.writeNbt().orElseThrow();

            for (String key : other.m_128431_()) {
               nbt.m_128365_(key, Objects.requireNonNull(other.m_128423_(key)));
            }
         } else {
            // Populated: the config is nested under "config". That key is the marker readNbt uses
            // to restore the populated state.
            nbt.m_128365_("config", (Tag)this.config.writeNbt().orElseThrow());
            Adapters.FLOAT.writeNbt(this.modifierValue).ifPresent(tag -> nbt.m_128350_("modifier_value", this.modifierValue));
         }

         Adapters.UTF_8.asNullable().writeNbt(this.modelId).ifPresent(tag -> nbt.m_128365_("modelId", tag));
         Adapters.UTF_8.asNullable().writeNbt(this.name).ifPresent(tag -> nbt.m_128365_("name", tag));
         Adapters.INT.asNullable().writeNbt(this.colour).ifPresent(tag -> nbt.m_128405_("colour", this.colour));
         Adapters.UTF_8.asNullable().writeNbt(this.id).ifPresent(tag -> nbt.m_128365_("id", tag));
         return nbt;
      });
   }

   public void readNbt(CompoundTag nbt) {
      // A tag without "config" is treated as an unrolled definition, so the whole tag is read as
      // the config.
      if (!nbt.m_128441_("config")) {
         this.config.readNbt(nbt);
         this.populated = false;
         this.modifierValue = -1.0F;
      } else {
         this.config.readNbt(nbt.m_128469_("config"));
         this.populated = true;
         // If "modifier_value" is absent, modifierValue keeps whatever it held before this call.
         if (nbt.m_128441_("modifier_value")) {
            this.modifierValue = Adapters.FLOAT.readNbt(nbt.m_128423_("modifier_value")).orElse(-1.0F);
         }
      }

      this.modelId = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("modelId")).orElse(null);
      this.name = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("name")).orElse(null);
      this.colour = Adapters.INT.asNullable().readNbt(nbt.m_128423_("colour")).orElse(16777215);
      this.id = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("id")).orElse(null);
   }

   public Optional<JsonObject> writeJson() {
      return Optional.of(new JsonObject()).map(json -> {
         // Same layout rule as writeNbt: flat config when unpopulated, nested "config" plus
         // "modifier_value" when populated.
         if (!this.populated) {
            this.config.writeJson().orElseThrow().entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
         } else {
            json.add("config", this.config.writeJson().orElseThrow());
            Adapters.FLOAT.writeJson(this.modifierValue).ifPresent(tag -> json.addProperty("modifier_value", this.modifierValue));
         }

         Adapters.UTF_8.asNullable().writeJson(this.modelId).ifPresent(tag -> json.add("modelId", tag));
         Adapters.UTF_8.asNullable().writeJson(this.name).ifPresent(tag -> json.add("name", tag));
         Adapters.INT.asNullable().writeJson(this.colour).ifPresent(tag -> json.add("colour", tag));
         Adapters.UTF_8.asNullable().writeJson(this.id).ifPresent(tag -> json.add("id", tag));
         return json;
      });
   }

   public void readJson(JsonObject json) {
      // Mirrors readNbt: the presence of "config" decides between the unpopulated flat layout and
      // the populated nested one.
      if (!json.has("config")) {
         this.config.readJson(json);
         this.populated = false;
         this.modifierValue = -1.0F;
      } else {
         this.config.readJson(json.getAsJsonObject("config"));
         this.populated = true;
         if (json.has("modifier_value")) {
            this.modifierValue = Adapters.FLOAT.readJson(json.get("modifier_value")).orElse(-1.0F);
         }
      }

      this.modelId = Adapters.UTF_8.asNullable().readJson(json.get("modelId")).orElse(null);
      this.name = Adapters.UTF_8.asNullable().readJson(json.get("name")).orElse(null);
      this.colour = Adapters.INT.asNullable().readJson(json.get("colour")).orElse(16777215);
      this.id = Adapters.UTF_8.asNullable().readJson(json.get("id")).orElse(null);
   }

   /**
    * Registers eight subclasses under string keys, and passes "type" as the key name to the
    * superclass constructor. Adding a subclass requires registering it here, or it cannot be read
    * back.
    */
   public static class Adapter extends TypeSupplierAdapter<DeckModifier<?>> {
      public Adapter() {
         super("type", true);
         this.register("global", GlobalDeckModifier.class, GlobalDeckModifier::new);
         this.register("slot", SlotDeckModifier.class, SlotDeckModifier::new);
         this.register("dummy", DummyDeckModifier.class, DummyDeckModifier::new);
         this.register("bounty", BountyDeckModifier.class, BountyDeckModifier::new);
         this.register("resource_double", ResourceDoubleDeckModifier.class, ResourceDoubleDeckModifier::new);
         this.register("resource_requirement", ResourceRequirementDeckModifier.class, ResourceRequirementDeckModifier::new);
         this.register("stat_efficiency", StatEfficiencyDeckModifier.class, StatEfficiencyDeckModifier::new);
         this.register("non_foil_efficiency", NonFoilEfficiencyDeckModifier.class, NonFoilEfficiencyDeckModifier::new);
      }
   }

   /**
    * Holds the active roll, the named roll variants and the selected variant id. After any read,
    * modifierRoll is recomputed to match the selected id.
    */
   public static class Config implements ISerializable<CompoundTag, JsonObject> {
      public static final SerializableAdapter<DeckModifier.Config, CompoundTag, JsonObject> ADAPTER = Adapters.of(DeckModifier.Config::new, false);
      public static final SerializableAdapter<DeckModifier.Config.RollVariant, CompoundTag, JsonObject> ROLL_ADAPTER = Adapters.of(DeckModifier.Config.RollVariant::new, false);
      /**
       * Shared adapters for arrays of card colours (stored by enum name) and of group strings.
       */
      public static final ArrayAdapter<CardEntry.Color> COLORS = Adapters.ofArray(CardEntry.Color[]::new, Adapters.ofEnum(CardEntry.Color.class, EnumAdapter.Mode.NAME));
      public static final ArrayAdapter<String> GROUPS = Adapters.ofArray(String[]::new, Adapters.UTF_8);
      /**
       * The currently active range. selectModifierRoll and the readers overwrite it with the
       * selected variant's roll, so it is not a stable base value.
       */
      public FloatRoll modifierRoll;
      public Map<String, DeckModifier.Config.RollVariant> modifierRolls = new HashMap();
      @Getter
      public String selectedRollId;

      /**
       * Writes the active roll, the selected id, the entry count and then each key and variant, in
       * the order readBits expects.
       */
      public void writeBits(BitBuffer buffer) {
         Adapters.FLOAT_ROLL.writeBits(this.getModifierRoll(null), buffer);
         Adapters.UTF_8.asNullable().writeBits(this.selectedRollId, buffer);
         Adapters.INT.writeBits(this.modifierRolls.size(), buffer);
         this.modifierRolls.forEach((key, roll) -> {
            Adapters.UTF_8.writeBits(key, buffer);
            ROLL_ADAPTER.writeBits(roll, buffer);
         });
      }

      public void readBits(BitBuffer buffer) {
         this.modifierRoll = Adapters.FLOAT_ROLL.readBits(buffer).orElse(FloatRoll.ofConstant(0.0F));
         this.selectedRollId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
         // A missing count reads as zero, leaving the map empty.
         int rollCount = Adapters.INT.readBits(buffer).orElse(0);
         this.modifierRolls = new HashMap();

         for (int i = 0; i < rollCount; i++) {
            String rollKey = Adapters.UTF_8.readBits(buffer).orElse("");
            DeckModifier.Config.RollVariant roll = ROLL_ADAPTER.readBits(buffer).orElse(null);
            // Entries with an empty key or an unreadable variant are dropped, so the map can end
            // up smaller than the written count.
            if (!rollKey.isEmpty() && roll != null) {
               this.modifierRolls.put(rollKey, roll);
            }
         }
      }

      public Optional<CompoundTag> writeNbt() {
         return Optional.of(new CompoundTag()).map(nbt -> {
            // The active roll is stored under "modifierValue", and the variant map under
            // "modifierValues".
            Adapters.FLOAT_ROLL.writeNbt(this.getModifierRoll(null)).ifPresent(tag -> nbt.m_128365_("modifierValue", tag));
            Adapters.UTF_8.asNullable().writeNbt(this.selectedRollId).ifPresent(tag -> nbt.m_128365_("selectedRoll", tag));
            CompoundTag rolls = new CompoundTag();
            this.modifierRolls.forEach((key, roll) -> ROLL_ADAPTER.writeNbt(roll).ifPresent(tag -> rolls.m_128365_(key, tag)));
            // An empty variant map is left out entirely; readNbt then ends with an empty map.
            if (!rolls.m_128456_()) {
               nbt.m_128365_("modifierValues", rolls);
            }

            return nbt;
         });
      }

      public void readNbt(CompoundTag nbt) {
         this.modifierRoll = Adapters.FLOAT_ROLL.readNbt(nbt.m_128423_("modifierValue")).orElse(FloatRoll.ofConstant(0.0F));
         this.selectedRollId = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("selectedRoll")).orElse(null);
         this.modifierRolls = new HashMap();
         if (nbt.m_128441_("modifierValues")) {
            CompoundTag rolls = nbt.m_128469_("modifierValues");

            for (String key : rolls.m_128431_()) {
               DeckModifier.Config.RollVariant roll = null;
               // New-format variants are compounds that contain a "value" key. Anything else is
               // tried as a bare roll below.
               if (rolls.m_128423_(key) instanceof CompoundTag compound && compound.m_128441_("value")) {
                  roll = ROLL_ADAPTER.readNbt(compound).orElse(null);
               }

               // Legacy fallback: an entry stored as a plain roll is wrapped into a RollVariant
               // with no visual overrides. Entries that parse as neither are skipped.
               if (roll == null) {
                  FloatRoll legacyRoll = Adapters.FLOAT_ROLL.readNbt(rolls.m_128423_(key)).orElse(null);
                  if (legacyRoll != null) {
                     roll = new DeckModifier.Config.RollVariant();
                     roll.roll = legacyRoll;
                  }
               }

               if (roll != null) {
                  this.modifierRolls.put(key, roll);
               }
            }
         }

         // Re-applies the selected id after loading, so modifierRoll reflects that variant's roll.
         // If the id is missing or unknown, the loaded roll stays.
         this.modifierRoll = this.getModifierRoll(this.selectedRollId);
      }

      public Optional<JsonObject> writeJson() {
         return Optional.of(new JsonObject()).map(json -> {
            Adapters.FLOAT_ROLL.writeJson(this.getModifierRoll(null)).ifPresent(tag -> json.add("modifierValue", tag));
            Adapters.UTF_8.asNullable().writeJson(this.selectedRollId).ifPresent(tag -> json.add("selectedRoll", tag));
            JsonObject rolls = new JsonObject();
            this.modifierRolls.forEach((key, roll) -> ROLL_ADAPTER.writeJson(roll).ifPresent(tag -> rolls.add(key, tag)));
            if (!rolls.entrySet().isEmpty()) {
               json.add("modifierValues", rolls);
            }

            return json;
         });
      }

      public void readJson(JsonObject json) {
         this.modifierRoll = Adapters.FLOAT_ROLL.readJson(json.get("modifierValue")).orElse(FloatRoll.ofConstant(0.0F));
         this.selectedRollId = Adapters.UTF_8.asNullable().readJson(json.get("selectedRoll")).orElse(null);
         this.modifierRolls = new HashMap();
         // "modifierValues" is ignored unless it is a JSON object, in which case the map stays
         // empty.
         if (json.has("modifierValues") && json.get("modifierValues").isJsonObject()) {
            JsonObject rolls = json.getAsJsonObject("modifierValues");

            for (Map.Entry<String, JsonElement> entry : rolls.entrySet()) {
               DeckModifier.Config.RollVariant roll = null;
               if (entry.getValue().isJsonObject()) {
                  roll = ROLL_ADAPTER.readJson(entry.getValue().getAsJsonObject()).orElse(null);
               }

               // Same legacy rule as in NBT: a non-object value, or an object that did not give a
               // variant, is read as a bare roll.
               if (roll == null) {
                  FloatRoll legacyRoll = Adapters.FLOAT_ROLL.readJson(entry.getValue()).orElse(null);
                  if (legacyRoll != null) {
                     roll = new DeckModifier.Config.RollVariant();
                     roll.roll = legacyRoll;
                  }
               }

               if (roll != null) {
                  this.modifierRolls.put(entry.getKey(), roll);
               }
            }
         }

         this.modifierRoll = this.getModifierRoll(this.selectedRollId);
      }

      /**
       * Produces a copy by writing to JSON and reading it back, so the copy gets its own freshly
       * built map. Only data that the JSON form carries survives the copy.
       */
      public Config copy() {
         Config config = new Config();
         this.writeJson().ifPresent(config::readJson);
         return config;
      }

      /**
       * With a null or unknown id, getModifierRoll returns the current modifierRoll, so the active
       * roll stays the same and only the stored id changes.
       */
      public void selectModifierRoll(@Nullable String rollId) {
         this.selectedRollId = rollId;
         this.modifierRoll = this.getModifierRoll(rollId);
      }

      /**
       * Falls back from the variant's roll, to the current modifierRoll, to a constant 0 roll.
       * Because getRollVariant never returns null here, the variant branch is the one taken.
       */
      public FloatRoll getModifierRoll(String rollId) {
         DeckModifier.Config.RollVariant variant = this.getRollVariant(rollId);
         FloatRoll fallback = this.modifierRoll != null ? this.modifierRoll : FloatRoll.ofConstant(0.0F);
         return variant != null ? variant.getRoll(fallback) : fallback;
      }

      /**
       * Never returns null. A null, empty or unknown id gets a fresh default variant that wraps
       * modifierRoll and has no model, name or colour overrides.
       */
      public DeckModifier.Config.RollVariant getRollVariant(@Nullable String rollId) {
         if (rollId != null && !rollId.isEmpty()) {
            DeckModifier.Config.RollVariant variant = this.modifierRolls.get(rollId);
            if (variant != null) {
               return variant;
            }
         }

         DeckModifier.Config.RollVariant defaultVariant = new DeckModifier.Config.RollVariant();
         defaultVariant.roll = this.modifierRoll;
         return defaultVariant;
      }

      /**
       * A named range with optional overrides for model id, name and colour. A null field means
       * "do not override", which is why colour is a boxed Integer.
       */
      public static class RollVariant implements ISerializable<CompoundTag, JsonObject> {
         public FloatRoll roll;
         public String modelId;
         public String name;
         public Integer colour;

         /**
          * Returns the roll, or the fallback if roll is null, or a constant 0 roll if both are
          * null, so callers always get a non-null range.
          */
         public FloatRoll getRoll(FloatRoll fallback) {
            return this.roll != null ? this.roll : (fallback != null ? fallback : FloatRoll.ofConstant(0.0F));
         }

         public void writeBits(BitBuffer buffer) {
            // A null roll is written as a constant 0 roll, so every variant carries a range once
            // written.
            Adapters.FLOAT_ROLL.writeBits(this.getRoll(FloatRoll.ofConstant(0.0F)), buffer);
            Adapters.UTF_8.asNullable().writeBits(this.modelId, buffer);
            Adapters.UTF_8.asNullable().writeBits(this.name, buffer);
            Adapters.INT.asNullable().writeBits(this.colour, buffer);
         }

         public void readBits(BitBuffer buffer) {
            this.roll = Adapters.FLOAT_ROLL.readBits(buffer).orElse(FloatRoll.ofConstant(0.0F));
            this.modelId = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
            this.name = Adapters.UTF_8.asNullable().readBits(buffer).orElse(null);
            // A missing colour stays null here, unlike the modifier's own colour, so
            // applyModifierRoll leaves the current colour alone.
            this.colour = Adapters.INT.asNullable().readBits(buffer).orElse(null);
         }

         public Optional<CompoundTag> writeNbt() {
            return Optional.of(new CompoundTag()).map(nbt -> {
               Adapters.FLOAT_ROLL.writeNbt(this.getRoll(FloatRoll.ofConstant(0.0F))).ifPresent(tag -> nbt.m_128365_("value", tag));
               Adapters.UTF_8.asNullable().writeNbt(this.modelId).ifPresent(tag -> nbt.m_128365_("modelId", tag));
               Adapters.UTF_8.asNullable().writeNbt(this.name).ifPresent(tag -> nbt.m_128365_("name", tag));
               Adapters.INT.asNullable().writeNbt(this.colour).ifPresent(tag -> nbt.m_128405_("colour", this.colour));
               return nbt;
            });
         }

         public void readNbt(CompoundTag nbt) {
            // A variant missing "value" loads as a constant 0 roll instead of null.
            this.roll = Adapters.FLOAT_ROLL.readNbt(nbt.m_128423_("value")).orElse(FloatRoll.ofConstant(0.0F));
            this.modelId = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("modelId")).orElse(null);
            this.name = Adapters.UTF_8.asNullable().readNbt(nbt.m_128423_("name")).orElse(null);
            this.colour = Adapters.INT.asNullable().readNbt(nbt.m_128423_("colour")).orElse(null);
         }

         public Optional<JsonObject> writeJson() {
            return Optional.of(new JsonObject()).map(json -> {
               Adapters.FLOAT_ROLL.writeJson(this.getRoll(FloatRoll.ofConstant(0.0F))).ifPresent(tag -> json.add("value", tag));
               Adapters.UTF_8.asNullable().writeJson(this.modelId).ifPresent(tag -> json.add("modelId", tag));
               Adapters.UTF_8.asNullable().writeJson(this.name).ifPresent(tag -> json.add("name", tag));
               Adapters.INT.asNullable().writeJson(this.colour).ifPresent(tag -> json.add("colour", tag));
               return json;
            });
         }

         public void readJson(JsonObject json) {
            this.roll = Adapters.FLOAT_ROLL.readJson(json.get("value")).orElse(FloatRoll.ofConstant(0.0F));
            this.modelId = Adapters.UTF_8.asNullable().readJson(json.get("modelId")).orElse(null);
            this.name = Adapters.UTF_8.asNullable().readJson(json.get("name")).orElse(null);
            this.colour = Adapters.INT.asNullable().readJson(json.get("colour")).orElse(null);
         }
      }
   }
}
