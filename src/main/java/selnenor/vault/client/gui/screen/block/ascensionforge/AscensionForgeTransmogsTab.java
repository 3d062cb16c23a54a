/*
 * Turns the configured forge listings into display rows, grouped into weapons, offhands, one group
 * per armor set and crate looks, and hands them to a shared buy list that draws them as sections.
 * Ownership is checked again on every draw, from the client's discovered-model set and the forge
 * state's forged stash looks, so a row closes once that data changes. Buying and ascending send a
 * message to the server and play local effects; embers, rank and flags are read from the forge
 * each frame rather than stored here. Below the list, a rank area draws a nameplate, a show-rank
 * toggle and an Ascend button, which locks while the forge state asks for every model listing
 * first and some are not yet owned.
 */
package selnenor.vault.client.gui.screen.block.ascensionforge;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.item.VaultStashBlockItem;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.gui.button.VaultButtonTint;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.screen.canvas.CanvasClickTwice;
import selnenor.vault.client.gui.screen.greed.GreedBuyList;
import selnenor.vault.client.gui.screen.player.board.BoardAnimations;
import selnenor.vault.client.gui.tooltip.TransmogFigureTooltip;
import selnenor.vault.client.render.AscensionRankShimmer;
import selnenor.vault.config.AscensionForgeConfig;
import selnenor.vault.config.VaultStashConfig;
import selnenor.vault.container.AscensionForgeState;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundAscensionForgeActionMessage;
import selnenor.vault.stash.StashLooks;
import selnenor.vault.world.data.PlayerTitlesData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// The transmogs tab of the forge: a list of transmogs bought with embers, grouped by armor set,
//and below it the Ascension Rank area.
final class AscensionForgeTransmogsTab {

    // The list column.
    private static final int LIST_X = 7;
    /**
     * Coordinates and sizes passed to the buy list's drawSections; the rank area below starts at y
     * 110, just under this column's bottom edge at 18 + 88 = 106.
     */
    private static final int LIST_Y = 18;
    private static final int LIST_WIDTH = 162;
    private static final int LIST_HEIGHT = 88;
    /**
     * Each listing row is 20 tall with a 1 gap, and each section header takes 12.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 1;
    private static final int HEADER_HEIGHT = 12;

    // Listing rows.
    private static final int ROW_TEXT_X = 22;
    /**
     * The ember icon is a 10 square at the row's right edge, and the price text is right-aligned
     * 11 to its left so the two never overlap.
     */
    private static final int EMBER_ICON_SIZE = 10;

    // Rank area: the nameplate, its toggle and the Ascend button.
    private static final int RANK_LINE_Y = 110;
    private static final int PLATE_X = 7;
    private static final int PLATE_Y = 116;
    private static final int PLATE_WIDTH = 162;
    private static final int PLATE_HEIGHT = 15;
    /**
     * The name text sits 4 below the plate's top (y 120) before the rank-tick bob lifts it.
     */
    private static final int PLATE_TEXT_Y = PLATE_Y + 4;
    private static final int TOGGLE_X = LIST_X;
    private static final int TOGGLE_Y = 139;
    private static final int ASCEND_WIDTH = 92;
    private static final int ASCEND_HEIGHT = 16;
    private static final int ASCEND_X = 77;
    private static final int ASCEND_Y = 136;

    /**
     * TILE_POP is the strength handed to AscensionForgeScreen.pop while a row's purchase pulse
     * runs; RANK_LINE_ALPHA is the divider's opacity.
     */
    private static final float TILE_POP = 0.4F;
    private static final float RANK_LINE_ALPHA = 0.7F;

    /**
     * Fixed group keys; armor groups use their set's path segment as key, and isArmorGroup treats
     * any key other than these three as armor.
     */
    private static final String WEAPONS_GROUP = "weapons";
    private static final String OFFHANDS_GROUP = "offhands";
    private static final String CRATE_LOOKS_GROUP = "crate_looks";

