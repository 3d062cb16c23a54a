/*
 * Describes a gear modifier that may cast one of the player's instant abilities, holding an
 * ability id, a chance stored as a fraction, and a level. The tooltip text calls this a chance on
 * every hit taken. shouldTrigger rolls the chance, and trigger then looks the id up in that
 * player's ability tree and runs the resolved ability at the player's position with
 * FullManaPlayer.INSTANCE as mana. type() gives BitBuffer, ByteBuf, Gson and NBT codecs, and the
 * comparator merges two values for the same ability. Config holds the Gson roll ranges that
 * Generator turns into random values and bounds, and Reader renders the tooltip line and its JSON
 * text pieces.
 */
package selnenor.vault.gear.attribute.custom.ability;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.FloatRollRangeEntry;
import selnenor.vault.config.entry.IntRollRangeEntry;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.type.VaultGearAttributeType;
import selnenor.vault.gear.comparator.VaultGearAttributeComparator;
import selnenor.vault.gear.reader.VaultGearModifierReader;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.mana.FullManaPlayer;
import selnenor.vault.skill.ability.effect.spi.core.InstantAbility;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.util.NetcodeUtils;
import selnenor.vault.world.data.PlayerAbilitiesData;

import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

public class AbilityTriggerOnDamageAttribute {
   /**
    * Prints at most two decimals and no trailing zeros, so after scaling by 100 a chance of 0.125
    * shows as 12.5 and 0.5 as 50.
    */
   private static final DecimalFormat FORMAT = new DecimalFormat("0.##");
   private final String abilityId;
   private final float chance;
   private final int level;

   protected AbilityTriggerOnDamageAttribute(String abilityId, float chance, int level) {
      this.abilityId = abilityId;
      this.chance = chance;
      this.level = level;
   }

   public String getAbilityId() {
      return this.abilityId;
   }

   public float getChance() {
      return this.chance;
   }

   public int getLevel() {
      return this.level;
   }

   public boolean shouldTrigger(ServerPlayer player) {
      // Draws an int from 0 to 99 and fires when it is below chance times 100. A chance of 0.25
      // fires on 25 of the 100 values, 0 never fires, and 1 or more always fires.
      return !(player.m_183503_().m_5822_().nextInt(100) >= this.chance * 100.0F);
   }

