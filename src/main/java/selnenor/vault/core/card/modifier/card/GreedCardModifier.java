/*
 * Implements a card modifier that gives a bonus to other cards in a deck. A card is picked by its
 * position relative to this card, and optionally by color and group filters held in the nested
 * Config. When the modifier is populated, it rolls one value per tier from the config's multiplier
 * pool and rolls a growth percent if none is set yet. getGreedBonus checks targeting with pointsAt
 * and then asks the greed config for the bonus at the player's highest greed tier. addText and
 * describeBoostedCards use the same two methods to build the tooltip. The instance state
 * (multipliers and growthPercent) and the Config are each written and read in three formats: bit
 * buffer, NBT and JSON.
 */
package selnenor.vault.core.card.modifier.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardNeighborType;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.CardTooltipContext;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.world.roll.FloatRoll;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.init.ModConfigs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

public class GreedCardModifier extends CardModifier<GreedCardModifier.Config> {

    /**
     * One value serves as the color of the tooltip's value text and as the result of
     * getHighlightColor, so the two always match.
     */
    public static final int HIGHLIGHT_COLOR = 0xdaa520;

    /**
     * Prints at most one decimal and drops a trailing zero: 12.5 becomes "12.5" and 3.0 becomes
     * "3".
     */
    private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.#");

    /**
     * Maps a tier to its rolled value. LinkedHashMap keeps insertion order, so the serialized
     * order follows the order of the config pool. onPopulate fills it, readState clears it, and
     * each read method rebuilds it from scratch.
     */
    private final Map<Integer, Float> multipliers = new LinkedHashMap<>();
    // The % growth this card receives per greed tier
    @Nullable
    private Float growthPercent;

    /**
     * Starts with an empty Config: no neighbor types, an empty pool and null filters. The Config's
     * own read methods can then fill it.
     */
    public GreedCardModifier() {
        super(new Config());
    }

    /**
     * Keeps the given Config instance as is, which lets createSharingConfig give several modifiers
     * one shared config.
     */
    public GreedCardModifier(Config config) {
        super(config);
    }

    /**
     * Rolls only when the super call accepts the populate; otherwise nothing changes and false is
     * returned.
     */
    @Override
    public boolean onPopulate() {
        if (!super.onPopulate()) {
            return false;
        }

        // One nano-time seeded random feeds both the multiplier rolls and the growth roll, so
        // repeated populates give different results.
        var random = JavaRandom.ofNanoTime();

        // Each pool entry is sampled once. A tier already present in the map is overwritten, and
        // the map is not cleared first.
        this.getConfig().multiplierPool.forEach((tier, roll) -> {
            this.multipliers.put(tier, roll.get(random));
        });

        // Rolls growth only when it is absent, so a value set earlier through setGrowthPercent or
        // read from saved data survives population.
        if (this.growthPercent == null) {
            this.growthPercent = ModConfigs.GREED.rollGreedCardGrowthPercent(random);
        }

        return true;
    }

    /**
     * Rolls a greed growth % if this card doesn't have one yet
     */
    public boolean rollGrowthIfMissing() {
        // Returning false when a value already exists lets the caller tell whether anything
        // changed.
        if (this.growthPercent != null) {
            return false;
        }
        this.growthPercent = ModConfigs.GREED.rollGreedCardGrowthPercent(JavaRandom.ofNanoTime());
        return true;
    }

    /**
     * Overrides any rolled value. Because onPopulate only fills a null growth, this value is kept
     * through later populates.
     */
    public void setGrowthPercent(float growthPercent) {
        this.growthPercent = growthPercent;
    }

    /**
     * Null until onPopulate, rollGrowthIfMissing, setGrowthPercent or a read method supplies a
     * value.
     */
    @Nullable
    public Float getGrowthPercent() {
        return this.growthPercent;
    }

    @Override
    public boolean isUpgradableWithJuice() {
        return false;
    }

