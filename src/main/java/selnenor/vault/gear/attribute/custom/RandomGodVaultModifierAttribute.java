/*
 * Describes a gear attribute that carries a vault modifier id, a count, a time and a god. It
 * supplies the codecs, value rolling, tooltip text and merge rules that the gear system uses for
 * that value. type() holds four buffer codecs, a JSON writer and an NBT reader and writer, each
 * keeping the same field order. The generator, reader and comparator all build new immutable
 * instances rather than changing existing ones. The value is rolled from a Config, scaled, merged
 * with equal entries, and rendered through the modifier registry.
 */
package selnenor.vault.gear.attribute.custom;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.IntRollRangeEntry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.util.NetcodeUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable value. Scaling, merging and generation each create a new instance with the changed
 * field and copy the others.
 */
public class RandomGodVaultModifierAttribute {
   protected final ResourceLocation modifier;
   protected final int count;
   /**
    * Duration in units where 20 make one displayed second, because getValueDisplay and the config
    * range display both divide it by 20.
    */
   protected final int time;
   protected final VaultGod vaultGod;

   public RandomGodVaultModifierAttribute(ResourceLocation modifier, int count, int time, VaultGod vaultGod) {
      this.modifier = modifier;
      this.count = count;
      this.time = time;
      this.vaultGod = vaultGod;
   }

   public ResourceLocation getModifier() {
      return this.modifier;
   }

   public int getCount() {
      return this.count;
   }

   public int getTime() {
      return this.time;
   }

   public VaultGod getVaultGod() {
      return this.vaultGod;
   }

   /**
    * Each write lambda is paired with the read lambda after it, and both must handle identifier,
    * count, time and god in the same order, or later fields are read from the wrong bytes.
    */
   public static VaultGearAttributeType<RandomGodVaultModifierAttribute> type() {
      return VaultGearAttributeType.of(
         (buf, attribute) -> {
            buf.writeIdentifier(attribute.getModifier());
            buf.writeInt(attribute.getCount());
            buf.writeInt(attribute.getTime());
            // The god travels as the string from m_7912_, and the matching reader turns it back
            // with VaultGod.fromName.
            buf.writeString(attribute.getVaultGod().m_7912_());
         },
         buf -> new RandomGodVaultModifierAttribute(buf.readIdentifier(), buf.readInt(), buf.readInt(), VaultGod.fromName(buf.readString())),
         (buf, attribute) -> {
            // This second pair uses NetcodeUtils for the identifier and string, but it keeps the
            // same field order as the first pair.
            NetcodeUtils.writeIdentifier(buf, attribute.getModifier());
            buf.writeInt(attribute.getCount());
            buf.writeInt(attribute.getTime());
            NetcodeUtils.writeString(buf, attribute.getVaultGod().m_7912_());
         },
         buf -> new RandomGodVaultModifierAttribute(
            NetcodeUtils.readIdentifier(buf), buf.readInt(), buf.readInt(), VaultGod.fromName(NetcodeUtils.readString(buf))
         ),
         VaultGearAttributeType.GSON::toJsonTree,
         nbt -> {
            // Assumes a CompoundTag with the keys written by the serializer below. A renamed key
            // would read back as a default rather than the stored value.
            CompoundTag tag = (CompoundTag)nbt;
            ResourceLocation modifier = ResourceLocation.m_135820_(tag.m_128461_("modifier"));
            int count = tag.m_128451_("count");
            int time = tag.m_128451_("time");
            return new RandomGodVaultModifierAttribute(modifier, count, time, VaultGod.fromName(tag.m_128461_("vault_god")));
         },
         attribute -> {
            CompoundTag tag = new CompoundTag();
            // The keys modifier, count, time and vault_god must stay in step with the deserializer
            // above.
            tag.m_128359_("modifier", attribute.getModifier().toString());
            tag.m_128405_("count", attribute.getCount());
            tag.m_128405_("time", attribute.getTime());
            tag.m_128359_("vault_god", attribute.getVaultGod().m_7912_());
            return tag;
         }
      );
   }

