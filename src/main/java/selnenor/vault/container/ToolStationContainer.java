/*
 * Runs the tool station menu on both sides. It lays out the player's 36 inventory slots, one tool
 * slot, a hidden 54-slot jewel tray and a hidden result slot, with the tool slot and tray backed
 * by a shared ToolStationWorkspace. Jewel crafts and tool takes are charged through
 * StationPayment, then post a ForgeGearEvent, play a sound and recount the player's currency
 * stock. On the server the stock is recounted every ten ticks and sent only when it changes, while
 * the client replaces its copy through receiveStock. Jewels enter the tray by shift-click or from
 * the cursor, stay packed at the front, and are applied to the tool through a JewelApplication
 * plan.
 */
package selnenor.vault.container;

import selnenor.vault.block.entity.ToolStationWorkspace;
import selnenor.vault.container.slot.TabSlot;
import selnenor.vault.container.spi.AbstractElementContainer;
import selnenor.vault.container.spi.CurrencyStockMenu;
import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.event.event.ForgeGearEvent;
import selnenor.vault.event.event.JewelAppliedEvent;
import selnenor.vault.gear.crafting.recipe.JewelCraftingRecipe;
import selnenor.vault.gear.crafting.recipe.ToolForgeRecipe;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModContainers;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSlotIcons;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.tool.JewelApplication;
import selnenor.vault.item.tool.JewelItem;
import selnenor.vault.item.tool.ToolItem;
import selnenor.vault.network.message.ClientboundCurrencyStockMessage;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

public class ToolStationContainer extends AbstractElementContainer implements CurrencyStockMenu, StashStationMenu {

    /**
     * Pixel origin of the main inventory grid and the hotbar row; the slot loops space slots 18
     * pixels apart from here.
     */
    public static final int INVENTORY_X = 11;
    public static final int INVENTORY_Y = 153;
    public static final int HOTBAR_Y = 211;

    public static final int TOOL_SLOT_X = 52;
    public static final int TOOL_SLOT_Y = 28;
    public static final int INVENTORY_SLOT_COUNT = 36;
    /**
     * The tool slot is registered right after the 36 player slots, so its index equals the player
     * slot count. The 54 tray slots follow at 37 to 90, which puts the result slot at 91.
     */
    public static final int TOOL_SLOT_INDEX = INVENTORY_SLOT_COUNT;
    public static final int FIRST_TRAY_SLOT_INDEX = INVENTORY_SLOT_COUNT + 1;
    public static final int TOOL_RESULT_SLOT_INDEX = 91;
    /**
     * Upper bound for one as-many-as-possible jewel craft; inventory room and affordability can
     * lower it further.
     */
    public static final int MOST_JEWELS_PER_CRAFT = 64;

    /**
     * First hotbar index: slots 0 to 26 are the three main rows and 27 to 35 the hotbar, and
     * shift-click moves stacks between these two ranges.
     */
    private static final int MAIN_INVENTORY_ROWS_END = 27;
    private static final int STOCK_REFRESH_TICKS = 10;
    /**
     * Squared reach, which means eight blocks from the block centre.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 64.0;
    private static final float CRAFT_SOUND_VOLUME = 0.6F;
    private static final float APPLY_SOUND_VOLUME = 0.4F;

    private final BlockPos pos;
    private final ToolStationWorkspace workspace;
    private final ToolStationTab startTab;
    private final boolean migrated;

    /**
     * Single-slot container holding the preview of the selected tool; it is refilled from the
     * recipe after each take.
     */
    private final ResultContainer toolResult = new ResultContainer();
    private final Slot toolResultSlot;

    @Nullable
    private ToolForgeRecipe selectedTool;
    /**
     * Slots whose active state follows the apply tab; only the tool slot is added here.
     */
    private final List<TabSlot> applyTabSlots = new ArrayList<>();

    /**
     * Last stock known to this side: on the server the last map sent, on the client the last map
     * received. Starts empty.
     */
    private Map<String, Integer> stock = Map.of();
    @Nullable
    private List<ItemStack> stockInputs;
    private boolean applyTabOpen;
    /**
     * Starts at zero, so the first server broadcast recounts at once (zero is decremented to -1).
     */
    private int ticksUntilStockRefresh;

