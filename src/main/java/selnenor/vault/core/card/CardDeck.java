package selnenor.vault.core.card;

import com.google.gson.JsonObject;

import selnenor.vault.core.card.deck.DeckCore;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.card.modifier.card.GreedCardModifier;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.card.modifier.deck.ISlotModifier;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.TooltipFlag;

import org.jetbrains.annotations.Nullable;

/**
 * A deck of cards: its slots (laid out by its shape), the card in each slot, its core, and the
 * deck modifiers socketed into it (up to socketCount). A card's stats in the deck are its entries'
 * stats, counted by their scalers, times the deck's factor for it (the modifiers, getModifierValue)
 * and the greed boosts other cards give it (getGreedMultiplier).
 */
public class CardDeck implements ISerializable<CompoundTag, JsonObject> {
    private UUID uuid = UUID.randomUUID();
    @Nullable
    private String shape;
    private final Set<CardPos> slots = new LinkedHashSet<>();
    private final Map<CardPos, Card> cards = new LinkedHashMap<>();
    @Nullable
    private DeckCore core;
    private final List<DeckModifier<?>> modifiers = new ArrayList<>();
    private final List<DeckModifier<?>> legacyCores = new ArrayList<>();
    private int socketCount;
    private int mysteryRow = -1;

    public CardDeck() {
    }

