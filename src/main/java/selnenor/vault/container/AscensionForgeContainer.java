/*
 * Serves the forge block's menu: the player's inventory plus a one-item crystal input and an
 * off-screen forged output, with a tab field that turns the two forge slots on or off. On the
 * server, a change to the crystal input runs updateForged, which turns an acceptable crystal into
 * a challenge crystal from the player's saved roll, rolling and saving a new one when none is
 * saved. Taking the forged crystal runs useUpRoll, which uses up the input and the roll. The
 * reroll, forge, burn, ascend and rank actions each check a price, pay it with pay and then mark
 * stateNeedsSending. The periodic update override sends currency stock and a state snapshot to the
 * client, and client code reads them back through receiveStock and receiveState.
 */
package selnenor.vault.container;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.block.VaultArtifactBlock;
import selnenor.vault.block.entity.AscensionForgeTileEntity;
import selnenor.vault.config.AscensionForgeConfig;
import selnenor.vault.config.ChallengeCrystalConfig;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.core.vault.challengecrystal.ChallengeVaults;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.item.crystal.CrystalData;
import selnenor.vault.item.crystal.VaultCrystalItem;
import selnenor.vault.network.message.ClientboundAscensionForgeStateMessage;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.stash.PlayerStash;
import selnenor.vault.stash.StashLooks;
import selnenor.vault.stash.VaultStash;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.data.DiscoveredArtifactsData;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.PlayerAscensionForgeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stock and state are plain fields set on both sides: the server computes them and the client only
 * receives them, so any getter that reads them gives server-computed values on the client.
 */
public class AscensionForgeContainer extends AbstractElementContainer implements CurrencyStockMenu, StashStationMenu {

    /**
     * Only CHALLENGE activates the crystal and forged slots; the other tabs leave just the player
     * inventory slots active.
     */
    public enum Tab {
        CHALLENGE,
        ARTIFACTS,
        TRANSMOGS
    }

    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 169;
    public static final int HOTBAR_Y = 227;

    public static final int CRYSTAL_SLOT_X = 36;
    public static final int CRYSTAL_SLOT_Y = 46;

    /**
     * Far outside any screen area, so the forged slot is never drawn where a player could click
     * it.
     */
    private static final int HIDDEN_SLOT_POSITION = -10_000;

    /**
     * These indices depend on the slot registration order in the constructor: 27 main slots, then
     * 9 hotbar slots, then the crystal slot at 36 and the forged slot at 37.
     */
    public static final int INVENTORY_SLOT_COUNT = 36;
    public static final int CRYSTAL_SLOT_INDEX = 36;
    public static final int FORGED_SLOT_INDEX = 37;

    /**
     * Menu slots 0 to 26 are the three main rows and 27 to 35 are the hotbar.
     */
    private static final int MAIN_INVENTORY_ROWS_END = 27;

    /**
     * After each stock refresh the countdown is reset to this many update calls.
     */
    private static final int STOCK_REFRESH_TICKS = 10;
    /**
     * The square of 8, compared against the squared distance from the player to the block's
     * centre.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 64.0;
    private static final float FORGE_SOUND_VOLUME = 0.7F;

    private final BlockPos pos;
    private final SimpleContainer crystalInput = new SimpleContainer(1);
    private final SimpleContainer forged = new SimpleContainer(1);
    private final TabSlot crystalSlot;
    private final TabSlot forgedSlot;
    private Map<String, Integer> stock = Map.of();
    /**
     * Starts at 0, so the first decrement in the update override gives -1 and the stock is
     * refreshed on the first update.
     */
    private int ticksUntilStockRefresh;
    private AscensionForgeState state = AscensionForgeState.NONE;
    /**
     * Starts true, so the first server update always sends a state snapshot.
     */
    private boolean stateNeedsSending = true;
    private Tab shownTab = Tab.CHALLENGE;