    public ToolStationContainer(int windowId, Inventory inventory, BlockPos pos, ToolStationWorkspace workspace, ToolStationTab startTab, boolean migrated) {
        super(ModContainers.TOOL_STATION_CONTAINER, windowId, inventory.f_35978_);
        this.pos = pos;
        this.workspace = workspace;
        this.startTab = startTab;
        this.migrated = migrated;

        // Slot registration order fixes every index constant above, so reordering these loops
        // would break quick-move routing and getToolSlot.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Main rows map to player inventory indices 9 to 35; for example, row 1, column 2
                // is inventory index 20, drawn at x 47, y 171.
                this.m_38897_(new TabSlot(inventory, 9 + column + row * 9, INVENTORY_X + column * 18, INVENTORY_Y + row * 18));
            }
        }

        for (int column = 0; column < 9; ++column) {
            // Hotbar slots map to player inventory indices 0 to 8.
            this.m_38897_(new TabSlot(inventory, column, INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // The tool slot accepts only ToolItem stacks and holds one at a time.
        TabSlot toolSlot = new TabSlot(this.workspace, 0, TOOL_SLOT_X, TOOL_SLOT_Y) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return stack.m_41720_() instanceof ToolItem;
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        };
        toolSlot.setBackground(InventoryMenu.f_39692_, ModSlotIcons.TOOL_NO_ITEM);
        this.m_38897_(toolSlot);
        this.applyTabSlots.add(toolSlot);

        // Tray slots sit inactive at 0,0 and accept only JewelItem stacks; the tray helpers below
        // fill and empty them.
        for (int index = 0; index < 54; ++index) {
            TabSlot traySlot = new TabSlot(this.workspace, 1 + index, 0, 0) {
                @Override
                public boolean m_5857_(@Nonnull ItemStack stack) {
                    return stack.m_41720_() instanceof JewelItem;
                }
            };
            traySlot.setActive(false);
            this.m_38897_(traySlot);
        }

        // The result slot refuses placement and allows pickup only when a preview exists and the
        // selected recipe is affordable.
        TabSlot toolResult = new TabSlot(this.toolResult, 0, 0, 0) {
            @Override
            public boolean m_5857_(@Nonnull ItemStack stack) {
                return false;
            }

            @Override
            public boolean m_8010_(@Nonnull Player taker) {
                return ToolStationContainer.this.canTakeTool(taker);
            }

            @Override
            public void m_142406_(@Nonnull Player taker, @Nonnull ItemStack taken) {
                // Payment happens at take time. If it fails, the taken stack is set to zero so the
                // player receives nothing. Otherwise the preview is refilled and events fire
                // before the base handling runs.
                if (!ToolStationContainer.this.chargeForTool(taker)) {
                    taken.m_41764_(0);
                } else {
                    ToolStationContainer.this.afterToolTaken(taker);
                    super.m_142406_(taker, taken);
                }
            }
        };
        // The result slot is not in applyTabSlots, so showApplyTab never changes its active state.
        toolResult.setActive(false);
        this.toolResultSlot = this.m_38897_(toolResult);

        // Runs last because it toggles the tool slot, which must already exist.
        this.showApplyTab(startTab == ToolStationTab.APPLY_JEWELS);
    }

    /**
     * Client factory: it reads position, tab and flag in a fixed order that must match the writer.
     * The buffer carries no workspace contents, so a fresh workspace is created here.
     */
    public static ToolStationContainer fromNetwork(int windowId, Inventory inventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        ToolStationTab startTab = buffer.m_130066_(ToolStationTab.class);
        boolean migrated = buffer.readBoolean();
        return new ToolStationContainer(windowId, inventory, pos, new ToolStationWorkspace(), startTab, migrated);
    }

    public ToolStationTab getStartTab() {
        return this.startTab;
    }

    public boolean wasMigrated() {
        return this.migrated;
    }

    /**
     * Changes only the tool slot's active state and the flag that quick-move checks before routing
     * tools and jewels.
     */
    public void showApplyTab(boolean shown) {
        this.applyTabOpen = shown;
        this.applyTabSlots.forEach(slot -> slot.setActive(shown));
    }

    public ItemStack getTool() {
        return this.workspace.m_8020_(0);
    }

    /**
     * Returns a new list of the 54 tray stacks in slot order, taken from workspace indices 1 to
     * 54.
     */
    public List<ItemStack> getTray() {
        List<ItemStack> tray = new ArrayList<>(54);

        for (int index = 0; index < 54; ++index) {
            tray.add(this.workspace.m_8020_(1 + index));
        }

        return tray;
    }

    public Slot getToolSlot() {
        return this.f_38839_.get(TOOL_SLOT_INDEX);
    }

    @Override
    public void receiveStock(Map<String, Integer> stock) {
        // Replaces the whole map with the one delivered by the network message.
        this.stock = stock;
    }

    @Override
    public Map<String, Integer> getStock() {
        return this.stock;
    }

    /**
     * Estimate that passes this menu to StationPayment; canAffordSelectedTool uses it for players
     * that are not ServerPlayer.
     */
    public int affordableTimes(List<ItemStack> costs) {
        return StationPayment.affordableTimes(this.player, this, costs);
    }

    @Override
    public void m_38946_() {
        super.m_38946_();

        // Only a server player counts down; when the counter reaches zero, the stock is recounted
        // and the counter is reset.
        if (this.player instanceof ServerPlayer serverPlayer && --this.ticksUntilStockRefresh <= 0) {
            this.refreshStock(serverPlayer);
        }
    }

    private void refreshStock(ServerPlayer player) {
        // Resetting first means recounts triggered by crafting also push the next periodic recount
        // ten ticks away.
        this.ticksUntilStockRefresh = STOCK_REFRESH_TICKS;

        if (this.stockInputs == null) {
            this.stockInputs = ToolStationContainer.materialsOfEveryRecipe();
        }

        List<InventoryUtil.ItemAccess> carried = InventoryUtil.findAllItems(player);
        Map<String, Integer> fresh = CurrencyStockMenu.countStock(player, carried, this.stockInputs);
        // The bronze value of the carried items is added to the same map as the per-item counts.
        CurrencyStockMenu.putBronzeValue(fresh, carried);

        // An unchanged map sends nothing, so an idle menu stays silent on the network.
        if (fresh.equals(this.stock)) {
            return;
        }

        this.stock = fresh;
        ModNetwork.sendTo(new ClientboundCurrencyStockMessage(this.f_38840_, fresh), player);
    }

    private static List<ItemStack> materialsOfEveryRecipe() {
        // The first stack seen for each item wins and insertion order is kept; for example, if two
        // recipes need the same item in different amounts, the earlier recipe's stack is used.
        // Coins are removed at the end.
        Map<Item, ItemStack> byItem = new LinkedHashMap<>();
        List<VaultForgeRecipe> recipes = new ArrayList<>();

        ModConfigs.JEWEL_CRAFTING_RECIPES.getConfigRecipes().forEach(configRecipe -> recipes.add(configRecipe.makeRecipe()));
        ModConfigs.TOOL_RECIPES.getConfigRecipes().forEach(configRecipe -> recipes.add(configRecipe.makeRecipe()));

        for (VaultForgeRecipe recipe : recipes) {
            for (ItemStack input : recipe.getInputs()) {
                byItem.putIfAbsent(input.m_41720_(), input);
            }
        }

        return CoinDefinition.withoutCoins(new ArrayList<>(byItem.values()));
    }

    public void craftJewel(ServerPlayer player, ResourceLocation recipeId, boolean asManyAsPossible) {
        JewelCraftingRecipe recipe = ModConfigs.JEWEL_CRAFTING_RECIPES.getRecipe(recipeId);

        // Unknown recipe ids are ignored.
        if (recipe == null) {
            return;
        }

        ItemStack jewel = recipe.createOutput(List.of(), player, 0);
        // The count is the smallest of the request (1 or 64), the inventory room for the output
        // and the affordable times. For example, asking for many with room for 20 and funds for 7
        // crafts 7.
        int wanted = Math.min(asManyAsPossible ? MOST_JEWELS_PER_CRAFT : 1, InventoryUtil.roomFor(player.m_150109_(), jewel));
        int times = Math.min(wanted, this.affordableTimesNow(player, recipe.getInputs()));

        if (!this.pay(player, recipe.getInputs(), times)) {
            return;
        }

        // The count is set only after payment succeeds, so a failed payment delivers nothing.
        jewel.m_41764_(times);
        this.deliver(player, jewel, recipe);
    }

    public Slot getToolResultSlot() {
        return this.toolResultSlot;
    }

    @Nullable
    public ToolForgeRecipe getSelectedTool() {
        return this.selectedTool;
    }

    public void selectTool(Player selector, @Nullable ToolForgeRecipe recipe) {
        // A null recipe, or one the player cannot craft, clears both the selection and the
        // preview.
        boolean allowed = recipe != null && recipe.canCraft(selector, 0);
        this.selectedTool = allowed ? recipe : null;
        this.toolResult.m_6836_(0, allowed ? recipe.getDisplayOutput(0) : ItemStack.f_41583_);
    }

    public boolean canAffordSelectedTool(Player taker) {
        if (this.selectedTool == null) {
            return false;
        }

        List<ItemStack> costs = this.selectedTool.getInputs();
        // Server players are checked against their live items, other players against this menu's
        // stock map.
        return taker instanceof ServerPlayer serverPlayer ? this.affordableTimesNow(serverPlayer, costs) >= 1 : this.affordableTimes(costs) >= 1;
    }

    private boolean canTakeTool(Player taker) {
        return !this.toolResult.m_8020_(0).m_41619_() && this.canAffordSelectedTool(taker);
    }

    private boolean chargeForTool(Player taker) {
        // Only the server pays; on the client charging always reports success.
        if (taker instanceof ServerPlayer serverPlayer) {
            return this.selectedTool != null && this.pay(serverPlayer, this.selectedTool.getInputs(), 1);
        }
        return true;
    }

    private void afterToolTaken(Player taker) {
        if (this.selectedTool == null) {
            return;
        }

        // Refills the preview from the same recipe so another copy can be taken straight away.
        this.toolResult.m_6836_(0, this.selectedTool.getDisplayOutput(0));

        if (taker instanceof ServerPlayer serverPlayer) {
            MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(serverPlayer, this.selectedTool));
            ToolStationContainer.playCraftSound(serverPlayer);
            this.refreshStock(serverPlayer);
        }
    }

    private static void playCraftSound(ServerPlayer player) {
        player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12471_, SoundSource.PLAYERS, CRAFT_SOUND_VOLUME, 1.0F);
    }

    private int affordableTimesNow(ServerPlayer player, List<ItemStack> costs) {
        return StationPayment.affordableTimesNow(player, costs);
    }

    private boolean pay(ServerPlayer player, List<ItemStack> costs, int times) {
        return StationPayment.pay(player, costs, times);
    }

    private void deliver(ServerPlayer player, ItemStack result, VaultForgeRecipe recipe) {
        // Whatever does not fit in the inventory is dropped at the player. The event, sound and
        // recount follow either way.
        if (!player.m_150109_().m_36054_(result) && !result.m_41619_()) {
            player.m_36176_(result, false);
        }

        MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(player, recipe));
        ToolStationContainer.playCraftSound(player);
        this.refreshStock(player);
    }

    public void applyTray(ServerPlayer player) {
        // The plan is computed from the current tool and tray; a plan that applies nothing leaves
        // both untouched.
        JewelApplication.Plan plan = JewelApplication.plan(this.getTool(), this.getTray());
        int applied = plan.appliedCount();

        if (applied == 0) {
            return;
        }

        this.workspace.m_6836_(0, plan.toolAfter());

        for (int index = 0; index < 54; ++index) {
            if (plan.appliedPerSlot()[index] > 0) {
                // Each tray slot loses exactly as many jewels as the plan used from it.
                this.workspace.m_7407_(1 + index, plan.appliedPerSlot()[index]);
            }
        }

        // Compaction comes before the broadcast so the packed tray is what gets synced.
        this.compactTray();
        this.m_38946_();
        MinecraftForge.EVENT_BUS.post(new JewelAppliedEvent(player, plan.toolAfter(), applied));
        // The pitch varies between 0.9 and 1.0.
        player.f_19853_.m_5594_(null, player.m_142538_(), ModSounds.ARTISAN_SMITHING, SoundSource.BLOCKS, APPLY_SOUND_VOLUME, 0.9F + player.f_19853_.f_46441_.nextFloat() * 0.1F);
    }

    /**
     * Applies the tray first, then moves the resulting tool, even if nothing was applied.
     */
    public void applyAndTake(ServerPlayer player, boolean intoInventory) {
        this.applyTray(player);

        ItemStack tool = this.getTool();

        if (tool.m_41619_()) {
            return;
        }

        if (intoInventory) {
            ItemStack moving = tool.m_41777_();

            // The tool slot is cleared only when the whole copy fit; otherwise the tool stays in
            // the station.
            if (this.m_38903_(moving, 0, ToolStationContainer.INVENTORY_SLOT_COUNT, true) && moving.m_41619_()) {
                this.workspace.m_6836_(0, ItemStack.f_41583_);
            }

            return;
        }

        // To the cursor only when the cursor is empty; otherwise the tool stays put.
        if (this.m_142621_().m_41619_()) {
            this.m_142503_(this.workspace.m_8016_(0));
            this.workspace.m_6596_();
        }
    }

    @Override
    @Nonnull
    public ItemStack m_7648_(@Nonnull Player player, int index) {
        Slot slot = this.f_38839_.get(index);

        // Empty or missing stacks move nothing.
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // The result slot has its own charged path and always returns an empty stack.
        if (index == TOOL_RESULT_SLOT_INDEX) {
            this.quickMoveToolOut(player, slot);
            return ItemStack.f_41583_;
        }

        boolean moved;

        // Tool-slot and tray stacks go to the player slots, filling from the end.
        if (index >= INVENTORY_SLOT_COUNT) {
            moved = this.m_38903_(stack, 0, INVENTORY_SLOT_COUNT, true);
        } else if (this.applyTabOpen && stack.m_41720_() instanceof ToolItem) {
            moved = this.m_38903_(stack, TOOL_SLOT_INDEX, FIRST_TRAY_SLOT_INDEX, false);
        } else if (this.applyTabOpen && stack.m_41720_() instanceof JewelItem) {
            // Jewels go into the tray, capped by roomInTray; the move counts as done if at least
            // one jewel moved.
            moved = this.putInTray(stack, this.roomInTray(stack).count()) > 0;
        } else if (index < MAIN_INVENTORY_ROWS_END) {
            moved = this.m_38903_(stack, MAIN_INVENTORY_ROWS_END, INVENTORY_SLOT_COUNT, false);
        } else {
            moved = this.m_38903_(stack, 0, MAIN_INVENTORY_ROWS_END, false);
        }

        if (!moved) {
            return ItemStack.f_41583_;
        }

        // An emptied source slot is set to empty; a partly moved one is only marked changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        return original;
    }

    private void quickMoveToolOut(Player taker, Slot slot) {
        ItemStack tool = slot.m_7993_();

        // Checks run in order: pickup allowed, at least one free space, then payment. If any check
        // fails, the preview stays and nothing is charged.
        if (!slot.m_8010_(taker) || InventoryUtil.roomFor(taker.m_150109_(), tool) < 1 || !this.chargeForTool(taker)) {
            return;
        }

        ItemStack moving = tool.m_41777_();
        // The preview is cleared before the copy is moved, then afterToolTaken refills it.
        slot.m_5852_(ItemStack.f_41583_);
        this.m_38903_(moving, 0, INVENTORY_SLOT_COUNT, true);
        this.afterToolTaken(taker);
    }

    public JewelApplication.Room roomInTray(ItemStack jewel) {
        JewelApplication.Room room = JewelApplication.roomFor(this.getTool(), this.getTray(), jewel);
        // The tray holds at most 100 jewels in total.
        int spaceLeft = 100 - this.workspace.jewelsInTray();

        if (room.count() <= spaceLeft) {
            return room;
        }

        return spaceLeft > 0 ? new JewelApplication.Room(spaceLeft, null) : new JewelApplication.Room(0, JewelApplication.Refusal.PLAN_FULL);
    }

    /**
     * Tops up matching tray stacks first, then fills empty slots, and shrinks the source by the
     * amount moved. For example, with a max stack of 64, moving 10 into a matching 60 adds 4 there
     * and puts 6 in the first empty slot.
     */
    private int putInTray(ItemStack jewels, int wanted) {
        int left = Math.min(wanted, jewels.m_41613_());
        int start = left;

        for (int index = 0; index < 54 && left > 0; ++index) {
            ItemStack held = this.workspace.m_8020_(1 + index);

            if (!held.m_41619_() && ItemStack.m_150942_(held, jewels)) {
                int moved = Math.min(left, held.m_41741_() - held.m_41613_());

                if (moved > 0) {
                    held.m_41769_(moved);
                    left -= moved;
                }
            }
        }

        for (int index = 0; index < 54 && left > 0; ++index) {
            if (this.workspace.m_8020_(1 + index).m_41619_()) {
                ItemStack placed = jewels.m_41777_();
                placed.m_41764_(Math.min(left, placed.m_41741_()));
                this.workspace.m_6836_(1 + index, placed);
                left -= placed.m_41613_();
            }
        }

        int moved = start - left;
        jewels.m_41774_(moved);
        this.workspace.m_6596_();
        return moved;
    }

    public void takeOutOfTray(int trayIndex, boolean wholeStack) {
        // Works only with an empty cursor and an index from 0 to 53.
        if (!ToolStationContainer.isTrayIndex(trayIndex) || !this.m_142621_().m_41619_()) {
            return;
        }

        ItemStack held = this.workspace.m_8020_(1 + trayIndex);

        if (held.m_41619_()) {
            return;
        }

        ItemStack moving = held.m_41777_();
        // Moves either one jewel or the whole stack.
        moving.m_41764_(wholeStack ? held.m_41613_() : 1);
        int wanted = moving.m_41613_();
        this.m_38903_(moving, 0, INVENTORY_SLOT_COUNT, true);
        // The amount wanted minus the leftover is what the inventory accepted, so only that much
        // leaves the tray.
        held.m_41774_(wanted - moving.m_41613_());
        this.compactTray();
    }

    public void pickUpFromTray(int trayIndex) {
        if (!ToolStationContainer.isTrayIndex(trayIndex) || !this.m_142621_().m_41619_()) {
            return;
        }

        if (this.workspace.m_8020_(1 + trayIndex).m_41619_()) {
            return;
        }

        // The whole stack goes to the cursor, then the gap is closed.
        this.m_142503_(this.workspace.m_8016_(1 + trayIndex));
        this.compactTray();
    }

    public void dropCarriedIntoTray() {
        ItemStack carried = this.m_142621_();

        // Ignores any cursor stack that is not a jewel, including an empty one.
        if (!(carried.m_41720_() instanceof JewelItem)) {
            return;
        }

        this.putInTray(carried, this.roomInTray(carried).count());
        // Leftover jewels stay on the cursor; an emptied stack is replaced with the shared empty
        // stack.
        this.m_142503_(carried.m_41619_() ? ItemStack.f_41583_ : carried);
    }

    public void moveTrayStack(int fromIndex, int toIndex) {
        // Indices count non-empty stacks after packing. For example, with stacks A, B and C,
        // moving 0 to 2 gives B, C, A.
        this.compactTray();

        List<ItemStack> stacks = this.getTray().stream().filter(stack -> !stack.m_41619_()).collect(Collectors.toCollection(ArrayList::new));

        // Out-of-range or equal indices change nothing beyond the compaction.
        if (fromIndex < 0 || fromIndex >= stacks.size() || toIndex < 0 || toIndex >= stacks.size() || fromIndex == toIndex) {
            return;
        }

        stacks.add(toIndex, stacks.remove(fromIndex));
        this.writeTray(stacks);
    }

    private void compactTray() {
        // Shifts non-empty stacks to the front, keeping their order.
        this.writeTray(this.getTray().stream().filter(stack -> !stack.m_41619_()).toList());
    }

    private void writeTray(List<ItemStack> stacks) {
        for (int index = 0; index < 54; ++index) {
            // Every one of the 54 slots is rewritten, and the slots past the list's end are
            // emptied.
            this.workspace.m_6836_(1 + index, index < stacks.size() ? stacks.get(index) : ItemStack.f_41583_);
        }
    }

    private static boolean isTrayIndex(int trayIndex) {
        return trayIndex >= 0 && trayIndex < 54;
    }

    @Override
    public boolean m_5882_(@Nonnull ItemStack carried, @Nonnull Slot slot) {
        // Returns false for any slot backed by the workspace or the result container; only other
        // slots fall through to the base rule.
        return slot.f_40218_ != this.workspace && slot.f_40218_ != this.toolResult && super.m_5882_(carried, slot);
    }

    @Override
    public void m_6877_(@Nonnull Player player) {
        super.m_6877_(player);

        // On the server, closing the menu marks the workspace changed.
        if (!player.f_19853_.m_5776_()) {
            this.workspace.m_6596_();
        }
    }

    public boolean m_6875_(@Nonnull Player player) {
        // On the server the menu also closes when the block at pos no longer exposes this same
        // workspace.
        if (!player.f_19853_.m_5776_() && !this.isStationStillHere(player)) {
            return false;
        }

        // Distance is measured from the block centre against the eight-block reach.
        return player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) <= MAX_USE_DISTANCE_SQUARED;
    }

    private boolean isStationStillHere(Player player) {
        // Identity comparison: a replaced block entity with a new workspace fails this check.
        return player.f_19853_.m_7702_(this.pos) instanceof ToolStationWorkspace.Holder holder && holder.getToolStationWorkspace() == this.workspace;
    }

    @Override
    public String getStashStationKey() {
        // The key comes from the player's level and this station's position.
        return StashStationMenu.stationKeyAt(this.player.f_19853_, this.pos);
    }

}
