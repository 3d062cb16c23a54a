/*
 * Holds the Alchemy Station balance read from the exposed fields: a list of effect entries and one
 * set of archive roll settings. On load, onLoad rebuilds an EnumMap index from effect to entry and
 * validates every entry and then the archive rolls; the first invalid value throws
 * IllegalArgumentException naming the config and the raw effect id. Whether an entry needs
 * per-tier values or a roll range and valuePerRoll depends on the effect's isDraught flag. Lookups
 * and isEnabled go through indexed(), which builds the index on demand if it is still empty. reset
 * replaces everything with the built-in defaults.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.item.bottle.BottleEffect;
import selnenor.vault.item.bottle.BottleItem;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionRolls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Balance for the Alchemy Station: which effects a draught can carry
 * (non-draught effects get a per-tier value; draught effects roll a value), plus
 * the archive rolls with their step ranges and special chance.
 */
public class AlchemyTableConfig extends Config {

    /**
     * Serialized list of effect entries; getEffect and isEnabled never scan it directly and only
     * see it through the byEffect index.
     */
    @Expose
    private final List<EffectEntry> effects = new ArrayList<>();

    /**
     * Starts as a default instance, and reset swaps in a fresh one; index() validates whatever
     * ends up here.
     */
    @Expose
    private ArchiveRolls archiveRolls = new ArchiveRolls();

    /**
     * Not exposed, so it is never serialized; it is a derived cache that only index() fills.
     */
    private final Map<PotionEffect, EffectEntry> byEffect = new EnumMap<>(PotionEffect.class);

    @Override
    public String getName() {
        return "alchemy_table";
    }

    public List<EffectEntry> getEffects() {
        // Read-only view, so callers cannot add entries that would skip the index and its
        // validation.
        return Collections.unmodifiableList(this.effects);
    }

    public Optional<EffectEntry> getEffect(PotionEffect effect) {
        // Empty when no entry exists for the effect.
        return Optional.ofNullable(this.indexed().get(effect));
    }

    /** The entry for an effect id; null for a null, unknown or unconfigured id. */
    @Nullable
    public EffectEntry getConfig(@Nullable String effectId) {
        return PotionEffect.byId(effectId).flatMap(this::getEffect).orElse(null);
    }

    public ArchiveRolls getArchiveRolls() {
        return this.archiveRolls;
    }

    public boolean isEnabled(PotionEffect effect) {
        // An effect counts as enabled purely by having an entry; there is no separate on/off
        // field.
        return this.indexed().containsKey(effect);
    }

    @Override
    protected void onLoad(Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        // Indexing runs after super.onLoad so the loaded fields are in place, which makes
        // configuration errors fail at load time rather than at first lookup.
        this.index();
    }

    private Map<PotionEffect, EffectEntry> indexed() {
        // Builds the index if lookups arrive before onLoad has run; when the effects list is empty
        // the map stays empty and every lookup misses.
        if (this.byEffect.isEmpty() && !this.effects.isEmpty()) {
            this.index();
        }
        return this.byEffect;
    }

