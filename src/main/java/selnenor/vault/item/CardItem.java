package selnenor.vault.item;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.config.entry.ChanceItemStackEntry;
import selnenor.vault.config.entry.ConditionalChanceItemStackEntry;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardLook;
import selnenor.vault.core.card.deck.DeckMigration;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.RecyclableItem;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.IItemRenderProperties;

/**
 * A card: the stack holds one {@link Card} under its "data" tag. A stack without one reads as a
 * fresh tier 1 card with no entries. Its modifiers roll on the first server inventory tick (or
 * when the card is settled into storage).
 */
public class CardItem extends BasicItem implements RecyclableItem {
    private static final String DATA = "data";
    private static final UUID RECYCLE_ID = UUID.nameUUIDFromBytes("the_vault:card".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    public CardItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(1));
    }

    public static ItemStack create(Card card) {
        ItemStack stack = new ItemStack(ModItems.CARD);
        setCard(stack, card);
        return stack;
    }

    public static Card getCard(ItemStack stack) {
        Card card = new Card();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_(DATA, 10)) {
            card.readNbt(tag.m_128469_(DATA));
        }
        return card;
    }

    public static void setCard(ItemStack stack, Card card) {
        card.writeNbt().ifPresent(nbt -> stack.m_41784_().m_128365_(DATA, nbt));
    }

    /**
     * Reads the card, hands it to the function and stores the card it returns.
     */
    public static void modifyCard(ItemStack stack, UnaryOperator<Card> function) {
        setCard(stack, function.apply(getCard(stack)));
    }

    public static CardLook getCardLook(ItemStack stack) {
        return CardLook.of(getCard(stack));
    }

    /**
     * Rolls whatever the card has not rolled yet and rewrites its tag in its settled form, so equal
     * cards stored together carry equal tags.
     */
    public static void settleForStorage(ItemStack stack, Level level) {
        Card card = getCard(stack);
        card.onInventoryTick(level, null, 0, false);
        setCard(stack, card);
    }

    /**
     * The card tag (an item tag holding "data") with its card reworked to the current deck rules;
     * the same tag instance when the rework changes nothing.
     */
    public static CompoundTag reworkStoredCardTag(CompoundTag cardTag) {
        if (!cardTag.m_128425_(DATA, 10)) {
            return cardTag;
        }
        Card card = new Card();
        card.readNbt(cardTag.m_128469_(DATA));
        if (!DeckMigration.reworkCard(card)) {
            return cardTag;
        }
        CompoundTag reworked = cardTag.m_6426_();
        card.writeNbt().ifPresent(nbt -> reworked.m_128365_(DATA, nbt));
        return reworked;
    }

    /**
     * What the recycler gives for a card-like item: between min and max card juice, always.
     */
    public static VaultRecyclerConfig.RecyclerOutput recycleIntoCardJuice(int min, int max) {
        return new VaultRecyclerConfig.RecyclerOutput(
            new ChanceItemStackEntry(new ItemStack(ModItems.CARD_JUICE), min, max, 1.0F),
            new ConditionalChanceItemStackEntry(ItemStack.f_41583_, 0, 0, 0.0F),
            new ConditionalChanceItemStackEntry(ItemStack.f_41583_, 0, 0, 0.0F));
    }

    /** Every card can be juiced. */
    @Override
    public boolean isValidInput(ItemStack stack) {
        return true;
    }

    @Override
    public float getResultPercentage(ItemStack stack) {
        return 1.0F;
    }

    /** All cards share one recycler identity. */
    @Override
    public Optional<UUID> getUuid(ItemStack stack) {
        return Optional.of(RECYCLE_ID);
    }

    /** A card juices into one card juice per tier. */
    @Override
    public VaultRecyclerConfig.RecyclerOutput getOutput(ItemStack input) {
        int juice = Math.max(1, getCard(input).getTier());
        return recycleIntoCardJuice(juice, juice);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return getCard(stack).getFirstName();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        Card card = getCard(stack);
        tooltip.add(new TextComponent("Tier " + card.getTier()).m_130940_(ChatFormatting.GRAY));
        card.addEffectText(tooltip, tooltip.size(), flag, level == null ? 0.0F : (float) level.m_46467_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_) {
            return;
        }
        Card card = getCard(stack);
        card.onInventoryTick(level, entity, slot, selected);
        CompoundTag before = stack.m_41784_().m_128469_(DATA);
        // The tag is only replaced when the tick changed the card (a modifier rolled), so an idle
        // card does not resend its stack every tick.
        card.writeNbt().ifPresent(nbt -> {
            if (!Objects.equals(before, nbt)) {
                stack.m_41784_().m_128365_(DATA, nbt);
            }
        });
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return CardItemRenderer.INSTANCE;
            }
        });
    }
}