   /**
    * Scales only the duration of a modifier. The id, count and god pass through unchanged.
    */
   public static BiFunction<VaultGearModifier<?>, Float, VaultGearModifier<?>> scalingFunction() {
      return (value, scale) -> {
         Object modifierValue = value.getValue();
         if (modifierValue instanceof RandomGodVaultModifierAttribute) {
            RandomGodVaultModifierAttribute attribute = (RandomGodVaultModifierAttribute)modifierValue;
            // The int cast truncates. For example, time 300 at scale 0.5 gives 150, and time 301
            // at scale 0.5 gives 150.5, which becomes 150.
            RandomGodVaultModifierAttribute newAttribute = new RandomGodVaultModifierAttribute(
               attribute.getModifier(), attribute.getCount(), (int)(attribute.getTime() * scale), attribute.getVaultGod()
            );
            // Reuses the incoming modifier's attribute, so the scaled value keeps the same
            // attribute identity.
            return new VaultGearModifier<>((selnenor.vault.gear.attribute.VaultGearAttribute<RandomGodVaultModifierAttribute>) value.getAttribute(), newAttribute);
         } else {
            // Values of any other type are returned as they are, so the function can be applied to
            // every modifier.
            return value;
         }
      };
   }

   public static ConfigurableAttributeGenerator<RandomGodVaultModifierAttribute, RandomGodVaultModifierAttribute.Config> generator() {
      return new ConfigurableAttributeGenerator<RandomGodVaultModifierAttribute, RandomGodVaultModifierAttribute.Config>() {
         public Class<RandomGodVaultModifierAttribute.Config> getConfigurationObjectClass() {
            return RandomGodVaultModifierAttribute.Config.class;
         }

         public MutableComponent getConfigRangeDisplay(
            VaultGearModifierReader<RandomGodVaultModifierAttribute> reader,
            RandomGodVaultModifierAttribute.Config min,
            RandomGodVaultModifierAttribute.Config max
         ) {
            // Shows the lowest time of the min config and the highest time of the max config in
            // seconds. For example, 200 and 600 show as "10-30".
            return new TextComponent("%s-%s".formatted(min.getTime().getMin() / 20, max.getTime().getMax() / 20));
         }

         public RandomGodVaultModifierAttribute generateRandomValue(RandomGodVaultModifierAttribute.Config object, Random random) {
            // Reseeds a JavaRandom from one long drawn from the caller's Random. Only the time is
            // rolled, and the modifier, count and god are copied from the config.
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            return new RandomGodVaultModifierAttribute(object.getModifier(), object.getCount(), object.getTime().getRandom(rand), object.getVaultGod());
         }

         public Optional<RandomGodVaultModifierAttribute> getMinimumValue(List<RandomGodVaultModifierAttribute.Config> configurations) {
            // Chooses the config with the lowest count and pairs it with that config's minimum
            // time. An empty list gives an empty Optional.
            return configurations.stream()
               .min(Comparator.comparingInt(RandomGodVaultModifierAttribute.Config::getCount))
               .map(
                  config -> new RandomGodVaultModifierAttribute(
                     config.getModifier(), config.getCount(), config.getTime().getMin(), config.getVaultGod()
                  )
               );
         }

         public Optional<RandomGodVaultModifierAttribute> getMaximumValue(List<RandomGodVaultModifierAttribute.Config> configurations) {
            // The mirror of getMinimumValue: it chooses the highest count and that config's
            // maximum time.
            return configurations.stream()
               .max(Comparator.comparingInt(RandomGodVaultModifierAttribute.Config::getCount))
               .map(
                  config -> new RandomGodVaultModifierAttribute(
                     config.getModifier(), config.getCount(), config.getTime().getMax(), config.getVaultGod()
                  )
               );
         }

         public Optional<Float> getRollPercentage(RandomGodVaultModifierAttribute value, List<RandomGodVaultModifierAttribute.Config> configurations) {
            // Rates only the time, measured against the instances built by getMinimumValue and
            // getMaximumValue and read through getTime.
            return MiscUtils.getIntValueRange(
               value.getTime(), this.getMinimumValue(configurations), this.getMaximumValue(configurations), RandomGodVaultModifierAttribute::getTime
            );
         }
      };
   }

