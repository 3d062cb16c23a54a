package selnenor.vault.item;

import com.google.common.collect.Multimap;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.deck.DeckCardValues;
import selnenor.vault.core.card.deck.DeckMigration;
import selnenor.vault.core.card.deck.DeckMystery;
import selnenor.vault.core.card.deck.DeckPerkEffects;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.card.deck.DeckRows;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.CardDeckGearData;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * A card deck, worn in the "deck" curio slot. The stack holds the deck under "data", the sleeve
 * look (a card deck config id) under "id", the layout version, the items the deck is holding for
 * its owner ("waiting": cards and sockets that found no slot), the level its values were baked at
 * and the vault its mystery row was picked for.
 */
public class CardDeckItem extends BasicItem implements ICurioItem {
    public static final String CURIO_SLOT = "deck";
    /** Decks of an older layout version are migrated onto deck shapes. */
    public static final int CURRENT_VERSION = 8;

    private static final String DATA = "data";
    private static final String ID = "id";
    private static final String VERSION = "version";
    private static final String WAITING = "waiting";
    private static final String BAKED_LEVEL = "bakedLevel";
    private static final String MYSTERY_VAULT = "mysteryVault";
    private static final String MYSTERY_ROW = "mysteryRow";

    public CardDeckItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    /** A new, empty deck of the shape in the given sleeve look. */
    public static ItemStack create(String look, DeckShape shape) {
        ItemStack stack = new ItemStack(ModItems.CARD_DECK);
        setId(stack, look);
        setVersion(stack, CURRENT_VERSION);
        setCardDeck(stack, CardDeck.empty(shape));
        return stack;
    }

    // ---- Deck ---------------------------------------------------------------

    public static boolean hasCardDeck(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(DATA, 10);
    }

    public static Optional<CardDeck> getCardDeck(ItemStack stack) {
        if (!hasCardDeck(stack)) {
            return Optional.empty();
        }
        CardDeck deck = new CardDeck();
        deck.readNbt(stack.m_41783_().m_128469_(DATA));
        return Optional.of(deck);
    }

    public static void setCardDeck(ItemStack stack, CardDeck deck) {
        deck.writeNbt().ifPresent(nbt -> stack.m_41784_().m_128365_(DATA, nbt));
        CardDeckGearData.newDeck(stack).write(stack);
    }

