package selnenor.vault.item;

import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.deck.CardForgeRecipes;
import selnenor.vault.core.card.deck.CardForgeRoller;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.OpenClientScreenMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;

/**
 * A pack of cards, opened at an unboxing station or in hand: its outcomes (the cards one may pick
 * from) are rolled once and kept on the stack until one is picked. The pack's template id names it.
 */
public class BoosterPackItem extends BasicItem {
    private static final String ID = "id";
    private static final String OUTCOMES = "outcomes";

    public BoosterPackItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41487_(64));
    }

    @Nullable
    public static String getId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(ID, 8) ? tag.m_128461_(ID) : null;
    }

    public static void setId(ItemStack stack, String id) {
        stack.m_41784_().m_128359_(ID, id);
    }

    /** The rolled outcomes, null while the pack has not been rolled. */
    @Nullable
    public static List<ItemStack> getOutcomes(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(OUTCOMES, 9)) {
            return null;
        }
        List<ItemStack> outcomes = new ArrayList<>();
        for (Tag entry : tag.m_128437_(OUTCOMES, 10)) {
            outcomes.add(ItemStack.m_41712_((CompoundTag) entry));
        }
        return outcomes;
    }

    /** Stores the outcomes; null clears them, so the pack rolls anew when next opened. */
    public static void setOutcomes(ItemStack stack, @Nullable List<ItemStack> outcomes) {
        if (outcomes == null) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(OUTCOMES);
            }
            return;
        }
        ListTag list = new ListTag();
        outcomes.forEach(outcome -> list.add(outcome.m_41739_(new CompoundTag())));
        stack.m_41784_().m_128365_(OUTCOMES, list);
    }

    /**
     * Rolls the pack's cards from the card forge's stat and ability recipes: with a player, one
     * recipe's offer as the forge would roll it; without one, a sample card of a random key per
     * slot in a colour of its own, settled in the level.
     */
    public static List<ItemStack> rollOutcomes(ItemStack stack, Level level, @Nullable Player player) {
        RandomSource random = JavaRandom.ofNanoTime();
        List<CardForgeRecipes.Recipe> recipes = new ArrayList<>(CardForgeRecipes.statRecipes());
        recipes.addAll(CardForgeRecipes.abilityRecipes());
        recipes.removeIf(recipe -> recipe.cardKeys().isEmpty());
        if (recipes.isEmpty()) {
            return new ArrayList<>();
        }

        if (player != null) {
            return new ArrayList<>(CardForgeRoller.roll(recipes.get(random.nextInt(recipes.size())), player, random));
        }

        List<ItemStack> outcomes = new ArrayList<>();
        // Each card takes a colour of its own, as the forge's roll gives them.
        List<CardEntry.Color> colors = new ArrayList<>(List.of(CardEntry.Color.values()));
        Collections.shuffle(colors, new Random(random.nextLong()));
        for (int i = 0; i < CardForgeRoller.OFFER_SIZE; i++) {
            CardForgeRecipes.Recipe recipe = recipes.get(random.nextInt(recipes.size()));
            String key = recipe.cardKeys().get(random.nextInt(recipe.cardKeys().size()));
            CardEntry.Color color = colors.get(i);
            CardForgeRecipes.sampleCard(key).ifPresent(card -> {
                card.getEntries().forEach(entry -> entry.getColors().add(color));
                ItemStack cardStack = CardItem.create(card);
                CardItem.settleForStorage(cardStack, level);
                outcomes.add(cardStack);
            });
        }
        return outcomes;
    }

    /** Using a pack rolls its cards (once) on the server and shows them to pick from. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sPlayer) {
            if (getOutcomes(stack) == null) {
                setOutcomes(stack, rollOutcomes(stack, level, player));
            }
            // The rolled stack reaches the client before the screen that reads it.
            sPlayer.f_36095_.m_38946_();
            ModNetwork.CHANNEL.sendTo(new OpenClientScreenMessage(OpenClientScreenMessage.Type.BOOSTER_PACK_SELECTION),
                    sPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        String id = getId(stack);
        if (id != null && ModConfigs.BOOSTER_PACK != null) {
            return ModConfigs.BOOSTER_PACK.getName(id).orElseGet(() -> super.m_7626_(stack));
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(new TextComponent("Open at an Unboxing Station").m_130940_(ChatFormatting.GRAY));
    }
}
