/*
 * Implements a deck modifier that rolls a crate-tier increase and a required number of resource
 * cards, then checks a deck against that number. Config holds base rolls plus named BountyVariant
 * overrides. onPopulate picks the variant for the selected roll id, uses the base rolls for any
 * value the variant leaves unset, and stores the two rolled numbers on the modifier. The rolled
 * numbers, and the Config with its variants, are written and read as bits, NBT and JSON. Each
 * reader falls back to 1 or to an empty map when data is absent.
 */
package selnenor.vault.core.card.modifier.deck;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.SerializableAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.core.world.roll.IntRoll;
import selnenor.vault.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class BountyDeckModifier extends DeckModifier<BountyDeckModifier.Config> {

    /**
     * Rolled in onPopulate from the selected variant. It stays 0 until then unless a reader sets
     * it, and the readers default it to 1.
     */
    @Getter
    private float tierIncrease;
    /**
     * Minimum count of resource entries that test requires. It is rolled together with
     * tierIncrease, from the same roll id.
     */
    @Getter
    private int resourcesNeeded;

    public BountyDeckModifier(Config config) {
        super(config);
    }

    public BountyDeckModifier() {
        super(new Config());
    }

    @Override
    public float getModifierValue(Card card, CardPos pos, CardDeck deck) {
        return 1;
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return true;
    }

    /**
     * The superclass decides first; if it returns false, neither value is rolled and both fields
     * keep what they held. Both rolls use the same selected roll id, so a variant that overrides
     * only one of them still takes the other from the base Config roll.
     */
    @Override
    public boolean onPopulate(RandomSource rand) {
        if (!super.onPopulate(rand))
            return false;

        this.tierIncrease = this.config.getCrateTierIncrease(this.config.getSelectedRollId()).get(rand);
        this.resourcesNeeded = this.config.getResourceCardsRequired(this.config.getSelectedRollId()).get(rand);
        return true;
    }

    /**
     * True when either value is strictly larger, not necessarily both, so two bounties can each be
     * better than the other. For example, tier 2 with 1 card against tier 1 with 3 cards returns
     * true in both directions. A modifier of any other type is never better.
     */
    @Override
    public boolean isBetter(DeckModifier<?> other) {
        if (other instanceof BountyDeckModifier otherBountyModifier) {
            return this.tierIncrease > otherBountyModifier.tierIncrease || this.resourcesNeeded > otherBountyModifier.resourcesNeeded;
        }

        return false;
    }

    // Counts the distinct "Resource" entries across all cards in the deck
    public boolean test(CardDeck deck) {
        // Empty slots are skipped by ifPresent. Collecting into a HashSet means an entry equal to
        // one on another card counts once. Entries outside the Resource group are dropped before
        // counting.
        var deckSlots = deck.getSlots();
        Set<CardEntry> filteredEntries = new HashSet<>();
        deckSlots
                .forEach(pos -> deck.getCard(pos).ifPresent(card -> filteredEntries.addAll(card.getEntries())));
        filteredEntries.removeIf(entry -> !entry.getGroups().contains("Resource"));
        // With resourcesNeeded at 0 or below, this holds for any deck, including an empty one.
        // With 3, the deck needs at least three distinct resource entries.
        return filteredEntries.size() >= this.resourcesNeeded;
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time) {
        super.addText(tooltip, minIndex, flag, time);
        // Rounds up, so a fractional roll such as 1.2 is shown, and pluralised, as 2.
        int tierIncreaseAsInt = (int) Math.ceil(tierIncrease);
        MutableComponent comp = new TextComponent("+").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(tierIncreaseAsInt))
                        .m_130940_(ChatFormatting.WHITE))
                .m_130946_(" Crate " + StringUtils.pluralise("Tier", tierIncreaseAsInt)
                        + " Completing a vault with at least ").m_7220_(
                        new TextComponent(String.valueOf(this.resourcesNeeded)).m_130940_(ChatFormatting.WHITE))
                .m_130946_(" Resource " + StringUtils.pluralise("Card", this.resourcesNeeded));

        // The extra text shows the min and max of both rolls for the selected roll id, read from
        // the config, next to the rolled values.
        if (Screen.m_96638_()) {
            var crateTierIncrease = this.getConfig().getCrateTierIncrease(this.getConfig().getSelectedRollId());
            var resourceCardsRequired = this.getConfig().getResourceCardsRequired(this.getConfig().getSelectedRollId());
            comp.m_130946_(" (Crate Tier: " + crateTierIncrease.getMin() + " - " + crateTierIncrease.getMax()
                    + " | Resource Cards Required: " + resourceCardsRequired.getMin() + " - " + resourceCardsRequired.getMax() + ")");
        }
        tooltip.add(comp);
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // Field order here must match readBits: superclass data first, then the float, then the
        // segmented int.
        super.writeBits(buffer);
        Adapters.FLOAT.writeBits(this.tierIncrease, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.resourcesNeeded, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        super.readBits(buffer);
        // Absent values fall back to 1 for both fields, matching the constant defaults of Config.
        this.tierIncrease = Adapters.FLOAT.readBits(buffer).orElse(1f);
        this.resourcesNeeded = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(1);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        return super.writeNbt().map(nbt -> {
            Adapters.FLOAT.writeNbt(this.tierIncrease).ifPresent(tag -> nbt.m_128365_("tierIncrease", tag));
            // Unlike writeBits, which uses INT_SEGMENTED_7, NBT and JSON store resourcesNeeded
            // with the plain INT adapter.
            Adapters.INT.writeNbt(this.resourcesNeeded).ifPresent(tag -> nbt.m_128365_("resourcesNeeded", tag));
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);
        this.tierIncrease = Adapters.FLOAT.readNbt(nbt.m_128423_("tierIncrease")).orElse(1f);
        this.resourcesNeeded = Adapters.INT.readNbt(nbt.m_128423_("resourcesNeeded")).orElse(1);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        return super.writeJson().map(json -> {
            Adapters.FLOAT.writeJson(this.tierIncrease).ifPresent(tag -> json.add("tierIncrease", tag));
            Adapters.INT.writeJson(this.resourcesNeeded).ifPresent(tag -> json.add("resourcesNeeded", tag));
            return json;
        });
    }

    @Override
    public void readJson(JsonObject json) {
        super.readJson(json);
        this.tierIncrease = Adapters.FLOAT.readJson(json.get("tierIncrease")).orElse(1f);
        this.resourcesNeeded = Adapters.INT.readJson(json.get("resourcesNeeded")).orElse(1);
    }

    /**
     * The base rolls apply when no variant matches the roll id. bountyRolls maps roll ids to
     * variants, and any roll a variant sets replaces the matching base roll.
     */
    public static class Config extends DeckModifier.Config {
        public static final SerializableAdapter<BountyVariant, CompoundTag, JsonObject> BOUNTY_VARIANT_ADAPTER =
                Adapters.of(BountyVariant::new, false);
        public FloatRoll crateTierIncrease;
        public IntRoll resourceCardsRequired;
        public Map<String, BountyVariant> bountyRolls;

        public Config(FloatRoll crateTierIncrease, IntRoll resourceCardsRequired) {
            this.crateTierIncrease = crateTierIncrease;
            this.resourceCardsRequired = resourceCardsRequired;
            this.bountyRolls = new HashMap<>();
        }

        /**
         * Both base rolls default to the constant 1, giving one crate tier for one resource card.
         */
        public Config() {
            this.crateTierIncrease = FloatRoll.ofConstant(1);
            this.resourceCardsRequired = IntRoll.ofConstant(1);
            this.bountyRolls = new HashMap<>();
        }

        public FloatRoll getCrateTierIncrease(String rollId) {
            return this.getRollVariant(rollId).getCrateTierIncrease(this.crateTierIncrease);
        }

        public IntRoll getResourceCardsRequired(String rollId) {
            return this.getRollVariant(rollId).getResourceCardsRequired(this.resourceCardsRequired);
        }

        @Override
        public Config.BountyVariant getRollVariant(@Nullable String rollId) {
            if (rollId != null && !rollId.isEmpty()) {
                var variant = this.bountyRolls.get(rollId);
                if (variant != null) return variant;
            }

            return BountyVariant.of(this.crateTierIncrease, this.resourceCardsRequired);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            super.writeBits(buffer);
            Adapters.FLOAT_ROLL.writeBits(this.crateTierIncrease, buffer);
            Adapters.INT_ROLL.writeBits(this.resourceCardsRequired, buffer);
            // The count goes first so that readBits knows how many key and variant pairs follow.
            // The pairs come out in HashMap iteration order, which readBits does not depend on
            // because it rebuilds the map.
            Adapters.INT.writeBits(this.bountyRolls.size(), buffer);
            this.bountyRolls.forEach((key, roll) -> {
                Adapters.UTF_8.writeBits(key, buffer);
                BOUNTY_VARIANT_ADAPTER.writeBits(roll, buffer);
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);
            this.crateTierIncrease = Adapters.FLOAT_ROLL.readBits(buffer).orElse(FloatRoll.ofConstant(1));
            this.resourceCardsRequired = Adapters.INT_ROLL.readBits(buffer).orElse(IntRoll.ofConstant(1));
            // Every pair is read even when it is dropped, which keeps the buffer aligned. An empty
            // key or an unreadable variant is skipped rather than stored, and a missing count
            // reads as no variants.
            int rollCount = Adapters.INT.readBits(buffer).orElse(0);
            this.bountyRolls = new HashMap<>();
            for (int i = 0; i < rollCount; i++) {
                String rollKey = Adapters.UTF_8.readBits(buffer).orElse("");
                BountyVariant roll = BOUNTY_VARIANT_ADAPTER.readBits(buffer).orElse(null);
                if (!rollKey.isEmpty() && roll != null)
                    this.bountyRolls.put(rollKey, roll);
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            return super.writeJson().map(json -> {
                Adapters.FLOAT_ROLL.writeJson(this.crateTierIncrease).ifPresent(tag -> json.add("crateTierIncrease", tag));
                Adapters.INT_ROLL.writeJson(this.resourceCardsRequired).ifPresent(tag -> json.add("resourceCardsRequired", tag));

                JsonObject rolls = new JsonObject();
                this.bountyRolls.forEach((key, roll) -> BOUNTY_VARIANT_ADAPTER.writeJson(roll).ifPresent(tag -> rolls.add(key, tag)));
                // The bountyRolls object is left out when no variant produced JSON, and readJson
                // treats its absence as an empty map.
                if (!rolls.entrySet().isEmpty())
                    json.add("bountyRolls", rolls);
                return json;
            });
        }

        @Override
        public void readJson(JsonObject json) {
            super.readJson(json);
            this.crateTierIncrease = Adapters.FLOAT_ROLL.readJson(json.get("crateTierIncrease")).orElse(FloatRoll.ofConstant(1));
            this.resourceCardsRequired = Adapters.INT_ROLL.readJson(json.get("resourceCardsRequired")).orElse(IntRoll.ofConstant(1));

            // The map is reset before the early return, so JSON without a bountyRolls object
            // clears any variants held before.
            this.bountyRolls = new HashMap<>();
            if (!json.has("bountyRolls") || !json.get("bountyRolls").isJsonObject())
                return;

            JsonObject rolls = json.getAsJsonObject("bountyRolls");
            for (String key : rolls.keySet()) {
                // Variants the adapter cannot read are left out of the map.
                BOUNTY_VARIANT_ADAPTER.readJson(rolls.getAsJsonObject(key)).ifPresent(variant -> this.bountyRolls.put(key, variant));
            }
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                Adapters.FLOAT_ROLL.writeNbt(this.crateTierIncrease).ifPresent(tag -> nbt.m_128365_("crateTierIncrease", tag));
                Adapters.INT_ROLL.writeNbt(this.resourceCardsRequired).ifPresent(tag -> nbt.m_128365_("resourceCardsRequired", tag));

                CompoundTag rolls = new CompoundTag();
                this.bountyRolls.forEach((key, roll) -> BOUNTY_VARIANT_ADAPTER.writeNbt(roll).ifPresent(tag -> rolls.m_128365_(key, tag)));
                if (!rolls.m_128456_())
                    nbt.m_128365_("bountyRolls", rolls);

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);
            this.crateTierIncrease = Adapters.FLOAT_ROLL.readNbt(nbt.m_128423_("crateTierIncrease")).orElse(FloatRoll.ofConstant(1));
            this.resourceCardsRequired = Adapters.INT_ROLL.readNbt(nbt.m_128423_("resourceCardsRequired")).orElse(IntRoll.ofConstant(1));

            // As with JSON, the map is cleared first, so NBT without bountyRolls leaves no
            // variants.
            this.bountyRolls = new HashMap<>();
            if (!nbt.m_128441_("bountyRolls"))
                return;

            CompoundTag rolls = nbt.m_128469_("bountyRolls");
            for (String key : rolls.m_128431_()) {
                BOUNTY_VARIANT_ADAPTER.readNbt(rolls.m_128469_(key)).ifPresent(variant -> this.bountyRolls.put(key, variant));
            }
        }

        /**
         * Holds optional overrides, where a null roll means the base roll of Config is used
         * instead. The two getters show this by returning their fallback argument whenever their
         * own field is null.
         */
        public static class BountyVariant extends DeckModifier.Config.RollVariant {
            private FloatRoll crateTierIncrease;
            private IntRoll resourceCardsRequired;

            /**
             * Both overrides start null, so a variant with no data uses the base rolls entirely.
             */
            public BountyVariant() {
                this.crateTierIncrease = null;
                this.resourceCardsRequired = null;
            }

            public static BountyVariant of(FloatRoll crateTierIncrease, IntRoll resourceCardsRequired) {
                BountyVariant config = new BountyVariant();
                config.crateTierIncrease = crateTierIncrease;
                config.resourceCardsRequired = resourceCardsRequired;
                return config;
            }

            public FloatRoll getCrateTierIncrease(FloatRoll fallback) {
                return this.crateTierIncrease != null ? this.crateTierIncrease : fallback;
            }

            public IntRoll getResourceCardsRequired(IntRoll fallback) {
                return this.resourceCardsRequired != null ? this.resourceCardsRequired : fallback;
            }

            @Override
            public void writeBits(BitBuffer buffer) {
                super.writeBits(buffer);
                Adapters.FLOAT_ROLL.writeBits(this.crateTierIncrease, buffer);
                Adapters.INT_ROLL.writeBits(this.resourceCardsRequired, buffer);
            }

            @Override
            public void readBits(BitBuffer buffer) {
                super.readBits(buffer);
                // A roll that cannot be read becomes null, which restores the fallback to the base
                // roll rather than failing.
                this.crateTierIncrease = Adapters.FLOAT_ROLL.readBits(buffer).orElse(null);
                this.resourceCardsRequired = Adapters.INT_ROLL.readBits(buffer).orElse(null);
            }

            @Override
            public Optional<CompoundTag> writeNbt() {
                return super.writeNbt().map(nbt -> {
                    Adapters.FLOAT_ROLL.writeNbt(this.crateTierIncrease).ifPresent(tag -> nbt.m_128365_("crateTierIncrease", tag));
                    Adapters.INT_ROLL.writeNbt(this.resourceCardsRequired).ifPresent(tag -> nbt.m_128365_("resourceCardsRequired", tag));

                    return nbt;
                });
            }

            @Override
            public void readNbt(CompoundTag nbt) {
                super.readNbt(nbt);
                this.crateTierIncrease = Adapters.FLOAT_ROLL.readNbt(nbt.m_128423_("crateTierIncrease")).orElse(null);
                this.resourceCardsRequired = Adapters.INT_ROLL.readNbt(nbt.m_128423_("resourceCardsRequired")).orElse(null);
            }

            @Override
            public Optional<JsonObject> writeJson() {
                return super.writeJson().map(json -> {
                    Adapters.FLOAT_ROLL.writeJson(this.crateTierIncrease).ifPresent(tag -> json.add("crateTierIncrease", tag));
                    Adapters.INT_ROLL.writeJson(this.resourceCardsRequired).ifPresent(tag -> json.add("resourceCardsRequired", tag));

                    return json;
                });
            }

            @Override
            public void readJson(JsonObject json) {
                super.readJson(json);
                this.crateTierIncrease = Adapters.FLOAT_ROLL.readJson(json.get("crateTierIncrease")).orElse(null);
                this.resourceCardsRequired = Adapters.INT_ROLL.readJson(json.get("resourceCardsRequired")).orElse(null);
            }
        }
    }

}
