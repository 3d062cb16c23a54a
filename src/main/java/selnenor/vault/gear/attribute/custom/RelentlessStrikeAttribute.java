/*
 * Describes a gear attribute holding an attack damage increase, as a fraction, and a maximum stack
 * size. type() serializes both fields to byte buffers, JSON and NBT. Generator rolls both fields
 * from a Config and reports the config ranges and roll limits. Reader renders the tooltip and
 * serialized text, and AttributeComparator merges two values by keeping the larger of each field.
 */
package selnenor.vault.gear.attribute.custom;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.FloatRollRangeEntry;
import selnenor.vault.config.entry.IntRollRangeEntry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.MiscUtils;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class RelentlessStrikeAttribute {
   /**
    * Prints up to two decimals. Callers multiply the fraction by 100 first, so 0.125 shows as
    * "12.5".
    */
   private static final DecimalFormat FORMAT = new DecimalFormat("0.##");
   private final float attackDamageIncrease;
   private final int maxStackSize;

   /**
    * Protected, so new values are normally made through the codecs, generator or merge.
    */
   protected RelentlessStrikeAttribute(float attackDamageIncrease, int maxStackSize) {
      this.attackDamageIncrease = attackDamageIncrease;
      this.maxStackSize = maxStackSize;
   }

   public float getAttackDamageIncrease() {
      return this.attackDamageIncrease;
   }

   public int getMaxStackSize() {
      return this.maxStackSize;
   }

   public static VaultGearAttributeType<RelentlessStrikeAttribute> type() {
      return VaultGearAttributeType.of(
         (buf, attribute) -> {
            // Both buffer codecs write the float before the int, and their readers must read in
            // that order.
            buf.writeFloat(attribute.getAttackDamageIncrease());
            buf.writeInt(attribute.getMaxStackSize());
         },
         buf -> new RelentlessStrikeAttribute(buf.readFloat(), buf.readInt()),
         (buf, attribute) -> {
            buf.writeFloat(attribute.getAttackDamageIncrease());
            buf.writeInt(attribute.getMaxStackSize());
         },
         buf -> new RelentlessStrikeAttribute(buf.readFloat(), buf.readInt()),
         VaultGearAttributeType.GSON::toJsonTree,
         tag -> {
            // Assumes a CompoundTag written by the serializer below, using the keys
            // attackDamageIncrease and maxStackSize.
            CompoundTag compoundTag = (CompoundTag)tag;
            float attackDamageIncrease = compoundTag.m_128457_("attackDamageIncrease");
            int maxStackSize = compoundTag.m_128451_("maxStackSize");
            return new RelentlessStrikeAttribute(attackDamageIncrease, maxStackSize);
         },
         attribute -> {
            CompoundTag compoundTag = new CompoundTag();
            compoundTag.m_128350_("attackDamageIncrease", attribute.getAttackDamageIncrease());
            compoundTag.m_128405_("maxStackSize", attribute.getMaxStackSize());
            return compoundTag;
         }
      );
   }

   public static RelentlessStrikeAttribute.AttributeComparator comparator() {
      return new RelentlessStrikeAttribute.AttributeComparator();
   }

   public static RelentlessStrikeAttribute.Generator generator() {
      return new RelentlessStrikeAttribute.Generator();
   }

   public static RelentlessStrikeAttribute.Reader reader() {
      return new RelentlessStrikeAttribute.Reader();
   }

   public static class AttributeComparator extends VaultGearAttributeComparator<RelentlessStrikeAttribute> {
      private AttributeComparator() {
      }

      /**
       * Takes the larger of each field independently, so the result can combine values from both
       * inputs. For example, (0.1, 5) and (0.2, 3) merge into (0.2, 5).
       */
      public Optional<RelentlessStrikeAttribute> merge(RelentlessStrikeAttribute thisValue, RelentlessStrikeAttribute thatValue) {
         return Optional.of(
            new RelentlessStrikeAttribute(
               Math.max(thisValue.getAttackDamageIncrease(), thatValue.getAttackDamageIncrease()), Math.max(thisValue.getMaxStackSize(), thatValue.getMaxStackSize())
            )
         );
      }

      public Optional<RelentlessStrikeAttribute> difference(RelentlessStrikeAttribute thisValue, RelentlessStrikeAttribute thatValue) {
         // Differences are never computed for this attribute.
         return Optional.empty();
      }

      @Nonnull
      public Comparator<RelentlessStrikeAttribute> getComparator() {
         // Orders by damage increase first and uses the stack size only to break ties.
         return Comparator.comparing(RelentlessStrikeAttribute::getAttackDamageIncrease).thenComparing(RelentlessStrikeAttribute::getMaxStackSize);
      }
   }

   public static class Config {
      @Expose
      private final FloatRollRangeEntry attackDamageIncrease;
      @Expose
      private final IntRollRangeEntry maxStackSize;

      /**
       * The first argument is the damage-increase range and the second is the stack-size range.
       */
      public Config(FloatRollRangeEntry chance, IntRollRangeEntry level) {
         this.attackDamageIncrease = chance;
         this.maxStackSize = level;
      }

      public FloatRollRangeEntry getAttackDamageIncrease() {
         return this.attackDamageIncrease;
      }

      public IntRollRangeEntry getMaxStackSize() {
         return this.maxStackSize;
      }
   }

   public static class Generator extends ConfigurableAttributeGenerator<RelentlessStrikeAttribute, RelentlessStrikeAttribute.Config> {
      public Generator() {
      }

      @Nullable
      @Override
      public Class<RelentlessStrikeAttribute.Config> getConfigurationObjectClass() {
         return RelentlessStrikeAttribute.Config.class;
      }

      @Nullable
      @Override
      public MutableComponent getConfigRangeDisplay(
         VaultGearModifierReader<RelentlessStrikeAttribute> reader, RelentlessStrikeAttribute.Config min, RelentlessStrikeAttribute.Config max
      ) {
         // Joins the damage range and the stack range from two configs. For example, 0.05 and 0.15
         // with stacks 2 and 5 give "5%-15%, 2-5".
         return this.getChanceDisplay(min.getAttackDamageIncrease().getMin())
            .m_130946_("-")
            .m_7220_(this.getChanceDisplay(max.getAttackDamageIncrease().getMax()))
            .m_130946_(", ")
            .m_130946_(String.valueOf(min.getMaxStackSize().getMin()))
            .m_130946_("-")
            .m_130946_(String.valueOf(max.getMaxStackSize().getMax()));
      }

      private MutableComponent getChanceDisplay(float value) {
         return new TextComponent(RelentlessStrikeAttribute.FORMAT.format(value * 100.0F) + "%");
      }

      @Nullable
      @Override
      public MutableComponent getConfigDisplay(
         VaultGearModifierReader<RelentlessStrikeAttribute> reader, RelentlessStrikeAttribute.Config object
      ) {
         // Returns null whenever the inherited two-argument range display returns null. Otherwise
         // it describes this config's own damage range and only its highest stack count.
         MutableComponent range = this.getConfigRangeDisplay(reader, object);
         return range == null
            ? null
            : new TextComponent("")
               .m_130948_(reader.getColoredTextStyle())
               .m_130946_("Attacking a mob increases your attack damage by ")
               .m_7220_(this.getChanceDisplay(object.getAttackDamageIncrease().getMin()).m_130946_("-")
                  .m_7220_(this.getChanceDisplay(object.getAttackDamageIncrease().getMax())).m_130948_(reader.getColoredTextStyle()))
               .m_130946_(", this effect can stack up to ")
               .m_130946_(String.valueOf(object.getMaxStackSize().getMax()))
               .m_130946_(" times and lasts for ")
               .m_130946_("8 seconds");
      }

      public RelentlessStrikeAttribute generateRandomValue(RelentlessStrikeAttribute.Config object, Random random) {
         // Both fields are drawn from one reseeded JavaRandom with damage first, so swapping the
         // two rolls would change the results for a given seed.
         JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
         float attackDamage = object.getAttackDamageIncrease().getRandom(rand);
         int stackSize = object.getMaxStackSize().getRandom(rand);
         return new RelentlessStrikeAttribute(attackDamage, stackSize);
      }

      public Optional<RelentlessStrikeAttribute> getMinimumValue(List<RelentlessStrikeAttribute.Config> configurations) {
         // Chooses the config with the smallest minimum stack size and breaks ties by the smallest
         // minimum damage. The result is built from that config's two minimums, and an empty list
         // gives an empty Optional.
         Comparator<RelentlessStrikeAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getMaxStackSize().getMin());
         cfgCmp = cfgCmp.thenComparing(config -> config.getAttackDamageIncrease().getMin());
         return configurations.stream()
            .min(cfgCmp)
            .map(config -> new RelentlessStrikeAttribute(config.getAttackDamageIncrease().getMin(), config.getMaxStackSize().getMin()));
      }

      public Optional<RelentlessStrikeAttribute> getMaximumValue(List<RelentlessStrikeAttribute.Config> configurations) {
         // The mirror of getMinimumValue: it orders by the rolled maximums and builds the result
         // from that config's getRolledMaximum values.
         Comparator<RelentlessStrikeAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getMaxStackSize().getRolledMaximum());
         cfgCmp = cfgCmp.thenComparing(config -> config.getAttackDamageIncrease().getRolledMaximum());
         return configurations.stream()
            .max(cfgCmp)
            .map(
               config -> new RelentlessStrikeAttribute(
                  config.getAttackDamageIncrease().getRolledMaximum(), config.getMaxStackSize().getRolledMaximum()
               )
            );
      }

      public Optional<Float> getRollPercentage(RelentlessStrikeAttribute value, List<RelentlessStrikeAttribute.Config> configurations) {
         // Rates only the damage increase against the minimum and maximum values. The stack size
         // does not affect the percentage.
         return MiscUtils.getFloatValueRange(
            value.getAttackDamageIncrease(),
            this.getMinimumValue(configurations),
            this.getMaximumValue(configurations),
            RelentlessStrikeAttribute::getAttackDamageIncrease
         );
      }
   }

   public static class Reader extends VaultGearModifierReader<RelentlessStrikeAttribute> {
      protected Reader() {
         super("", 14901010);
      }

      private Style getHighlightStyle() {
         return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
      }

      @Nullable
      @Override
      public MutableComponent getDisplay(VaultGearAttributeInstance<RelentlessStrikeAttribute> instance, VaultGearModifier.AffixType type) {
         RelentlessStrikeAttribute abilityTriggerData = instance.getValue();
         MutableComponent valueDisplay = this.getValueDisplay(abilityTriggerData);
         // Guards the case where getValueDisplay produces nothing, in which case no tooltip line
         // is shown.
         if (valueDisplay == null) {
            return null;
         } else {
            MutableComponent maxStackSizeDisplay = new TextComponent(String.valueOf(abilityTriggerData.getMaxStackSize()));
            // The tooltip always uses the positive prefix. It shows the damage percent, the stack
            // size and a fixed 8-second duration, and each of these is styled with the
            // uniqueHighlight color.
            return new TextComponent("")
               .m_7220_(type.getAffixPrefixComponent(true))
               .m_7220_(new TextComponent("Attacking a mob increases your attack damage by "))
               .m_7220_(valueDisplay.m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"))))
               .m_7220_(new TextComponent(", this effect can stack up to "))
               .m_7220_(maxStackSizeDisplay.m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"))))
               .m_7220_(new TextComponent(" times and lasts for "))
               .m_7220_(new TextComponent("8 seconds").m_130948_(Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"))))
               .m_6270_(this.getColoredTextStyle());
         }
      }

      @Nullable
      @Override
      public MutableComponent getValueDisplay(RelentlessStrikeAttribute value) {
         // Converts the fraction to a percent, so 0.1 shows as "10%".
         return new TextComponent(RelentlessStrikeAttribute.FORMAT.format(value.getAttackDamageIncrease() * 100.0F) + "%");
      }

      @Override
      protected void serializeTextElements(
         JsonArray out, VaultGearAttributeInstance<RelentlessStrikeAttribute> instance, VaultGearModifier.AffixType type
      ) {
         RelentlessStrikeAttribute attribute = instance.getValue();
         MutableComponent valueDisplay = this.getValueDisplay(attribute);
         if (valueDisplay != null) {
            // The prefix here depends on whether the damage increase is non-negative. The
            // remaining six elements follow the tooltip's text order.
            out.add(type.getAffixPrefix(attribute.getAttackDamageIncrease() >= 0.0F));
            out.add("Attacking a mob increases your attack damage by ");
            out.add(valueDisplay.getString());
            out.add(", this effect can stack up to ");
            out.add(String.valueOf(attribute.getMaxStackSize()));
            out.add(" times and lasts for ");
            out.add("8 seconds");
         }
      }
   }
}
