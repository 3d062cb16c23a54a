/*
 * Describes a deck shape's perk. of() builds it from the deck rules config and throws on an
 * unknown kind, a missing target or a bad icon. Kind supplies the text template and whether the
 * strength reads as a chance. strength multiplies perCard by the deck's card count, and text,
 * perCardText and badgeText render that share as a percentage. Mystery is the one kind that does
 * not scale: its strength is fixed at 1 and its text is the plain description.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.config.card.DeckRulesConfig;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.init.ModGearAttributes;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A deck shape's perk: a bonus that grows with the number of cards in the deck.
 *
 * @param perCard the strength added for every card in the deck
 * @param icon    the item the perk is drawn as
 */
public record DeckPerk(DeckPerk.Kind kind, float perCard, @Nullable String target, ResourceLocation icon) {

    /** The colour perks are drawn in. */
    public static final int INK = 0xF4C55C;

    /**
     * What a perk changes. The stat kinds map to a gear attribute, see {@link #statAttribute()}.
     */
    public enum Kind {
        /**
         * Only the templates with %s, CHEST_LOOT and ALTAR_DOUBLE, take the title-cased target,
         * and these are exactly the kinds needsTarget requires.
         */
        CHEST_LOOT(false, "Item Quantity and Item Rarity from %s Chests"),
        ITEM_RARITY(false, "Item Rarity"),
        SOUL_QUANTITY(false, "Soul Quantity"),
        DURABILITY(false, "Durability Wear Reduction"),
        FRUIT(false, "Fruit Efficiency"),
        BARTERING(false, "Bartering"),
        RENOWN(false, "Renown from bounties you take"),
        ALTAR_DOUBLE(true, "for a second reward from %s's altar"),
        CHAMPION_DOUBLE(true, "to double a champion's loot"),
        COIN_DROP(true, "for a kill to drop a Bronze Coin"),
        ARTIFACT_DOUBLE(true, "to find two artifacts instead of one"),
        GLORY(true, "to roll Glory in a Raid Vault"),
        CAKE(true, "to munch a cake and give a +10% speed boost every 10 seconds"),
        MYSTERY(false, "Every vault, a random row in this deck counts as Legendary");

        /** Whether the strength is a chance rather than a flat bonus. */
        private final boolean chance;

        /** The description text, e.g. "+4.2% Bartering", "4.2% chance to ..."; %s takes the target. */
        private final String what;

        Kind(boolean chance, String what) { this.chance = chance; this.what = what; }

        /** The config key of this kind. */
        public String key() {
            // The key is the lower-cased constant name, e.g. CHAMPION_DOUBLE gives
            // "champion_double". ofKey compares exactly, so config keys must be written in lower
            // case.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Looks up the kind a shape's {@code deck_rules} block names by its key. */
        public static Kind ofKey(String key) {
            for (Kind kind : values()) {
                if (kind.key().equals(key)) return kind;
            }
            // An unknown key fails loading instead of yielding null.
            throw new IllegalStateException("card/deck_rules names an unknown deck perk " + key);
        }

        /** Whether perks of this kind require a target. */
        private boolean needsTarget() {
            return this == CHEST_LOOT || this == ALTAR_DOUBLE;
        }
    }

    /**
     * Reads a shape's perk block into a perk, failing on an unknown kind, a missing
     * target or an icon that is not an item.
     */
    public static Optional<DeckPerk> of(String shapeId, @Nullable DeckRulesConfig.Perk perk) {
        if (perk == null) return Optional.empty();
        Kind kind = Kind.ofKey(perk.getKind());
        if (kind.needsTarget() && perk.getTarget() == null) {
            throw new IllegalStateException("Deck shape " + shapeId + " has a " + kind.key() + " perk without a target");
        }
        return Optional.of(new DeckPerk(kind, perk.getPerCard(), perk.getTarget(), iconOf(shapeId, perk.getIcon())));
    }

