/*
 * Runs the client side of the card forge, a station window with a player inventory, a materials
 * dock on its left and a side panel on its right that switches between four tabs. The panel lists
 * stat or ability recipes, resource-card odds, or deck shapes, and clicks there or on the buttons
 * send action messages to the server through send. Each frame drawWindow first calls followOffer,
 * which compares the menu's offer with the local Phase and moves it from READY through DEALING,
 * CHOOSE and TAKING back to READY. The per-card arrays flipAtMs, revealed and shownOffer carry the
 * animation state between frames.
 */
package selnenor.vault.client.gui.screen.block.cardforge;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.UiSound;
import selnenor.vault.client.gui.screen.canvas.CanvasContainerScreen;
import selnenor.vault.client.gui.screen.canvas.CanvasMaterialsDock;
import selnenor.vault.client.gui.screen.canvas.CanvasStationFrame;
import selnenor.vault.client.gui.screen.canvas.StationCostLines;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.IconLook;
import selnenor.vault.client.gui.screen.options.ui.OptionsScroll;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;
import selnenor.vault.client.gui.screen.stats.GearStatGroup;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.container.CardForgeMenu;
import selnenor.vault.core.card.Card;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.CardPos;
import selnenor.vault.core.card.deck.CardForgeRecipes;
import selnenor.vault.core.card.deck.DeckCardValues;
import selnenor.vault.core.card.deck.DeckLinks;
import selnenor.vault.core.card.deck.DeckLooks;
import selnenor.vault.core.card.deck.DeckRowKey;
import selnenor.vault.core.card.deck.DeckShape;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.BoosterPackItem;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.CardItem;
import selnenor.vault.network.message.ServerboundCardForgeActionMessage;
import selnenor.vault.util.InventoryUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * One screen instance keeps the chosen tab, the recipe picked on each tab and the offer animation
 * state for as long as the window is open.
 */