    /**
     * Widget ids shared by the button, the hover check and the shake effect, so all three must use
     * the same string.
     */
    private static final String ASCEND_ID = "forge:ascend";
    private static final String RANK_TOGGLE_ID = "forge:ranktoggle";

    /**
     * The only slots filled when the whole armor set is shown on the figure.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS =
            { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * groups and sections stay null until first use and are then kept for the tab's life.
     */
    private final AscensionForgeScreen screen;
    private final GreedBuyList list;
    private List<Group> groups;
    private List<GreedBuyList.Section> sections;

    /**
     * index is the entry's position in the config list and doubles as the server action index and
     * the row id. Crate-look entries carry stashLook, gear entries carry modelId, and plain stack
     * entries carry neither. rarityRgb is a 24-bit colour that defaults to white.
     */
    private record Listing(int index, @Nullable ResourceLocation modelId,
                           @Nullable String stashLook, int cost, ItemStack icon, String name,
                           EquipmentSlot slot, int rarityRgb) {}

    /**
     * key is a fixed bucket key or an armor set's path segment; listings keep config order.
     */
    private record Group(String key, String name, List<Listing> listings) {}

    AscensionForgeTransmogsTab(AscensionForgeScreen screen) {
        this.screen = screen;
        // The buy list owns scrolling, click-twice arming and section drawing; this tab only
        // supplies rows.
        this.list = new GreedBuyList(screen.canvas(), screen.input(), screen.effects(),
                screen.hoverTooltips(), "forge:tmlist", 12, "Click again to forge")
                .scrollbarOnlyWhenNeeded();
        // Starts the list's entry animation from the moment the tab is built.
        this.list.restartEnter(screen.input().now());
    }

    //The groups are built lazily on first use.
    private List<Group> groups() {
        if (this.groups == null) {
            this.groups = buildGroups();
        }
        return this.groups;
    }

    /**
     * Example: a model path a/armor/b/c splits into four parts with part 1 "armor", so its key is
     * "b" and its name comes from armorSetName. Entries dropped by toListing still advance i, so
     * every kept listing keeps its config index.
     */
    private static List<Group> buildGroups() {
        Map<String, Group> groups = new LinkedHashMap<>();
        List<AscensionForgeConfig.AscensionForgeListing> configured = ModConfigs.ASCENSION_FORGE.getListings();
        for (int i = 0; i < configured.size(); i++) {
            AscensionForgeConfig.AscensionForgeListing entry = configured.get(i);
            Listing listing = toListing(i, entry);
            if (listing == null) {
                continue;
            }
            // Armor models group by the set in their path, the rest land in one bucket each.
            // A crate look is its own group.
            String[] path = entry.modelId() == null ? new String[0] : entry.modelId().m_135815_().split("/");
            // The length check guards path[2]; a two-part path such as a/armor falls through to
            // offhands or weapons.
            boolean armor = path.length > 2 && path[1].equals("armor");
            boolean crateLook = listing.stashLook() != null;
            boolean shield = listing.slot() == EquipmentSlot.OFFHAND;
            // A crate look wins over everything, then armor, then the off-hand slot; anything left
            // is a weapon.
            String key = crateLook ? CRATE_LOOKS_GROUP
                    : armor ? path[2]
                    : shield ? OFFHANDS_GROUP
                    : WEAPONS_GROUP;
            String name = crateLook ? "Crate Looks"
                    : armor ? armorSetName(entry.modelId(), path[2])
                    : shield ? "Offhands"
                    : "Weapons";
            // The first entry seen for a key names the group; later entries with that key only add
            // their listing. The LinkedHashMap keeps armor sets in the order they first appear.
            groups.computeIfAbsent(key, k -> new Group(k, name, new ArrayList<>())).listings().add(listing);
        }

        List<Group> ordered = new ArrayList<>();
        // Weapons, offhands, armor sets in config order, then crate looks.
        Optional.ofNullable(groups.get(WEAPONS_GROUP)).ifPresent(ordered::add);
        Optional.ofNullable(groups.get(OFFHANDS_GROUP)).ifPresent(ordered::add);
        // Filtering by key keeps the map's first-seen order for armor sets.
        groups.values().stream().filter(group -> isArmorGroup(group.key())).forEach(ordered::add);
        Optional.ofNullable(groups.get(CRATE_LOOKS_GROUP)).ifPresent(ordered::add);
        return ordered;
    }

