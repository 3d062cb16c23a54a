/*
 * A loot-trigger gear attribute that can cast one of the player's abilities when they open an
 * omega-rarity vault chest. The attribute holds an ability id, a trigger chance and a level. When
 * looted, it passes the rarity and chance checks and then resolves the ability from the player's
 * ability tree. It casts that ability from the chest's position with full mana. The nested classes
 * handle the rest of its lifecycle: serialization in six forms, merging and ordering of attribute
 * values, random generation from config ranges, and tooltip and text rendering.
 */
package selnenor.vault.gear.attribute.custom.loot;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;

import selnenor.vault.block.entity.VaultChestTileEntity;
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
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.source.SkillSource;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.util.NetcodeUtils;
import selnenor.vault.util.VaultRarity;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class AbilityCastOnLootAttribute extends LootTriggerAttribute {
    /**
     * Shows a chance fraction as a percentage with at most two decimals, so 0.125 becomes "12.5";
     * the Generator and the Reader both use it.
     */
    private static final DecimalFormat CHANCE_FORMAT = new DecimalFormat("0.##");

    private final String abilityId;
    /**
     * Fraction compared against a random float in trigger; 0.25 means a roll below 0.25 casts.
     */
    private final float chance;
    /**
     * Requested ability tier; resolve clamps it to the tiers the ability actually has.
     */
    private final int level;

    public AbilityCastOnLootAttribute(ResourceLocation tileGroupId, String displayName, String abilityId, float chance, int level) {
        super(tileGroupId, displayName);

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

    /**
     * Beyond the parent's checks, only vault chests of OMEGA rarity pass; any other block entity,
     * or a chest of another rarity, returns false.
     */
    @Override
    public boolean shouldTrigger(BlockEntity tile) {
        if (!super.shouldTrigger(tile)) {
            return false;
        }
        if (tile instanceof VaultChestTileEntity chest) {
            return chest.getRarity() == VaultRarity.OMEGA;
        }
        return false;
    }

    @Override
    public void trigger(BlockEntity tile, RandomSource random, ServerPlayer player) {
        // Repeats the rarity gate for chests, but a block entity that is not a
        // VaultChestTileEntity is not rejected here and goes on to the chance roll.
        if (tile instanceof VaultChestTileEntity) {
            VaultRarity rarity = ((VaultChestTileEntity) tile).getRarity();
            if (rarity != VaultRarity.OMEGA) return;
        }
        // Proceeds only when the roll is strictly below the chance, so a chance of 0 never casts;
        // with chance 0.25, a roll of 0.3 returns and a roll of 0.1 continues.
        if (random.nextFloat() >= this.getChance()) return;

        // Reads the ability tree stored for this player in the level's PlayerAbilitiesData, so
        // resolve sees the player's own skill state.
        AbilityTree tree = PlayerAbilitiesData.get((ServerLevel) player.f_19853_).getAbilities(player);
        // The cast gets a source positioned at a vector built from the chest's block position and
        // FullManaPlayer.INSTANCE as its mana provider; nothing happens if resolve finds no
        // instant ability.
        this.resolve(tree).ifPresent(ability -> ability.onAction(SkillContext.of(
                player,
                SkillSource.of(player)
                        .setPos(Vec3.m_82512_(tile.m_58899_()))
                        .setMana(FullManaPlayer.INSTANCE)
        )));
    }

    /**
     * Finds the skill by id and unwraps a specialization first. For a tiered skill it picks the
     * child at the clamped level, falling back to getChild() when that tier has none. For example,
     * level 5 with a maximum learnable tier of 3 asks for tier 3, and level 0 asks for tier 1. If
     * the final skill is not an InstantAbility, the lambda yields null and the Optional is empty.
     */
    private Optional<InstantAbility> resolve(AbilityTree tree) {
        return tree.getForId(this.abilityId).map(skill -> {
            skill = skill instanceof SpecializedSkill specialized ? specialized.getSpecialization() : skill;
            if (skill instanceof TieredSkill tiered) {
                int desiredTier = Mth.m_14045_(this.level, 1, tiered.getMaxLearnableTier());
                LearnableSkill tieredSkill = tiered.getChild(desiredTier);

                skill = tieredSkill != null ? tieredSkill : tiered.getChild();
            }

            return skill instanceof InstantAbility ? (InstantAbility) skill : null;
        });
    }

    @Override
    public String toString() {
        return "AbilityCastOnLootAttribute{" +
               "tileGroupId=" + getTileGroupId() +
               ", displayName='" + getDisplayName() + '\'' +
               ", abilityId='" + this.abilityId + '\'' +
               ", chance=" + this.chance +
               ", level=" + this.level +
               '}';
    }

    /**
     * Builds the codec from six functions: a buffer writer and reader, a network writer and
     * reader, a Gson JSON writer, and an NBT reader and writer. Each writer and its matching
     * reader must keep the same field order (tile group id, display name, ability id, chance,
     * level), or reads will misalign.
     */
    public static VaultGearAttributeType<AbilityCastOnLootAttribute> type() {
        return VaultGearAttributeType.of(
                (buf, attribute) -> {
                    buf.writeIdentifier(attribute.getTileGroupId());
                    buf.writeString(attribute.getDisplayName());
                    buf.writeString(attribute.getAbilityId());
                    buf.writeFloat(attribute.getChance());
                    buf.writeInt(attribute.getLevel());
                },
                buf -> new AbilityCastOnLootAttribute(
                        buf.readIdentifier(),
                        buf.readString(),
                        buf.readString(),
                        buf.readFloat(),
                        buf.readInt()
                ),
                (buf, attribute) -> {
                    NetcodeUtils.writeIdentifier(buf, attribute.getTileGroupId());
                    NetcodeUtils.writeString(buf, attribute.getDisplayName());
                    NetcodeUtils.writeString(buf, attribute.getAbilityId());
                    buf.writeFloat(attribute.getChance());
                    buf.writeInt(attribute.getLevel());
                },
                buf -> new AbilityCastOnLootAttribute(
                        NetcodeUtils.readIdentifier(buf),
                        NetcodeUtils.readString(buf),
                        NetcodeUtils.readString(buf),
                        buf.readFloat(),
                        buf.readInt()
                ),
                VaultGearAttributeType.GSON::toJsonTree,
                tag -> {
                    // Reads back the keys written by the NBT writer below. A missing key yields
                    // CompoundTag's default value (empty string or zero) rather than an error.
                    CompoundTag compoundTag = (CompoundTag) tag;
                    ResourceLocation tileGroupId = ResourceLocation.parse(compoundTag.m_128461_("tileGroupId"));
                    String displayName = compoundTag.m_128461_("displayName");
                    String abilityId = compoundTag.m_128461_("abilityId");
                    float chance = compoundTag.m_128457_("chance");
                    int level = compoundTag.m_128451_("level");
                    return new AbilityCastOnLootAttribute(tileGroupId, displayName, abilityId, chance, level);
                },
                attribute -> {
                    CompoundTag compoundTag = new CompoundTag();
                    compoundTag.m_128359_("tileGroupId", attribute.getTileGroupId().toString());
                    compoundTag.m_128359_("displayName", attribute.getDisplayName());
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

    /**
     * Combines and orders attribute values of this type; the only way to build one is
     * comparator().
     */
    public static class AttributeComparator extends VaultGearAttributeComparator<AbilityCastOnLootAttribute> {
        private AttributeComparator() {
        }

        @Override
        public Optional<AbilityCastOnLootAttribute> merge(AbilityCastOnLootAttribute thisValue, AbilityCastOnLootAttribute thatValue) {
            // Only values for the same tile group and the same ability can merge; anything else
            // returns empty so both are kept separate.
            if (!Objects.equals(thisValue.getTileGroupId(), thatValue.getTileGroupId())) {
                return Optional.empty();
            }
            if (!Objects.equals(thisValue.getAbilityId(), thatValue.getAbilityId())) {
                return Optional.empty();
            }

            // The merged value keeps the first display name and takes the larger chance and the
            // larger level independently. For example, 10% at level 2 merged with 5% at level 4
            // gives 10% at level 4.
            return Optional.of(new AbilityCastOnLootAttribute(
                    thisValue.getTileGroupId(),
                    thisValue.getDisplayName(),
                    thisValue.getAbilityId(),
                    Math.max(thisValue.getChance(), thatValue.getChance()),
                    Math.max(thisValue.getLevel(), thatValue.getLevel())
            ));
        }

        @Override
        public Optional<AbilityCastOnLootAttribute> difference(AbilityCastOnLootAttribute thisValue, AbilityCastOnLootAttribute thatValue) {
            return Optional.empty();
        }

        @Nonnull
        @Override
        public Comparator<AbilityCastOnLootAttribute> getComparator() {
            // Orders by tile group, then ability id, then level, and compares chance only when all
            // three are equal.
            return Comparator.comparing(AbilityCastOnLootAttribute::getTileGroupId)
                    .thenComparing(AbilityCastOnLootAttribute::getAbilityId)
                    .thenComparing(AbilityCastOnLootAttribute::getLevel)
                    .thenComparing(AbilityCastOnLootAttribute::getChance);
        }
    }

    public static Generator generator() {
        return new Generator();
    }

    /**
     * Turns a Config of roll ranges into concrete attribute values and describes those ranges for
     * display.
     */
    public static class Generator extends ConfigurableAttributeGenerator<AbilityCastOnLootAttribute, AbilityCastOnLootAttribute.Config> {

        @Nullable
        @Override
        public Class<Config> getConfigurationObjectClass() {
            return AbilityCastOnLootAttribute.Config.class;
        }

        @Nullable
        @Override
        public MutableComponent getConfigRangeDisplay(VaultGearModifierReader<AbilityCastOnLootAttribute> reader, Config minConfig, Config maxConfig) {
            // Produces text like "5%-12.5%, 1-3". The chance bounds come from the minimum config's
            // low end and the maximum config's high end, and the level bounds are taken the same
            // way.
            return getChanceDisplay(minConfig.getChance().getMin()).m_130946_("-")
                    .m_7220_(getChanceDisplay(maxConfig.getChance().getMax())).m_130946_(", ")
                    .m_130946_(String.valueOf(minConfig.getLevel().getMin())).m_130946_("-")
                    .m_130946_(String.valueOf(maxConfig.getLevel().getMax()));
        }

        private MutableComponent getChanceDisplay(float value) {
            return new TextComponent(CHANCE_FORMAT.format(value * 100) + "%");
        }

        @Nullable
        @Override
        public MutableComponent getConfigDisplay(VaultGearModifierReader<AbilityCastOnLootAttribute> reader, Config object) {
            // The sentence shows only the minimum level of the range, and the ability name is
            // empty when ModConfigs.ABILITIES has no ability with that id.
            MutableComponent range = getConfigRangeDisplay(reader, object);
            MutableComponent display = new TextComponent(object.getDisplayName());
            MutableComponent abilityName = new TextComponent(
                    ModConfigs.ABILITIES.getAbilityById(object.getAbilityId()).map(Skill::getName).orElse("")
            );

            return new TextComponent("")
                    .m_130948_(reader.getColoredTextStyle())
                    .m_130946_("Looting ")
                    .m_7220_(display)
                    .m_130946_(" has a ")
                    .m_7220_(range)
                    .m_130946_(" chance to cast a level ")
                    .m_130946_(String.valueOf(object.getLevel().getMin()))
                    .m_130946_(" ")
                    .m_7220_(abilityName);
        }

        @Override
        public AbilityCastOnLootAttribute generateRandomValue(Config object, Random random) {
            // A scrambled generator is seeded from one long of the caller's Random. Chance is
            // drawn before level, so the same seed always reproduces the same pair.
            JavaRandom rand = JavaRandom.ofScrambled(random.nextLong());
            float generatedChance = object.getChance().getRandom(rand);
            int generatedLevel = object.getLevel().getRandom(rand);
            return new AbilityCastOnLootAttribute(object.getTileEntityGroupId(),
                    object.getDisplayName(),
                    object.getAbilityId(),
                    generatedChance,
                    generatedLevel);
        }

        @Override
        public Optional<AbilityCastOnLootAttribute> getMinimumValue(List<Config> configurations) {
            // Chooses the config with the lowest minimum level, breaking ties by the lowest
            // minimum chance. Its minimums form the result, and an empty list gives an empty
            // Optional.
            Comparator<Config> cfgCmp = Comparator.comparing(config -> config.getLevel().getMin());
            cfgCmp = cfgCmp.thenComparing(config -> config.getChance().getMin());

            return configurations.stream().min(cfgCmp).map(config -> new AbilityCastOnLootAttribute(
                    config.getTileEntityGroupId(),
                    config.getDisplayName(),
                    config.getAbilityId(),
                    config.getChance().getMin(),
                    config.getLevel().getMin()
            ));
        }

        @Override
        public Optional<AbilityCastOnLootAttribute> getMaximumValue(List<Config> configurations) {
            // Mirrors getMinimumValue using each range's rolled maximum, ordering by level first
            // and chance second.
            Comparator<Config> cfgCmp = Comparator.comparing(config -> config.getLevel().getRolledMaximum());
            cfgCmp = cfgCmp.thenComparing(config -> config.getChance().getRolledMaximum());

            return configurations.stream().max(cfgCmp).map(config -> new AbilityCastOnLootAttribute(
                    config.getTileEntityGroupId(),
                    config.getDisplayName(),
                    config.getAbilityId(),
                    config.getChance().getRolledMaximum(),
                    config.getLevel().getRolledMaximum()
            ));
        }

        @Override
        public Optional<Float> getRollPercentage(AbilityCastOnLootAttribute value, List<Config> configurations) {
            // The roll percentage depends only on chance. The value's chance is placed between the
            // chance of the minimum value and the chance of the maximum value found above; level
            // plays no part.
            return MiscUtils.getFloatValueRange(value.getChance(), this.getMinimumValue(configurations),
                    this.getMaximumValue(configurations), AbilityCastOnLootAttribute::getChance);
        }
    }

    public static class Config extends LootTriggerAttribute.Config {
        @Expose
        private final String abilityId;
        @Expose
        private final FloatRollRangeEntry chance;
        @Expose
        private final IntRollRangeEntry level;

        public Config(ResourceLocation tileEntityGroupId,
                      String displayName,
                      String abilityId,
                      FloatRollRangeEntry chance,
                      IntRollRangeEntry level) {
            super(tileEntityGroupId, displayName);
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

    public static Reader reader() {
        return new Reader();
    }

    /**
     * Renders an attribute instance as a coloured tooltip line and as plain text elements for
     * JSON.
     */
    public static class Reader extends VaultGearModifierReader<AbilityCastOnLootAttribute> {

        protected Reader() {
            super("", 0x80E8E8);
        }

        private Style getHighlightStyle() {
            // The highlight colour comes from the "uniqueHighlight" entry in ModConfigs.COLORS and
            // is used for the values in the tooltip line.
            return Style.f_131099_.m_131148_(ModConfigs.COLORS.getColor("uniqueHighlight"));
        }

        @Nullable
        @Override
        public MutableComponent getDisplay(VaultGearAttributeInstance<AbilityCastOnLootAttribute> instance, VaultGearModifier.AffixType type) {
            // The result reads, for example, "Looting <display name> has a 12.5% chance to cast a
            // level 3 <ability>". The variable parts use the highlight style and the fixed words
            // use the fixed colour.
            AbilityCastOnLootAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            if (valueDisplay == null) {
                return null;
            }

            // When the ability id does not match a configured ability, the whole line is hidden
            // rather than shown without a name.
            String abilityName = ModConfigs.ABILITIES.getAbilityById(attribute.getAbilityId()).map(Skill::getName).orElse("");
            if (abilityName.isEmpty()) {
                return null;
            }

            Style coloured = Style.f_131099_.m_178520_(0xE35F12);
            // The affix prefix is picked as positive whenever the chance is zero or more.
            return new TextComponent(type.getAffixPrefix(attribute.getChance() >= 0.0F)).m_130948_(coloured)
                    .m_7220_(new TextComponent("Looting ").m_130948_(coloured))
                    .m_7220_(new TextComponent(attribute.getDisplayName()).m_130948_(this.getHighlightStyle()))
                    .m_7220_(new TextComponent(" has a ").m_130948_(coloured))
                    .m_7220_(valueDisplay.m_130948_(this.getHighlightStyle()))
                    .m_7220_(new TextComponent(" chance to cast a level ").m_130948_(coloured))
                    .m_7220_(new TextComponent(String.valueOf(attribute.getLevel())).m_130948_(this.getHighlightStyle()))
                    .m_7220_(new TextComponent(" " + abilityName).m_130948_(coloured));
        }

        @Nullable
        @Override
        public MutableComponent getValueDisplay(AbilityCastOnLootAttribute value) {
            // Converts the stored fraction to a percentage, for example 0.05 to "5%".
            return new TextComponent(CHANCE_FORMAT.format(value.getChance() * 100) + "%");
        }

        @Override
        protected void serializeTextElements(JsonArray out, VaultGearAttributeInstance<AbilityCastOnLootAttribute> instance, VaultGearModifier.AffixType type) {
            // Emits the same words as getDisplay, without styles. Unlike getDisplay, it does not
            // drop the line when the ability name is unknown; the last element is then a single
            // space.
            AbilityCastOnLootAttribute attribute = instance.getValue();
            MutableComponent valueDisplay = this.getValueDisplay(attribute);
            if (valueDisplay == null) {
                return;
            }

            out.add(type.getAffixPrefix(attribute.getChance() >= 0.0F));
            out.add("Looting ");
            out.add(attribute.getDisplayName());
            out.add(" has a ");
            out.add(valueDisplay.getString());
            out.add(" chance to cast a level ");
            out.add(String.valueOf(attribute.getLevel()));
            out.add(" " + ModConfigs.ABILITIES.getAbilityById(attribute.getAbilityId()).map(Skill::getName).orElse(""));
        }
    }
}