public class CardForgeScreen
      extends CanvasContainerScreen<CardForgeMenu> {
   private static final int WINDOW_WIDTH = 176;
   private static final int WINDOW_HEIGHT = 225;
   /**
    * The side panel sits this many pixels right of the main window, so PANEL_X equals WINDOW_WIDTH
    * plus PANEL_GAP (176 + 4 = 180).
    */
   private static final int PANEL_GAP = 4;
   private static final int PANEL_WIDTH = 160;
   private static final int PANEL_X = 180;
   private static final int TITLE_Y = 7;
   private static final int TITLE_RGB = 4144959;
   private static final int TRAY_X = 7;
   private static final int TRAY_Y = 17;
   private static final int TRAY_WIDTH = 162;
   private static final int TRAY_HEIGHT = 70;
   private static final int CARD_SIZE = 64;
   private static final int CARD_INK_WIDTH = 40;
   private static final int CARD_INK_HEIGHT = 56;
   /**
    * Horizontal spacing between the three offer cards, which places their centres at 34, 88 and
    * 142 around the window's midline.
    */
   private static final int CARD_STEP = 54;
   private static final int CARD_CENTRE_Y = 52;
   private static final int CAPTION_Y = 91;
   private static final int BUTTON_Y = 104;
   private static final int BUTTON_HEIGHT = 20;
   private static final int FORGE_BUTTON_X = 10;
   private static final int FORGE_BUTTON_WIDTH = 88;
   private static final int JUICE_BUTTON_X = 102;
   private static final int JUICE_BUTTON_WIDTH = 64;
   private static final int DECK_BUTTON_WIDTH = 96;
   private static final int INVENTORY_LABEL_Y = 132;
   private static final int LIST_X = 187;
   private static final int LIST_Y = 18;
   private static final int LIST_WIDTH = 146;
   private static final int LIST_HEIGHT = 200;
   private static final int ROW_HEIGHT = 20;
   private static final int ODDS_ROW_HEIGHT = 18;
   private static final int HEADER_HEIGHT = 13;
   private static final int SHAPE_ROW_HEIGHT = 20;
   private static final int SHAPE_ROW_GAP = 2;
   private static final int PREVIEW_CELL = 7;
   private static final int PREVIEW_STEP = 8;
   private static final int PREVIEW_CENTRE_X = 58;
   private static final int LOOK_ICON_CENTRE_X = 128;
   private static final float LOOK_ICON_SCALE = 2.0F;
   private static final long DROP_MS = 260L;
   private static final long DROP_STAGGER_MS = 90L;
   private static final float DROP_ARC = -22.0F;
   private static final long FLIP_MS = 320L;
   private static final float FLIP_HOP = 7.0F;
   private static final float FLIP_SWELL = 0.08F;
   private static final long TAKE_MS = 280L;
   private static final float TAKE_SWELL = 0.22F;
   private static final long DISSOLVE_MS = 240L;
   private static final float DISSOLVE_SHRINK = 0.12F;
   private static final int CRUMBLE_COUNT = 34;
   private static final long CRUMBLE_LIFE_MS = 760L;
   private static final float CRUMBLE_GRAVITY = 90.0F;
   private static final int[] PAPER_CRUMBS = new int[]{16051416, 14273712, 16777215};
   private static final float FLIP_SOUND_VOLUME = 0.45F;
   private static final float CRUMBLE_SOUND_VOLUME = 0.7F;
   private static final long DEAL_MS = 220L;
   private static final long DEAL_STAGGER_MS = 55L;
   private static final float DEAL_FROM = 0.7F;
   private static final float HOVER_LIFT = 3.0F;
   private static final float HOVER_SWELL = 0.05F;
   private static final float HOVER_RATE = 22.0F;
   private static final long FOIL_FLASH_MS = 420L;
   private static final int FOIL_BURST = 18;
   private static final int LINK_BURST = 8;
   private static final long PREVIEW_ROW_MS = 170L;
   private static final long PREVIEW_STAGGER_MS = 26L;
   private static final long LOOK_POP_MS = 260L;
   private static final float LOOK_POP_FROM = 1.35F;
   private static final int[] FOIL_SPARKS = new int[]{13213951, 16777215, 10116351};
   private static final int[] JUICE_SPARKS = new int[]{16767356, 16777215};
   private static final int RED_RGB = 16733525;
   private static final int GOLD_RGB = 16755200;
   private static final int RARE_RGB = 16755200;
   private static final int PICKED_RGB = 16770442;
   private static final double RARE_CHANCE = 0.01D;
   private static final ResourceLocation CARD_BACK = ResourceLocation.parse("the_vault:textures/item/card/card_back.png");
   private static final DecimalFormat CHANCE = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
   private final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
   private final Map<Tab, GreedBuyList> lists = new EnumMap<>(Tab.class);
   /**
    * Holds the recipe picked on each tab, so switching tabs and back keeps the earlier choice; a
    * missing entry means nothing is picked on that tab yet.
    */
   private final Map<Tab, CardForgeRecipes.Recipe> selected = new EnumMap<>(Tab.class);
   private final List<GreedBuyList.Section> statSections = new ArrayList<>();
   private final List<CardForgeRecipes.Recipe> abilityRecipes;
   private final CardForgeRecipes.Recipe resourceRecipe;
   private final List<CardForgeRecipes.ResourceOdds> resourceOdds;
   /**
    * Cache of sample card stacks keyed by card key, filled lazily by sampleCard, so tooltips and
    * odds rows do not rebuild a card every frame.
    */
   private final Map<String, ItemStack> sampleCards = new LinkedHashMap<>();
   private final ItemStack juiceIcon = new ItemStack(ModItems.CARD_JUICE);
   private final ItemStack statPackIcon = boosterPack("the_vault:stat_pack");
   private final ItemStack arcanePackIcon = boosterPack("the_vault:arcane_pack");
   private final ItemStack resourcePackIcon = boosterPack("the_vault:resource_pack");
   private final OptionsScroll oddsScroll = new OptionsScroll();
   private final List<DeckShape> shapes = DeckShape.all();
   private Tab tab = Tab.STAT;
   /**
    * Drives the offer animation; only followOffer and the constructor change it.
    */
   private CardForgeScreen.Phase phase = CardForgeScreen.Phase.READY;
   /**
    * Set when a FORGE message is sent and cleared when the offer shows up, so busy() blocks a
    * second forge during the round trip.
    */
   private boolean forgeRequested;
   /**
    * Time each offer card began flipping; Long.MAX_VALUE means its juice icon has not landed yet,
    * and 0 together with revealed means the card is shown face-up with no animation.
    */
   private long[] flipAtMs = new long[3];
   /**
    * Whether reveal() has already played its sound and sparks for each card, so they fire once per
    * deal.
    */
   private boolean[] revealed = new boolean[3];
   /**
    * Snapshot of the offer, kept after the menu's offer clears so the leftover cards can still be
    * drawn fading out during TAKING.
    */
   private List<ItemStack> shownOffer = List.of();
   /**
    * Index of the card the player took, or -1 when none was taken, for example after juicing, in
    * which case all three cards crumble.
    */
   private int takenIndex = -1;
   private boolean takenToCursor;
   private boolean juicing;
   private long takenAtMs;
   /**
    * Start of the face-down dealing animation shown under an idle table, restarted on tab changes,
    * recipe picks and when an offer finishes.
    */
   private long dealtAtMs;
   private int shapeIndex;
   /**
    * Start of the deck shape preview's row-by-row fade-in.
    */
   private long previewAtMs;

   /**
    * Builds one list per tab, groups the stat recipes into titled sections, and restores an offer
    * that already exists when the screen opens.
    */
   public CardForgeScreen(CardForgeMenu menu, Inventory inventory, Component title) {
      super(menu, inventory, title, 176, 225);

      for (CardForgeScreen.Tab shown : CardForgeScreen.Tab.values()) {
         this.lists.put(shown, new GreedBuyList(this.canvas, this.input, this.effects, this.hoverTooltips, "forgeList:" + shown.name(), 12).singleClick());
      }

      // A LinkedHashMap seeded from GearStatGroup.values() keeps the sections in enum order
      // regardless of recipe order.
      Map<GearStatGroup, List<GreedBuyList.Row>> byGroup = new LinkedHashMap<>();

      for (GearStatGroup group : GearStatGroup.values()) {
         byGroup.put(group, new ArrayList<>());
      }

      // Stat recipe ids carry a "stat:" prefix; the rest is parsed as a ResourceLocation and its
      // m_135815_ value picks the group.
      for (CardForgeRecipes.Recipe recipe : CardForgeRecipes.statRecipes()) {
         String attribute = recipe.id().substring("stat:".length());
         byGroup.get(GearStatGroup.ofAttribute(ResourceLocation.parse(attribute).m_135815_())).add(new CardForgeScreen.RecipeRow(Tab.STAT, recipe));
      }

      // Groups that received no recipe are left out, so no empty headers are drawn.
      byGroup.forEach((group, rows) -> {
         if (!rows.isEmpty()) {
            this.statSections.add(new GreedBuyList.Section(group.getTitle(), rows));
         }
      });
      this.abilityRecipes = CardForgeRecipes.abilityRecipes();
      this.resourceRecipe = CardForgeRecipes.resourceRecipe();
      this.resourceOdds = CardForgeRecipes.resourceOdds();
      // The resource tab has no selectable list, so its single recipe is preselected and Forge
      // works there at once.
      this.selected.put(Tab.RESOURCE, this.resourceRecipe);
      // Reopening the screen while an offer is pending skips the deal: all cards are marked
      // revealed and flipAtMs stays all zero, which drawOfferCard treats as fully flipped without
      // replaying reveal effects.
      if (menu.hasOffer()) {
         this.shownOffer = menu.getOffer();
         this.phase = CardForgeScreen.Phase.CHOOSE;
         this.revealed = new boolean[]{true, true, true};
      }
   }

   @Override
   protected int fitWidth() {
      // Width covers the main window plus the gap and side panel, 176 + 164 = 340.
      return CanvasStationFrame.fitWidth(176, 160 + 4);
   }

   @Override
   protected int fitHeight() {
      return CanvasStationFrame.fitHeight(225);
   }

   @Override
   protected void m_7856_() {
      super.m_7856_();
      // Positions the window from the combined width so the side panel fits on screen too, while
      // the height uses only the 225-pixel window.
      this.f_97735_ = CanvasStationFrame.windowLeft(this.f_96543_, this.fitWidth());
      this.f_97736_ = CanvasStationFrame.windowTop(this.f_96544_, 225);
   }

   private ItemStack sampleCard(String key) {
      // computeIfAbsent also caches the empty stack for a key with no sample, so a failed lookup
      // is not retried each frame.
      return this.sampleCards.computeIfAbsent(key, cardKey -> CardForgeRecipes.sampleCard(cardKey).map(CardItem::create).orElse(ItemStack.f_41583_));
   }

   /**
    * Looks up the card's configured model and falls back to the arcane icon model when the entry
    * or its model is absent, then takes that model's particle sprite as a flat 16 by 16 icon.
    */
   private static TextureAtlasSprite iconSprite(String cardKey) {
      CardEntry.Config config = ModConfigs.CARD_MODIFIERS.getEntry(cardKey);
      String model = config != null && config.model != null ? config.model : "the_vault:card/icon/arcane#inventory";
      return Minecraft.m_91087_()
         .m_91304_()
         .m_119422_(new ModelResourceLocation(model))
         .getParticleIcon(EmptyModelData.INSTANCE);
   }

   private void drawIcon(String cardKey, float x, float y) {
      this.canvas.atlasSpriteTiled(iconSprite(cardKey), x, y, 16.0F, 16.0F, IconLook.NORMAL);
   }

   private static ItemStack boosterPack(String packId) {
      ItemStack pack = new ItemStack(ModItems.BOOSTER_PACK);
      BoosterPackItem.setId(pack, packId);
      return pack;
   }

   private int juiceStock() {
      return this.f_97732_.getStockOf(ModItems.CARD_JUICE);
   }

   private int price() {
      return ModConfigs.DECK_RULES.getForge().getPrice();
   }

   @Nullable
   private CardForgeRecipes.Recipe currentRecipe() {
      // The decks tab never has a recipe; other tabs return their pick, which may be null.
      return this.tab == Tab.DECKS ? null : this.selected.get(this.tab);
   }

   private boolean busy() {
      // True from the moment Forge is pressed until the offer has been taken or juiced and its
      // exit animation has finished.
      return this.phase != CardForgeScreen.Phase.READY || this.forgeRequested;
   }

   private void send(
      CardForgeMenu.Action action, String argument, int index, boolean shift
   ) {
      // The menu's container id goes along with the action so the message is tied to this open
      // menu; argument carries a recipe id, and index carries an offer slot or shape index.
      ModNetwork.sendToServer(
         new ServerboundCardForgeActionMessage(this.f_97732_.f_38840_, action, argument, index, shift)
      );
   }

   private static float cardCentreX(int index) {
      // Example: index 0 gives 88 - 54 = 34, index 2 gives 142.
      return 88.0F + (index - 1) * 54;
   }

   private float dockSlotX() {
      // Point inside the dock where the juice icon sits, used as the start and end of the flying
      // juice animations.
      return CanvasMaterialsDock.x(0.0F) + 7.0F + 8.0F;
   }

   private float dockSlotY() {
      return 37.0F;
   }

   @Override
   protected void drawWindow(long now) {
      // Must run first so the phase and shownOffer are up to date before anything below reads
      // them.
      this.followOffer(now);
      this.drawDock();
      List<CanvasStationFrame.Tab> tabs = this.tabs();
      // Unselected tabs are drawn before the window background so it covers their lower edge, and
      // the selected tab is drawn after it so it appears joined to the window.
      CanvasStationFrame.drawTabsBehindWindow(this.canvas, this.input, this.effects, tabs, this.tab.ordinal(), 225.0F, now);
      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 0.0F, 0.0F, 176.0F, 225.0F);
      CanvasStationFrame.drawSelectedTab(this.canvas, this.input, this.effects, tabs, this.tab.ordinal(), 225.0F, now);
      this.canvas.text("Card Forge", 8.0F, 7.0F, 4144959, false);
      this.canvas.text("Inventory", 8.0F, 132.0F, 4144959, false);

      // Three rows of nine slot backgrounds for the main inventory, with the hotbar row drawn
      // separately below at y 200.
      for (int row = 0; row < 3; row++) {
         for (int column = 0; column < 9; column++) {
            this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 7 + column * 18, 142 + row * 18);
         }
      }

      for (int col = 0; col < 9; col++) {
         this.canvas.sprite(ScreenTextures.INSET_ITEM_SLOT_BACKGROUND, 7 + col * 18, 200.0F);
      }

      this.canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND, 180.0F, 0.0F, 160.0F, 225.0F);
      this.canvas.text(this.tab.title, 188.0F, 7.0F, 4144959, false);
      // The decks tab replaces both the recipe list and the card table with the deck maker.
      if (this.tab == Tab.DECKS) {
         this.drawDeckMaker(now);
      } else {
         this.drawList();
         this.drawTable(now);
      }
   }

   private void drawDock() {
      List<CanvasMaterialsDock.Entry> entries = CanvasMaterialsDock.recipeEntries(
         this.f_97732_.getPlayer(), List.of(this.juiceIcon), this.f_97732_::countForCost
      );
      // The dock shows a juice cost only when a recipe is picked and the configured price is
      // positive.
      CanvasMaterialsDock.Needs needs = this.tab != Tab.DECKS && this.currentRecipe() != null && this.price() > 0
         ? CanvasMaterialsDock.Needs.of("A forge", List.of(new ItemStack(ModItems.CARD_JUICE, this.price())))
         : CanvasMaterialsDock.Needs.NONE;
      CanvasMaterialsDock.draw(this.canvas, this.input, 0.0F, 0.0F, entries, needs);
   }

   /**
    * Rebuilt every frame from Tab.values(), so the list order matches the ordinals passed as the
    * selected tab index.
    */
   private List<CanvasStationFrame.Tab> tabs() {
      List<CanvasStationFrame.Tab> tabs = new ArrayList<>();

      for (CardForgeScreen.Tab shown : CardForgeScreen.Tab.values()) {
         String hitId = "forgeTab:" + shown.name();
         ItemStack icon = switch (shown) {
            case STAT -> this.statPackIcon;
            case ABILITY -> this.arcanePackIcon;
            case RESOURCE -> this.resourcePackIcon;
            case DECKS -> this.deckIcon(ModConfigs.DECK_RULES.getStarterLook());
         };
         tabs.add(new CanvasStationFrame.Tab(hitId, icon, () -> this.clickTab(shown, hitId), () -> List.of(new TextComponent(shown.title))));
      }

      return tabs;
   }

   private void clickTab(CardForgeScreen.Tab clicked, String hitId) {
      // Clicking the current tab does nothing; switching is refused while an offer is in progress
      // so the table cannot be swapped out from under it.
      if (clicked != this.tab) {
         if (this.busy()) {
            this.effects.shake(hitId, this.input.now());
            this.refuse("Take a card first");
         } else {
            OptionsWidgets.playClick();
            this.tab = clicked;
            // Restarts the list's entry animation, the deck preview and the face-down deal so the
            // new tab animates in.
            this.lists.get(clicked).restartEnter(this.input.now());
            this.previewAtMs = this.input.now();
            this.dealtAtMs = this.input.now();
         }
      }
   }

   private ItemStack deckIcon(String deckLook) {
      ItemStack deck = new ItemStack(ModItems.CARD_DECK);
      CardDeckItem.setId(deck, deckLook);
      return deck;
   }

   private void refuse(String text) {
      // Pops the message in red just above the buttons, centred on the window's midline.
      this.effects.pop(text, 88.0F, 99.0F, 16733525, 1.0F, 10.0F, this.input.now());
   }

   /**
    * Advances the Phase state machine from the menu's offer, creating, timing and ending the
    * animations; the server controls when the offer appears and disappears, and this method only
    * follows it.
    */
   private void followOffer(long now) {
      boolean hasOffer = this.f_97732_.hasOffer();
      // A new offer while READY starts a deal: cards begin face down with no flip time, and the
      // forge request is now answered.
      if (hasOffer && this.phase == CardForgeScreen.Phase.READY) {
         this.shownOffer = this.f_97732_.getOffer();
         this.revealed = new boolean[3];
         this.flipAtMs = new long[]{Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE};
         this.phase = CardForgeScreen.Phase.DEALING;
         this.forgeRequested = false;

         // One juice icon flies from the dock to each card, staggered 90 ms apart; its landing
         // stamps that card's flip start and throws sparks, so the cards flip left to right.
         for (int index = 0; index < 3; index++) {
            // Copied into an effectively final local so the landing callback captures this card's
            // index instead of the loop variable.
            int card = index;
            this.effects
               .fly(
                  this.juiceIcon,
                  this.dockSlotX(),
                  this.dockSlotY(),
                  cardCentreX(index),
                  52.0F,
                  now,
                  GreedScreenEffects.Flight.lasting(260L)
                     .delay(index * 90L)
                     .arc(-22.0F)
                     .size(8.0F)
                     .onLand(
                        () -> {
                           this.flipAtMs[card] = this.input.now();
                           this.effects.burst(cardCentreX(card), 52.0F, 6, JUICE_SPARKS, 40.0F, 300L, 0.0F, false);
                        }
                     )
               );
         }
      }

      if (this.phase == CardForgeScreen.Phase.DEALING) {
         boolean flipped = true;

         // Dealing ends only when every card has landed and finished its 320 ms flip; a card still
         // at Long.MAX_VALUE keeps the whole deal waiting.
         for (long flipAt : this.flipAtMs) {
            flipped &= flipAt != Long.MAX_VALUE && now - flipAt >= 320L;
         }

         if (flipped) {
            this.phase = CardForgeScreen.Phase.CHOOSE;
         }
      }

      // The offer vanishing while dealing or choosing means the server accepted a take or a juice,
      // so the exit animation starts and the leftover cards crumble.
      if (!hasOffer && (this.phase == CardForgeScreen.Phase.CHOOSE || this.phase == CardForgeScreen.Phase.DEALING)) {
         this.phase = CardForgeScreen.Phase.TAKING;
         this.takenAtMs = now;
         this.crumbleLeftovers();
      }

      // Waits for the longer of the take (280 ms) and dissolve (240 ms) animations before clearing
      // the table and restarting the face-down deal.
      if (this.phase == CardForgeScreen.Phase.TAKING && now - this.takenAtMs >= Math.max(280L, 240L)) {
         this.phase = CardForgeScreen.Phase.READY;
         this.shownOffer = List.of();
         this.takenIndex = -1;
         this.juicing = false;
         this.dealtAtMs = now;
      }
   }

   private void crumbleLeftovers() {
      boolean crumbled = false;

      // Every card other than takenIndex crumbles; after juicing takenIndex is -1, so all three
      // do, and one sound plays only if at least one card crumbled.
      for (int index = 0; index < this.shownOffer.size(); index++) {
         if (index != this.takenIndex) {
            crumbled = true;
            this.effects
               .crumble(
                  cardCentreX(index), 52.0F, 40.0F, 56.0F, 34, this.crumbColours(this.shownOffer.get(index)), 760L, 90.0F
               );
         }
      }

      if (crumbled) {
         // Pitch is randomised between 0.9 and 1.1 so repeated crumbles do not sound identical.
         UiSound.play(SoundEvents.f_184214_, 0.9F + this.f_97732_.getPlayer().m_21187_().nextFloat() * 0.2F, 0.7F);
      }
   }

   private int[] crumbColours(ItemStack stack) {
      CardEntry.Color colour = CardItem.getCard(stack).getFirstColor();
      // When juicing, the palette swaps the last paper colour for the juice colour listed twice;
      // the card's first colour, if any, is appended, so a coloured card while not juicing gives
      // four colours.
      int[] paper = this.juicing ? new int[]{PAPER_CRUMBS[0], PAPER_CRUMBS[1], JUICE_SPARKS[0], JUICE_SPARKS[0]} : PAPER_CRUMBS;
      if (colour == null) {
         return paper;
      }
      int[] colours = Arrays.copyOf(paper, paper.length + 1);
      colours[paper.length] = colour.getRgb();
      return colours;
   }

   private void forgeNow() {
      // Does nothing with no recipe picked, which covers the decks tab.
      CardForgeRecipes.Recipe recipe = this.currentRecipe();
      if (recipe != null) {
         if (this.busy()) {
            this.refuse("Take a card first");

            // While busy, all three offer cards shake to point at what must be resolved first.
            for (int index = 0; index < 3; index++) {
               this.effects.shake("offer:" + index, this.input.now());
            }
         } else if (this.juiceStock() < this.price()) {
            this.refuse("Not enough Card Juice");
            this.effects.shake("forgeButton", this.input.now());
         } else {
            this.forgeRequested = true;
            // Reset so a leftover index from the previous offer cannot hide or spare a card of the
            // next one.
            this.takenIndex = -1;
            this.send(CardForgeMenu.Action.FORGE, recipe.id(), 0, false);
         }
      }
   }

   private void juiceOffer() {
      // Juicing is only possible while all three cards are face up and choosable.
      if (this.phase != CardForgeScreen.Phase.CHOOSE) {
         this.effects.shake("juiceButton", this.input.now());
      } else {
         long now = this.input.now();
         int amount = ModConfigs.DECK_RULES.getForge().getJuiceForThree();

         // Reverses the dealing flight, from each card back to the dock, and only the last icon's
         // landing pops the "+amount" text so it appears once.
         for (int index = 0; index < 3; index++) {
            boolean last = index == 2;
            this.effects
               .fly(
                  this.juiceIcon,
                  cardCentreX(index),
                  52.0F,
                  this.dockSlotX(),
                  this.dockSlotY(),
                  now,
                  GreedScreenEffects.Flight.lasting(260L)
                     .delay(index * 90L)
                     .arc(-22.0F)
                     .size(8.0F)
                     .onLand(
                        last
                           ? () -> this.effects
                              .pop("+" + amount, this.dockSlotX(), this.dockSlotY() - 10.0F, 16755200, 1.0F, 10.0F, this.input.now())
                           : null
                     )
               );
         }

         // No card is kept, so crumbleLeftovers later dissolves all three in juice-tinted crumbs.
         this.takenIndex = -1;
         this.takenToCursor = false;
         this.juicing = true;
         this.send(CardForgeMenu.Action.JUICE, "", 0, false);
      }
   }

   private void takeOffer(int index, boolean shift) {
      // Ignored outside CHOOSE and for indexes past the offer's end.
      if (this.phase == CardForgeScreen.Phase.CHOOSE && index < this.shownOffer.size()) {
         ItemStack card = this.shownOffer.get(index);
         // Shift-taking needs room for the card in the player inventory; a plain click puts the
         // card on the cursor, so the cursor (m_142621_) must be empty.
         if (shift && InventoryUtil.roomFor(this.f_97732_.getPlayer().m_150109_(), card) < 1) {
            this.refuse("Inventory full");
            this.effects.shake("offer:" + index, this.input.now());
         } else if (!shift && !this.f_97732_.m_142621_().m_41619_()) {
            this.refuse("Put it down first");
            this.effects.shake("offer:" + index, this.input.now());
         } else {
            // Only records the choice and asks the server; the phase changes later, when
            // followOffer sees the offer gone.
            this.takenIndex = index;
            this.takenToCursor = !shift;
            this.send(CardForgeMenu.Action.TAKE, "", index, shift);
            if (shift) {
               this.flashLandingSlot(card);
            }
         }
      }
   }

   /**
    * Pops the card over the first empty one of the 36 player inventory slots; if none is empty,
    * nothing is shown.
    */
   private void flashLandingSlot(ItemStack card) {
      Inventory inventory = this.f_97732_.getPlayer().m_150109_();

      for (int slot = 0; slot < 36; slot++) {
         if (inventory.m_8020_(slot).m_41619_()) {
            // hotbar slots come after the 27 main inventory slots in the menu
            int menuIndex = slot < 9 ? 27 + slot : slot - 9;
            // Example: inventory slot 3 maps to menu slot 30, inventory slot 12 to menu slot 3.
            this.popAt("slot:" + menuIndex, this.f_97732_.m_38853_(menuIndex).f_40220_, this.f_97732_.m_38853_(menuIndex).f_40221_, card);
            return;
         }
      }
   }

   private void drawTable(long now) {
      this.canvas.nineSlice(InsetInk.current().inset(), 7.0F, 17.0F, 162.0F, 70.0F);
      CardForgeRecipes.Recipe recipe = this.currentRecipe();
      if (!this.shownOffer.isEmpty()) {
         for (int index = 0; index < this.shownOffer.size(); index++) {
            this.drawOfferCard(index, now);
         }
      } else {
         // With no offer, three card backs deal in 55 ms apart over 220 ms each, growing from 0.7
         // to full size with an overshoot, and only while a recipe is picked.
         for (int index = 0; index < 3; index++) {
            float dealt = GuiMotion.progressAfter(now - this.dealtAtMs, index * 55L, 220L);
            if (recipe != null && !(dealt <= 0.0F)) {
               this.drawCard(
                  null, cardCentreX(index), 52.0F, 1.0F, Mth.m_14179_(Easing.EASE_OUT_BACK.calc(dealt), 0.7F, 1.0F), dealt
               );
            }
         }
      }

      // Shows the offer's card type while cards are out, otherwise the picked recipe's name, or a
      // grey hint when nothing is picked.
      String caption = !this.shownOffer.isEmpty() ? this.offerCaption() : (recipe == null ? "Pick a card in the list" : recipe.name());
      this.canvas
         .textCentered(caption, 88.0F, 91.0F, (recipe == null && this.shownOffer.isEmpty()) ? 8355711 : 16777215, true);
      boolean canForge = recipe != null && !this.busy();
      boolean affordable = this.juiceStock() >= this.price();
      // The shake offset moves the button sideways while a shake is running, and disabled clicks
      // still call forgeNow so the player gets the refusal message and shake.
      this.widgets
         .button(
            "forgeButton",
            "Forge " + this.price(),
            (float)(10 + this.effects.shakeOffset("forgeButton", now)),
            104.0F,
            88.0F,
            20.0F
         )
         .green()
         .labelIcon(this.juiceIcon)
         .disabled(!canForge || !affordable)
         .onClick(this::forgeNow)
         .onDisabledClick(this::forgeNow)
         .tooltip(() -> this.forgeTooltip(recipe, affordable))
         .draw();
      // Enabled only in CHOOSE, with disabled clicks still routed to juiceOffer so it can shake
      // the button.
      this.widgets
         .button(
            "juiceButton",
            "Juice +" + ModConfigs.DECK_RULES.getForge().getJuiceForThree(),
            (float)(102 + this.effects.shakeOffset("juiceButton", now)),
            104.0F,
            64.0F,
            20.0F
         )
         .labelIcon(this.juiceIcon)
         .disabled(this.phase != CardForgeScreen.Phase.CHOOSE)
         .onClick(this::juiceOffer)
         .onDisabledClick(this::juiceOffer)
         .tooltip(
            () -> List.of(new TextComponent("Juice"), new TextComponent("Take none of the three. They turn into " + ModConfigs.DECK_RULES.getForge().getJuiceForThree() + " Card Juice.").m_130940_(ChatFormatting.GRAY))
         )
         .draw();
   }

   private String offerCaption() {
      // The caption comes from the first card alone, so all three offer cards are expected to
      // share one row key; an empty first stack gives a blank caption.
      ItemStack first = this.shownOffer.get(0);
      if (first.m_41619_()) {
         return "";
      } else {
         Card card = CardItem.getCard(first);
         return DeckRowKey.of(card).map(key -> key.isResource() ? "Resource Card" : key.displayName()).orElse("");
      }
   }

   private List<Component> forgeTooltip(@Nullable CardForgeRecipes.Recipe recipe, boolean affordable) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent("Forge"));
      if (recipe == null) {
         lines.add(new TextComponent("Pick a card in the list first").m_130940_(ChatFormatting.RED));
         return lines;
      } else {
         lines.add(new TextComponent("Three cards flip up. Keep one.").m_130940_(ChatFormatting.GRAY));
         if (this.busy()) {
            lines.add(new TextComponent("Take a card first").m_130940_(ChatFormatting.RED));
         } else {
            lines.add(StationCostLines.line(affordable, this.price(), this.juiceIcon.m_41786_()));
         }

         return lines;
      }
   }

   /**
    * Draws one offer card through its flip, hover lift and exit animation, and registers it as
    * clickable while choosing.
    */
   private void drawOfferCard(int index, long now) {
      ItemStack card = this.shownOffer.get(index);
      float centreX = cardCentreX(index);
      String id = "offer:" + index;
      long flipAt = this.flipAtMs[index];
      // Zero flip time with revealed set is the restored-on-open case and counts as fully flipped;
      // Long.MAX_VALUE means not landed, so it stays face down.
      float flip = this.revealed[index] && flipAt == 0L
         ? 1.0F
         : (flipAt == Long.MAX_VALUE ? 0.0F : GuiMotion.progress(now - flipAt, 320L));
      // The face switches at the half-way point, where the horizontal squash is thinnest, so the
      // swap from back to front is hidden.
      boolean faceUp = flip >= 0.5F || this.revealed[index] && flipAt == 0L;
      if (faceUp && !this.revealed[index]) {
         this.reveal(card, index, centreX, now);
      }

      boolean choosing = this.phase == CardForgeScreen.Phase.CHOOSE;
      // Hover lift eases toward 1 only while choosing, so cards stop rising once the player has
      // picked.
      float lift = this.input.spring("offerLift:" + index, choosing && this.input.isHovered(id) ? 1.0F : 0.0F, 22.0F);
      float x = centreX + this.effects.shakeOffset(id, now);
      // The sine peaks mid-flip, so a card hops 7 px up and swells by 8% while edge-on, then
      // settles; hover adds up to 3 px of lift and 5% of size.
      float y = 52.0F - (float)Math.sin(Math.PI * flip) * 7.0F - lift * 3.0F;
      float scale = 1.0F + (float)Math.sin(Math.PI * flip) * 0.08F + lift * 0.05F;
      float alpha = 1.0F;
      float whiten = 0.0F;
      if (this.phase == CardForgeScreen.Phase.TAKING) {
         boolean taken = this.takenIndex == index;
         // A card taken onto the cursor vanishes from the table at once because the cursor now
         // shows it.
         if (taken && this.takenToCursor) {
            return;
         }

         // t runs from 0 to 1 over 280 ms for the taken card and 240 ms for the others.
         float t = Mth.m_14036_((float)(now - this.takenAtMs) / (float)(taken ? 280L : 240L), 0.0F, 1.0F);
         if (taken) {
            // The taken card swells to 1.22 in the first half of its time and fades out while its
            // white flash fades; the others shrink to 0.88 while fading.
            scale = 1.0F + 0.22F * Easing.EASE_OUT_CUBIC.calc(Math.min(1.0F, t * 2.0F));
            alpha = 1.0F - Easing.EASE_IN_CUBIC.calc(t);
            whiten = 1.0F - t;
         } else {
            alpha = 1.0F - Easing.EASE_IN_CUBIC.calc(t);
            scale = 1.0F - 0.12F * Easing.EASE_OUT_CUBIC.calc(t);
         }
      }

      // |cos| runs from 1 to 0 to 1 across the flip; the 0.04 floor keeps the card a sliver wide
      // instead of collapsing to nothing.
      float squash = Math.max(0.04F, Math.abs((float)Math.cos(Math.PI * flip)));
      this.drawCard(faceUp ? card : null, x, y, squash, scale, alpha);
      // A negative pulse progress is treated as no foil flash; otherwise the flash starts full
      // white and fades as the pulse runs.
      float foilFlash = this.input.pulseProgress("offerFoil:" + index, 420L);
      if (foilFlash >= 0.0F) {
         whiten = Math.max(whiten, 1.0F - foilFlash);
      }

      // The flash covers the card's 40 by 56 ink area scaled with the card, tinted for foil cards,
      // at up to 55% opacity times the card's fade.
      if (whiten > 0.0F && faceUp) {
         boolean foil = DeckCardValues.isFoil(CardItem.getCard(card));
         this.canvas
            .fill(
               x - 40.0F * scale / 2.0F,
               y - 56.0F * scale / 2.0F,
               40.0F * scale,
               56.0F * scale,
               foil ? 15127295 : 16777215,
               whiten * 0.55F * alpha
            );
      }

      if (choosing) {
         // The hit box is the card's unscaled ink area around its resting centre (52 - 28 = 24),
         // and holding shift at click time sends the card to the inventory.
         this.input.hit(this.canvas, id, centreX - 20.0F, 24.0F, 40.0F, 56.0F).onClick(() -> this.takeOffer(index, Screen.m_96638_())).tooltip(() -> this.m_96555_(card));
      }
   }

   private void reveal(ItemStack stack, int index, float centreX, long now) {
      this.revealed[index] = true;
      Card card = CardItem.getCard(stack);
      // Pitch rises with the card index (0.9, 1.02, 1.14), so the three flips play as a short
      // rising run.
      UiSound.play(SoundEvents.f_11713_, 0.9F + index * 0.12F, 0.45F);
      // Foil cards get a large burst, the white flash pulse and an extra sound; linked cards with
      // a colour get a smaller burst in that colour, and a card counts for only one of the two.
      if (DeckCardValues.isFoil(card)) {
         this.effects.burst(centreX, 52.0F, 18, FOIL_SPARKS, 60.0F, 500L, 0.0F, false);
         this.input.pulse("offerFoil:" + index);
         UiSound.play(SoundEvents.f_144243_, 1.4F, 0.8F);
      } else if (DeckLinks.isLinked(card) && card.getFirstColor() != null) {
         this.effects.burst(centreX, 52.0F, 8, new int[]{card.getFirstColor().getRgb(), 16777215}, 40.0F, 400L, 0.0F, false);
      }
   }

   private void drawCard(@Nullable ItemStack card, float centreX, float centreY, float squash, float scale, float alpha) {
      PoseStack pose = this.canvas.pose();
      pose.m_85836_();
      // Rounding the centre keeps the 64-pixel card on whole pixels; squash scales only the x axis
      // to fake the flip.
      pose.m_85837_(Math.round(centreX), Math.round(centreY), 0.0);
      pose.m_85841_(squash * scale, scale, 1.0F);
      this.canvas.pushOpacity(alpha);
      // A null card draws the shared card back, which both the dealing animation and unflipped
      // offer cards use.
      if (card == null) {
         this.canvas.texture(CARD_BACK, -32.0F, -32.0F, 64.0F, 64.0F);
      } else {
         this.canvas.item(card, -32.0F, -32.0F, 64.0F);
      }

      this.canvas.popOpacity();
      pose.m_85849_();
   }

   private void drawList() {
      GreedBuyList list = this.lists.get(this.tab);
      switch (this.tab) {
         case STAT:
            list.drawSections(187.0F, 18.0F, 146.0F, 200.0F, this.statSections, 20, 0, 13);
            break;
         case ABILITY:
            // Ability rows are rebuilt every frame, and each row reads its picked state from the
            // selected map, so no row state is lost.
            list.draw(187.0F, 18.0F, 146.0F, 200.0F, this.abilityRecipes.stream().map(recipe -> new CardForgeScreen.RecipeRow(Tab.ABILITY, recipe)).toList(), 20, 0);
            break;
         case RESOURCE:
            // The resource tab shows the odds table in place of a pick list.
            this.drawOdds();
            break;
         default:
            break;
      }
   }

   private String chanceText(double chance) {
      // The fraction becomes a percentage with up to two decimals and a dot separator under any
      // locale, so 0.0125 gives "1.25%" and 0.5 gives "50%".
      return CHANCE.format(chance * 100.0) + "%";
   }

   private List<Component> oddsLines(CardForgeRecipes.Recipe recipe) {
      List<Component> lines = new ArrayList<>();
      lines.add(
         new TextComponent("Foil: ")
            .m_130948_(Style.f_131099_.m_178520_(13213951))
            .m_7220_(new TextComponent(this.chanceText((double)ModConfigs.DECK_RULES.getForge().getFoilChance())).m_130940_(ChatFormatting.WHITE))
      );
      // The linked chance is shown only for stat recipes, and only when it is above zero.
      if (recipe.kind() == CardForgeRecipes.Kind.STAT && ModConfigs.DECK_RULES.getForge().getLinkedChance() > 0.0F) {
         lines.add(
            new TextComponent("Linked: ")
               .m_130940_(ChatFormatting.GRAY)
               .m_7220_(new TextComponent(this.chanceText((double)ModConfigs.DECK_RULES.getForge().getLinkedChance())).m_130940_(ChatFormatting.WHITE))
         );
      }

      return lines;
   }

   private void drawOdds() {
      this.input.now();
      this.canvas.nineSlice(InsetInk.current().inset(), 187.0F, 18.0F, 146.0F, 200.0F);
      // Each row is 18 px plus 2 px of padding; for example 15 rows give 272 px, so maxScroll is
      // 72.
      float contentHeight = this.resourceOdds.size() * 18 + 2;
      float maxScroll = Math.max(0.0F, contentHeight - 200.0F);
      this.oddsScroll.update(maxScroll, this.input.deltaSeconds());
      this.input
         .hit(this.canvas, "forgeOdds:list", 187.0F, 18.0F, 146.0F, 200.0F)
         .scrollsList(direction -> this.oddsScroll.scrollBy(direction * 18 * 2.0F));
      // Rows narrow by 7 px when a scrollbar is needed so the chance text does not sit under it.
      float rowWidth = 144 - (maxScroll > 0.0F ? 7 : 0);
      // The clip is one pixel inside the inset frame so scrolled rows do not draw over its border.
      this.canvas.pushClip(188.0F, 19.0F, 144.0F, 198.0F);
      float y = 19 - Math.round(this.oddsScroll.shown());

      for (CardForgeRecipes.ResourceOdds odds : this.resourceOdds) {
         // Rows entirely above or below the visible area are skipped while y still advances, so
         // later rows stay in place.
         if (!(y + 18.0F < 18.0F) && !(y > 218.0F)) {
            this.drawOddsRow(odds, 188.0F, y, rowWidth);
         }

         y += 18.0F;
      }

      this.canvas.popClip();
      if (maxScroll > 0.0F) {
         this.widgets.slimScrollbar("forgeOdds:bar", 326.0F, 19.0F, 198.0F, maxScroll, this.oddsScroll);
      }
   }

   private void drawOddsRow(CardForgeRecipes.ResourceOdds odds, float x, float y, float width) {
      String id = "forgeOdds:" + odds.cardKey();
      InsetInk ink = InsetInk.current();
      if (this.input.isHovered(id)) {
         this.canvas.fill(x, y, width, 18.0F, ink.hoverRgb(), ink.rowHoverAlpha());
      }

      // Odds under 1% are drawn in gold to mark them as rare.
      boolean rare = odds.chance() < 0.01;
      String chance = this.chanceText(odds.chance());
      int chanceWidth = this.canvas.textWidth(chance);
      this.drawIcon(odds.cardKey(), x + 2.0F, y + 1.0F);
      ItemStack sample = this.sampleCard(odds.cardKey());
      String name = sample.m_41619_() ? odds.cardKey() : sample.m_41786_().getString();
      // The name is trimmed to the width left after the 22 px icon column, the right padding and
      // the chance text.
      this.canvas.text(this.canvas.fitText(name, Math.round(width) - 28 - chanceWidth), x + 22.0F, y + 5.0F, rare ? 16755200 : ink.name(), false);
      this.canvas.textRight(chance, x + width - 3.0F, y + 5.0F, rare ? 16755200 : ink.quiet(), false);
      // Rows forward wheel input to the same scroll as the list background, so scrolling still
      // works while hovering a row.
      this.input.hit(this.canvas, id, x, y, width, 18.0F).scrollsList(direction -> this.oddsScroll.scrollBy(direction * 18 * 2.0F)).tooltip(() -> {
         List<Component> lines = new ArrayList<>(this.m_96555_(sample));
         lines.add(
            new TextComponent("Chance: ")
               .m_130940_(ChatFormatting.GRAY)
               .m_7220_(new TextComponent(this.chanceText(odds.chance())).m_130940_(ChatFormatting.WHITE))
               .m_7220_(new TextComponent(" a card").m_130940_(ChatFormatting.GRAY))
         );
         return lines;
      });
   }

   private String deckLook() {
      return DeckLooks.defaultLook(this.shapes.get(this.shapeIndex));
   }

   private void drawDeckMaker(long now) {
      List<GreedBuyList.Row> shapeRows = new ArrayList<>();

      for (int index = 0; index < this.shapes.size(); index++) {
         shapeRows.add(new CardForgeScreen.ShapeRow(index));
      }

      this.lists.get(Tab.DECKS).draw(187.0F, 18.0F, 146.0F, 200.0F, shapeRows, 20, 2);
      DeckShape shape = this.shapes.get(this.shapeIndex);
      this.canvas.nineSlice(InsetInk.current().inset(), 7.0F, 17.0F, 162.0F, 70.0F);
      // Centres the shape preview around x 58 on an 8 px grid; for example a shape 5 cells wide
      // starts at 58 - 20 = 38.
      float startX = 58 - Math.round(shape.width() * 8 / 2.0F);
      // Vertically centres the rows in the 70 px tray; four rows give round((70 - 32 + 1) / 2) =
      // 20, so y starts at 37.
      float startY = 17 + Math.round((70 - shape.rowCount() * 8 + 1) / 2.0F);

      for (int row = 0; row < shape.rowCount(); row++) {
         // Each row fades in 26 ms after the one above over 170 ms, sliding from 6 px left into
         // place.
         float shown = GuiMotion.progressAfter(now - this.previewAtMs, row * 26L, 170L);
         if (!(shown <= 0.0F)) {
            float slide = Math.round((1.0F - Easing.EASE_OUT_CUBIC.calc(shown)) * -6.0F);
            this.canvas.pushOpacity(shown);

            for (CardPos pos : shape.rowSlots(row)) {
               this.canvas.nineSlice(ScreenTextures.INSET_GREY_BACKGROUND, startX + slide + pos.x * 8, startY + row * 8, 7.0F, 7.0F);
            }

            this.canvas.popOpacity();
         }
      }

      float pop = this.input.pulseProgress("lookPop", 260L);
      // After a shape change the deck icon pops from 1.35 times down to its doubled base size with
      // a slight overshoot.
      float iconScale = 2.0F * (pop >= 0.0F ? Mth.m_14179_(Easing.EASE_OUT_BACK.calc(pop), 1.35F, 1.0F) : 1.0F);
      PoseStack pose = this.canvas.pose();
      pose.m_85836_();
      pose.m_85837_(128.0, 52.0, 0.0);
      pose.m_85841_(iconScale, iconScale, 1.0F);
      this.canvas.item(this.deckIcon(this.deckLook()), -8.0F, -8.0F, 16.0F);
      pose.m_85849_();
      this.canvas.textCentered(shape.name(), 88.0F, 91.0F, 16777215, true);
      // At x 40 the 96 px button is centred on the window's midline at 88.
      this.widgets
         .button("deckButton", "Make Deck", Math.round(40.0F) + this.effects.shakeOffset("deckButton", now), 104.0F, 96.0F, 20.0F)
         .green()
         .onClick(this::makeDeck)
         .tooltip(() -> this.deckTooltip(shape))
         .draw();
   }

   private List<Component> deckTooltip(DeckShape shape) {
      List<Component> lines = new ArrayList<>();
      lines.add(new TextComponent(shape.name()));
      shape.deckPerk().ifPresent(perk -> lines.add(new TextComponent(perk.perCardText()).m_130948_(Style.f_131099_.m_178520_(16041308))));
      return lines;
   }

   private void makeDeck() {
      // Refused below the deck unlock level; otherwise the same shift-to-inventory and
      // empty-cursor rules as taking an offer card apply.
      if (!CardDeckItem.isUnlockedFor(this.f_97732_.getPlayer())) {
         this.refuse("Decks unlock at Level " + ModConfigs.CARD_DECK.getMinimumDeckLevel());
         this.effects.shake("deckButton", this.input.now());
      } else {
         boolean shift = Screen.m_96638_();
         ItemStack deck = this.deckIcon(this.deckLook());
         if (shift && InventoryUtil.roomFor(this.f_97732_.getPlayer().m_150109_(), deck) < 1) {
            this.refuse("Inventory full");
            this.effects.shake("deckButton", this.input.now());
         } else if (!shift && !this.f_97732_.m_142621_().m_41619_()) {
            this.refuse("Put it down first");
            this.effects.shake("deckButton", this.input.now());
         } else {
            // The selected shape goes as an index into DeckShape.all(), the same list this screen
            // shows.
            this.send(CardForgeMenu.Action.MAKE_DECK, "", this.shapeIndex, shift);
            if (shift) {
               this.flashLandingSlot(deck);
            }
         }
      }
   }

   // the side panel and the materials dock count as inside the window
   @Override
   protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
      // Returns false for points in the side panel (x 180 to 340) or in the dock left of the
      // window; any other point goes to the parent's check.
      double x = mouseX - left;
      double y = mouseY - top;
      if (x >= 180.0 && x < 340.0 && y >= 0.0 && y < 225.0) {
         return false;
      } else {
         return x >= CanvasMaterialsDock.x(0.0F) && x < 0.0 && y >= 0.0 && y < 225.0
            ? false
            : super.m_7467_(mouseX, mouseY, left, top, button);
      }
   }

   /**
    * Offer phases in the order they run: idle, cards flying in and flipping, waiting for a pick,
    * and the exit animation.
    */
   private enum Phase {
      READY,
      DEALING,
      CHOOSE,
      TAKING;
   }

   /**
    * Declaration order sets the tab order on screen, and the ordinal is used as the selected tab
    * index.
    */
   public static enum Tab {

      STAT("Stat Cards"),
      ABILITY("Ability Cards"),
      RESOURCE("Resource Cards"),
      DECKS("Decks");

      private final String title;

      private Tab(final String title) {
         this.title = title;
      }
   }

   /**
    * A clickable list row for one recipe on a given tab: the first click picks it and a second
    * click forges it.
    */
   private final class RecipeRow implements GreedBuyList.Row {
      private final CardForgeScreen.Tab tab;
      private final CardForgeRecipes.Recipe recipe;

      private RecipeRow(final CardForgeScreen.Tab tab, final CardForgeRecipes.Recipe recipe) {
         this.tab = tab;
         this.recipe = recipe;
      }

      /**
       * Compares by id, so a recipe object equal in id but not in identity still counts as picked.
       */
      private boolean picked() {
         CardForgeRecipes.Recipe current = CardForgeScreen.this.selected.get(this.tab);
         return current != null && current.id().equals(this.recipe.id());
      }

      @Override
      public String id() {
         return "forge:" + this.recipe.id();
      }

      @Override
      public boolean isOpen() {
         return true;
      }

      @Override
      public boolean isPressedIn() {
         return this.picked();
      }

      @Override
      public void drawContent(GreedBuyList.Frame frame) {
         CardForgeScreen.this.drawIcon(this.recipe.sampleKey(), frame.x() + 2.0F, frame.y() + 2.0F - frame.lift());
         // A picked row's name is drawn in a different colour from the others.
         int ink = this.picked() ? 7024128 : 3879718;
         CardForgeScreen.this.canvas
            .text(CardForgeScreen.this.canvas.fitText(this.recipe.name(), Math.round(frame.width()) - 26), frame.x() + 22.0F, frame.y() + 6.0F, ink, false);
      }

      @Override
      public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
         // Clicking the picked row forges, so forgeNow's busy and price checks apply; picking
         // another recipe is refused while busy and otherwise restarts the face-down deal.
         if (this.picked()) {
            CardForgeScreen.this.forgeNow();
         } else if (CardForgeScreen.this.busy()) {
            CardForgeScreen.this.refuse("Take a card first");
         } else {
            CardForgeScreen.this.selected.put(this.tab, this.recipe);
            CardForgeScreen.this.dealtAtMs = CardForgeScreen.this.input.now();
         }
      }

      @Override
      public void refuseLocked(GreedBuyList.Frame frame) {
      }

      @Override
      public List<Component> tooltip(boolean armed) {
         // The tooltip shows the sample card first, then the foil and linked odds, then a hint
         // that changes once the row is picked.
         List<Component> lines = new ArrayList<>(CardForgeScreen.this.m_96555_(CardForgeScreen.this.sampleCard(this.recipe.sampleKey())));
         lines.addAll(CardForgeScreen.this.oddsLines(this.recipe));
         lines.add(
            new TextComponent(this.picked() ? "Click again to forge" : "Click to pick it")
               .m_130948_(Style.f_131099_.m_178520_(16770442))
         );
         return lines;
      }
   }

   /**
    * A list row for one deck shape by its index in shapes: the first click selects it and a second
    * click makes the deck.
    */
   private final class ShapeRow implements GreedBuyList.Row {
      private final int index;

      private ShapeRow(final int index) {
         this.index = index;
      }

      @Override
      public String id() {
         return "forgeShape:" + this.index;
      }

      @Override
      public boolean isOpen() {
         return true;
      }

      @Override
      public boolean isPressedIn() {
         return CardForgeScreen.this.shapeIndex == this.index;
      }

      @Override
      public void drawContent(GreedBuyList.Frame frame) {
         DeckShape shape = CardForgeScreen.this.shapes.get(this.index);
         CardForgeScreen.this.canvas
            .item(CardForgeScreen.this.deckIcon(DeckLooks.defaultLook(shape)), frame.x() + 2.0F, frame.y() + 2.0F - frame.lift(), 16.0F);
         int ink = this.isPressedIn() ? 7024128 : 3879718;
         CardForgeScreen.this.canvas.text(shape.name(), frame.x() + 22.0F, frame.y() + 6.0F, ink, false);
      }

      @Override
      public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
         // Reselecting the current shape makes the deck; choosing another restarts the preview
         // rows and pops the deck icon.
         if (CardForgeScreen.this.shapeIndex == this.index) {
            CardForgeScreen.this.makeDeck();
         } else {
            CardForgeScreen.this.shapeIndex = this.index;
            CardForgeScreen.this.previewAtMs = CardForgeScreen.this.input.now();
            CardForgeScreen.this.input.pulse("lookPop");
         }
      }

      @Override
      public void refuseLocked(GreedBuyList.Frame frame) {
      }

      @Override
      public List<Component> tooltip(boolean armed) {
         return CardForgeScreen.this.deckTooltip(CardForgeScreen.this.shapes.get(this.index));
      }
   }
}