    private void index() {
        // Clearing first drops entries that were removed from the list since the last index.
        this.byEffect.clear();
        for (EffectEntry entry : this.effects) {
            // An id that PotionEffect.byId cannot resolve aborts the whole index with the raw id
            // in the message.
            PotionEffect effect = PotionEffect.byId(entry.effect).orElseThrow(() -> new IllegalArgumentException(
                "Invalid Alchemy Station configuration (%s): unknown effect %s".formatted(this.getName(), entry.effect)
            ));
            // put returns the previous mapping, so a non-null result means two entries name the
            // same effect; without this check the later entry would silently replace the earlier
            // one.
            if (this.byEffect.put(effect, entry) != null) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): duplicate effect %s".formatted(this.getName(), entry.effect)
                );
            }
            // Non-draught effects read their value through getValueAtTier, which would quietly
            // return 0 for a missing or empty list.
            if (!effect.isDraught() && (entry.byTier == null || entry.byTier.isEmpty())) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): %s needs a value per tier".formatted(
                        this.getName(),
                        entry.effect
                    )
                );
            }
            // Draughts need rollMin of at least 1 and rollMax no smaller than it: 10..100 and 5..5
            // pass, 0..100 and 50..40 fail.
            if (effect.isDraught() && (entry.rollMin <= 0 || entry.rollMax < entry.rollMin)) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): %s needs a roll range".formatted(
                        this.getName(),
                        entry.effect
                    )
                );
            }
            // Zero or a negative factor is rejected, so getValueOfRoll gives a positive result for
            // a positive roll, before rounding.
            if (effect.isDraught() && entry.valuePerRoll <= 0.0F) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): %s needs a positive valuePerRoll".formatted(
                        this.getName(),
                        entry.effect
                    )
                );
            }
        }
        // Archive rolls are checked only after every effect entry has passed.
        this.archiveRolls.validate(this.getName());
    }

    @Override
    protected void reset() {
        // Clearing before adding keeps reset from appending a second copy of the defaults.
        this.effects.clear();
        this.archiveRolls = new ArchiveRolls();

        // Effects with a fixed value per tier
        this.effects.add(
            AlchemyTableConfig.EffectEntry.basic(
                PotionEffect.MANA_SURGE, "Mana Surge", 0x55CCFF, 0, List.of(50, 50, 50, 50),
                "Restores {value}% of your max mana"
            )
        );
        // The fourth argument is the unlock level and the list holds one value per tier index 0 to
        // 3; for example, Quickening gives 4 at tier 0 and 8 at tier 3 or above.
        this.effects.add(
            AlchemyTableConfig.EffectEntry.basic(
                PotionEffect.QUICKENING, "Quickening", 0xB48CFF, 10, List.of(4, 5, 6, 8),
                "Ability cooldowns recover twice as fast for {value}s"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.basic(
                PotionEffect.CLEANSE, "Cleanse", 0xE8E8E8, 15, List.of(4, 5, 6, 8),
                "Removes negative effects and wards you for {value}s"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.basic(
                PotionEffect.SPLASH, "Splash", 0x77FFAA, 30, List.of(50, 50, 50, 50),
                "Party members anywhere in the vault heal {value}% of your heal"
            )
        );

        // Draught effects that roll their value
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.ATTACK_DAMAGE, "Attack Damage", 0xFF5555, 10, 100, 3.0F,
                "+{value}% Increased Attack Damage for {seconds}s"
            )
        );
        // Draught defaults roll 10 to 100; at valuePerRoll 3.0 a roll of 10 gives 30 and a roll of
        // 100 gives 300, while the 1.0 entries below give the roll itself.
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.ABILITY_POWER, "Ability Power", 0x5599FF, 10, 100, 3.0F,
                "+{value}% Increased Ability Power for {seconds}s"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.MOVEMENT_SPEED, "Movement Speed", 0xFFFF55, 10, 100, 1.0F,
                "+{value}% Movement Speed for {seconds}s"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.ARMOR, "Armor", 0xC6C6C6, 10, 100, 1.0F,
                "+{value}% Increased Armor for {seconds}s"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.AREA_OF_EFFECT, "Area of Effect", 0xFFAA00, 10, 100, 1.0F,
                "+{value}% Area of Effect for {seconds}s, up to the cap"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.LUCKY_HIT, "Lucky Hit", 0x55FF55, 10, 100, 1.0F,
                "+{value}% Lucky Hit Chance for {seconds}s, up to the cap"
            )
        );
        this.effects.add(
            AlchemyTableConfig.EffectEntry.draught(
                PotionEffect.SPELLBREW, "Spellbrew", 0xC77DFF, 10, 100, 1.0F,
                "Your next ability cast costs no mana and gets +{value}% increased damage"
            )
        );
    }

    /**
     * One configured effect; the basic and draught factories fill different fields, and the fields
     * they skip keep their defaults.
     */
    public static class EffectEntry {
        @Expose
        private String effect;

        @Expose
        private String name;

        @Expose
        private TextColor color;

        @Expose
        private int unlockLevel;

        /** Non-draught effects only - the value per tier. */
        @Expose
        private List<Integer> byTier;

        /** Draught effects only - the range of the roll. */
        @Expose
        private int rollMin;

        @Expose
        private int rollMax;

        /** Draught effects only - the amount granted per roll point: value = roll * valuePerRoll. */
        @Expose
        private float valuePerRoll = 1.0F;

        /** Short description of the effect. */
        @Expose
        private String description;

        /**
         * Copies byTier into a new ArrayList so the entry holds its own list; the roll fields stay
         * 0 and valuePerRoll stays 1.0.
         */
        private static EffectEntry basic(
            PotionEffect effect, String name, int rgb, int unlockLevel, List<Integer> byTier, String description
        ) {
            EffectEntry entry = new EffectEntry();
            entry.effect = effect.getId();
            entry.name = name;
            entry.color = TextColor.m_131266_(rgb);
            entry.unlockLevel = unlockLevel;
            entry.byTier = new ArrayList<>(byTier);
            entry.description = description;
            return entry;
        }

        /**
         * Leaves byTier null and unlockLevel 0, so getValueAtTier returns 0 for draught entries.
         */
        private static EffectEntry draught(
            PotionEffect effect, String name, int rgb, int rollMin, int rollMax, float valuePerRoll, String description
        ) {
            EffectEntry entry = new EffectEntry();
            entry.effect = effect.getId();
            entry.name = name;
            entry.color = TextColor.m_131266_(rgb);
            entry.rollMin = rollMin;
            entry.rollMax = rollMax;
            entry.valuePerRoll = valuePerRoll;
            entry.description = description;
            return entry;
        }

        public PotionEffect getEffect() {
            // Re-resolves the stored id on every call; an unknown id makes orElseThrow throw
            // NoSuchElementException.
            return PotionEffect.byId(this.effect).orElseThrow();
        }

        public String getName() {
            return this.name;
        }

        public TextColor getColor() {
            return this.color;
        }

        public int getUnlockLevel() {
            return this.unlockLevel;
        }

        public int getValueAtTier(int tierIndex) {
            // A missing or empty list yields 0 instead of an exception.
            if (this.byTier == null || this.byTier.isEmpty()) {
                return 0;
            }
            // Clamps the index into the list: with {4, 5, 6, 8}, tier 7 gives 8 and tier -1 gives
            // 4.
            return this.byTier.get(Math.max(0, Math.min(this.byTier.size() - 1, tierIndex)));
        }

        public int getRollMin() {
            return this.rollMin;
        }

        public int getRollMax() {
            return this.rollMax;
        }

        public int getValueOfRoll(int roll) {
            // Math.round rounds half up: roll 7 at 1.5 gives 10.5, which becomes 11; at 3.0, roll
            // 10 gives 30.
            return Math.round(roll * this.valuePerRoll);
        }

        public String getDescription() {
            return this.description;
        }

        /** The player may put this effect on a potion once they have earned it. */
        public boolean hasPrerequisites(Player player) {
            return PotionRolls.isUnlocked(player, this.getEffect());
        }

        /** The effect this entry puts on a potion; every potion item takes every configured effect. */
        public Optional<BottleEffect> createEffect(BottleItem bottle) {
            return PotionEffect.byId(this.effect).map(BottleEffect::new);
        }

        /** Placing an effect on a potion at the station takes no items. */
        public List<ItemStack> createCraftingCost(ItemStack potion) {
            return List.of();
        }
    }

    /**
     * Archive roll settings; the field initializers are the defaults, and validate is the only
     * check on them.
     */
    public static class ArchiveRolls {
        /**
         * Upper bound used by validate for firstFindRollMax.
         */
        private static final int PERCENT_CAP = 100;

        /** Maximum of the first roll, in percent (1-100). */
        @Expose
        private int firstFindRollMax = 20;

        /** Range of a regular step. */
        @Expose
        private int stepMin = 3;

        /**
         * Must not be below stepMin, or validate throws.
         */
        @Expose
        private int stepMax = 12;

        /** Chance (0-1) of a special step, which uses the range below. */
        @Expose
        private float specialChance = 0.05F;

        @Expose
        private int specialStepMin = 15;

        /**
         * Must not be below specialStepMin, or validate throws.
         */
        @Expose
        private int specialStepMax = 30;

        public int getFirstFindRollMax() {
            return this.firstFindRollMax;
        }

        public int getStepMin() {
            return this.stepMin;
        }

        public int getStepMax() {
            return this.stepMax;
        }

        public float getSpecialChance() {
            return this.specialChance;
        }

        public int getSpecialStepMin() {
            return this.specialStepMin;
        }

        public int getSpecialStepMax() {
            return this.specialStepMax;
        }

        private void validate(String configName) {
            // The defaults pass every check: 20 lies in 1 to 100, 3..12 and 15..30 are positive
            // ranges, and 0.05 lies in 0 to 1.
            if (this.firstFindRollMax <= 0 || this.firstFindRollMax > PERCENT_CAP) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): archiveRolls.firstFindRollMax must be 1-100".formatted(
                        configName
                    )
                );
            }
            // Both the regular and the special step ranges need a minimum of at least 1 and a
            // maximum no smaller than that minimum; equal bounds are allowed.
            if (
                this.stepMin <= 0
                || this.stepMax < this.stepMin
                || this.specialStepMin <= 0
                || this.specialStepMax < this.specialStepMin
            ) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): archiveRolls needs positive step ranges".formatted(
                        configName
                    )
                );
            }
            // Both ends are inclusive, so exactly 0 and exactly 1 are accepted.
            if (this.specialChance < 0.0F || this.specialChance > 1.0F) {
                throw new IllegalArgumentException(
                    "Invalid Alchemy Station configuration (%s): archiveRolls.specialChance must be 0-1".formatted(
                        configName
                    )
                );
            }
        }
    }
}