    @Nullable
    public static String getId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(ID, 8) ? tag.m_128461_(ID) : null;
    }

    public static void setId(ItemStack stack, String id) {
        stack.m_41784_().m_128359_(ID, id);
    }

    public static void setVersion(ItemStack stack, int version) {
        stack.m_41784_().m_128405_(VERSION, version);
    }

    private static int getVersion(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(VERSION);
    }

    /** Whether the stack holds a deck laid out by an older version. */
    public static boolean shouldRunUpgrade(ItemStack stack) {
        return hasCardDeck(stack) && getVersion(stack) < CURRENT_VERSION;
    }

    /**
     * Rebuilds an old deck onto its shape: cards and converted cores that find no slot are added
     * to the items the deck holds for its owner.
     */
    public static void runUpgrade(ItemStack stack) {
        getCardDeck(stack).ifPresent(old -> {
            DeckMigration.Migrated migrated = DeckMigration.migrateDeck(old, JavaRandom.ofNanoTime());
            setCardDeck(stack, migrated.deck());
            List<ItemStack> waiting = getWaiting(stack);
            waiting.addAll(migrated.waiting());
            setWaiting(stack, waiting);
        });
        setVersion(stack, CURRENT_VERSION);
    }

    /**
     * Brings the deck up to date for its owner: upgrades an old layout, takes out cards that break
     * the row rules (they wait for the owner) and bakes the owner's level into the deck.
     */
    public static void settle(ItemStack stack, ServerPlayer player) {
        if (shouldRunUpgrade(stack)) {
            runUpgrade(stack);
        }
        getCardDeck(stack).ifPresent(deck -> {
            List<Card> unsettled = DeckMigration.settleRows(deck);
            if (!unsettled.isEmpty()) {
                setCardDeck(stack, deck);
                List<ItemStack> waiting = getWaiting(stack);
                unsettled.forEach(card -> waiting.add(CardItem.create(card)));
                setWaiting(stack, waiting);
            }
        });
        bakeLevel(stack, player);
    }

    /** What identifies the deck a stack holds, empty for no deck. */
    public static String deckIdentity(ItemStack stack) {
        if (!(stack.m_41720_() instanceof CardDeckItem)) {
            return "";
        }
        return getCardDeck(stack).map(deck -> deck.getUuid().toString()).orElse("");
    }

    // ---- Items waiting for the owner ----------------------------------------

    public static List<ItemStack> getWaiting(ItemStack stack) {
        List<ItemStack> waiting = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            for (Tag entry : tag.m_128437_(WAITING, 10)) {
                ItemStack item = ItemStack.m_41712_((CompoundTag) entry);
                if (!item.m_41619_()) {
                    waiting.add(item);
                }
            }
        }
        return waiting;
    }

    public static void setWaiting(ItemStack stack, List<ItemStack> waiting) {
        if (waiting.isEmpty()) {
            if (stack.m_41783_() != null) {
                stack.m_41783_().m_128473_(WAITING);
            }
            return;
        }
        ListTag list = new ListTag();
        waiting.forEach(item -> list.add(item.m_41739_(new CompoundTag())));
        stack.m_41784_().m_128365_(WAITING, list);
    }

    // ---- Wearer -------------------------------------------------------------

    public static boolean isUnlockedFor(Player player) {
        return SidedHelper.getVaultLevel(player) >= ModConfigs.CARD_DECK.getMinimumDeckLevel();
    }

    /** The deck worn in the player's deck slot, or an empty stack. */
    public static ItemStack getWornDeckStack(Player player) {
        ItemStack worn = IntegrationCurios.getCurioItemStack(player, CURIO_SLOT, 0);
        return worn.m_41720_() instanceof CardDeckItem ? worn : ItemStack.f_41583_;
    }

    /** The level the deck's values are worked out at: the owner's level when last settled. */
    public static int getBakedLevel(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(BAKED_LEVEL)) {
            return tag.m_128451_(BAKED_LEVEL);
        }
        return DeckCardValues.levelCap();
    }

    private static void bakeLevel(ItemStack stack, Player player) {
        int level = DeckCardValues.clampLevel(SidedHelper.getVaultLevel(player));
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(BAKED_LEVEL) || tag.m_128451_(BAKED_LEVEL) != level) {
            tag.m_128405_(BAKED_LEVEL, level);
        }
        CardDeckGearData data = AttributeGearData.read(stack);
        getCardDeck(stack).ifPresent(deck -> data.refresh(deck, level));
        data.write(stack);
    }

    /** The strength of the worn deck's perk of that kind (and target), 0 without one. */
    public static float wornPerk(Player player, DeckPerk.Kind kind, @Nullable String target) {
        return stackPerk(getWornDeckStack(player), kind, target);
    }

    public static float stackPerk(ItemStack stack, DeckPerk.Kind kind, @Nullable String target) {
        return getCardDeck(stack)
            .flatMap(deck -> DeckRows.shapeOf(deck)
                .flatMap(DeckShape::deckPerk)
                .filter(perk -> perk.matches(kind, target))
                .map(perk -> perk.strength(deck)))
            .orElse(0.0F);
    }

    // ---- Mystery row --------------------------------------------------------

    /** The vault the mystery row was picked for, null when none is picked. */
    @Nullable
    public static UUID getMysteryVault(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(MYSTERY_VAULT) ? tag.m_128342_(MYSTERY_VAULT) : null;
    }

    public static void setMysteryRow(ItemStack stack, int row, UUID vaultId) {
        stack.m_41784_().m_128362_(MYSTERY_VAULT, vaultId);
        writeMysteryRow(stack, row);
    }

    public static void clearMysteryRow(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(MYSTERY_VAULT);
        }
        writeMysteryRow(stack, -1);
    }

    private static void writeMysteryRow(ItemStack stack, int row) {
        if (hasCardDeck(stack)) {
            stack.m_41783_().m_128469_(DATA).m_128405_(MYSTERY_ROW, row);
        }
    }

    // ---- Text ---------------------------------------------------------------

    /**
     * The layout of the deck look's shape ("2 rows of 4, 1 row of 3"), and with showPerk what the
     * shape's perk gives per card.
     */
    public static void appendLayoutPreview(@Nullable String deckId, List<Component> out, boolean showPerk) {
        ModConfigs.CARD_DECK.getShape(deckId).flatMap(DeckShape::of).ifPresent(shape -> {
            out.add(new TextComponent("Layout: ").m_7220_(new TextComponent(shape.rowsText()).m_130940_(ChatFormatting.GRAY)));
            if (showPerk) {
                shape.deckPerk().ifPresent(perk -> out.add(new TextComponent("Perk: ")
                    .m_7220_(new TextComponent(perk.perCardText()).m_130940_(ChatFormatting.GOLD))));
            }
        });
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return ModConfigs.CARD_DECK == null ? super.m_7626_(stack)
            : ModConfigs.CARD_DECK.getName(getId(stack)).<Component>map(TextComponent::new).orElseGet(() -> super.m_7626_(stack));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        getCardDeck(stack).ifPresent(deck -> {
            tooltip.add(new TextComponent("Cards: " + DeckRows.cardCount(deck)).m_130940_(ChatFormatting.GRAY));
            DeckRows.shapeOf(deck).flatMap(DeckShape::deckPerk).ifPresent(perk ->
                tooltip.add(new TextComponent(perk.text(perk.strength(deck))).m_130940_(ChatFormatting.GOLD)));
        });
        int waiting = getWaiting(stack).size();
        if (waiting > 0) {
            tooltip.add(new TextComponent(waiting + " item(s) waiting; open the deck to take them").m_130940_(ChatFormatting.YELLOW));
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (shouldRunUpgrade(stack)) {
            runUpgrade(stack);
        }
        bakeLevel(stack, player);
    }

    /** The deck's stats that vanilla attributes carry, as other worn gear gives them. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        return VaultGearHelper.getModifiers(AttributeGearData.read(stack));
    }

    /** While worn, the deck keeps its baked level and runs its mystery and timed perks. */
    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (slotContext.entity() instanceof ServerPlayer wearer) {
            this.m_6883_(stack, wearer.f_19853_, wearer, 0, false);
            DeckMystery.tick(wearer, stack);
            DeckPerkEffects.tick(wearer);
        }
    }
}