   public static VaultGearModifierReader<RandomGodVaultModifierAttribute> reader() {
      return new VaultGearModifierReader<RandomGodVaultModifierAttribute>("", 15638784) {
         @Nullable
         public MutableComponent getDisplay(VaultGearAttributeInstance<RandomGodVaultModifierAttribute> instance, VaultGearModifier.AffixType type) {
            RandomGodVaultModifierAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            VaultModifier<?> modifier = (VaultModifier<?>)VaultModifierRegistry.getOpt(attribute.getModifier()).orElse(null);
            // If the id is not in the registry, no tooltip line is produced for this modifier.
            if (modifier == null) {
               return null;
            } else {
               // The prefix is chosen from whether count is non-negative. The "Nx " part appears
               // only when count is above 1. For example, count 3 and time 600 render as the
               // prefix, "30 seconds of 3x ", then the formatted modifier name.
               return new TextComponent("")
                  .m_7220_(type.getAffixPrefixComponent(attribute.getCount() >= 0).m_130948_(this.getColoredTextStyle()))
                  .m_7220_(valueDisplay.m_130948_(this.getColoredTextStyle()))
                  .m_130946_(" of ")
                  .m_130946_(attribute.getCount() > 1 ? attribute.getCount() + "x " : "")
                  .m_7220_(modifier.getNameComponentFormatted(attribute.getCount()))
                  .m_130948_(this.getColoredTextStyle());
            }
         }

         public MutableComponent getValueDisplay(RandomGodVaultModifierAttribute value) {
            // Uses integer division, so 610 shows as "30 seconds" and the remainder is dropped.
            return new TextComponent(value.getTime() / 20 + " seconds");
         }

         protected void serializeTextElements(
            JsonArray out, VaultGearAttributeInstance<RandomGodVaultModifierAttribute> instance, VaultGearModifier.AffixType type
         ) {
            RandomGodVaultModifierAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            VaultModifier<?> modifier = (VaultModifier<?>)VaultModifierRegistry.getOpt(attribute.getModifier()).orElse(null);
            // Adds nothing for an unregistered modifier, which matches getDisplay returning null.
            if (modifier != null) {
               out.add(type.getAffixPrefix(attribute.getCount() >= 0));
               out.add(valueDisplay.getString());
               out.add(" of ");
               // An element is still added when count is 1 or less, so a registered modifier
               // always yields five entries in the same order as the tooltip.
               out.add(attribute.getCount() > 1 ? attribute.getCount() + "x " : "");
               out.add(modifier.getNameComponentFormatted(attribute.getCount()).getString());
            }
         }
      };
   }

   public static VaultGearAttributeComparator<RandomGodVaultModifierAttribute> comparator() {
      return new VaultGearAttributeComparator<RandomGodVaultModifierAttribute>() {
         public Optional<RandomGodVaultModifierAttribute> merge(RandomGodVaultModifierAttribute thisValue, RandomGodVaultModifierAttribute thatValue) {
            // Merges only when the modifier id and count both match. It adds the two times and
            // keeps this value's god, so 200 and 300 merge into 500.
            return !thisValue.getModifier().equals(thatValue.getModifier()) || thisValue.getCount() != thatValue.getCount()
               ? Optional.empty()
               : Optional.of(
                  new RandomGodVaultModifierAttribute(
                     thisValue.getModifier(), thisValue.getCount(), thisValue.getTime() + thatValue.getTime(), thisValue.getVaultGod()
                  )
               );
         }

         public Optional<RandomGodVaultModifierAttribute> difference(RandomGodVaultModifierAttribute thisValue, RandomGodVaultModifierAttribute thatValue) {
            // Differences are never computed for this attribute, and the result is always empty.
            return Optional.empty();
         }

         @NotNull
         public Comparator<RandomGodVaultModifierAttribute> getComparator() {
            // Orders values by time alone, so entries with different modifiers or counts compare
            // as equal when their times match.
            return Comparator.comparing(RandomGodVaultModifierAttribute::getTime);
         }
      };
   }

   /**
    * Configuration entry: a fixed modifier, count and god, with a range for the rolled time.
    */
   public static class Config {
      @Expose
      private ResourceLocation modifier;
      @Expose
      private int count;
      @Expose
      private IntRollRangeEntry time;
      @Expose
      private VaultGod vaultGod;

      public Config(ResourceLocation modifier, int count, IntRollRangeEntry time, VaultGod god) {
         this.modifier = modifier;
         this.count = count;
         this.time = time;
         this.vaultGod = god;
      }

      public ResourceLocation getModifier() {
         return this.modifier;
      }

      public int getCount() {
         return this.count;
      }

      public IntRollRangeEntry getTime() {
         return this.time;
      }

      public VaultGod getVaultGod() {
         return this.vaultGod;
      }
   }
}