    //The set's display name from the piece's parent path; falls back to the given name.
    private static String armorSetName(ResourceLocation piece, String fallback) {
        // Cuts the last path segment, so ns:a/armor/b/c looks up ns:a/armor/b in the armor model
        // registry. Callers only pass armor paths with more than two parts, so lastIndexOf finds a
        // slash.
        ResourceLocation set = ResourceLocation.m_135820_(piece.m_135827_() + ":"
                + piece.m_135815_().substring(0, piece.m_135815_().lastIndexOf('/')));
        if (set == null) {
            return fallback;
        }
        return ModDynamicModels.Armor.MODEL_REGISTRY.get(set).map(DynamicModel::getDisplayName).orElse(fallback);
    }

    // Listings without a model use their configured stack for icon and name.
    @Nullable
    private static Listing toListing(int index, AscensionForgeConfig.AscensionForgeListing entry) {
        // A stash look takes precedence even when the entry also names a model.
        ResourceLocation modelId = entry.modelId();
        if (entry.stashLook() != null) {
            return crateLookListing(index, entry.stashLook(), entry.cost());
        }
        if (modelId == null) {
            ItemStack stack = entry.stack();
            // Plain entries with no usable stack are dropped and get no row.
            if (stack == null || stack.m_41619_()) {
                return null;
            }
            return new Listing(index, null, null, entry.cost(), stack.m_41777_(),
                    stack.m_41786_().getString(), EquipmentSlot.MAINHAND, 0xFFFFFF);
        }

        // The icon is the gear item, identified and wearing this model.
        Optional<? extends Pair<? extends DynamicModel<?>, Item>> resolved =
                ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId);
        // Only models whose associated item is vault gear make a row; anything else is dropped.
        if (resolved.isEmpty() || !(resolved.get().getSecond() instanceof VaultGearItem)) {
            return null;
        }
        Item item = resolved.get().getSecond();
        ItemStack icon = new ItemStack(item);
        // The fresh stack's gear data is set to identified and given this model, and the write
        // back onto the stack is what makes the icon carry both.
        VaultGearData gearData = VaultGearData.read(icon);
        gearData.setState(VaultGearState.IDENTIFIED);
        gearData.createOrReplaceAttributeValue(ModGearAttributes.GEAR_MODEL, modelId);
        gearData.write(icon);
        // The rarity colour comes from the model roll config; a rarity with no colour leaves the
        // row white.
        int rarity = Optional.ofNullable(ModConfigs.GEAR_MODEL_ROLL_RARITIES.getRarityOf(item, modelId).getColor())
                .map(TextColor::m_131265_)
                .orElse(0xFFFFFF);
        // Shields and focuses go in the off hand, everything else in its item's own slot.
        EquipmentSlot slot = item == ModItems.SHIELD || item == ModItems.FOCUS
                ? EquipmentSlot.OFFHAND
                : LivingEntity.m_147233_(icon);
        return new Listing(index, modelId, null, entry.cost(), icon,
                resolved.get().getFirst().getDisplayName(), slot, rarity);
    }

    //A crate model listing's row icon is the stash showing that look.
    @Nullable
    private static Listing crateLookListing(int index, String stashLook, int cost) {
        // The key must resolve to a kind and name a look that exists, otherwise the entry is
        // dropped.
        Optional<StashLooks.Kind> kind = StashLooks.kindOfForgeKey(stashLook);
        if (kind.isEmpty() || !StashLooks.exists(kind.get(), StashLooks.idOfForgeKey(stashLook))) {
            return null;
        }
        VaultStashConfig.Look look = StashLooks.findOrDefault(kind.get(), StashLooks.idOfForgeKey(stashLook));
        ItemStack icon = new ItemStack(ModBlocks.VAULT_STASH);
        // Only model looks change the stash icon, with the look's id and tint; other kinds keep
        // the plain stash item.
        if (kind.get() == StashLooks.Kind.MODEL) {
            VaultStashBlockItem.showingLook(icon, look.id, StashLooks.tintOf(look));
        }
        return new Listing(index, null, stashLook, cost, icon, StashLooks.fullName(look),
                EquipmentSlot.MAINHAND, 0xFFFFFF);
    }

    private static boolean isArmorGroup(String key) {
        return !key.equals(WEAPONS_GROUP) && !key.equals(OFFHANDS_GROUP) && !key.equals(CRATE_LOOKS_GROUP);
    }

    /**
     * The cast lets toList produce a List of Row for Section.
     */
    private List<GreedBuyList.Section> sections() {
        if (this.sections == null) {
            this.sections = groups().stream()
                    .map(group -> new GreedBuyList.Section(group.name(), group.listings().stream()
                            .map(listing -> (GreedBuyList.Row) new ListingRow(group, listing))
                            .toList()))
                    .toList();
        }
        return this.sections;
    }

    private static Set<ResourceLocation> discovered() {
        return ClientDiscoveredEntriesData.Models.getDiscoveredModels();
    }

    /**
     * Stash looks count as owned once the forge state lists them as forged, models once the client
     * has discovered them; plain stack entries are never owned, so their rows stay open.
     */
    private boolean isOwned(Listing listing) {
        if (listing.stashLook() != null) {
            return this.screen.forge().getState().forgedStashLooks().contains(listing.stashLook());
        }
        return listing.modelId() != null && discovered().contains(listing.modelId());
    }

    //Every listing with a model is owned: what Ascension Rank may wait on.
    private boolean everyTransmogForged() {
        // Crate looks and plain stacks are not counted; with no model listings at all this is true
        // and the rank never locks.
        return groups().stream().flatMap(group -> group.listings().stream())
                .filter(listing -> listing.modelId() != null)
                .allMatch(this::isOwned);
    }

    /**
     * Restarts the entry animation each time the tab is shown again.
     */
    void onShown(long now) {
        this.list.restartEnter(now);
    }

    void draw(long now) {
        // Read once per frame for the rank area; rows read embers themselves when drawn or
        // clicked.
        int embers = this.screen.forge().getEmbers();

        this.list.drawSections(LIST_X, LIST_Y, LIST_WIDTH, LIST_HEIGHT, sections(),
                ROW_HEIGHT, ROW_GAP, HEADER_HEIGHT);

        drawRankArea(now, embers);
    }

    // --- List rows ------------------------------------------------------------------------

    private final class ListingRow implements GreedBuyList.Row {
        private final Group group;
        private final Listing listing;

        private ListingRow(Group group, Listing listing) {
            this.group = group;
            this.listing = listing;
        }

        /**
         * Built from the config index, so the row id, the shake id and the pop pulse key stay
         * matched for one listing.
         */
        @Override public String id() { return "forge:tm:" + this.listing.index(); }
        /**
         * Open rows can be bought; owned rows show a check mark instead of a price.
         */
        @Override public boolean isOpen() { return !isOwned(this.listing); }

        @Override
        public void drawContent(GreedBuyList.Frame frame) {
            var canvas = AscensionForgeTransmogsTab.this.screen.canvas();
            var input = AscensionForgeTransmogsTab.this.screen.input();
            boolean owned = !isOpen();

            // A negative progress means no pop pulse is running, so the icon keeps scale 1.
            float pop = input.pulseProgress("forge:tmpop:" + this.listing.index(), 520L);
            float scale = pop >= 0 ? AscensionForgeScreen.pop(pop, TILE_POP) : 1.0F;
            AscensionForgeTransmogsTab.this.list.drawIcon(this.listing.icon(),
                    frame.x() + 11.0F, frame.y() + 10.0F - frame.lift(),
                    scale, 1.0F, owned);

            float right = frame.x() + frame.width() - 4.0F;
            // Width left after the text offset and 30 kept for the price; for a 150-wide row the
            // name is fitted into 98.
            int nameWidth = Math.round(frame.width()) - ROW_TEXT_X - 30;
            String name = frame.armed() ? AscensionForgeTransmogsTab.this.list.clickAgainText() : this.listing.name();
            // Owned rows are dimmed, armed rows switch to the click-again text in dark orange, and
            // open rows use the rarity colour with a shadow.
            int color = owned ? 0x7C705A
                    : frame.armed() ? 0x6B2E00 : this.listing.rarityRgb();
            canvas.text(canvas.fitText(name, nameWidth), frame.x() + ROW_TEXT_X, frame.y() + 6.0F, color, !owned && !frame.armed());

            if (owned) {
                canvas.textRight("✔", right, frame.y() + 6.0F, 0x55FF55, true);
                return;
            }
            // The price turns red when the current embers fall short, but the row can still be
            // armed and clicked.
            boolean canAfford = AscensionForgeTransmogsTab.this.screen.forge().getEmbers() >= this.listing.cost();
            canvas.textRight(String.valueOf(this.listing.cost()), right - EMBER_ICON_SIZE - 1.0F,
                    frame.y() + 6.0F, canAfford ? 0xFFFFFF : 0xFF5555, true);
            canvas.item(AscensionForgeTransmogsTab.this.screen.emberIcon(), right - EMBER_ICON_SIZE,
                    frame.y() + 5.0F, EMBER_ICON_SIZE);
        }

        @Override
        public void buy(boolean shiftHeld, GreedBuyList.Frame frame) {
            long now = AscensionForgeTransmogsTab.this.screen.input().now();
            // A local ember check: too few embers shakes the row and plays the deny sound without
            // sending anything.
            if (AscensionForgeTransmogsTab.this.screen.forge().getEmbers() < this.listing.cost()) {
                AscensionForgeTransmogsTab.this.screen.effects().shake(id(), now);
                AscensionForgeTransmogsTab.this.screen.playDeny();
                return;
            }
            // Only the config index goes to the server; the row closes once the owned data
            // updates, not here.
            ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.forgeTransmog(this.listing.index()));
            AscensionForgeTransmogsTab.this.screen.input().pulse("forge:tmpop:" + this.listing.index());

            // The burst leads with the rarity colour, then white and ember tones.
            float bx = frame.x() + 11.0F;
            float by = frame.y() + 10.0F;
            AscensionForgeTransmogsTab.this.screen.effects().burst(bx, by, 16,
                    new int[]{ this.listing.rarityRgb(), 0xFFFFFF, 0xFFB347, 0xFF7A1F },
                    55.0F, 650L, -12.0F, true);
            AscensionForgeTransmogsTab.this.screen.effects().pop(
                    this.listing.stashLook() != null ? "Crate look unlocked" : "Transmog unlocked", bx, by - 14.0F, this.listing.rarityRgb(),
                    1.4F, 1.0F, 12.0F, 1040L, now);
        }

        // Nothing to refuse for these rows.
        @Override public void refuseLocked(GreedBuyList.Frame frame) {}

        @Override
        public List<Component> tooltip(boolean armed) {
            // Passes the row's current owned flag, the live ember count and whether the row is
            // armed.
            return AscensionForgeTransmogsTab.this.listingTooltip(this.group, this.listing, !isOpen(),
                    AscensionForgeTransmogsTab.this.screen.forge().getEmbers(), armed);
        }
    }

    private List<Component> listingTooltip(Group group, Listing listing, boolean owned, int embers, boolean two) {
        // Shift turns the hover into the whole armor set, worn as a figure.
        boolean whole = Screen.m_96638_() && isArmorGroup(group.key());

        List<Component> lines = new ArrayList<>();
        lines.add(AscensionForgeScreen.colored(whole ? group.name() : listing.name(), listing.rarityRgb()));
        // Crate entries have no item to wear: say what the stash gets instead.
        if (listing.stashLook() != null) {
            // A kind that cannot be resolved is described as a crate model.
            lines.add(AscensionForgeScreen.colored(StashLooks.kindOfForgeKey(listing.stashLook()).orElse(StashLooks.Kind.MODEL) == StashLooks.Kind.MODEL
                    ? "Crate model for your Vault Stash"
                    : "Crate particles for your Vault Stash", 0xAAAAAA));
        } else {
            lines.add(new TransmogFigureTooltip(wearing(group, listing, whole)));
        }
        // The whole-set view counts every listing in the group and returns before any price or
        // hint lines.
        if (whole) {
            long forged = group.listings().stream().filter(this::isOwned).count();
            lines.add(AscensionForgeScreen.colored(forged + " of " + group.listings().size() + " forged", 0xAAAAAA));
            return lines;
        }
        if (owned) {
            lines.add(AscensionForgeScreen.colored("Forged", 0x55FF55));
        } else {
            lines.add(AscensionForgeScreen.colored("Forge for ", 0xAAAAAA)
                    .m_7220_(AscensionForgeScreen.colored(listing.cost() + " Embers",
                            embers >= listing.cost() ? 0xFFB347 : 0xFF5555)));
            // Short of embers the last line shows the count held; otherwise it shows the
            // click-twice hint, cyan once the row is armed.
            lines.add(embers < listing.cost()
                    ? AscensionForgeScreen.colored("You have " + embers, 0xFF5555)
                    : AscensionForgeScreen.colored(CanvasClickTwice.hint(two, "forge"),
                            two ? 0x72FBFC : 0x555555));
        }
        if (isArmorGroup(group.key())) {
            lines.add(AscensionForgeScreen.colored("Hold Shift: the whole set", 0x555555));
        }
        return lines;
    }

    //The figure's mannequin: just this piece, or the whole armor set.
    private Map<EquipmentSlot, ItemStack> wearing(Group group, Listing listing, boolean wholeSet) {
        Map<EquipmentSlot, ItemStack> wearing = new EnumMap<>(EquipmentSlot.class);
        // A single piece goes in its own slot, off hand and main hand included.
        if (!wholeSet) {
            wearing.put(listing.slot(), listing.icon());
            return wearing;
        }
        // Each piece in an armor slot fills it; when two pieces share a slot, the later one in
        // config order wins.
        for (Listing piece : group.listings()) {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                if (piece.slot() == slot) {
                    wearing.put(slot, piece.icon());
                }
            }
        }
        return wearing;
    }

    // --- Rank column -----------------------------------------------------------------------

    private void drawRankArea(long now, int embers) {
        var canvas = this.screen.canvas();
        var input = this.screen.input();
        AscensionForgeState state = this.screen.forge().getState();
        // Locked only when the state asks for every transmog and some model listing is still not
        // owned.
        boolean locked = state.rankNeedsEveryTransmog() && !everyTransmogForged();

        canvas.fadedRule(LIST_X, RANK_LINE_Y, LIST_WIDTH, 0x19EEF2, RANK_LINE_ALPHA);

        //Hovering Ascend previews the next rank on the nameplate.
        boolean hoverAscend = !locked && input.isHovered(ASCEND_ID);
        int shownRank = hoverAscend ? state.ascensionRank() + 1 : state.ascensionRank();
        // Hovering shows the badge even when the rank is hidden.
        boolean showing = state.rankShown() || hoverAscend;

        canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, PLATE_X, PLATE_Y, PLATE_WIDTH, PLATE_HEIGHT);
        // The rank tick pulse bobs the name.
        float pulse = input.pulseProgress("forge:ranktick", 420L);
        // The bob is round(sin(progress * pi) * 2) pixels up, peaking at 2 halfway through the 420
        // ms pulse and back to 0 at the end.
        float plateY = PLATE_TEXT_Y
                - (pulse >= 0 ? Math.round((float) Math.sin(pulse * Math.PI) * 2.0F) : 0);
        Component name = nameplate(shownRank, showing);
        // Hovering Ascend makes the plate breathe.
        float breathe = hoverAscend ? 0.85F + 0.15F * BoardAnimations.breathe(754, 0.0) : 1.0F;
        canvas.pushOpacity(breathe);
        // Centred on the plate by the rendered width of the full name, badge included.
        canvas.text(name, PLATE_X + PLATE_WIDTH / 2.0F - canvas.font().m_92852_(name) / 2.0F, plateY, 0xFFFFFF, true);
        canvas.popOpacity();
        // The nameplate tooltip always shows the real rank, never the hover preview.
        input.hit(canvas, "forge:nameplate", PLATE_X, PLATE_Y, PLATE_WIDTH, PLATE_HEIGHT)
                .tooltip(() -> List.of(AscensionForgeScreen.colored("Your name in the tab list, chat and above your head", 0xFFFFFF),
                        AscensionForgeScreen.colored(state.ascensionRank() > 0 ? "Ascension Rank " + state.ascensionRank()
                                : "No Ascension Rank yet", 0x72FBFC),
                        AscensionForgeScreen.colored("Titles stay as they are", 0x555555)));

        // The click asks the server for the opposite of the flag read this frame; the toggle only
        // flips once the state changes.
        this.screen.widgets().toggle(RANK_TOGGLE_ID, state.rankShown(), TOGGLE_X, TOGGLE_Y)
                .onClick(() -> {
                    ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.showRank(!state.rankShown()));
                    input.pulse("forge:ranktick");
                })
                .tooltip(() -> List.of(AscensionForgeScreen.colored(state.rankShown() ? "Rank shown" : "Rank hidden", 0xFFFFFF),
                        AscensionForgeScreen.colored("Show your Ascension Rank next to your name", 0xAAAAAA)))
                .draw();
        canvas.text("Show", TOGGLE_X + 21.0F, TOGGLE_Y + 1.0F, 0x3F3F3F, false);

        int cost = state.rankPrice();
        // The button shakes when the rank can't be afforded.
        float ax = ASCEND_X + this.screen.effects().shakeOffset(ASCEND_ID, now);
        // The click captures this frame's embers and price; the label is drawn separately below so
        // it can hold the ember icon.
        this.screen.widgets().button(ASCEND_ID, "", ax, ASCEND_Y, ASCEND_WIDTH, ASCEND_HEIGHT)
                .tint(VaultButtonTint.PRESTIGE)
                .disabled(locked)
                .onClick(() -> ascend(embers >= cost))
                .tooltip(() -> ascendTooltip(locked, cost, embers))
                .draw();
        // Centred as a group so the ember glyph rides on the price.
        String text = locked ? "Locked" : "Ascend " + cost;
        // The 12 covers the 2 gap and the 10 icon. Example: text width 50 gives a group of 62, so
        // the text starts at ax + (92 - 62) / 2 = ax + 15.
        int groupWidth = canvas.textWidth(text) + (locked ? 0 : 12);
        float textX = Math.round(ax + (ASCEND_WIDTH - groupWidth) / 2.0F);
        int textColor = locked ? 0x7A7A7A
                : embers < cost ? 0xFF5555 : hoverAscend ? 0xFFFFA0 : 0xFFFFFF;
        canvas.text(text, textX, ASCEND_Y + 4.0F, textColor, true);
        if (!locked) {
            canvas.item(this.screen.emberIcon(), textX + canvas.textWidth(text) + 2.0F, ASCEND_Y + 3.0F, 10.0F);
        }
    }

    //The player's titled chat name, with the rank badge in front when shown.
    private Component nameplate(int rank, boolean showing) {
        // With no client player the plate falls back to empty text.
        var player = Minecraft.m_91087_().f_91074_;
        Component name = player == null ? new TextComponent("") : player.m_7755_();
        // Prefers the chat name from PlayerTitlesData and otherwise uses the plain name.
        MutableComponent display = player == null ? name.m_6881_()
                : (MutableComponent) PlayerTitlesData.getCustomName(player.m_142081_(), name,
                        PlayerTitlesData.Type.CHAT, true).orElse(name.m_6881_());
        // Rank 0 never shows a badge, even when showing is on.
        if (showing && rank > 0) {
            return new TextComponent("").m_7220_(AscensionRankShimmer.badge(rank)).m_130946_(" ").m_7220_(display);
        }
        return display;
    }

    // Sends the ascend request, or shakes and denies when it can't be afforded.
    private void ascend(boolean canAfford) {
        long now = this.screen.input().now();
        if (!canAfford) {
            this.screen.effects().shake(ASCEND_ID, now);
            this.screen.playDeny();
            return;
        }
        // Read before sending so the pop names the rank being reached, before the server updates
        // the state.
        int nextRank = this.screen.forge().getState().ascensionRank() + 1;
        ModNetwork.sendToServer(ServerboundAscensionForgeActionMessage.ascend());
        this.screen.input().pulse("forge:ranktick");
        float nameX = PLATE_X + PLATE_WIDTH / 2.0F;
        // The burst is centred on the plate, whose band runs from y 116 to 131.
        this.screen.effects().burst(nameX, 122.0F, 22,
                new int[]{ 0xC1FFFF, 0x72FBFC, 0x19EEF2, 0xE6FFFF },
                60.0F, 750L, -14.0F, true);
        this.screen.effects().pop("Ascended " + nextRank, nameX, PLATE_Y - 6.0F, 0xC1FFFF,
                1.6F, 1.0F, 12.0F, 1040L, now);
    }

    private List<Component> ascendTooltip(boolean locked, int cost, int embers) {
        List<Component> lines = new ArrayList<>();
        lines.add(AscensionForgeScreen.colored("Ascend", 0x72FBFC));
        if (locked) {
            // Counts the same model listings as everyTransmogForged, so the tooltip's figures
            // match the lock rule.
            long forged = groups().stream().flatMap(group -> group.listings().stream())
                    .filter(listing -> listing.modelId() != null)
                    .filter(this::isOwned).count();
            long total = groups().stream().flatMap(group -> group.listings().stream())
                    .filter(listing -> listing.modelId() != null)
                    .count();
            lines.add(AscensionForgeScreen.colored("Forge every transmog first (" + forged + " of " + total + ")", 0xFF5555));
            return lines;
        }
        // The tooltip shows the badge of the next rank with the price, red when the embers fall
        // short.
        int nextRank = this.screen.forge().getState().ascensionRank() + 1;
        lines.add(AscensionForgeScreen.colored("Rank ", 0xAAAAAA)
                .m_7220_(AscensionRankShimmer.badge(nextRank))
                .m_7220_(AscensionForgeScreen.colored(" for ", 0xAAAAAA))
                .m_7220_(AscensionForgeScreen.colored(cost + " Embers", embers >= cost ? 0xFFB347 : 0xFF5555)));
        lines.add(AscensionForgeScreen.colored("No end, no power: just the badge", 0x555555));
        return lines;
    }
}