    public AscensionForgeContainer(int windowId, Level level, BlockPos pos, Inventory inventory) {
        super(ModContainers.ASCENSION_FORGE_CONTAINER, windowId, inventory.f_35978_);
        this.pos = pos;

        // Menu slot for row r, column c maps to inventory index c + 9r + 9; row 1, column 2 gives
        // index 20 at x 8 + 36 = 44, y 169 + 18 = 187.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(
                    new TabSlot(inventory, column + row * 9 + 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18)
                );
            }
        }

        // Hotbar inventory indices 0 to 8 sit in their own row below the main rows.
        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new TabSlot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Accepts a stack only when crystalProblem reports nothing wrong, so the client check and
        // the server check share the same rules.
        this.crystalSlot = new TabSlot(this.crystalInput, 0, CRYSTAL_SLOT_X, CRYSTAL_SLOT_Y) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return AscensionForgeContainer.this.crystalProblem(stack).isEmpty();
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        };
        // The forged result is drawn by the screen itself, so its slot sits off-screen.
        this.forgedSlot = new TabSlot(this.forged, 0, HIDDEN_SLOT_POSITION, HIDDEN_SLOT_POSITION) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return false;
            }

            @Override
            public void m_142406_(@Nonnull Player taker, @Nonnull ItemStack stack) {
                // The base behaviour runs first, and useUpRoll then removes one input crystal and
                // clears the saved roll.
                super.m_142406_(taker, stack);
                AscensionForgeContainer.this.useUpRoll(taker);
            }
        };
        // Until a crystal is placed, the slot shows a crystal placeholder icon.
        this.crystalSlot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.CRYSTAL_NO_ITEM);
        this.m_38897_(this.crystalSlot);
        // Registered after the inventory slots, so the crystal slot lands at index 36 and the
        // forged slot at index 37.
        this.m_38897_(this.forgedSlot);
        // Routes changes of crystalInput to this menu's m_6199_ override, which recomputes the
        // forged result on the server.
        this.crystalInput.m_19164_(this::m_6199_);
        // Server-only setup: discovered artifacts are synced to the opener, and any items left in
        // the block entity's oversized inventory are handed back to that player.
        if (!level.m_5776_() && inventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            DiscoveredArtifactsData.get(serverPlayer.f_8924_).syncTo(serverPlayer);
            if (level.m_7702_(pos) instanceof AscensionForgeTileEntity forge) {
                returnStoredItems(serverPlayer, forge.getInternalInventory());
            }
        }

        // Called after both forge slots exist, because showTab switches them on or off.
        this.showTab(Tab.CHALLENGE);
    }

    /**
     * Each non-empty entry is cleared before its items are given out, so a stack is handed out
     * once even if this runs again.
     */
    private static void returnStoredItems(ServerPlayer player, OverSizedInventory stored) {
        for (int index = 0; index < stored.m_6643_(); index++) {
            OverSizedItemStack held = stored.getOverSizedContents().get(index);
            if (held.isEmpty()) {
                continue;
            }
            stored.setOverSizedStack(index, OverSizedItemStack.EMPTY);
            EntityHelper.giveItems(player, held.stack(), held.amount());
        }
    }

    public AscensionForgeState getState() {
        return this.state;
    }

    public void receiveState(AscensionForgeState state) {
        this.state = state;
    }

    public Tab getShownTab() {
        return this.shownTab;
    }

    /**
     * Only CHALLENGE turns on the crystal and forged slots; switching to another tab turns them
     * off.
     */
    public void showTab(Tab tab) {
        this.shownTab = tab;
        boolean challenge = tab == Tab.CHALLENGE;
        this.crystalSlot.setActive(challenge);
        this.forgedSlot.setActive(challenge);
    }

    public Slot getCrystalSlot() {
        return this.crystalSlot;
    }

    public Slot getForgedSlot() {
        return this.forgedSlot;
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    /**
     * Creative players read as having unlimited stock, which matches pay charging them nothing.
     */
    @Override
    public int getStockOf(Item item) {
        if (this.player.m_7500_()) {
            return Integer.MAX_VALUE;
        }

        return CurrencyStockMenu.super.getStockOf(item);
    }

    public int getEmbers() {
        return this.getStockOf(ModItems.EMBER);
    }

    public int getVaultGold() {
        return this.getStockOf(ModBlocks.VAULT_GOLD);
    }

    /**
     * Checks run in order and the first failure wins; an empty stack has no problem, so clearing
     * the slot is always allowed. With player level 50 and a window of 5, a level 60 crystal fails
     * with "Level 60 crystal: the forge takes 45 to 55". A crystal with no level is checked at the
     * player's own level.
     */
    public Optional<String> crystalProblem(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }
        if (stack.m_41720_() != ModItems.VAULT_CRYSTAL) {
            return Optional.of("Only a clean Vault Crystal fits here");
        }

        CrystalData crystal = CrystalData.read(stack);
        if (!crystal.isClean()) {
            return Optional.of("Not clean: it has modifiers, a sigil or is locked");
        }

        int playerLevel = this.playerLevel();
        int lowestUnlockLevel = this.lowestUnlockLevel();
        // The -1 sentinel from lowestUnlockLevel means no challenges are configured.
        if (lowestUnlockLevel < 0) {
            return Optional.of("No challenges to forge");
        }
        if (playerLevel < lowestUnlockLevel) {
            return Optional.of("Challenge Crystals unlock at level " + lowestUnlockLevel);
        }

        int crystalLevel = crystal.getProperties().getLevel().orElse(playerLevel);
        if (!ModConfigs.ASCENSION_FORGE.isCrystalLevelInWindow(crystalLevel, playerLevel)) {
            int window = ModConfigs.ASCENSION_FORGE.getCrystalLevelWindow();
            return Optional.of("Level " + crystalLevel + " crystal: the forge takes "
                + (playerLevel - window) + " to " + (playerLevel + window));
        }
        return Optional.empty();
    }

    /**
     * The server reads the live vault level; the client uses the level from the last received
     * state snapshot.
     */
    private int playerLevel() {
        if (this.player instanceof ServerPlayer serverPlayer) {
            return PlayerVaultStatsData.get(serverPlayer.m_183503_()).getVaultStats(serverPlayer).getVaultLevel();
        }

        return this.state.playerLevel();
    }

    // Lowest unlock level over all challenges, or -1 when none are configured.
    private int lowestUnlockLevel() {
        // A challenge without an unlock level counts as unlocking at 0.
        if (this.player instanceof ServerPlayer) {
            return ModConfigs.CHALLENGE_CRYSTALS.getChallenges().values().stream()
                .mapToInt(entry -> entry.getUnlockLevel() == null ? 0 : entry.getUnlockLevel())
                .min()
                .orElse(-1);
        }

        return this.state.lowestUnlockLevel();
    }

    @Override
    public void m_6199_(@Nonnull Container container) {
        super.m_6199_(container);
        // Only crystal input changes on the server recompute the forged result; the client waits
        // for the server to sync the slot contents.
        if (container == this.crystalInput && this.player instanceof ServerPlayer serverPlayer) {
            this.updateForged(serverPlayer);
        }
    }

    /**
     * The state is marked for sending before either branch, so clearing the output also updates
     * the client.
     */
    private void updateForged(ServerPlayer player) {
        ItemStack input = this.crystalInput.m_8020_(0);
        this.stateNeedsSending = true;
        if (input.m_41619_() || this.crystalProblem(input).isPresent()) {
            this.forged.m_6836_(0, ItemStack.f_41583_);
            return;
        }

        // The forged challenge crystal keeps the input crystal's level, falling back to the player
        // level.
        int crystalLevel = CrystalData.read(input).getProperties().getLevel().orElse(this.playerLevel());
        this.forged.m_6836_(0, this.currentRoll(player)
            .map(roll -> crystalFor(roll, crystalLevel))
            .orElse(ItemStack.f_41583_));
    }

    /**
     * A saved roll persists across menu openings, so taking the crystal out and putting it back
     * gives the same result; only when no valid roll is saved is a new one rolled and stored.
     */
    private Optional<PlayerAscensionForgeData.Roll> currentRoll(ServerPlayer player) {
        PlayerAscensionForgeData data = PlayerAscensionForgeData.get(player.f_8924_);
        Optional<PlayerAscensionForgeData.Roll> saved = savedRoll(data, player.m_142081_());
        if (saved.isPresent()) {
            return saved;
        }

        Optional<PlayerAscensionForgeData.Roll> rolled = this.rollChallenge(player, null);
        rolled.ifPresent(roll -> data.setRoll(player.m_142081_(), roll));
        return rolled;
    }

    // A saved roll only counts while its challenge still exists in the config.
    private static Optional<PlayerAscensionForgeData.Roll> savedRoll(PlayerAscensionForgeData data, UUID playerId) {
        return data.getRoll(playerId)
            .filter(roll -> ModConfigs.CHALLENGE_CRYSTALS.getChallenge(roll.challengeId()).isPresent());
    }

    /**
     * Picks uniformly among the challenges unlocked at the player's level, with an ember amount
     * drawn from that challenge's range. The excluded challenge is dropped only when more than one
     * candidate exists, so a pool of one can roll the same challenge again instead of coming back
     * empty.
     */
    private Optional<PlayerAscensionForgeData.Roll> rollChallenge(
        ServerPlayer player,
        @Nullable String excludedChallengeId
    ) {
        List<Map.Entry<String, ChallengeCrystalConfig.Entry>> pool = new ArrayList<>(
            ModConfigs.CHALLENGE_CRYSTALS.getChallengesUnlockedAt(this.playerLevel()).entrySet()
        );
        if (pool.size() > 1 && excludedChallengeId != null) {
            pool.removeIf(entry -> entry.getKey().equals(excludedChallengeId));
        }
        if (pool.isEmpty()) {
            return Optional.empty();
        }

        Map.Entry<String, ChallengeCrystalConfig.Entry> picked = pool.get(player.m_21187_().nextInt(pool.size()));
        return Optional.of(new PlayerAscensionForgeData.Roll(
            picked.getKey(),
            picked.getValue().getEmberRange().getRandom()
        ));
    }

    /**
     * Gives an empty stack if the rolled challenge is no longer in the config.
     */
    private static ItemStack crystalFor(PlayerAscensionForgeData.Roll roll, int level) {
        return ModConfigs.CHALLENGE_CRYSTALS.getChallenge(roll.challengeId())
            .map(entry -> VaultCrystalItem.createChallenge(roll.challengeId(), entry, roll.embers(), level))
            .orElse(ItemStack.f_41583_);
    }

    /**
     * On the client this does nothing. On the server it takes one crystal from the input, clears
     * the saved roll and empties the output.
     */
    private void useUpRoll(Player taker) {
        if (!(taker instanceof ServerPlayer serverPlayer)) {
            return;
        }

        this.crystalInput.m_7407_(0, 1);
        PlayerAscensionForgeData.get(serverPlayer.f_8924_).useUpRoll(serverPlayer.m_142081_());
        this.forged.m_6836_(0, ItemStack.f_41583_);
        this.stateNeedsSending = true;
        playSound(serverPlayer, SoundEvents.f_12376_, 1.2F);
    }

    /**
     * Allowed only while a valid roll is saved and a forged crystal is showing. The price grows
     * with the player level and the rerolls made since the last forge, and it is paid in vault
     * gold before a new challenge, different from the current one where possible, is rolled.
     */
    public void reroll(ServerPlayer player) {
        PlayerAscensionForgeData data = PlayerAscensionForgeData.get(player.f_8924_);
        Optional<PlayerAscensionForgeData.Roll> current = savedRoll(data, player.m_142081_());
        if (current.isEmpty() || this.forged.m_8020_(0).m_41619_()) {
            return;
        }

        // For example, if this is the third reroll since the last forge, the rerolls-since-forge
        // count passed here is 2.
        int price = ModConfigs.ASCENSION_FORGE.getRerollPrice(this.playerLevel(), data.getRerollsSinceForge(player.m_142081_()));
        if (!pay(player, ModBlocks.VAULT_GOLD, price)) {
            return;
        }

        this.rollChallenge(player, current.get().challengeId())
            .ifPresent(roll -> data.setRoll(player.m_142081_(), roll));
        data.countReroll(player.m_142081_());
        // Recomputing the output shows the new roll in the forged slot straight away.
        this.updateForged(player);
        playSound(player, SoundEvents.f_144243_, 1.0F);
    }

    /**
     * Artifact orders outside 1 to 25 are ignored before any payment.
     */
    public void forgeArtifact(ServerPlayer player, int order) {
        if (order < 1 || order > 25) {
            return;
        }

        DiscoveredArtifactsData artifacts = DiscoveredArtifactsData.get(player.f_8924_);
        // The price depends on how many artifacts are already discovered, counted before this one
        // is added.
        int price = ModConfigs.ASCENSION_FORGE.getArtifactPrice(
            artifacts.getDiscoveredArtifacts(player.m_142081_()).size()
        );
        if (!pay(player, ModItems.EMBER, price)) {
            return;
        }

        EntityHelper.giveItem(player, VaultArtifactBlock.createArtifact(order));
        // The client sync runs only when this order was not discovered before.
        if (artifacts.discoverArtifact(player.m_142081_(), order)) {
            artifacts.syncTo(player);
        }
        this.stateNeedsSending = true;
        playSound(player, SoundEvents.f_144053_, 1.0F);
    }

    /**
     * Burns the stack held on the cursor when it is a vault artifact; each item gives the
     * configured duplicate embers, so 3 artifacts at 10 each give 30.
     */
    public void burnCarried(ServerPlayer player) {
        ItemStack carried = this.m_142621_();
        if (carried.m_41619_() || carried.m_41720_() != ModBlocks.VAULT_ARTIFACT.m_5456_()) {
            return;
        }

        int embers = ModConfigs.ASCENSION_FORGE.getDuplicateArtifactEmbers() * carried.m_41613_();
        this.m_142503_(ItemStack.f_41583_);
        ChallengeVaults.giveEmbers(player, embers);
        // Zeroing the countdown makes the next update refresh the ember stock.
        this.ticksUntilStockRefresh = 0;
        playSound(player, SoundEvents.f_11874_, 0.8F);
    }

    /**
     * Only the first listing kind present is used: a model id first, then an item stack, then a
     * stash look. A listing with none of these, or one that fails its checks or payment, does
     * nothing.
     */
    public void forgeTransmog(ServerPlayer player, int listingIndex) {
        List<AscensionForgeConfig.AscensionForgeListing> listings = ModConfigs.ASCENSION_FORGE.getListings();
        if (listingIndex < 0 || listingIndex >= listings.size()) {
            return;
        }

        AscensionForgeConfig.AscensionForgeListing listing = listings.get(listingIndex);
        ResourceLocation modelId = listing.modelId();
        if (modelId != null) {
            Optional<Item> gearItem = ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId)
                .map(Pair::getSecond);
            DiscoveredModelsData models = DiscoveredModelsData.get(player.f_8924_);
            // A model with no associated item, or one the player already discovered, is not sold
            // again and nothing is charged.
            if (gearItem.isEmpty() || models.getDiscoveredModels(player.m_142081_()).contains(modelId)) {
                return;
            }
            if (!pay(player, ModItems.EMBER, listing.cost())) {
                return;
            }
            models.discoverModelAndBroadcast(gearItem.get(), modelId, player);
        } else if (listing.stack() != null && !listing.stack().m_41619_()) {
            if (!pay(player, ModItems.EMBER, listing.cost())) {
                return;
            }
            // A copy is handed out so the config's listing stack is never given away itself.
            EntityHelper.giveItem(player, listing.stack().m_41777_());
        } else if (listing.stashLook() != null) {
            if (!forgeStashLook(player, listing.stashLook(), listing.cost())) {
                return;
            }
        } else {
            return;
        }
        this.stateNeedsSending = true;
        playSound(player, SoundEvents.f_12471_, 1.0F);
    }

    /**
     * Refuses looks already owned or not marked as forge looks before charging; the look is added
     * only after payment succeeds.
     */
    private boolean forgeStashLook(ServerPlayer player, String lookKey, int cost) {
        PlayerStash stash = VaultStash.of(player);
        if (stash.hasForgedLook(lookKey) || !StashLooks.isForgeLook(lookKey)) {
            return false;
        }
        if (!pay(player, ModItems.EMBER, cost)) {
            return false;
        }

        stash.addForgedLook(lookKey);
        return true;
    }

    /**
     * When the config requires it, every model transmog listing must be discovered first; then the
     * rank price is paid in embers and the tab list name is refreshed.
     */
    public void ascend(ServerPlayer player) {
        AscensionForgeConfig config = ModConfigs.ASCENSION_FORGE;
        if (config.ascensionRankNeedsEveryTransmog() && !everyTransmogForged(player)) {
            return;
        }
        if (!pay(player, ModItems.EMBER, config.getAscensionRankPrice())) {
            return;
        }

        PlayerAscensionForgeData.get(player.f_8924_).ascend(player.m_142081_());
        player.refreshTabListName();
        this.stateNeedsSending = true;
        playSound(player, SoundEvents.f_11739_, 1.0F);
    }

    /**
     * Stores the visibility choice and refreshes the tab list name; no payment is involved.
     */
    public void showRank(ServerPlayer player, boolean shown) {
        PlayerAscensionForgeData.get(player.f_8924_).setRankShown(player.m_142081_(), shown);
        player.refreshTabListName();
        this.stateNeedsSending = true;
    }

    /**
     * Only listings with a model id count, so with no model listings configured the result is
     * true.
     */
    public static boolean everyTransmogForged(ServerPlayer player) {
        Set<ResourceLocation> discovered = DiscoveredModelsData.get(player.f_8924_).getDiscoveredModels(player.m_142081_());
        return ModConfigs.ASCENSION_FORGE.getListings().stream()
            .map(AscensionForgeConfig.AscensionForgeListing::modelId)
            .filter(Objects::nonNull)
            .allMatch(discovered::contains);
    }

    // Creative players and non-positive prices pay nothing.
    private boolean pay(ServerPlayer player, Item currency, int amount) {
        if (amount <= 0 || player.m_7500_()) {
            return true;
        }

        List<ItemStack> costs = List.of(new ItemStack(currency, amount));
        // The count check runs before anything is consumed, so a short player loses nothing.
        if (InventoryUtil.countCraftingMatches(player, costs).get(0) < amount) {
            return false;
        }

        // Simulate first, then actually consume.
        boolean paid = InventoryUtil.consumeInputs(costs, player.m_150109_(), true)
            && InventoryUtil.consumeInputs(costs, player.m_150109_(), false);
        // Set after any attempt that reaches the inventory, so the next update resends stock
        // whether or not the payment went through.
        this.ticksUntilStockRefresh = 0;
        return paid;
    }

    private void playSound(ServerPlayer player, SoundEvent sound, float pitch) {
        // Every forge sound plays at the block sound source with the same volume; callers vary
        // only the pitch.
        player.f_19853_.m_5594_(null, player.m_142538_(), sound, SoundSource.BLOCKS, FORGE_SOUND_VOLUME, pitch);
    }

    /**
     * Runs on both sides, but only the server refreshes stock and sends state.
     */
    @Override
    public void m_38946_() {
        super.m_38946_();
        if (!(this.player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        // Stock is recounted when the countdown runs out or an action has zeroed it.
        if (--this.ticksUntilStockRefresh <= 0) {
            this.refreshStock(serverPlayer);
        }

        if (this.stateNeedsSending) {
            this.stateNeedsSending = false;
            this.sendState(serverPlayer);
        }
    }

    /**
     * The countdown is reset before counting; a message goes out only when the ember and vault
     * gold counts changed.
     */
    private void refreshStock(ServerPlayer player) {
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;
        Map<String, Integer> fresh = CurrencyStockMenu.countStock(
            player,
            List.of(new ItemStack(ModItems.EMBER), new ItemStack(ModBlocks.VAULT_GOLD))
        );
        if (fresh.equals(this.stock)) {
            return;
        }

        this.stock = fresh;
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    /**
     * Builds the snapshot the client uses for display and for its own crystalProblem checks,
     * including player level, crystal level window and lowest unlock level. With no valid roll,
     * the challenge id is null and the embers are 0.
     */
    private void sendState(ServerPlayer player) {
        UUID playerId = player.m_142081_();
        PlayerAscensionForgeData data = PlayerAscensionForgeData.get(player.f_8924_);
        AscensionForgeConfig config = ModConfigs.ASCENSION_FORGE;
        int playerLevel = this.playerLevel();
        Optional<PlayerAscensionForgeData.Roll> roll = savedRoll(data, playerId);
        int rerolls = data.getRerollsSinceForge(playerId);
        this.state = new AscensionForgeState(
            roll.map(PlayerAscensionForgeData.Roll::challengeId).orElse(null),
            roll.map(PlayerAscensionForgeData.Roll::embers).orElse(0),
            config.getRerollPrice(playerLevel, rerolls),
            rerolls,
            playerLevel,
            config.getCrystalLevelWindow(),
            this.lowestUnlockLevel(),
            config.getArtifactPrice(DiscoveredArtifactsData.get(player.f_8924_).getDiscoveredArtifacts(playerId).size()),
            config.getDuplicateArtifactEmbers(),
            data.getAscensionRank(playerId),
            data.isRankShown(playerId),
            config.getAscensionRankPrice(),
            config.ascensionRankNeedsEveryTransmog(),
            VaultStash.of(player).forgedLooksCopy()
        );
        ModNetwork.sendTo(new ClientboundAscensionForgeStateMessage(this.f_38840_, this.state), player);
    }

    /**
     * Moves a stack out of the clicked slot into the range for that slot; returning an empty stack
     * ends the move.
     */
    @Override
    @Nonnull
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_6659_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        // The forged crystal may only go into player slots 0 to 35, filled from the end; the take
        // hook then runs with the original stack so the roll is used up.
        if (index == FORGED_SLOT_INDEX) {
            if (!this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
            slot.m_142406_(player, original);
            return ItemStack.f_41583_;
        }

        boolean moved;
        // Any other forge-side slot moves back into the player inventory.
        if (index >= INVENTORY_SLOT_COUNT) {
            moved = this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true);
        } else if (this.shownTab == Tab.CHALLENGE && !this.crystalSlot.m_6657_() && this.crystalSlot.m_5857_(stack)) {
            moved = this.m_38903_(stack, CRYSTAL_SLOT_INDEX, FORGED_SLOT_INDEX, false);
        } else if (index < MAIN_INVENTORY_ROWS_END) {
            moved = this.m_38903_(stack, MAIN_INVENTORY_ROWS_END, INVENTORY_SLOT_COUNT, false);
        } else {
            moved = this.m_38903_(stack, 0, MAIN_INVENTORY_ROWS_END, false);
        }

        if (!moved) {
            return ItemStack.f_41583_;
        }

        // An empty source slot is set to empty; a partly moved stack still marks the slot as
        // changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        return original;
    }

    /**
     * The server returns the crystal left in the input to the player, so it is not lost when the
     * menu closes.
     */
    @Override
    public void m_6877_(@Nonnull Player player) {
        super.m_6877_(player);
        if (!player.f_19853_.m_5776_()) {
            this.m_150411_(player, this.crystalInput);
        }
    }

    /**
     * Valid while the player is within 8 blocks of the block's centre.
     */
    @Override
    public boolean m_6875_(@Nonnull Player player) {
        return player.m_20275_(this.pos.m_123341_() + 0.5D, this.pos.m_123342_() + 0.5D, this.pos.m_123343_() + 0.5D) <= MAX_USE_DISTANCE_SQUARED;
    }

    @Override
    public String getStashStationKey() {
        // The station key comes from this forge's level and position.
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.pos);
    }
}