    /**
     * A deck of the shape with every slot empty.
     */
    public static CardDeck empty(DeckShape shape) {
        CardDeck deck = new CardDeck();
        deck.reslot(shape);
        return deck;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * The id of the deck's shape, or null for a deck from before shapes.
     */
    @Nullable
    public String getShape() {
        return this.shape;
    }

    public boolean isShaped() {
        return this.shape != null && DeckShape.of(this.shape).isPresent();
    }

    public Set<CardPos> getSlots() {
        return this.slots;
    }

    /**
     * Lays the deck onto the shape's slots, emptied.
     */
    public void reslot(DeckShape shape) {
        this.shape = shape.id();
        this.slots.clear();
        this.cards.clear();

        for (CardPos pos : shape.slots()) {
            this.slots.add(pos);
            this.cards.put(pos, null);
        }
    }

    /**
     * Every slot with its card, null for an empty slot.
     */
    public Map<CardPos, Card> getCards() {
        return this.cards;
    }

    public Optional<Card> getCard(CardPos pos) {
        return Optional.ofNullable(this.cards.get(pos));
    }

    /**
     * Puts the card in the slot; null empties it. Positions that are no slot of the deck are
     * ignored.
     */
    public void setCard(CardPos pos, @Nullable Card card) {
        if (this.slots.contains(pos)) {
            this.cards.put(pos, card);
        }
    }

    /**
     * A copy of the deck with the given slots changed.
     */
    public CardDeck withCards(Map<CardPos, Card> changes) {
        CardDeck copy = this.copy();
        changes.forEach(copy::setCard);
        return copy;
    }

    /**
     * The deck's text: its card count, its shape's perk, then each card's name and effect lines in
     * slot order. minIndex, flag and time are handed to the cards' own text.
     */
    public void addText(List<Component> tooltip, int minIndex, TooltipFlag flag, long time) {
        tooltip.add(new TextComponent("Cards: " + DeckRows.cardCount(this)).m_130940_(ChatFormatting.GRAY));
        DeckRows.shapeOf(this).flatMap(DeckShape::deckPerk).ifPresent(perk ->
                tooltip.add(new TextComponent(perk.text(perk.strength(this))).m_130940_(ChatFormatting.GOLD)));

        for (CardPos pos : this.slots) {
            this.getCard(pos).ifPresent(card -> {
                tooltip.add(card.getFirstName());
                card.addEffectText(tooltip, minIndex, flag, time);
            });
        }
    }

    public CardDeck copy() {
        CardDeck copy = new CardDeck();
        copy.readNbt(this.writeNbt().orElseThrow());
        return copy;
    }

    @Nullable
    public DeckCore getCore() {
        return this.core;
    }

    public void setCore(@Nullable DeckCore core) {
        this.core = core;
    }

    public List<DeckModifier<?>> getModifiers() {
        return this.modifiers;
    }

    public void addModifier(DeckModifier<?> modifier) {
        this.modifiers.add(modifier);
    }

    /** Adds the modifier, rolling it first if it has not been rolled yet. */
    public void addModifier(DeckModifier<?> modifier, selnenor.vault.core.random.RandomSource random) {
        modifier.onPopulate(random);
        this.addModifier(modifier);
    }

    public void clearModifiers() {
        this.modifiers.clear();
    }

    public int getSocketCount() {
        return this.socketCount;
    }

    public void setSocketCount(int socketCount) {
        this.socketCount = socketCount;
    }

    /**
     * The cores of a deck from before deck cores, kept to be handed back as core items.
     */
    public List<DeckModifier<?>> getLegacyCores() {
        return this.legacyCores;
    }

    /**
     * The row the mystery perk boosts in the current vault, -1 for none.
     */
    public int getMysteryRow() {
        return this.mysteryRow;
    }

    /**
     * The deck modifiers' factor for the card in the slot: slot modifiers multiply, the others add
     * their share, so x1.5 and +20% and +10% give 1.5 * 1.3.
     */
    public float getModifierValue(Card card, CardPos pos) {
        float multiplied = 1.0F;
        float added = 1.0F;

        for (DeckModifier<?> modifier : this.modifiers) {
            float factor = modifier.getModifierValue(card, pos, this);

            if (modifier instanceof ISlotModifier) {
                multiplied *= factor;
            } else {
                added += factor - 1.0F;
            }
        }

        return multiplied * added;
    }

    /**
     * 1 plus the boosts the greed cards of the deck give the card in the slot.
     */
    public float getGreedMultiplier(CardPos pos, Card card, int highestGreedTier) {
        float bonus = 0.0F;

        for (Map.Entry<CardPos, Card> other : this.cards.entrySet()) {
            if (other.getValue() == null) {
                continue;
            }

            for (CardEntry entry : other.getValue().getEntries()) {
                if (entry.getModifier() instanceof GreedCardModifier greed) {
                    bonus += greed.getGreedBonus(other.getKey(), pos, card, this, highestGreedTier);
                }
            }
        }

        return 1.0F + bonus;
    }

    /**
     * What each card gives the deck: its entries' stats counted by their scalers and scaled by the
     * deck's factors for it.
     */
    public List<StatShare> getStatShares(int greedTier) {
        List<StatShare> shares = new ArrayList<>();

        this.cards.forEach((pos, card) -> {
            if (card == null) {
                return;
            }

            float cores = this.getModifierValue(card, pos);
            float greed = this.getGreedMultiplier(pos, card, greedTier);
            int counted = 0;
            List<VaultGearAttributeInstance<?>> instances = new ArrayList<>();

            for (CardEntry entry : card.getEntries()) {
                CardEntry.SnapshotShare share = entry.getSnapshotShare(card.getTier(), pos, this);
                counted = Math.max(counted, share.counted());
                instances.addAll(share.instances());
            }

            shares.add(new StatShare(pos, card, CardStatValues.scaleAll(instances, cores * greed), counted, cores, greed));
        });

        return shares;
    }

    /**
     * All the stats the deck gives, merged per attribute.
     */
    public List<VaultGearAttributeInstance<?>> getSnapshotAttributes(int greedTier) {
        List<VaultGearAttributeInstance<?>> instances = new ArrayList<>();
        this.getStatShares(greedTier).forEach(share -> instances.addAll(share.instances()));
        return CardStatValues.merge(instances);
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.UUID.writeNbt(this.uuid).ifPresent(tag -> nbt.m_128365_("uuid", tag));

        if (this.shape != null) {
            nbt.m_128359_("shape", this.shape);
        }

        ListTag slots = new ListTag();
        this.slots.forEach(pos -> {
            CompoundTag slot = new CompoundTag();
            CardPos.ADAPTER.writeNbt(pos).ifPresent(tag -> slot.m_128365_("pos", tag));
            Card card = this.cards.get(pos);

            if (card != null) {
                card.writeNbt().ifPresent(tag -> slot.m_128365_("card", tag));
            }

            slots.add(slot);
        });
        nbt.m_128365_("slots", slots);

        if (this.core != null) {
            nbt.m_128365_("core", this.core.writeNbt());
        }

        ListTag modifiers = new ListTag();
        this.modifiers.forEach(modifier -> DeckModifier.ADAPTER.writeNbt(modifier).ifPresent(modifiers::add));
        nbt.m_128365_("modifiers", modifiers);
        ListTag legacyCores = new ListTag();
        this.legacyCores.forEach(modifier -> DeckModifier.ADAPTER.writeNbt(modifier).ifPresent(legacyCores::add));
        nbt.m_128365_("cores", legacyCores);
        nbt.m_128405_("socketCount", this.socketCount);
        nbt.m_128405_("mysteryRow", this.mysteryRow);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.uuid = Adapters.UUID.readNbt(nbt.m_128423_("uuid")).orElseGet(UUID::randomUUID);
        this.shape = nbt.m_128441_("shape") ? nbt.m_128461_("shape") : null;
        this.slots.clear();
        this.cards.clear();

        for (Tag tag : nbt.m_128437_("slots", 10)) {
            CompoundTag slot = (CompoundTag) tag;
            CardPos.ADAPTER.readNbt(slot.m_128423_("pos")).ifPresent(pos -> {
                this.slots.add(pos);
                Card card = null;

                if (slot.m_128441_("card")) {
                    card = new Card();
                    card.readNbt(slot.m_128469_("card"));
                }

                this.cards.put(pos, card);
            });
        }

        this.core = nbt.m_128441_("core") ? DeckCore.readNbt(nbt.m_128469_("core")) : null;
        this.modifiers.clear();
        nbt.m_128437_("modifiers", 10).forEach(tag -> DeckModifier.ADAPTER.readNbt(tag).ifPresent(this.modifiers::add));
        this.legacyCores.clear();
        nbt.m_128437_("cores", 10).forEach(tag -> DeckModifier.ADAPTER.readNbt(tag).ifPresent(this.legacyCores::add));
        this.socketCount = nbt.m_128451_("socketCount");
        this.mysteryRow = nbt.m_128441_("mysteryRow") ? nbt.m_128451_("mysteryRow") : -1;
    }

    /**
     * What one card gives the deck: its stats (already scaled), how many times its entries count,
     * and the deck modifiers' and greed cards' factors for it.
     */
    public record StatShare(CardPos pos, Card card, List<VaultGearAttributeInstance<?>> instances, int counted, float cores, float greed) {
    }
}