   public void trigger(ServerPlayer player, RandomSource random) {
      if (this.shouldTrigger(player)) {
         // The lookup uses the hit player's own ability tree, so the cast depends on that player's
         // entry for this id. Nothing happens if resolve finds no instant ability.
         AbilityTree tree = PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player);
         this.resolve(tree)
            .ifPresent(
               ability -> ability.onAction(SkillContext.of(player, SkillSource.of(player).setPos(player.m_20182_()).setMana(FullManaPlayer.INSTANCE)))
            );
      }
   }

   private Optional<InstantAbility> resolve(AbilityTree tree) {
      return tree.getForId(this.abilityId).map(skill -> {
         // Unwraps a specialized skill to its specialization, then a tiered skill to its child,
         // before checking the type. Returning null from map yields an empty Optional, so a skill
         // that is not an InstantAbility is ignored.
         skill = skill instanceof SpecializedSkill specialized ? specialized.getSpecialization() : skill;
         skill = skill instanceof TieredSkill tiered ? tiered.getChild() : skill;
         return skill instanceof InstantAbility ability ? ability : null;
      });
   }

   public static VaultGearAttributeType<AbilityTriggerOnDamageAttribute> type() {
      return VaultGearAttributeType.of(
         (buf, attribute) -> {
            // The first pair uses BitBuffer methods and the second uses NetcodeUtils on a ByteBuf.
            // Each writes id, chance and level in the order its reader consumes them, so the order
            // must stay in step.
            buf.writeString(attribute.getAbilityId());
            buf.writeFloat(attribute.getChance());
            buf.writeInt(attribute.getLevel());
         },
         buf -> new AbilityTriggerOnDamageAttribute(buf.readString(), buf.readFloat(), buf.readInt()),
         (buf, attribute) -> {
            NetcodeUtils.writeString(buf, attribute.getAbilityId());
            buf.writeFloat(attribute.getChance());
            buf.writeInt(attribute.getLevel());
         },
         buf -> new AbilityTriggerOnDamageAttribute(NetcodeUtils.readString(buf), buf.readFloat(), buf.readInt()),
         VaultGearAttributeType.GSON::toJsonTree,
         tag -> {
            // The keys abilityId, chance and level must match the NBT writer below. The tag is
            // cast to CompoundTag without a check.
            CompoundTag compoundTag = (CompoundTag)tag;
            String abilityId = compoundTag.m_128461_("abilityId");
            float chance = compoundTag.m_128457_("chance");
            int level = compoundTag.m_128451_("level");
            return new AbilityTriggerOnDamageAttribute(abilityId, chance, level);
         },
         attribute -> {
            CompoundTag compoundTag = new CompoundTag();
            compoundTag.m_128359_("abilityId", attribute.getAbilityId());
            compoundTag.m_128350_("chance", attribute.getChance());
            compoundTag.m_128405_("level", attribute.getLevel());
            return compoundTag;
         }
      );
   }

   public static AttributeComparator comparator() {
      return new AttributeComparator();
   }

   public static Generator generator() {
      return new Generator();
   }

   public static Reader reader() {
      return new Reader();
   }

   public static class AttributeComparator extends VaultGearAttributeComparator<AbilityTriggerOnDamageAttribute> {
      private AttributeComparator() {
      }

      public Optional<AbilityTriggerOnDamageAttribute> merge(AbilityTriggerOnDamageAttribute thisValue, AbilityTriggerOnDamageAttribute thatValue) {
         // Only values for the same ability id merge, and chance and level each take their own
         // maximum. For example, (id, 0.1, 3) and (id, 0.2, 1) give (id, 0.2, 3), while different
         // ids give empty.
         if (!Objects.equals(thisValue.getAbilityId(), thatValue.getAbilityId())) {
            return Optional.empty();
         } else {
            return Optional.of(
               new AbilityTriggerOnDamageAttribute(
                  thisValue.getAbilityId(),
                  Math.max(thisValue.getChance(), thatValue.getChance()),
                  Math.max(thisValue.getLevel(), thatValue.getLevel())
               )
            );
         }
      }

      public Optional<AbilityTriggerOnDamageAttribute> difference(AbilityTriggerOnDamageAttribute thisValue, AbilityTriggerOnDamageAttribute thatValue) {
         // No difference is defined for this attribute, so subtraction always yields empty.
         return Optional.empty();
      }

      @Nonnull
      public Comparator<AbilityTriggerOnDamageAttribute> getComparator() {
         // Sorts by ability id text, then by chance, then by level.
         return Comparator.comparing(AbilityTriggerOnDamageAttribute::getAbilityId)
            .thenComparing(AbilityTriggerOnDamageAttribute::getChance)
            .thenComparing(AbilityTriggerOnDamageAttribute::getLevel);
      }
   }

   public static class Config {
      @Expose
      private final String abilityId;
      @Expose
      private final FloatRollRangeEntry chance;
      @Expose
      private final IntRollRangeEntry level;

      public Config(String abilityId, FloatRollRangeEntry chance, IntRollRangeEntry level) {
         this.abilityId = abilityId;
         this.chance = chance;
         this.level = level;
      }

      public String getAbilityId() {
         return this.abilityId;
      }

      public FloatRollRangeEntry getChance() {
         return this.chance;
      }

      public IntRollRangeEntry getLevel() {
         return this.level;
      }
   }

   public static class Generator extends ConfigurableAttributeGenerator<AbilityTriggerOnDamageAttribute, AbilityTriggerOnDamageAttribute.Config> {
      @Nullable
      public Class<AbilityTriggerOnDamageAttribute.Config> getConfigurationObjectClass() {
         return AbilityTriggerOnDamageAttribute.Config.class;
      }

      @Nullable
      public MutableComponent getConfigRangeDisplay(
         VaultGearModifierReader<AbilityTriggerOnDamageAttribute> reader, AbilityTriggerOnDamageAttribute.Config min, AbilityTriggerOnDamageAttribute.Config max
      ) {
         // Joins the lowest chance of min and the highest chance of max, each as a percent, then
         // the level bounds taken the same way. Chance 0.05 to 0.1 and level 1 to 3 read "5%-10%,
         // 1-3".
         return this.getChanceDisplay(min.getChance().getMin())
            .m_130946_("-")
            .m_7220_(this.getChanceDisplay(max.getChance().getMax()))
            .m_130946_(", ")
            .m_130946_(String.valueOf(min.getLevel().getMin()))
            .m_130946_("-")
            .m_130946_(String.valueOf(max.getLevel().getMax()));
      }

      private MutableComponent getChanceDisplay(float value) {
         return new TextComponent(AbilityTriggerOnDamageAttribute.FORMAT.format(value * 100.0F) + "%");
      }

      @Nullable
      public MutableComponent getConfigDisplay(
         VaultGearModifierReader<AbilityTriggerOnDamageAttribute> reader, AbilityTriggerOnDamageAttribute.Config object
      ) {
         // A null range yields no line at all. An unknown ability id leaves the name empty instead
         // of failing, and only the minimum of the level range is shown after "level".
         MutableComponent range = this.getConfigRangeDisplay(reader, object);
         MutableComponent abilityName = new TextComponent(
            ModConfigs.ABILITIES.getAbilityById(object.getAbilityId()).map(Skill::getName).orElse("")
         );
         return range == null
            ? null
            : new TextComponent("")
               .m_130948_(reader.getColoredTextStyle())
               .m_130946_("Every hit you take has a ")
               .m_7220_(range.m_130948_(reader.getColoredTextStyle()))
               .m_130946_(" chance to cast a level ")
               .m_130946_(String.valueOf(object.getLevel().getMin()))
               .m_130946_(" ")
               .m_7220_(abilityName.m_130948_(reader.getColoredTextStyle()));
      }

      public AbilityTriggerOnDamageAttribute generateRandomValue(AbilityTriggerOnDamageAttribute.Config object, Random random) {
         // Derives one scrambled JavaRandom from a single long of the given Random, then draws
         // chance before level. Swapping those two draws would change which values a given seed
         // produces.
         JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
         float genChance = object.getChance().getRandom(rand);
         int genAmount = object.getLevel().getRandom(rand);
         return new AbilityTriggerOnDamageAttribute(object.getAbilityId(), genChance, genAmount);
      }

      public Optional<AbilityTriggerOnDamageAttribute> getMinimumValue(List<AbilityTriggerOnDamageAttribute.Config> configurations) {
         // Picks the config with the lowest level minimum, with ties going to the lower chance
         // minimum, and builds the value from that config's minimums. An empty list gives empty.
         // Configs (level 1 to 3, chance 0.2 to 0.4) and (level 2 to 5, chance 0.05 to 0.1) give
         // level 1 with chance 0.2, not the smaller 0.05.
         Comparator<AbilityTriggerOnDamageAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getLevel().getMin());
         cfgCmp = cfgCmp.thenComparing(config -> config.getChance().getMin());
         return configurations.stream()
            .min(cfgCmp)
            .map(
               config -> new AbilityTriggerOnDamageAttribute(
                  config.getAbilityId(), config.getChance().getMin(), config.getLevel().getMin()
               )
            );
      }

      public Optional<AbilityTriggerOnDamageAttribute> getMaximumValue(List<AbilityTriggerOnDamageAttribute.Config> configurations) {
         // Mirrors the minimum but uses each range's rolled maximum. The config with the highest
         // level maximum wins, ties go to the higher chance maximum, and both fields come from
         // that one config.
         Comparator<AbilityTriggerOnDamageAttribute.Config> cfgCmp = Comparator.comparing(config -> config.getLevel().getRolledMaximum());
         cfgCmp = cfgCmp.thenComparing(config -> config.getChance().getRolledMaximum());
         return configurations.stream()
            .max(cfgCmp)
            .map(
               config -> new AbilityTriggerOnDamageAttribute(
                  config.getAbilityId(), config.getChance().getRolledMaximum(), config.getLevel().getRolledMaximum()
               )
            );
      }

      @Override
      public Optional<Float> getRollPercentage(AbilityTriggerOnDamageAttribute value, List<AbilityTriggerOnDamageAttribute.Config> configurations) {
         // Only the chance decides how good a roll is; the level plays no part in placing the
         // value between the minimum and maximum values above.
         return MiscUtils.getFloatValueRange(
            value.getChance(), this.getMinimumValue(configurations), this.getMaximumValue(configurations), AbilityTriggerOnDamageAttribute::getChance
         );
      }
   }

   public static class Reader extends VaultGearModifierReader<AbilityTriggerOnDamageAttribute> {
      protected Reader() {
         super("", 14901010);
      }

      private Style getHighlightStyle() {
         // The highlight colour comes from the "uniqueHighlight" entry in the colour config. It is
         // applied to the chance and level numbers in the line.
         return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
      }

      @Nullable
      public MutableComponent getDisplay(
         VaultGearAttributeInstance<AbilityTriggerOnDamageAttribute> instance, VaultGearModifier.AffixType type
      ) {
         AbilityTriggerOnDamageAttribute abilityTriggerData = instance.getValue();
         MutableComponent valueDisplay = this.getValueDisplay(abilityTriggerData);
         if (valueDisplay == null) {
            return null;
         } else {
            MutableComponent levelDisplay = new TextComponent(String.valueOf(abilityTriggerData.getLevel()));
            String abilityName = ModConfigs.ABILITIES
               .getAbilityById(abilityTriggerData.abilityId)
               .map(Skill::getName)
               .orElse("");
            // An id with no known ability hides the whole modifier line.
            if (abilityName.isEmpty()) {
               return null;
            } else {
               // Builds, for example, prefix + "Every hit you take has a 25% chance to cast a
               // level 3 " + name. The chance and level use the highlight style and the rest uses
               // the reader's coloured style.
               return new TextComponent(type.getAffixPrefix(abilityTriggerData.getChance() >= 0.0F))
                  .m_130948_(this.getColoredTextStyle())
                  .m_7220_(new TextComponent("Every hit you take has a ").m_130948_(this.getColoredTextStyle()))
                  .m_7220_(valueDisplay.m_130948_(this.getHighlightStyle()))
                  .m_7220_(new TextComponent(" chance to cast a level ").m_130948_(this.getColoredTextStyle()))
                  .m_7220_(levelDisplay.m_130948_(this.getHighlightStyle()))
                  .m_7220_(new TextComponent(" " + abilityName).m_130948_(this.getColoredTextStyle()));
            }
         }
      }

      @Nullable
      public MutableComponent getValueDisplay(AbilityTriggerOnDamageAttribute value) {
         // Scales the stored fraction to a percent through FORMAT, so 0.05 becomes "5%".
         return new TextComponent(AbilityTriggerOnDamageAttribute.FORMAT.format(value.getChance() * 100.0F) + "%");
      }

      @Override
      protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<AbilityTriggerOnDamageAttribute> instance, VaultGearModifier.AffixType type) {
         AbilityTriggerOnDamageAttribute attribute = instance.getValue();
         MutableComponent valueDisplay = this.getValueDisplay(attribute);
         if (valueDisplay != null) {
            // Emits the same six pieces as getDisplay, as plain strings. Unlike getDisplay, it
            // still writes them when the ability id is unknown, and the last piece is then a lone
            // space.
            out.add(type.getAffixPrefix(attribute.getChance() >= 0.0F));
            out.add("Every hit you take has a ");
            out.add(valueDisplay.getString());
            out.add(" chance to cast a level ");
            out.add(String.valueOf(attribute.getLevel()));
            out.add(
               " " + ModConfigs.ABILITIES.getAbilityById(attribute.abilityId).map(Skill::getName).orElse("")
            );
         }
      }
   }
}