    /** Reads an icon name, rejecting anything that is not an item. */
    private static ResourceLocation iconOf(String shapeId, @Nullable String icon) {
        if (icon == null) {
            throw new IllegalStateException("Deck shape " + shapeId + " has a perk without an icon");
        }
        // An ill-formed name parses to null and is reported the same way as a name that is not a
        // registered item.
        ResourceLocation id = ResourceLocation.m_135820_(icon);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) {
            throw new IllegalStateException("Deck shape " + shapeId + " has a perk icon \"" + icon + "\" that is not an item");
        }
        return id;
    }

    /** The item a perk is drawn as. Repeated calls return independent stacks. */
    public ItemStack iconStack() {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(this.icon));
    }

    /** Whether the perk's strength grows with the deck's card count; Mystery's does not. */
    public boolean scalesWithCards() {
        return this.kind != Kind.MYSTERY;
    }

    /** The strength a deck's perk works at. */
    public float strength(CardDeck deck) {
        // Example: perCard 0.005 with 8 cards gives 0.04, which renders as "+4%".
        return scalesWithCards() ? this.perCard * DeckRows.cardCount(deck) : 1f;
    }

    /** Whether this perk is of the given kind and, if a target is given, has that target. */
    public boolean matches(Kind kind, @Nullable String target) {
        // A null target matches any target of the kind. A given target must equal the stored one
        // exactly.
        return this.kind == kind && (target == null || target.equals(this.target));
    }

    /** The wrapped stat's attribute, or none for perks that are not a plain stat. */
    public Optional<VaultGearAttribute<Float>> statAttribute() {
        // Only these four kinds map to a gear attribute. Kinds such as CAKE act elsewhere, for
        // example through DeckPerkEffects.
        return switch (this.kind) {
            case ITEM_RARITY -> Optional.of(ModGearAttributes.ITEM_RARITY);
            case SOUL_QUANTITY -> Optional.of(ModGearAttributes.SOUL_QUANTITY);
            case DURABILITY -> Optional.of(ModGearAttributes.DURABILITY_WEAR_REDUCTION);
            case FRUIT -> Optional.of(ModGearAttributes.FRUIT_EFFECTIVENESS);
            default -> Optional.empty();
        };
    }

    /** The perk's description at the given strength. */
    public String text(float strength) {
        if (!scalesWithCards()) return what();
        // Example at 0.042: a BARTERING perk reads "+4.2% Bartering", and an ARTIFACT_DOUBLE perk
        // reads "4.2% chance to find two artifacts instead of one".
        return this.kind.chance
            ? percent(strength) + " chance " + what()
            : "+" + percent(strength) + " " + what();
    }

    /** The perk's description for a single card. */
    public String perCardText() {
        if (!scalesWithCards()) return what();
        // "per card" follows "chance" for chance kinds but goes at the end for flat bonuses.
        return this.kind.chance
            ? percent(this.perCard) + " chance per card " + what()
            : "+" + percent(this.perCard) + " " + what() + " per card";
    }

    /**
     * The short value for a badge, signed (+4%) for flat bonuses and unsigned (8%) for
     * chances; empty for perks that do not scale with cards.
     */
    public String badgeText(float strength) {
        if (!scalesWithCards()) return "";
        return this.kind.chance ? percent(strength) : "+" + percent(strength);
    }

    private String what() {
        // Example: an ALTAR_DOUBLE perk with target "alchemist" reads "for a second reward from
        // Alchemist's altar".
        return this.kind.needsTarget() ? String.format(Locale.ROOT, this.kind.what, titleCase(this.target)) : this.kind.what;
    }

    /** A share read back as a percentage, dropping the fraction when it lands clean. */
    private static String percent(float share) {
        float value = share * 100f;
        // Values within 0.05 of a whole number print without a fraction: 0.0399 gives 3.99 and
        // prints "4%", while 0.042 gives 4.2 and prints "4.2%".
        String digits = Math.abs(value - Math.round(value)) < 0.05f ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
        return digits + "%";
    }

    /** Upper-cases the first letter, e.g. "alchemist" → "Alchemist". */
    private static String titleCase(@Nullable String word) {
        // A null or empty word yields "". of() guarantees a target for every kind that formats
        // one.
        if (word == null || word.isEmpty()) return "";
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