    /**
     * Returns no gear attributes at any tier; this modifier's effect comes only through
     * getGreedBonus.
     */
    @Override
    public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int tier) {
        return Collections.emptyList();
    }

    @Override
    public int getHighlightColor() {
        return HIGHLIGHT_COLOR;
    }

    /**
     * The new modifier shares this Config but copies neither multipliers nor growthPercent, so its
     * growth starts as null.
     */
    @Override
    public GreedCardModifier createSharingConfig() {
        return new GreedCardModifier(this.getConfig());
    }

    /**
     * Sorting makes the identity independent of set order. For example, neighbor types {B, A}, a
     * null color filter and groups {x} give "A,B||x". A null filter and an empty filter both give
     * an empty segment.
     */
    @Override
    public String getIdentity() {
        Config config = this.getConfig();
        return sortedNames(config.targetNeighborTypes) + "|" + sortedNames(config.targetColorFilter) + "|" +
                sortedNames(config.targetGroupFilter);
    }

    /**
     * Null gives an empty string. Otherwise the values' toString results are sorted and joined
     * with commas.
     */
    private static String sortedNames(@Nullable Collection<?> values) {
        if (values == null) return "";
        return values.stream().map(Object::toString).sorted().collect(Collectors.joining(","));
    }

    /**
     * Only growthPercent goes into the state tag, and only when the modifier is populated and the
     * value is set. The multipliers are not part of this state.
     */
    @Override
    public CompoundTag writeState() {
        CompoundTag stateTag = super.writeState();

        if (this.isPopulated() && this.growthPercent != null) {
            stateTag.m_128350_("growthPercent", this.growthPercent);
        }

        return stateTag;
    }

    /**
     * Multipliers are always cleared here because writeState never stores them. Growth is loaded
     * only when the modifier is populated and the key check passes; in every other case it is
     * reset to null.
     */
    @Override
    public void readState(CompoundTag stateTag) {
        super.readState(stateTag);
        this.multipliers.clear();

        this.growthPercent = this.isPopulated() && stateTag.m_128441_("growthPercent")
                ? stateTag.m_128457_("growthPercent")
                : null;
    }

    /**
     * Returns the bonus fraction this greed card gives the target card at targetPos in the deck
     */
    public float getGreedBonus(CardPos selfPos, CardPos targetPos, Card targetCard, CardDeck deck, int highestGreedTier) {
        // A card that this modifier does not point at gets no bonus, whatever the tier.
        if (!this.pointsAt(selfPos, targetPos, targetCard, deck)) {
            return 0.0F;
        }
        // Without a rolled growth, the midpoint of the configured range is used. For example, a
        // min of 2 and a max of 6 give 4.
        float growth = this.growthPercent != null
                ? this.growthPercent
                : (ModConfigs.GREED.getGreedCardGrowthPercentMin() + ModConfigs.GREED.getGreedCardGrowthPercentMax()) / 2.0F;
        // The greed config turns growth and tier into a fraction. The shift tooltip labels this as
        // growth% x (greed tier + 1).
        return ModConfigs.GREED.getGreedCardBonus(growth, highestGreedTier);
    }

    /**
     * Returns whether this greed card is pointed at the target card.
     */
    public boolean pointsAt(CardPos selfPos, CardPos targetPos, Card targetCard, CardDeck deck) {
        // Runs three checks in order: position, color, group. Position must always match. Each
        // filter applies only when it is non-null and non-empty.
        Config config = this.getConfig();

        boolean positionMatch = false;
        // Passes when any configured neighbor type lists targetPos among its positions from
        // selfPos. An empty set of neighbor types means nothing ever matches.
        for (CardNeighborType neighborType : config.targetNeighborTypes) {
            if (neighborType.get(selfPos, deck).contains(targetPos)) {
                positionMatch = true;
                break;
            }
        }
        if (!positionMatch) {
            return false;
        }

        // A null or empty color filter places no color restriction on the target.
        if (config.targetColorFilter != null && !config.targetColorFilter.isEmpty()) {
            boolean colorMatch = false;
            // Passes as soon as any color of any entry on the target card is in the filter; the
            // inner break and the outer break stop both loops.
            for (CardEntry entry : targetCard.getEntries()) {
                for (CardEntry.Color color : entry.getColors()) {
                    if (config.targetColorFilter.contains(color)) {
                        colorMatch = true;
                        break;
                    }
                }
                if (colorMatch) {
                    break;
                }
            }
            if (!colorMatch) {
                return false;
            }
        }

        // Groups are checked the same way as colors. Both filters must pass, while inside one
        // filter a single match is enough.
        if (config.targetGroupFilter != null && !config.targetGroupFilter.isEmpty()) {
            boolean groupMatch = false;
            for (CardEntry entry : targetCard.getEntries()) {
                for (String group : entry.getGroups()) {
                    if (config.targetGroupFilter.contains(group)) {
                        groupMatch = true;
                        break;
                    }
                }
                if (groupMatch) {
                    break;
                }
            }
            if (!groupMatch) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, float time, int tier) {
        // The tier comes from client-side greed data, so the shown numbers follow the local
        // player's tier and not the tier argument.
        int highestGreedTier = ClientGreedTreeData.getGreedTier();
        float minPercent = ModConfigs.GREED.getGreedCardGrowthPercentMin();
        float maxPercent = ModConfigs.GREED.getGreedCardGrowthPercentMax();
        // For example, a min of 2 and a max of 6 give "2-6%"; this text is reused on the growth
        // line.
        String rangeText = PERCENT_FORMAT.format(minPercent) + "-" + PERCENT_FORMAT.format(maxPercent) + "%";
        Config config = this.getConfig();

        // bonus value, or the possible range if no growth is rolled yet
        String valueText = (this.growthPercent != null)
                ? formatBonusPercent(this.growthPercent, highestGreedTier)
                : formatBonusPercent(minPercent, highestGreedTier) + "-" + formatBonusPercent(maxPercent, highestGreedTier);
        // For example, a growth of 5 whose bonus works out to 0.15 shows as "+15%" in the
        // highlight color.
        MutableComponent valueComponent = new TextComponent("+" + valueText + "%")
                .m_6270_(Style.f_131099_.m_178520_(HIGHLIGHT_COLOR));

        // to <target desc>
        valueComponent.m_7220_(new TextComponent(" to ").m_130940_(ChatFormatting.GRAY));

        // Holds at most two parts: the joined colors, then the joined groups.
        List<Component> targetComponents = new ArrayList<>();
        // colors
        if (config.targetColorFilter != null && !config.targetColorFilter.isEmpty()) {
            // The reduce joins colors with gray slashes, so Red and Blue become "Red/Blue". A
            // single color is added without a slash.
            config.targetColorFilter.stream()
                    .map(CardEntry.Color::getColoredText)
                    .reduce((c1, c2) -> new TextComponent("")
                            .m_7220_(c1)
                            .m_7220_(new TextComponent("/").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(c2))
                    .ifPresent(targetComponents::add);
        }
        // groups
        if (config.targetGroupFilter != null && !config.targetGroupFilter.isEmpty()) {
            // Group names are shown white and joined with slashes in the same way as the colors.
            config.targetGroupFilter.stream()
                    .map(name -> new TextComponent(name).m_130940_(ChatFormatting.WHITE))
                    .reduce((c1, c2) -> new TextComponent("")
                            .m_7220_(c1)
                            .m_7220_(new TextComponent("/").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(c2))
                    .ifPresent(targetComponents::add);
        }

        // Puts a gray space only between parts, never after the last one.
        for (int i = 0; i < targetComponents.size(); ++i) {
            valueComponent.m_7220_(targetComponents.get(i));
            if (i < targetComponents.size() - 1) {
                valueComponent.m_7220_(new TextComponent(" ").m_130940_(ChatFormatting.GRAY));
            }
        }
        // With no filters the line reads "to Cards". With filters the word follows the target
        // text, as in "+15% to Red/Blue Cards".
        if (targetComponents.isEmpty()) {
            valueComponent.m_7220_(new TextComponent("Cards").m_130940_(ChatFormatting.WHITE));
        } else {
            valueComponent.m_7220_(new TextComponent(" Cards").m_130940_(ChatFormatting.GRAY));
        }

        // neighbor types
        if (!config.targetNeighborTypes.isEmpty()) {
            valueComponent.m_7220_(new TextComponent(" ").m_130940_(ChatFormatting.GRAY));
            config.targetNeighborTypes.stream()
                    .map(neighborType -> neighborType.getText().m_130940_(ChatFormatting.WHITE))
                    .reduce((c1, c2) -> new TextComponent("")
                            .m_7220_(c1)
                            .m_7220_(new TextComponent("/").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(c2))
                    .ifPresent(valueComponent::m_7220_);
        }

        // main tooltip line
        tooltip.add(valueComponent);

        // growth line
        String growthValueText = (this.growthPercent != null) ? PERCENT_FORMAT.format(this.growthPercent) + "%" : rangeText;
        tooltip.add(new TextComponent("Grows by " + growthValueText + " with every greed tier you reach (" + rangeText + ")")
                .m_130940_(ChatFormatting.GRAY));

        // extra detail, show on shift
        if (!Screen.m_96638_()) {
            return;
        }

        // The formula line needs a concrete growth value, so it is left out while growth is still
        // unrolled.
        if (this.growthPercent != null) {
            tooltip.add(new TextComponent(PERCENT_FORMAT.format(this.growthPercent) + "% x (greed tier " + highestGreedTier + " + 1) = " + valueText + "%")
                    .m_130940_(ChatFormatting.GRAY));
        }

        // The boosted-cards line appears only when a tooltip context for a deck position is
        // present.
        CardTooltipContext.get().ifPresent(ctx -> tooltip.add(describeBoostedCards(ctx, highestGreedTier)));
    }

    // lists which cards this greed card is currently boosting via pointsAt
    private Component describeBoostedCards(CardTooltipContext ctx, int highestGreedTier) {
        List<Component> boosted = new ArrayList<>();
        // Skips empty slots and this card's own position. Every other card is tested with the same
        // getGreedBonus the game logic uses.
        ctx.getDeck().getCards().forEach((pos, card) -> {
            if (card == null || pos.equals(ctx.getPosition())) {
                return;
            }
            // A card pointed at whose bonus comes out zero or negative is not listed.
            if (this.getGreedBonus(ctx.getPosition(), pos, card, ctx.getDeck(), highestGreedTier) <= 0.0F) {
                return;
            }
            Component name = card.getFirstName();
            // Falls back to a generic label when the card has no first name.
            boosted.add(name != null ? name : new TextComponent("a card"));
        });

        if (boosted.isEmpty()) {
            return new TextComponent("Boosting nothing right now").m_130940_(ChatFormatting.DARK_GRAY);
        }

        // Builds a list such as "Boosting: A, B", with gray separators and white names.
        MutableComponent nextComponent = new TextComponent("Boosting: ").m_130940_(ChatFormatting.GRAY);
        for (int i = 0; i < boosted.size(); i++) {
            if (i > 0) {
                nextComponent.m_7220_(new TextComponent(", ").m_130940_(ChatFormatting.GRAY));
            }
            nextComponent.m_7220_(boosted.get(i).m_6881_().m_130940_(ChatFormatting.WHITE));
        }
        return nextComponent;
    }

    /**
     * Turns the bonus fraction into a percent string; for example, 0.15 becomes "15".
     */
    private static String formatBonusPercent(float growthPercent, int highestGreedTier) {
        return PERCENT_FORMAT.format(ModConfigs.GREED.getGreedCardBonus(growthPercent, highestGreedTier) * 100.0F);
    }

    @Override
    public boolean voidConfigIfPopulated() {
        return false;
    }

    /**
     * After the super data, and only when populated, the layout is: the multiplier count, then
     * tier/value pairs, then a presence flag, then the growth float only if the flag is set.
     * readBits must read the same fields in the same order.
     */
    @Override
    public void writeBits(BitBuffer buffer) {
        super.writeBits(buffer);

        if (!this.isPopulated()) {
            return;
        }
        Adapters.INT_SEGMENTED_3.writeBits(this.multipliers.size(), buffer);
        this.multipliers.forEach((tier, multiplier) -> {
            Adapters.INT_SEGMENTED_3.writeBits(tier, buffer);
            Adapters.FLOAT.writeBits(multiplier, buffer);
        });

        Adapters.BOOLEAN.writeBits(this.growthPercent != null, buffer);
        if (this.growthPercent != null) {
            Adapters.FLOAT.writeBits(this.growthPercent, buffer);
        }
    }

    @Override
    public void readBits(BitBuffer buffer) {
        // Whether more fields follow depends on the populated flag that the super call restores,
        // so this check must come after it.
        super.readBits(buffer);

        if (!this.isPopulated()) {
            return;
        }
        this.multipliers.clear();

        // Each value must be present; a missing one throws instead of leaving a partial map.
        int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
        for (int i = 0; i < size; i++) {
            Integer tier = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            Float multiplier = Adapters.FLOAT.readBits(buffer).orElseThrow();
            this.multipliers.put(tier, multiplier);
        }

        this.growthPercent = Adapters.BOOLEAN.readBits(buffer).orElseThrow()
                ? Adapters.FLOAT.readBits(buffer).orElseThrow() : null;
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Adds state only to an NBT tag the super call produced and only when populated.
        // Multipliers are stored as a list of {tier, value} tags, and a null growth is simply left
        // out.
        return super.writeNbt().map(nbt -> {
            if (!this.isPopulated()) {
                return nbt;
            }

            ListTag multiplierList = new ListTag();
            this.multipliers.forEach((tier, multiplier) -> {
                CompoundTag multiplierTag = new CompoundTag();
                Adapters.INT.writeNbt(tier).ifPresent(tag -> multiplierTag.m_128365_("tier", tag));
                Adapters.FLOAT.writeNbt(multiplier).ifPresent(tag -> multiplierTag.m_128365_("value", tag));
                multiplierList.add(multiplierTag);
            });
            nbt.m_128365_("multipliers", multiplierList);

            if (this.growthPercent != null) {
                Adapters.FLOAT.writeNbt(this.growthPercent)
                        .ifPresent(tag -> nbt.m_128365_("growthPercent", tag));
            }

            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // Returns early before clearing, so an unpopulated modifier keeps its current multipliers.
        if (!this.isPopulated()) {
            return;
        }
        this.multipliers.clear();

        ListTag multiplierList = nbt.m_128437_("multipliers", 10);
        for (int i = 0; i < multiplierList.size(); i++) {
            CompoundTag multiplierTag = multiplierList.m_128728_(i);
            // A tier or value entry the adapter cannot read throws, so one bad entry fails the
            // whole read.
            int tier = Adapters.INT.readNbt(multiplierTag.m_128423_("tier")).orElseThrow();
            float value = Adapters.FLOAT.readNbt(multiplierTag.m_128423_("value")).orElseThrow();
            this.multipliers.put(tier, value);
        }

        // If the adapter gives nothing for the growth key, growth becomes null and the tooltip
        // falls back to the range.
        this.growthPercent = Adapters.FLOAT.readNbt(nbt.m_128423_("growthPercent")).orElse(null);
    }

    @Override
    public Optional<JsonObject> writeJson() {
        // Uses the same keys and layout as writeNbt: a "multipliers" array of {tier, value}
        // objects and an optional "growthPercent".
        return super.writeJson().map(obj -> {
            if (!this.isPopulated()) {
                return obj;
            }

            JsonArray array = new JsonArray();
            this.multipliers.forEach((tier, multiplier) -> {
                JsonObject multiplierTag = new JsonObject();
                Adapters.INT.writeJson(tier).ifPresent(tag -> multiplierTag.add("tier", tag));
                Adapters.FLOAT.writeJson(multiplier).ifPresent(tag -> multiplierTag.add("value", tag));
                array.add(multiplierTag);
            });
            obj.add("multipliers", array);

            if (this.growthPercent != null) {
                Adapters.FLOAT.writeJson(this.growthPercent)
                        .ifPresent(tag -> obj.add("growthPercent", tag));
            }

            return obj;
        });
    }

    @Override
    public void readJson(JsonObject obj) {
        super.readJson(obj);

        if (!this.isPopulated()) {
            return;
        }
        this.multipliers.clear();

        // A missing or non-array "multipliers" value is treated as empty and leaves the map
        // cleared.
        JsonArray array = obj.get("multipliers") instanceof JsonArray a ? a : new JsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject multiplierTag = array.get(i).getAsJsonObject();
            int tier = Adapters.INT.readJson(multiplierTag.get("tier")).orElseThrow();
            float value = Adapters.FLOAT.readJson(multiplierTag.get("value")).orElseThrow();
            this.multipliers.put(tier, value);
        }

        // An absent or unreadable growth becomes null, matching the NBT path.
        this.growthPercent = Adapters.FLOAT.readJson(obj.get("growthPercent")).orElse(null);
    }

    /**
     * Holds the targeting rules and the multiplier pool. In all three formats a null filter stays
     * distinct from an empty one, through a flag in bits and through key presence in NBT and JSON.
     */
    public static class Config extends CardModifier.Config {

        /**
         * Both enum adapters use NAME mode, so constants are encoded by name in bits, NBT and
         * JSON.
         */
        private static final EnumAdapter<CardNeighborType> NEIGHBOR_TYPE_ADAPTER = Adapters.ofEnum(CardNeighborType.class, EnumAdapter.Mode.NAME);
        private static final EnumAdapter<CardEntry.Color> COLOR_ADAPTER = Adapters.ofEnum(CardEntry.Color.class, EnumAdapter.Mode.NAME);

        /**
         * pointsAt iterates this set. If it is empty, no card is ever targeted.
         */
        Set<CardNeighborType> targetNeighborTypes = new LinkedHashSet<>();
        /**
         * Null and empty mean the same thing to pointsAt, but serialization keeps the difference.
         */
        @Nullable
        Set<CardEntry.Color> targetColorFilter;
        @Nullable
        Set<String> targetGroupFilter;
        /**
         * Maps a tier to a roll range; onPopulate samples each entry into the modifier's
         * multipliers.
         */
        Map<Integer, FloatRoll> multiplierPool = new LinkedHashMap<>();

        public Set<CardNeighborType> getTargetNeighborTypes() {
            // Returns a read-only view, so callers cannot change the targeting.
            return Collections.unmodifiableSet(this.targetNeighborTypes);
        }

        public Set<CardEntry.Color> getTargetColorFilter() {
            // A null filter is returned as an empty set, so callers never receive null.
            return this.targetColorFilter == null ? Set.of() : Collections.unmodifiableSet(this.targetColorFilter);
        }

        @Override
        public void writeBits(BitBuffer buffer) {
            // The field order written here (neighbors, color flag and set, group flag and set,
            // pool) is the order readBits expects.
            super.writeBits(buffer);

            Adapters.INT_SEGMENTED_3.writeBits(this.targetNeighborTypes.size(), buffer);
            for (CardNeighborType neighborType : this.targetNeighborTypes) {
                NEIGHBOR_TYPE_ADAPTER.writeBits(neighborType, buffer);
            }

            // The flag records whether the set is null; an empty but non-null set still writes a
            // count of zero.
            Adapters.BOOLEAN.writeBits(this.targetColorFilter != null, buffer);
            if (this.targetColorFilter != null) {
                Adapters.INT_SEGMENTED_3.writeBits(this.targetColorFilter.size(), buffer);
                for (CardEntry.Color color : this.targetColorFilter) {
                    COLOR_ADAPTER.writeBits(color, buffer);
                }
            }

            Adapters.BOOLEAN.writeBits(this.targetGroupFilter != null, buffer);
            if (this.targetGroupFilter != null) {
                Adapters.INT_SEGMENTED_3.writeBits(this.targetGroupFilter.size(), buffer);
                for (String group : this.targetGroupFilter) {
                    Adapters.UTF_8.writeBits(group, buffer);
                }
            }

            Adapters.INT_SEGMENTED_3.writeBits(this.multiplierPool.size(), buffer);
            this.multiplierPool.forEach((tier, roll) -> {
                Adapters.INT_SEGMENTED_3.writeBits(tier, buffer);
                Adapters.FLOAT_ROLL.writeBits(roll, buffer);
            });
        }

        @Override
        public void readBits(BitBuffer buffer) {
            super.readBits(buffer);

            // The set is cleared before reading so that the result holds only the decoded entries.
            this.targetNeighborTypes.clear();
            int neighborCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int i = 0; i < neighborCount; i++) {
                this.targetNeighborTypes.add(NEIGHBOR_TYPE_ADAPTER.readBits(buffer).orElseThrow());
            }

            // Each filter is rebuilt as a new set or set to null according to its flag, which
            // restores exactly what writeBits saw.
            if (Adapters.BOOLEAN.readBits(buffer).orElseThrow()) {
                this.targetColorFilter = new LinkedHashSet<>();
                int colorCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
                for (int i = 0; i < colorCount; i++) {
                    this.targetColorFilter.add(COLOR_ADAPTER.readBits(buffer).orElseThrow());
                }
            } else {
                this.targetColorFilter = null;
            }

            if (Adapters.BOOLEAN.readBits(buffer).orElseThrow()) {
                this.targetGroupFilter = new LinkedHashSet<>();
                int groupCount = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
                for (int i = 0; i < groupCount; i++) {
                    this.targetGroupFilter.add(Adapters.UTF_8.readBits(buffer).orElseThrow());
                }
            } else {
                this.targetGroupFilter = null;
            }

            // The pool is replaced entirely. An entry that fails to decode throws instead of being
            // skipped.
            this.multiplierPool.clear();

            int size = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
            for (int i = 0; i < size; i++) {
                Integer tier = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
                FloatRoll value = Adapters.FLOAT_ROLL.readBits(buffer).orElseThrow();
                this.multiplierPool.put(tier, value);
            }
        }

        @Override
        public Optional<CompoundTag> writeNbt() {
            return super.writeNbt().map(nbt -> {
                // Neighbor types are always written, even when empty, while each filter is written
                // only when it is non-null.
                ListTag neighborList = new ListTag();
                for (CardNeighborType neighborType : this.targetNeighborTypes) {
                    NEIGHBOR_TYPE_ADAPTER.writeNbt(neighborType).ifPresent(neighborList::add);
                }
                nbt.m_128365_("targetNeighborTypes", neighborList);

                if (this.targetColorFilter != null) {
                    ListTag colorList = new ListTag();
                    for (CardEntry.Color color : this.targetColorFilter) {
                        COLOR_ADAPTER.writeNbt(color).ifPresent(colorList::add);
                    }
                    nbt.m_128365_("targetColorFilter", colorList);
                }

                if (this.targetGroupFilter != null) {
                    ListTag groupList = new ListTag();
                    for (String group : this.targetGroupFilter) {
                        Adapters.UTF_8.writeNbt(group).ifPresent(groupList::add);
                    }
                    nbt.m_128365_("targetGroupFilter", groupList);
                }

                ListTag multiplierPoolList = new ListTag();
                this.multiplierPool.forEach((tier, roll) -> {
                    CompoundTag multiplierTag = new CompoundTag();
                    Adapters.INT.writeNbt(tier).ifPresent(tag -> multiplierTag.m_128365_("tier", tag));
                    Adapters.FLOAT_ROLL.writeNbt(roll).ifPresent(tag -> multiplierTag.m_128365_("roll", tag));
                    multiplierPoolList.add(multiplierTag);
                });
                nbt.m_128365_("multiplierPool", multiplierPoolList);

                return nbt;
            });
        }

        @Override
        public void readNbt(CompoundTag nbt) {
            super.readNbt(nbt);

            this.targetNeighborTypes.clear();
            // Entries the adapter cannot read are skipped without error, unlike pool entries,
            // which throw.
            ListTag neighborList = nbt.m_128437_("targetNeighborTypes", 8);
            for (int i = 0; i < neighborList.size(); i++) {
                NEIGHBOR_TYPE_ADAPTER.readNbt(neighborList.get(i)).ifPresent(this.targetNeighborTypes::add);
            }

            // The presence of the key decides between a new set and null, which mirrors the
            // omission in writeNbt.
            if (nbt.m_128441_("targetColorFilter")) {
                this.targetColorFilter = new LinkedHashSet<>();
                ListTag colorList = nbt.m_128437_("targetColorFilter", 8);
                for (int i = 0; i < colorList.size(); i++) {
                    COLOR_ADAPTER.readNbt(colorList.get(i)).ifPresent(this.targetColorFilter::add);
                }
            } else {
                this.targetColorFilter = null;
            }

            if (nbt.m_128441_("targetGroupFilter")) {
                this.targetGroupFilter = new LinkedHashSet<>();
                ListTag groupList = nbt.m_128437_("targetGroupFilter", 8);
                for (int i = 0; i < groupList.size(); i++) {
                    Adapters.UTF_8.readNbt(groupList.get(i)).ifPresent(this.targetGroupFilter::add);
                }
            } else {
                this.targetGroupFilter = null;
            }

            this.multiplierPool.clear();
            // Each pool tag needs both "tier" and "roll"; a missing one throws.
            ListTag multiplierPoolList = nbt.m_128437_("multiplierPool", 10);
            for (int i = 0; i < multiplierPoolList.size(); i++) {
                CompoundTag multiplierTag = multiplierPoolList.m_128728_(i);
                int tier = Adapters.INT.readNbt(multiplierTag.m_128423_("tier")).orElseThrow();
                FloatRoll roll = Adapters.FLOAT_ROLL.readNbt(multiplierTag.m_128423_("roll")).orElseThrow();
                this.multiplierPool.put(tier, roll);
            }
        }

        @Override
        public Optional<JsonObject> writeJson() {
            // Uses the same keys as the NBT form. Group names are added as plain JSON strings
            // instead of going through the UTF-8 adapter.
            return super.writeJson().map(obj -> {
                JsonArray neighborList = new JsonArray();
                for (CardNeighborType neighborType : this.targetNeighborTypes) {
                    NEIGHBOR_TYPE_ADAPTER.writeJson(neighborType).ifPresent(neighborList::add);
                }
                obj.add("targetNeighborTypes", neighborList);

                if (this.targetColorFilter != null) {
                    JsonArray colorList = new JsonArray();
                    for (CardEntry.Color color : this.targetColorFilter) {
                        COLOR_ADAPTER.writeJson(color).ifPresent(colorList::add);
                    }
                    obj.add("targetColorFilter", colorList);
                }

                if (this.targetGroupFilter != null) {
                    JsonArray groupList = new JsonArray();
                    for (String group : this.targetGroupFilter) {
                        groupList.add(group);
                    }
                    obj.add("targetGroupFilter", groupList);
                }

                JsonArray multiplierPoolList = new JsonArray();
                this.multiplierPool.forEach((tier, roll) -> {
                    JsonObject multiplierTag = new JsonObject();
                    Adapters.INT.writeJson(tier).ifPresent(tag -> multiplierTag.add("tier", tag));
                    Adapters.FLOAT_ROLL.writeJson(roll).ifPresent(tag -> multiplierTag.add("roll", tag));
                    multiplierPoolList.add(multiplierTag);
                });
                obj.add("multiplierPool", multiplierPoolList);

                return obj;
            });
        }

        @Override
        public void readJson(JsonObject obj) {
            super.readJson(obj);

            this.targetNeighborTypes.clear();
            // A missing or non-array value leaves the neighbor set empty, so the modifier targets
            // nothing.
            if (obj.get("targetNeighborTypes") instanceof JsonArray neighborList) {
                for (int i = 0; i < neighborList.size(); i++) {
                    NEIGHBOR_TYPE_ADAPTER.readJson(neighborList.get(i)).ifPresent(this.targetNeighborTypes::add);
                }
            }

            // The key's presence decides between a new set and null, just as in readNbt.
            if (obj.has("targetColorFilter")) {
                this.targetColorFilter = new LinkedHashSet<>();
                JsonArray colorList = obj.getAsJsonArray("targetColorFilter");
                for (int i = 0; i < colorList.size(); i++) {
                    COLOR_ADAPTER.readJson(colorList.get(i)).ifPresent(this.targetColorFilter::add);
                }
            } else {
                this.targetColorFilter = null;
            }

            if (obj.has("targetGroupFilter")) {
                this.targetGroupFilter = new LinkedHashSet<>();
                JsonArray groupList = obj.getAsJsonArray("targetGroupFilter");
                for (int i = 0; i < groupList.size(); i++) {
                    Adapters.UTF_8.readJson(groupList.get(i)).ifPresent(this.targetGroupFilter::add);
                }
            } else {
                this.targetGroupFilter = null;
            }

            this.multiplierPool.clear();
            // A missing or non-array "multiplierPool" gives an empty pool, so onPopulate would
            // roll no multipliers.
            JsonArray multiplierPoolList = obj.get("multiplierPool") instanceof JsonArray a ? a : new JsonArray();
            for (int i = 0; i < multiplierPoolList.size(); i++) {
                JsonObject multiplierTag = multiplierPoolList.get(i).getAsJsonObject();
                int tier = Adapters.INT.readJson(multiplierTag.get("tier")).orElseThrow();
                FloatRoll roll = Adapters.FLOAT_ROLL.readJson(multiplierTag.get("roll")).orElseThrow();
                this.multiplierPool.put(tier, roll);
            }
        }
    }
}
