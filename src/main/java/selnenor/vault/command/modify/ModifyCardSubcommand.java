/*
 * Registers the card and deck editing branches of the modify command and runs them against the
 * item in the executing player's main hand. Card branches get the held stack through getHeldCard
 * and pass a rebuild function to CardItem.modifyCard. Deck branches get the held stack through
 * getHeldDeck and read its CardDeck; the two that write then store it back with
 * CardDeckItem.setCardDeck. One shared INSTANCE supplies every executor and suggestion provider,
 * and the class holds no other state. Handlers send colored text to the player and return 1 or 0
 * as the command result.
 */
package selnenor.vault.command.modify;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardDeck;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.modifier.deck.DeckModifier;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class ModifyCardSubcommand {
   /**
    * One shared object whose method references serve as executors and suggestion providers; its
    * handlers keep no fields, so sharing it carries nothing between calls.
    */
   private static final ModifyCardSubcommand INSTANCE = new ModifyCardSubcommand();
   
   /**
    * Attaches eight branches under root: set_tier, add_color, add_group and add_card_modifier edit
    * a held card, while diagnose_deck, reserialize_deck, remove_deck_modifier and
    * list_deck_modifiers work on a held deck. Argument types are checked before any handler runs,
    * so a tier outside 1 to 5 or a negative index never reaches the code, and the word arguments
    * take a single unquoted token.
    */
   public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
      root.then(Commands.m_82127_("set_tier")
              .then(Commands.m_82129_("tier", IntegerArgumentType.integer(1, 5))
                      .executes(INSTANCE::setCardTier)));
      root.then(Commands.m_82127_("add_color")
              .then(Commands.m_82129_("color", StringArgumentType.word())
                      .suggests(INSTANCE::suggestColors)
                      .executes(INSTANCE::addCardColor)));
      root.then(Commands.m_82127_("add_group")
              .then(Commands.m_82129_("group", StringArgumentType.word())
                      .suggests(INSTANCE::suggestGroups)
                      .executes(INSTANCE::addCardGroup)));
      root.then(Commands.m_82127_("add_card_modifier")
              .then(Commands.m_82129_("modifier", StringArgumentType.word())
                      .suggests(INSTANCE::suggestCardModifiers)
                      .executes(INSTANCE::addCardModifier)));
      root.then(Commands.m_82127_("diagnose_deck")
              .executes(INSTANCE::diagnoseDeck));
      root.then(Commands.m_82127_("reserialize_deck")
              .executes(INSTANCE::reserializeDeck));
      root.then(Commands.m_82127_("remove_deck_modifier")
              .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                      .executes(INSTANCE::removeDeckModifier)));
      root.then(Commands.m_82127_("list_deck_modifiers")
              .executes(INSTANCE::listDeckModifiers));
   }
   
   /**
    * Replaces the held card with a new Card that keeps the old entry list and carries the
    * requested tier.
    */
   private int setCardTier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack held = getHeldCard(player);
      int tier = IntegerArgumentType.getInteger(ctx, "tier");
      
      Card card = CardItem.getCard(held);
      // Read before modifyCard so the message can show both values, e.g. a tier 2 card set to 4
      // reports "from 2 to 4".
      int oldTier = card.getTier();
      
      CardItem.modifyCard(held, c -> new Card(tier, c.getEntries()));
      
      player.m_6352_(
              new TextComponent("Changed card tier from " + oldTier + " to " + tier).m_130940_(
                      ChatFormatting.GREEN), Util.f_137441_);
      return 1;
   }
   
   private int addCardColor(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack held = getHeldCard(player);
      String colorName = StringArgumentType.getString(ctx, "color");
      
      CardEntry.Color color;
      // valueOf needs the exact constant name with matching case, which is why suggestColors
      // offers the raw names; any other text lands in the catch and returns 0 with the card
      // untouched.
      try {
         color = CardEntry.Color.valueOf(colorName);
      } catch (IllegalArgumentException e) {
         player.m_6352_(
                 new TextComponent("Invalid color: " + colorName).m_130940_(ChatFormatting.RED),
                 Util.f_137441_);
         return 0;
      }
      
      // Adds to each entry's color collection in place and returns the same Card, so tier and
      // entry list stay as they were; a card with no entries is left unchanged.
      CardItem.modifyCard(held, c -> {
         for(CardEntry entry : c.getEntries()){
            entry.getColors().add(color);
         }
         return c;
      });
      
      player.m_6352_(new TextComponent("Added color " + colorName + " to card").m_130940_(
              ChatFormatting.GREEN), Util.f_137441_);
      return 1;
   }
   
   private int addCardGroup(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack held = getHeldCard(player);
      String group = StringArgumentType.getString(ctx, "group");
      
      // Same in-place pattern as addCardColor, but the group string goes in as typed with no check
      // against the suggested names, so any single word is accepted.
      CardItem.modifyCard(held, c -> {
         for(CardEntry entry : c.getEntries()){
            entry.getGroups().add(group);
         }
         return c;
      });
      
      player.m_6352_(new TextComponent("Added group " + group + " to card").m_130940_(
              ChatFormatting.GREEN), Util.f_137441_);
      return 1;
   }
   
   private int addCardModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack held = getHeldCard(player);
      String modifierId = StringArgumentType.getString(ctx, "modifier");
      
      Card card = CardItem.getCard(held);
      // Checked up front so an empty card is reported as an error and the modifier lookup is never
      // made.
      if(card.getEntries().isEmpty()){
         player.m_6352_(
                 new TextComponent("Card has no entries to modify").m_130940_(ChatFormatting.RED),
                 Util.f_137441_);
         return 0;
      }
      
      // A present result from getRandom rebuilds the card, and an absent one only sends the
      // not-found message; the command returns 1 in both cases.
      ModConfigs.CARD_MODIFIERS.getRandom(modifierId, JavaRandom.ofNanoTime())
         .ifPresentOrElse(config -> {
            CardItem.modifyCard(held, c -> {
               // Each entry is rebuilt through a new Config that keeps name, model, scaler and
               // condition. It copies colors and groups into new HashSets so old and new entries
               // share no set, and puts config.value in the fifth position. The tier is carried
               // over unchanged.
               List<CardEntry> newEntries = new ArrayList<>();
               
               for(CardEntry oldEntry : c.getEntries()){
                  CardEntry.Config newConfig = new CardEntry.Config(
                          oldEntry.getName(),
                          new HashSet<>(oldEntry.getColors()),
                          new HashSet<>(oldEntry.getGroups()),
                          oldEntry.getModel(),
                          config.value,
                          oldEntry.getScaler(),
                          oldEntry.getCondition()
                  );
                  newEntries.add(newConfig.toEntry());
               }
               
               return new Card(c.getTier(), newEntries);
            });
            
            player.m_6352_(new TextComponent("Updated card with modifier: " + modifierId).m_130940_(
                    ChatFormatting.GREEN), Util.f_137441_);
         }, () -> {
            player.m_6352_(
                    new TextComponent("Modifier not found: " + modifierId).m_130940_(ChatFormatting.RED),
                    Util.f_137441_);
         });
      
      return 1;
   }
   
   /**
    * Read-only report on the held deck: slot counts, then each filled slot's value from
    * getModifierValue, then each stored modifier by list index. Nothing is written back to the
    * stack.
    */
   private int diagnoseDeck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack deck = getHeldDeck(player);
      
      Optional<CardDeck> deckOpt = CardDeckItem.getCardDeck(deck);
      if(deckOpt.isEmpty()){
         player.m_6352_(new TextComponent("No valid deck data found").m_130940_(ChatFormatting.RED),
                 Util.f_137441_);
         return 0;
      }
      
      CardDeck cardDeck = deckOpt.get();
      int cardCount = 0;
      int emptySlotCount = 0;
      // A slot mapped to null counts as empty, so the printed total equals the map size; e.g. 5
      // positions holding 3 cards print Total 5, Cards 3, Empty 2.
      for(Map.Entry<CardPos, Card> entry : cardDeck.getCards().entrySet()){
         if(entry.getValue() != null){
            cardCount++;
         }else{
            emptySlotCount++;
         }
      }
      List<DeckModifier<?>> modifiers = cardDeck.getModifiers();
      
      player.m_6352_(new TextComponent("=== Deck Diagnosis ===").m_130940_(ChatFormatting.GOLD),
              Util.f_137441_);
      player.m_6352_(
              new TextComponent("Total slots: " + (cardCount + emptySlotCount)).m_130940_(ChatFormatting.YELLOW),
              Util.f_137441_);
      player.m_6352_(
              new TextComponent("Cards in deck: " + cardCount).m_130940_(ChatFormatting.YELLOW),
              Util.f_137441_);
      player.m_6352_(
              new TextComponent("Empty slots: " + emptySlotCount).m_130940_(ChatFormatting.YELLOW),
              Util.f_137441_);
      player.m_6352_(
              new TextComponent("Total modifiers: " + modifiers.size()).m_130940_(ChatFormatting.YELLOW),
              Util.f_137441_);
      player.m_6352_(new TextComponent("=== Card Value Tests ===").m_130940_(
              ChatFormatting.GOLD), Util.f_137441_);
      
      // Positions with a null card are skipped, so only filled slots get a value line.
      cardDeck.getCards().forEach((pos, card) -> {
         if(card != null){
            float modValue = cardDeck.getModifierValue(card, pos);
            player.m_6352_(new TextComponent(
                    String.format("Card at (%d,%d): Modifier value = %.2f", pos.x, pos.y, modValue)).m_130940_(
                    ChatFormatting.YELLOW), Util.f_137441_);
            
            // Exact float comparison: only a value of precisely 0.0 is flagged, so 0.001 prints as
            // 0.00 with no warning line.
            if(modValue == 0.0F){
               player.m_6352_(
                       new TextComponent("ISSUE DETECTED: Card has 0 modifier value").m_130940_(
                               ChatFormatting.RED), Util.f_137441_);
            }
         }
      });
      
      player.m_6352_(new TextComponent("=== Active Modifiers ===").m_130940_(ChatFormatting.GOLD),
              Util.f_137441_);
      // The indices printed here are the list positions that remove_deck_modifier takes.
      for(int i = 0; i < modifiers.size(); i++){
         DeckModifier<?> modifier = modifiers.get(i);
         String modifierType = modifier.getClass().getSimpleName();
         float value = modifier.getModifierValue();  // Get the raw value
         String valueFormatted = String.format("%.2f", value);
         player.m_6352_(new TextComponent("[" + i + "] " + modifierType + " (value: " + valueFormatted + ")").m_130940_(
                 ChatFormatting.GREEN), Util.f_137441_);
      }
      
      return 1;
   }
   
   /**
    * Builds a new CardDeck from the held one with the same UUID and every position, including null
    * slots. Each modifier is re-added in list order through addModifier with a new
    * JavaRandom.ofNanoTime(), and the new deck then replaces the deck data on the stack.
    */
   private int reserializeDeck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack deck = getHeldDeck(player);
      
      Optional<CardDeck> deckOpt = CardDeckItem.getCardDeck(deck);
      if(deckOpt.isEmpty()){
         player.m_6352_(new TextComponent("No valid deck data found").m_130940_(ChatFormatting.RED),
                 Util.f_137441_);
         return 0;
      }
      
      CardDeck cardDeck = deckOpt.get();
      CardDeck newDeck = new CardDeck();
      newDeck.setUuid(cardDeck.getUuid());
      for(Map.Entry<CardPos, Card> entry : cardDeck.getCards().entrySet()){
         if(entry.getValue() != null){
            newDeck.setCard(entry.getKey(), entry.getValue());
         }else{
            newDeck.setCard(entry.getKey(), null);
         }
      }
      for(DeckModifier<?> modifier : cardDeck.getModifiers()){
         newDeck.addModifier(modifier, JavaRandom.ofNanoTime());
      }
      CardDeckItem.setCardDeck(deck, newDeck);
      
      player.m_6352_(new TextComponent("Deck has been reserialized.").m_130940_(ChatFormatting.GREEN),
              Util.f_137441_);
      return 1;
   }
   
   private int removeDeckModifier(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack deck = getHeldDeck(player);
      int index = IntegerArgumentType.getInteger(ctx, "index");
      
      // A held deck item without readable deck data skips this block, so no message is sent.
      CardDeckItem.getCardDeck(deck).ifPresent(cardDeck -> {
         List<DeckModifier<?>> modifiers = cardDeck.getModifiers();
         // integer(0) already rejects negatives, so this test mainly catches an index at or past
         // the list size, e.g. index 3 on a deck with three modifiers.
         if(index >= 0 && index < modifiers.size()){
            // Clear all modifiers and re-add all except the one at index
            cardDeck.clearModifiers();
            // The kept modifiers stay in their relative order, so with A, B, C and index 1 the
            // deck ends with A at 0 and C at 1; indices after the removed one shift down by one.
            for(int i = 0; i < modifiers.size(); i++){
               if(i != index){
                  cardDeck.addModifier(modifiers.get(i), JavaRandom.ofNanoTime());
               }
            }
            // Stores the edited deck on the held stack, the same final step reserializeDeck uses.
            CardDeckItem.setCardDeck(deck, cardDeck);
            player.m_6352_(
                    new TextComponent("Removed deck modifier at index " + index).m_130940_(ChatFormatting.GREEN),
                    Util.f_137441_);
         }else{
            player.m_6352_(new TextComponent(
                            "Invalid modifier index. Use list_deck_modifiers to see indices.").m_130940_(ChatFormatting.RED),
                    Util.f_137441_);
         }
      });
      return 1;
   }
   
   /**
    * Prints the same index, class name and value lines as the end of diagnoseDeck, or a yellow
    * note when the list is empty; a deck item without readable data produces no output.
    */
   private int listDeckModifiers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
      ServerPlayer player = ctx.getSource().m_81375_();
      ItemStack deck = getHeldDeck(player);
      
      CardDeckItem.getCardDeck(deck).ifPresent(cardDeck -> {
         List<DeckModifier<?>> modifiers = cardDeck.getModifiers();
         if(modifiers.isEmpty()){
            player.m_6352_(
                    new TextComponent("No modifiers on this deck.").m_130940_(ChatFormatting.YELLOW),
                    Util.f_137441_);
         }else{
            player.m_6352_(new TextComponent("=== Deck Modifiers ===").m_130940_(ChatFormatting.GOLD),
                    Util.f_137441_);
            for(int i = 0; i < modifiers.size(); i++){
               DeckModifier<?> modifier = modifiers.get(i);
               String modifierType = modifier.getClass().getSimpleName();
               float value = modifier.getModifierValue();  // Get the raw value
               String valueFormatted = String.format("%.2f", value);
               player.m_6352_(new TextComponent("[" + i + "] " + modifierType + " (value: " + valueFormatted + ")").m_130940_(
                       ChatFormatting.GREEN), Util.f_137441_);
            }
         }
      });
      return 1;
   }
   
   /**
    * Offers every Color constant name, exactly the strings valueOf in addCardColor accepts.
    */
   private CompletableFuture<Suggestions> suggestColors(CommandContext<CommandSourceStack> context,
                                                        SuggestionsBuilder builder) {
      List<String> colors = Arrays.stream(CardEntry.Color.values())
              .map(Enum::name)
              .collect(Collectors.toList());
      
      return SharedSuggestionProvider.m_82970_(colors, builder);
   }
   
   private CompletableFuture<Suggestions> suggestGroups(CommandContext<CommandSourceStack> context,
                                                        SuggestionsBuilder builder) {
      // Card.TYPES is copied into a new list before "Foil" is added, so the shared collection
      // itself is not changed.
      List<String> groups = new ArrayList<>(Card.TYPES);
      groups.add("Foil");
      
      return SharedSuggestionProvider.m_82970_(groups, builder);
   }
   
   private CompletableFuture<Suggestions> suggestCardModifiers(
           CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      
      // The keys of the card-modifier config are the ids addCardModifier passes to getRandom; they
      // are sorted alphabetically before being offered.
      Set<String> directModifiers = ModConfigs.CARD_MODIFIERS.getValues().keySet();
      
      List<String> allSuggestions = new ArrayList<>();
      allSuggestions.addAll(directModifiers);
      Collections.sort(allSuggestions);
      
      return SharedSuggestionProvider.m_82970_(allSuggestions, builder);
   }
   
   private CompletableFuture<Suggestions> suggestDeckModifiers(
           CommandContext<CommandSourceStack> context, SuggestionsBuilder builder) {
      
      // Same as suggestCardModifiers, but over the keys of the deck-modifier config.
      Set<String> directModifiers = ModConfigs.DECK_MODIFIERS.getValues().keySet();
      
      List<String> allSuggestions = new ArrayList<>();
      allSuggestions.addAll(directModifiers);
      Collections.sort(allSuggestions);
      
      return SharedSuggestionProvider.m_82970_(allSuggestions, builder);
   }
   
   /**
    * Checks only the item type in the main hand; on failure it throws with the given message,
    * which ends the command before any argument is read or the card is touched.
    */
   private ItemStack getHeldCard(ServerPlayer player) throws CommandSyntaxException {
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if(!(held.m_41720_() instanceof CardItem)){
         throw new CommandSyntaxException(null, new TextComponent("Not holding a card"));
      }
      return held;
   }
   
   /**
    * Deck counterpart of getHeldCard, requiring a CardDeckItem in the main hand.
    */
   private ItemStack getHeldDeck(ServerPlayer player) throws CommandSyntaxException {
      ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
      if(!(held.m_41720_() instanceof CardDeckItem)){
         throw new CommandSyntaxException(null, new TextComponent("Not holding a card deck"));
      }
      return held;
   }
}
