/*
 * Implements the vault pouch item, which holds coins, greed coins, soul dust, soul shards and
 * embers for the player whose UUID is stored under the stack's Owner tag. The counts do not live
 * on the stack. contentsOf resolves the owner to a shared compound tag, from VaultPouchData on the
 * server or ClientVaultPouchData on the client, and server-side writes are followed by
 * contentsChanged. The four coin tiers and the two soul tiers are views of one running total kept
 * in the lowest key, so any write to a tier rewrites every tier through setCompactedCount.
 * Pickups, GUI edits and spending reach the data through the Handler item handler or the static
 * helpers, and findFirstPouch picks the pouch that counts, checking the equipped curio first and
 * then inventory order. A client-side pulse animates the pouch icon after coins are spent.
 */
package selnenor.vault.item;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientVaultPouchData;
import selnenor.vault.client.gui.screen.CoinPouchScreen;
import selnenor.vault.container.inventory.CoinPouchContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.gear.attribute.type.VaultGearAttributeTypeMerger;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.network.message.ClientboundPickupLineMessage;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.VaultPouchData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.util.NonNullSupplier;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class CoinPouchItem extends Item implements ICurioItem
{
    /**
     * Game time of the last coins-used notification on the client, or -1 when none is showing. It
     * is shared by every pouch stack, set by showCoinsUsed and cleared in m_6883_ once more than
     * USED_NOTIFICATION_DURATION ticks have passed.
     */
    private static long usedNotificationTime = -1L;


    public static final String PROGRESS = "progress";

    /**
     * Pouch slot indices as used by the handler, the menu and setContainedStack. Silver and gold
     * sit at BRONZE_SLOT + 1 and + 2, between bronze and platinum.
     */
    public static final int BRONZE_SLOT  = 0;
    public static final int PLATINUM_SLOT = 3;
    public static final int GREED_COIN_SLOT = 4;
    public static final int SOUL_DUST_SLOT = 5;
    public static final int SOUL_SHARD_SLOT = 6;
    public static final int EMBER_SLOT = 7;
    /**
     * Handler size; it must match the length of the array built by getContainedStacks.
     */
    private static final int SLOT_COUNT = 8;

    /**
     * Tag key under which contents were kept on the stack itself. bindToHolder moves anything
     * found there into the owner's shared contents and then deletes it.
     */
    private static final String INVENTORY_TAG = "Inventory";

    private static final String OWNER_TAG = "Owner";

    /**
     * Prefix of the pickup-feed line key. collectIntoPouch appends the pouch slot number, giving
     * one feed line per item kind.
     */
    private static final String COLLECTED_FEED_KEY = "pouch-collected:";
    private static final int COLLECTED_FEED_RGB = 0xFFFFFF;
    private static final float COLLECTED_SOUND_VOLUME = 0.6F;

    /**
     * Keys for bronze, silver, gold and platinum. The bronze key holds the whole coin value in
     * bronze units, and each other key holds that total floor-divided by the matching entry of
     * COIN_MULTIPLIERS.
     */
    private static final String[] COIN_COUNT_KEYS = {"BronzeStackSize", "SilverStackSize", "GoldStackSize", "PlatinumStackSize"};
    /**
     * Bronze value of one coin of each tier; each tier is worth nine of the one below.
     */
    private static final int[] COIN_MULTIPLIERS = {1, 9, 81, 729};
    private static final String GREED_COIN_COUNT_KEY = "GreedCoinStackSize";
    private static final String EMBER_COUNT_KEY = "EmberStackSize";
    /**
     * Soul dust works like bronze and soul shards like silver: the dust key holds the total in
     * dust, and the shard key holds that total divided by nine.
     */
    private static final String[] SOUL_COUNT_KEYS = {"SoulDustStackSize", "SoulShardStackSize"};
    private static final int[] SOUL_MULTIPLIERS = {1, 9};

    /**
     * Equals the gold entry of COIN_MULTIPLIERS; getGoldAmount divides the bronze total by it.
     */
    private static final int BRONZE_PER_GOLD = 81;
    /**
     * Cap on any stored total. addCapped clamps to it, and slotLimit divides it by a tier's
     * multiplier so that any in-limit count times its multiplier stays within it.
     */
    private static final int SLOT_LIMIT = 2147483582;

    /**
     * Length in game ticks of one pulse of the coins-used animation.
     */
    private static final float USED_NOTIFICATION_DURATION = 20.0F;

    public CoinPouchItem(ResourceLocation id)
    {
        // Stack size of one, listed in the mod's creative tab.
        super(new Properties()
                .m_41487_(1)
                .m_41491_(ModItems.VAULT_MOD_GROUP)
        );

        this.setRegistryName(id);
    }

    @Override
    public Optional<TooltipComponent> m_142422_(ItemStack pStack)
    {
        // Tooltip image built from the eight slot stacks, so an unbound pouch shows every count as
        // zero.
        return Optional.of(new CoinPouchTooltip(getContainedStacks(pStack)));
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced)
    {
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);

        // If this is an empty pouch, tell the player it is empty.
        if (CoinPouchItem.isEmptyPouch(pStack))
        {
            pTooltipComponents.add(new TextComponent("Empty").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GRAY)));
        }
        // Otherwise, inform them it is soulbound
        else
        {
            pTooltipComponents.add(new TextComponent("Soulbound").m_130948_(Style.f_131099_.m_178520_(0x9664FD)));
        }
    }

    /**
     * Get the number of coins contained in a CoinPouchItem
     *
     * @param pouch The pouch in question
     *
     * @return The number of coins
     */
    public static int getCoinCount(ItemStack pouch)
    {
        // The bronze key holds the whole coin total, so this is the value of every tier in bronze,
        // not just bronze piles. With no contents, the empty tag gives 0.
        return readInventoryTag(pouch).m_128451_(COIN_COUNT_KEYS[BRONZE_SLOT]);
    }

    /**
     * Never returns null: an unbound pouch or missing data reads as an empty tag whose int lookups
     * give 0, so readers need no null checks. Writes to that fresh tag go nowhere, which is why
     * writers use contentsOf instead.
     */
    private static CompoundTag readInventoryTag(ItemStack pouch)
    {
        CompoundTag contents = contentsOf(pouch);
        return contents == null ? new CompoundTag() : contents;
    }

    @javax.annotation.Nullable
    private static UUID ownerOf(ItemStack pouch)
    {
        // A stack without a tag, including an empty stack, has no owner.
        CompoundTag tag = pouch.m_41783_();
        return tag == null || !tag.m_128403_(OWNER_TAG) ? null : tag.m_128342_(OWNER_TAG);
    }

    @javax.annotation.Nullable
    private static CompoundTag contentsOf(ItemStack pouch)
    {
        // Contents are keyed by owner UUID, so every pouch bound to the same player reads and
        // writes the same tag.
        UUID owner = ownerOf(pouch);

        if (owner == null)
        {
            return null;
        }

        // The server reads the saved VaultPouchData; any other side falls back to the client-side
        // store for that owner.
        if (EffectiveSide.get().isServer())
        {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Null while no server is running, which makes readers treat the pouch as empty and
            // setContainedStack skip its write.
            return server == null ? null : VaultPouchData.get(server).contentsOf(owner);
        }

        return ClientVaultPouchData.contentsFor(owner);
    }

    /**
     * Called after every write into the owner's tag so that VaultPouchData learns of the change.
     * On the client, or without an owner or server, it does nothing.
     */
    private static void contentsChanged(ItemStack pouch)
    {
        UUID owner = ownerOf(pouch);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (owner != null && server != null && EffectiveSide.get().isServer())
        {
            VaultPouchData.get(server).contentsChanged(owner);
        }
    }

    /**
     * Get number of coins directly from the contents of a CoinPouchItem tag.
     *
     * @param contents CompoundTag of the pouch contents holding the coins.
     *
     * @return The number of coins.
     */
    public static int coinsIn(CompoundTag contents)
    {
        // Same total as getCoinCount, for callers that already hold the contents tag.
        return contents.m_128451_(COIN_COUNT_KEYS[BRONZE_SLOT]);
    }

    public static void bindToHolder(ItemStack pouch, Player holder)
    {
        // Binding and migration run only on the server, and only for pouch items.
        if (holder.f_19853_.m_5776_() || !(pouch.m_41720_() instanceof CoinPouchItem))
        {
            return;
        }

        UUID holderId = holder.m_142081_();

        // Rebinds whenever the holder differs, so a pouch passed to another player switches to
        // that player's contents and stops showing the old owner's.
        if (!holderId.equals(CoinPouchItem.ownerOf(pouch)))
        {
            pouch.m_41784_().m_128362_(OWNER_TAG, holderId);
        }

        // Contents in the older on-stack layout; when this tag is absent, the pouch is already
        // migrated.
        CompoundTag legacyContents = pouch.m_41737_(INVENTORY_TAG);

        if (legacyContents == null)
        {
            return;
        }

        CompoundTag contents = CoinPouchItem.contentsOf(pouch);

        // If the owner's data cannot be reached, the legacy tag stays on the stack and migration
        // is tried again on the next call.
        if (contents == null)
        {
            return;
        }

        // Only the legacy base totals are merged, bronze and soul dust, because the higher tiers
        // were views of them. Each addition is capped at SLOT_LIMIT.
        CoinPouchItem.addTotal(contents, COIN_COUNT_KEYS, COIN_MULTIPLIERS, legacyContents.m_128451_(COIN_COUNT_KEYS[BRONZE_SLOT]));
        CoinPouchItem.addTotal(contents, SOUL_COUNT_KEYS, SOUL_MULTIPLIERS, legacyContents.m_128451_(SOUL_COUNT_KEYS[BRONZE_SLOT]));
        contents.m_128405_(GREED_COIN_COUNT_KEY, CoinPouchItem.addCapped(contents.m_128451_(GREED_COIN_COUNT_KEY), legacyContents.m_128451_(GREED_COIN_COUNT_KEY)));
        contents.m_128405_(EMBER_COUNT_KEY, CoinPouchItem.addCapped(contents.m_128451_(EMBER_COUNT_KEY), legacyContents.m_128451_(EMBER_COUNT_KEY)));
        // Removing the tag after the merge means the same stack is not merged twice.
        pouch.m_41749_(INVENTORY_TAG);
        CoinPouchItem.contentsChanged(pouch);
    }

    /**
     * Adds to a tiered total through its base key and rebuilds all tier keys. A zero or negative
     * addition changes nothing.
     */
    private static void addTotal(CompoundTag contents, String[] countKeys, int[] multipliers, int added)
    {
        if (added > 0)
        {
            setCompactedCount(contents, countKeys, multipliers, BRONZE_SLOT, addCapped(contents.m_128451_(countKeys[BRONZE_SLOT]), added));
        }
    }

    /**
     * Sums in long so the addition cannot wrap, then clamps. For example, 2147483000 plus 1000
     * gives 2147484000, which is stored as 2147483582. A negative addition counts as zero.
     */
    private static int addCapped(int current, int added)
    {
        return (int)Math.min(SLOT_LIMIT, (long)current + Math.max(0, added));
    }

    /**
     * Tells whether this stack is the one whose shared contents should count for its owner, so a
     * player carrying several bound pouches is not credited for the same contents more than once.
     * An unbound pouch never counts. A pouch whose owner is not found always counts: on the server
     * that is an owner who is not online, on the client an owner who is not the local player.
     */
    public static boolean countsContents(ItemStack pouch)
    {
        UUID owner = ownerOf(pouch);

        if (owner == null)
        {
            return false;
        }

        Player holder = EffectiveSide.get().isServer() ? serverPlayer(owner) : localPlayer(owner);

        // Compares by identity, so only the exact stack returned by findFirstPouch qualifies. That
        // call also binds the holder's pouches on the server.
        return holder == null || findFirstPouch(holder) == pouch;
    }

    @javax.annotation.Nullable
    private static Player serverPlayer(UUID owner)
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(owner);
    }

    @javax.annotation.Nullable
    private static Player localPlayer(UUID owner)
    {
        Player player = SidedHelper.getClientPlayer();
        // On the client only the local player is known, so any other owner gives null.
        return player != null && player.m_142081_().equals(owner) ? player : null;
    }

    /**
     * Checks if a CoinPouchItem is empty or not.
     *
     * @param  pouch The pouch in question
     *
     * @return Is empty
     */
    private static boolean isEmptyPouch(ItemStack pouch)
    {
        // Checks only the base keys (coin total, greed coins, soul dust total and embers), since
        // the higher tiers derive from them.
        CompoundTag invTag = readInventoryTag(pouch);
        return invTag.m_128451_(COIN_COUNT_KEYS[BRONZE_SLOT]) == 0
                && invTag.m_128451_(GREED_COIN_COUNT_KEY) == 0
                && invTag.m_128451_(SOUL_COUNT_KEYS[BRONZE_SLOT]) == 0
                && invTag.m_128451_(EMBER_COUNT_KEY) == 0;
    }

    /**
     * Collects the equipped curio pouch first, then inventory pouches in slot order. This order
     * decides which pouch findFirstPouch treats as the active one.
     */
    public static List<ItemStack> findPouches(Player player)
    {
        List<ItemStack> pouches = new ArrayList<>();

        ItemStack equippedPouch = getEquippedPouch(player);
        if (!equippedPouch.m_41619_())
        {
            pouches.add(equippedPouch);
        }

        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++)
        {
            ItemStack stack = inventory.m_8020_(slot);

            if (stack.m_41720_() instanceof CoinPouchItem)
            {
                pouches.add(stack);
            }
        }

        // Binding as a side effect keeps each found pouch's owner in step with the player carrying
        // it. On the client, bindToHolder returns at once.
        pouches.forEach(pouch -> bindToHolder(pouch, player));
        return pouches;
    }

    public static ItemStack findFirstPouch(Player player)
    {
        List<ItemStack> pouches = findPouches(player);
        // Returns the empty stack when no pouch is found, and every reader below treats that as an
        // empty pouch.
        return pouches.isEmpty() ? ItemStack.f_41583_ : pouches.get(0);
    }

    /**
     * The result follows the slot convention used to open the menu: -1 for the curio slot, an
     * inventory index otherwise, and empty when the player has no pouch. Unlike findPouches, it
     * binds nothing.
     */
    public static OptionalInt findPouchSlotToOpen(Player player)
    {
        if (!getEquippedPouch(player).m_41619_())
        {
            return OptionalInt.of(-1);
        }

        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++)
        {
            if (inventory.m_8020_(slot).m_41720_() instanceof CoinPouchItem)
            {
                return OptionalInt.of(slot);
            }
        }

        return OptionalInt.empty();
    }

    public static ItemStack getEquippedPouch(Player player)
    {
        // Reads index 0 of the vault_pouch curio slot and rejects any other item placed there.
        ItemStack stack = IntegrationCurios.getCurioItemStack(player, "vault_pouch", 0);
        return stack.m_41720_() instanceof CoinPouchItem ? stack : ItemStack.f_41583_;
    }

    /**
     * Get the number of soul shards in the CoinPouchItem contents.
     *
     * @param pouch The pouch in question
     *
     * @return The number of shards
     */
    public static int getContainedSoulShards(ItemStack pouch)
    {
        // Shards are a view of the soul dust total, so this is that total divided by nine, rounded
        // down.
        return readInventoryTag(pouch).m_128451_("SoulShardStackSize");
    }

    /**
     * Give shards to a pouch.
     *
     * @param pouch Pouch to add to.
     * @param shards Amount to give.
     */
    public static void addSoulShards(ItemStack pouch, int shards)
    {
        // Writing the shard tier keeps the dust left over below one shard. A dust total of 50
        // shows 5 shards; adding 2 sets 7 shards, giving 50 % 9 + 63 = 68 dust.
        setContainedStack(pouch, 6, getContainedSoulShards(pouch) + shards);
    }

    /**
     * Get the total number of soul shards in the first CoinPouchItem and items in the inventory.
     *
     * @param player Player to query.
     * @return Number of shards the player has in the pouch and inventory.
     */
    public static int getSoulShardCount(Player player)
    {
        // Counts the first pouch's shards plus loose shard stacks in the inventory; an empty stack
        // from findFirstPouch adds 0.
        int shards = getContainedSoulShards(findFirstPouch(player));
        Inventory inventory = player.m_150109_();

        for (int slot = 0; slot < inventory.m_6643_(); slot++)
        {
            ItemStack stack = inventory.m_8020_(slot);

            if (stack.m_41720_() == ModItems.SOUL_SHARD)
            {
                shards += stack.m_41613_();
            }
        }

        return shards;
    }

    /**
     * Get the total number of embers in the first CoinPouchItem and items in the inventory.
     *
     * @param player Player to query.
     * @return Number of embers the player has in the pouch and inventory.
     */
    public static int getEmberCount(Player player)
    {
        // Same pattern as getSoulShardCount: the first pouch's ember count plus loose embers in
        // the inventory.
        int embers = readInventoryTag(findFirstPouch(player)).m_128451_(EMBER_COUNT_KEY);
        Inventory inventory = player.m_150109_();

        for (int slot = 0; slot < inventory.m_6643_(); slot++)
        {
            ItemStack stack = inventory.m_8020_(slot);

            if (stack.m_41720_() == ModItems.EMBER)
            {
                embers += stack.m_41613_();
            }
        }

        return embers;
    }

    /**
     * Attempts to reduce shards by `shardsToTake`. If false, then no shards were taken.
     * If true, shards were taken from the first pouch first and then from the inventory.
     *
     * @param player The player to take shards from.
     * @param shardsToTake Amount of shards to try and take
     * @param simulate If true, only check whether the shards are available without taking them.
     *
     * @return Whether the player has enough shards
     */
    public static boolean reduceSoulShards(Player player, int shardsToTake, boolean simulate)
    {
        // Checks the combined count first, so nothing is removed unless the whole amount is
        // available.
        if (CoinPouchItem.getSoulShardCount(player) < shardsToTake)
        {
            return false;
        }
        else if (simulate)
        {
            return true;
        }

        int remaining = shardsToTake;
        ItemStack pouch = CoinPouchItem.findFirstPouch(player);

        if (!pouch.m_41619_())
        {
            // Takes as much as possible from the pouch first. With 5 shards in the pouch and 8 to
            // take, the pouch drops to 0 shards and 3 are left for the loop below; any dust below
            // one shard stays in the pouch.
            int taken = Math.min(remaining, CoinPouchItem.getContainedSoulShards(pouch));
            CoinPouchItem.setContainedStack(pouch, 6, CoinPouchItem.getContainedSoulShards(pouch) - taken);
            remaining -= taken;
        }

        // Remove remaining from inventory.
        Inventory inventory = player.m_150109_();

        // Stops once the amount is met. The earlier count check means the inventory holds whatever
        // the pouch could not cover.
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; ++slot)
        {
            ItemStack stack = inventory.m_8020_(slot);

            if (stack.m_41720_() == ModItems.SOUL_SHARD)
            {
                int taken = Math.min(remaining, stack.m_41613_());
                // Shrinks the stack in place and writes it back so the inventory records the
                // change.
                stack.m_41774_(taken);
                inventory.m_6836_(slot, stack);
                remaining -= taken;
            }
        }

        return true;
    }

    /**
     * Returns true only when the whole stack went into the pouch, which lets the caller skip
     * normal insertion. On a partial fit, toAdd is reduced to the remainder and false is returned.
     */
    public static boolean interceptPlayerInventoryItemAddition(Inventory playerInventory, ItemStack toAdd)
    {
        if (!isPouchItem(toAdd.m_41720_()))
        {
            return false;
        }

        Player player = playerInventory.f_35978_;

        // Greed coins are absorbed only for server players with greed tier 1 or higher; for any
        // other player type this check is skipped.
        if (toAdd.m_41720_() == ModItems.GREED_COIN && player instanceof ServerPlayer serverPlayer)
        {
            ServerLevel serverWorld = serverPlayer.m_183503_();
            PlayerGreedTreeData greedData = PlayerGreedTreeData.get(serverWorld);

            if (greedData.getGreedTier(serverPlayer) < 1)
            {
                return false;
            }
        }

        // While the pouch menu is open, items go to the player inventory as usual rather than
        // straight into the pouch.
        if (player.f_36096_ instanceof CoinPouchContainer)
        {
            return false;
        }

        ItemStack pouchStack = findFirstPouch(player);

        if (pouchStack.m_41619_())
        {
            return false;
        }

        // Goes through a fresh Handler, so isItemValid refuses the item when the pouch has no
        // owner and the whole stack comes back as remainder. A successful insert writes to the
        // owner's data through onContentsChanged.
        return pouchStack.getCapability(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY).map(handler ->
        {
            ItemStack remainder = handler.insertItem(getPouchSlotIndex(toAdd.m_41720_()), toAdd, false);
            // Copies the leftover count back onto the caller's stack.
            toAdd.m_41764_(remainder.m_41613_());
            return toAdd.m_41619_();
        }).orElse(false);
    }

    private static boolean isPouchItem(Item item)
    {
        return getPouchSlotIndex(item) >= 0;
    }

    /**
     * Maps an item to its pouch slot, or -1 for anything the pouch does not hold. isPouchItem,
     * collectIntoPouch and Handler.isItemValid all rely on this mapping.
     */
    private static int getPouchSlotIndex(Item item)
    {
        if (item == ModBlocks.BRONZE_COIN_PILE.m_5456_())
        {
            return BRONZE_SLOT;
        }
        else if (item == ModBlocks.SILVER_COIN_PILE.m_5456_())
        {
            return BRONZE_SLOT + 1;
        }
        else if (item == ModBlocks.GOLD_COIN_PILE.m_5456_())
        {
            return BRONZE_SLOT + 2;
        }
        else if (item == ModBlocks.PLATINUM_COIN_PILE.m_5456_())
        {
            return PLATINUM_SLOT;
        }
        else if (item == ModItems.GREED_COIN)
        {
            return GREED_COIN_SLOT;
        }
        else if (item == ModItems.SOUL_DUST)
        {
            return SOUL_DUST_SLOT;
        }
        else if (item == ModItems.SOUL_SHARD)
        {
            return SOUL_SHARD_SLOT;
        }
        else if (item == ModItems.EMBER)
        {
            return EMBER_SLOT;
        }

        return -1;
    }

    /**
     * True when the given hand holds a pouch, or when the player is sneaking with both hands empty
     * and carries a pouch somewhere.
     */
    public static boolean wantsToCollectWithPouch(Player player, InteractionHand hand)
    {
        ItemStack held = player.m_21120_(hand);

        if (held.m_41720_() instanceof CoinPouchItem)
        {
            return true;
        }

        return player.m_6144_()
                && player.m_21205_().m_41619_()
                && player.m_21206_().m_41619_()
                && !findFirstPouch(player).m_41619_();
    }

    /**
     * Moves every item kind the pouch holds out of an oversized inventory into the player's first
     * pouch, up to each slot's limit. Each move is reported to the player, and the sound plays
     * once at the end. Nothing happens without a pouch.
     */
    public static void collectIntoPouch(ServerPlayer player, OverSizedInventory inventory)
    {
        ItemStack pouch = findFirstPouch(player);

        if (pouch.m_41619_())
        {
            return;
        }

        boolean collected = false;

        for (int slot = 0; slot < inventory.m_6643_(); slot++)
        {
            OverSizedItemStack held = inventory.getOverSizedContents().get(slot);
            // Empty entries and items with no pouch slot get -1 and are skipped.
            int pouchSlot = held.isEmpty() ? -1 : CoinPouchItem.getPouchSlotIndex(held.stack().m_41720_());

            if (pouchSlot < 0)
            {
                continue;
            }

            // Read again for each entry, so earlier moves in this loop are already included.
            int current = CoinPouchItem.getContainedStacks(pouch)[pouchSlot].m_41613_();
            // Room is the slot limit minus the current tier count. A full slot yields 0 or less,
            // and that entry is left untouched.
            int moved = Math.min(held.amount(), CoinPouchItem.slotLimit(pouchSlot) - current);

            if (moved <= 0)
            {
                continue;
            }

            // Adding to a tier count adds that tier's value to the total. With 100 bronze and 3
            // silver collected, silver goes from 11 to 14 and the total becomes 100 % 9 + 126 =
            // 127.
            CoinPouchItem.setContainedStack(pouch, pouchSlot, current + moved);
            // Clears the entry when all of it moved; otherwise the rest stays in place.
            inventory.setOverSizedStack(slot, moved == held.amount()
                    ? OverSizedItemStack.EMPTY
                    : held.copyAmount(held.amount() - moved));
            // One feed message per collected entry, keyed by pouch slot, with the moved amount
            // shown as a gain.
            ModNetwork.sendTo(new ClientboundPickupLineMessage(
                    COLLECTED_FEED_KEY + pouchSlot,
                    held.stack().m_41777_(),
                    held.stack().m_41786_().getString(),
                    COLLECTED_FEED_RGB,
                    moved,
                    ClientboundPickupLineMessage.AmountStyle.PLUS), player);
            collected = true;
        }

        // Marks the source inventory changed and plays the shake sound once, and only when
        // something moved. Passing null as the player leaves no one nearby out of hearing it.
        if (collected)
        {
            inventory.m_6596_();
            player.f_19853_.m_5594_(null, player.m_142538_(), ModSounds.COIN_POUCH_SHAKE, SoundSource.PLAYERS, COLLECTED_SOUND_VOLUME, 1.0F);
        }
    }

    /**
     * Per-slot cap on the tier count. A coin or soul tier gets SLOT_LIMIT divided by its
     * multiplier, so gold allows 2147483582 / 81 = 26512142. Greed coins and embers get the full
     * SLOT_LIMIT, and any other slot gets 0.
     */
    public static int slotLimit(int slot)
    {
        if (slot >= BRONZE_SLOT && slot <= PLATINUM_SLOT)
        {
            return SLOT_LIMIT / COIN_MULTIPLIERS[slot - BRONZE_SLOT];
        }

        if (slot == SOUL_DUST_SLOT || slot == SOUL_SHARD_SLOT)
        {
            return SLOT_LIMIT / SOUL_MULTIPLIERS[slot - SOUL_DUST_SLOT];
        }

        if (slot == GREED_COIN_SLOT || slot == EMBER_SLOT)
        {
            return SLOT_LIMIT;
        }

        return 0;
    }

    /**
     * Handles the extraction of coins.
     *
     * @param pouch The pouch in question
     *
     * @param coinAmount The amount of coins
     *
     * @return Whether the pouch held enough coins and they were extracted
     */
    public static boolean extractCoins(ItemStack pouch, int coinAmount)
    {
        // Works on the bronze total. For example, 500 bronze minus 200 leaves 300, which becomes
        // the new total through the bronze slot and rebuilds every tier. A shortfall changes
        // nothing and returns false.
        int left = getCoinCount(pouch) - coinAmount;

        if (left >= 0)
        {
            setContainedStack(pouch, BRONZE_SLOT, left);
            return true;
        }

        return false;
    }

    /**
     * Gets the stack contents of a provided CoinPouchItem.
     *
     * @param pouch The CoinPouchItem in question.
     *
     * @return The stack contents of the CoinPouchItem
     */
    public static ItemStack[] getContainedStacks(ItemStack pouch)
    {
        // Builds new stacks on each call, in slot order. The coin and soul tiers are overlapping
        // views of the same totals, and counts can far exceed a normal stack size.
        CompoundTag invTag = readInventoryTag(pouch);

        return new ItemStack[]{ new ItemStack(ModBlocks.BRONZE_COIN_PILE, invTag.m_128451_(COIN_COUNT_KEYS[0])),
                new ItemStack(ModBlocks.SILVER_COIN_PILE, invTag.m_128451_(COIN_COUNT_KEYS[1])),
                new ItemStack(ModBlocks.GOLD_COIN_PILE, invTag.m_128451_(COIN_COUNT_KEYS[2])),
                new ItemStack(ModBlocks.PLATINUM_COIN_PILE, invTag.m_128451_(COIN_COUNT_KEYS[3])),
                new ItemStack(ModItems.GREED_COIN, invTag.m_128451_(GREED_COIN_COUNT_KEY)),
                new ItemStack(ModItems.SOUL_DUST, invTag.m_128451_(SOUL_COUNT_KEYS[0])),
                new ItemStack(ModItems.SOUL_SHARD, invTag.m_128451_(SOUL_COUNT_KEYS[1])),
                new ItemStack(ModItems.EMBER, invTag.m_128451_(EMBER_COUNT_KEY)) };
    }

    /**
     *
     * Sets the amount of items for a given pouch slot index.
     * 0 is bronze, 3 is platinum.
     * @param pouch The pouch in question
     * @param slot The corresponding slot
     * @param count The amount to be set.
     */
    public static void setContainedStack(ItemStack pouch, int slot, int count)
    {
        // An unbound pouch, or one whose data cannot be reached, ignores the write.
        CompoundTag invTag = contentsOf(pouch);

        if (invTag == null)
        {
            return;
        }

        // Throws for a slot outside 0 to 7, but only after the contents were found.
        writeContainedCount(invTag, slot, count);
        contentsChanged(pouch);
    }

    /**
     * Greed coins and embers are plain counts; coin and soul slots go through the tier logic with
     * their index within that tier group.
     */
    private static void writeContainedCount(CompoundTag invTag, int slot, int count)
    {
        if (slot == GREED_COIN_SLOT)
        {
            invTag.m_128405_(GREED_COIN_COUNT_KEY, count);
        }
        else if (slot == EMBER_SLOT)
        {
            invTag.m_128405_(EMBER_COUNT_KEY, count);
        }
        else if (slot >= BRONZE_SLOT && slot <= PLATINUM_SLOT)
        {
            setCompactedCount(invTag, COIN_COUNT_KEYS, COIN_MULTIPLIERS, slot - BRONZE_SLOT, count);
        }
        else if (slot == SOUL_DUST_SLOT || slot == SOUL_SHARD_SLOT)
        {
            setCompactedCount(invTag, SOUL_COUNT_KEYS, SOUL_MULTIPLIERS, slot - SOUL_DUST_SLOT, count);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Vault Pouch slot: " + slot);
        }
    }

    /**
     * Sets one tier to count while keeping the part of the total below that tier, then rebuilds
     * every tier key from the new total. With a total of 100 bronze, setting gold (index 2,
     * multiplier 81) to 2 gives 100 % 81 = 19 plus 162, so 181: bronze 181, silver 20, gold 2,
     * platinum 0. For index 0 the multiplier is 1, so the total simply becomes count.
     */
    private static void setCompactedCount(CompoundTag invTag, String[] countKeys, int[] multipliers, int sizeIndex, int count)
    {
        int total = invTag.m_128451_(countKeys[BRONZE_SLOT]);
        int newTotal = total % multipliers[sizeIndex] + count * multipliers[sizeIndex];

        invTag.m_128405_(countKeys[BRONZE_SLOT], newTotal);
        for (int index = 1; index < multipliers.length; index++)
        {
            invTag.m_128405_(countKeys[index], Math.floorDiv(newTotal, multipliers[index]));
        }

        // Rewrites the chosen tier with count itself. It already equals the new total divided by
        // its multiplier, since the kept remainder is below one unit of that tier.
        invTag.m_128405_(countKeys[sizeIndex], count);
    }

    /** Calculates the total bronze value a player holds in the inventory and the first pouch.
     *
     * @param player The player we're checking
     *
     * @return Total bronze value
     */
    public static int getTotalBronzeValue(Player player)
    {
        Inventory inventory = player.m_150109_();

        return CoinPouchItem.getTotalBronzeValue(inventory);
    }

    /**
     * Counts loose VAULT_BRONZE items one each, then adds the first pouch's coin total in bronze
     * units. Other coin items in the inventory are not counted here.
     */
    public static int getTotalBronzeValue(Inventory playerInventory)
    {
        AtomicInteger totalBronzeValue = new AtomicInteger();

        Player player = playerInventory.f_35978_;

        for (int slot = 0; slot < playerInventory.m_6643_(); slot++)
        {
            ItemStack stack = playerInventory.m_8020_(slot);

            if (!stack.m_41619_())
            {
                Item item = stack.m_41720_();

                if (item == ModBlocks.VAULT_BRONZE.m_5456_())
                {
                    totalBronzeValue.addAndGet(stack.m_41613_());
                }
            }
        }

        totalBronzeValue.addAndGet(CoinPouchItem.getCoinCount(CoinPouchItem.findFirstPouch(player)));

        return totalBronzeValue.get();
    }

    /**
     * Loose VAULT_GOLD items plus the first pouch's bronze total in whole gold, rounded down; 200
     * bronze adds 2.
     */
    public static int getGoldAmount(Inventory playerInventory)
    {
        AtomicInteger goldAmount = new AtomicInteger();

        Player player = playerInventory.f_35978_;

        for (int slot = 0; slot < playerInventory.m_6643_(); slot++)
        {
            ItemStack stack = playerInventory.m_8020_(slot);
            if (!stack.m_41619_())
            {
                Item item = stack.m_41720_();
                if (stack.m_150930_(ModBlocks.VAULT_GOLD))
                {
                    goldAmount.addAndGet(stack.m_41613_());
                }
            }
        }

        goldAmount.addAndGet(CoinPouchItem.getCoinCount(CoinPouchItem.findFirstPouch(player)) / BRONZE_PER_GOLD);

        return goldAmount.get();
    }

    /**
     * GUI writes use the same path as other writes: the stack's count becomes the tier count.
     */
    public static void setContainedStackFromGUI(ItemStack pouch, int slot, ItemStack stack)
    {
        CoinPouchItem.setContainedStack(pouch, slot, stack.m_41613_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.m_21120_(hand);

        // Opens the menu only on the server; the client receives it through NetworkHooks.
        if (!level.f_46443_ && player instanceof ServerPlayer)
        {
            // Slot 40 is the off-hand slot in the player inventory, and a main-hand use passes the
            // selected hotbar slot. findPouchSlotToOpen uses -1 for the curio slot instead.
            final int pouchSlot = hand == InteractionHand.OFF_HAND ? 40 : player.m_150109_().f_35977_;
            openGUI((ServerPlayer) player, pouchSlot);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    public static void openGUI(ServerPlayer player, int pouchSlot)
    {
        // The provider builds the server menu for the given slot, and the extra-data writer sends
        // the same slot so the client can build a matching menu.
        NetworkHooks.openGui(player, new MenuProvider()
        {
            @Override
            public Component m_5446_()
            {
                return new TranslatableComponent(ModItems.COIN_POUCH.m_5524_());
            }

            @javax.annotation.Nullable
            @Override
            public AbstractContainerMenu m_7208_(int windowId, Inventory inventory, Player p)
            {
                return new CoinPouchContainer(windowId, inventory, pouchSlot);
            }
        }, (Consumer<FriendlyByteBuf>) buf ->
        {
            buf.writeInt(pouchSlot);
        });
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged)
    {
        // Ignores tag and count changes, so updates to a held pouch don't replay the re-equip
        // animation; only a slot change or a different item does.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    /**
     * Each get builds a new Handler, a snapshot of the contents at that moment that writes through
     * to the owner's data.
     */
    public static NonNullSupplier<IItemHandler> getInventorySupplier(final ItemStack stack)
    {
        return new NonNullSupplier<IItemHandler>()
        {
            @Override
            @Nonnull
            public IItemHandler get()
            {
                return new Handler(stack);
            }
        };
    }

    /**
     * Carries the eight slot stacks to the client tooltip renderer.
     */
    public static class CoinPouchTooltip implements TooltipComponent
    {
        public final ItemStack[] containedStacks;

        public CoinPouchTooltip(ItemStack[] containedStacks)
        {
            this.containedStacks = containedStacks;
        }
    }

    /**
     * Item handler over a pouch stack. Its slots mirror getContainedStacks, each change is written
     * to the owner's data as a slot count, and all slots are then reloaded because the tiers share
     * totals.
     */
    public static class Handler extends ItemStackHandler
    {

        protected final ItemStack delegate;

        public Handler(ItemStack delegate)
        {
            super(SLOT_COUNT);
            this.delegate = delegate;
            ItemStack[] containedStacks = CoinPouchItem.getContainedStacks(this.delegate);
            // Resizes to the array length, which is the same eight. setSize replaces the stack
            // list, so the copy below must come after it.
            this.setSize(containedStacks.length);
            for (int i = 0; i < containedStacks.length; ++i)
            {
                this.stacks.set(i, containedStacks[i]);
            }
        }

        @Override
        protected void onContentsChanged(int slot)
        {
            // Writes the new count for this slot into the owner's data. For a coin tier this
            // changes the total, and with it the other tiers.
            CoinPouchItem.setContainedStack(this.delegate, slot, this.getStackInSlot(slot).m_41613_());
            this.reloadSlots();
        }

        /**
         * GUI path through setContainedStackFromGUI, with the same effect as onContentsChanged.
         */
        protected void onGuiContentChanged(int slot)
        {
            CoinPouchItem.setContainedStackFromGUI(this.delegate, slot, this.getStackInSlot(slot));
            this.reloadSlots();
        }

        /** Every slot views the one shared total, so all of them are read again after a write. */
        private void reloadSlots()
        {
            ItemStack[] containedStacks = CoinPouchItem.getContainedStacks(this.delegate);
            for (int i = 0; i < containedStacks.length; ++i)
            {
                this.stacks.set(i, containedStacks[i]);
            }
        }

        /**
         * Sets a slot from the pouch menu and writes it through onGuiContentChanged instead of
         * ItemStackHandler's own change hook.
         */
        public void setStackInSlotGUI(int slot, @Nonnull ItemStack stack)
        {
            this.validateSlotIndex(slot);
            this.stacks.set(slot, stack);
            this.onGuiContentChanged(slot);
        }

        /**
         * Like ItemStackHandler.extractItem, it takes at most one maximum stack at a time, but
         * writes go through onGuiContentChanged. With 10 in the slot and 4 asked for, the slot is
         * set to 6 and a stack of 4 is returned.
         */
        public ItemStack extractItemGUI(int slot, int amount, boolean simulate)
        {
            if (amount == 0)
            {
                return ItemStack.f_41583_;
            }
            else
            {
                this.validateSlotIndex(slot);
                ItemStack existing = this.stacks.get(slot);
                if (existing.m_41619_())
                {
                    return ItemStack.f_41583_;
                }
                else
                {
                    int toExtract = Math.min(amount, existing.m_41741_());
                    if (existing.m_41613_() <= toExtract)
                    {
                        if (!simulate)
                        {
                            // Taking all of it clears the slot and returns the stored stack
                            // itself. The reload in onGuiContentChanged then refills the slots
                            // with new stacks, so the returned one is no longer held here.
                            this.stacks.set(slot, ItemStack.f_41583_);
                            this.onGuiContentChanged(slot);
                            return existing;
                        }
                        else
                        {
                            return existing.m_41777_();
                        }
                    }
                    else
                    {
                        if (!simulate)
                        {
                            this.stacks.set(slot, ItemHandlerHelper.copyStackWithSize(existing, existing.m_41613_() - toExtract));
                            this.onGuiContentChanged(slot);
                        }

                        return ItemHandlerHelper.copyStackWithSize(existing, toExtract);
                    }
                }
            }
        }

        /**
         * Limits come from slotLimit, not the item's max stack size, so a slot can hold far more
         * than a normal stack; getStackLimit returns the same value.
         */
        @Override
        public int getSlotLimit(int slot)
        {
            return CoinPouchItem.slotLimit(slot);
        }

        @Override
        protected int getStackLimit(int slot, @Nonnull ItemStack stack)
        {
            return this.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @Nonnull ItemStack stack)
        {
            // Each item fits only its own slot, and nothing fits while the pouch has no owner,
            // since setContainedStack would then ignore the write.
            return CoinPouchItem.getPouchSlotIndex(stack.m_41720_()) == slot && CoinPouchItem.ownerOf(this.delegate) != null;
        }

    }

    /**
     * Runs each tick while the stack sits in an inventory, and is also called from curioTick when
     * the pouch is worn.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity pEntity, int pSlotId, boolean pIsSelected)
    {
        if (!level.f_46443_)
        {
            // Marks the pouch SOULBOUND when the attribute is not already true.
            if (!GearDataCache.read(stack).get(ModGearAttributes.SOULBOUND, VaultGearAttributeTypeMerger.anyTrue()))
            {
                AttributeGearData data = AttributeGearData.read(stack);
                data.createOrReplaceAttributeValue(ModGearAttributes.SOULBOUND, true);
                data.write(stack);
            }

            // Keeps the owner in step with whoever carries the stack.
            if (pEntity instanceof Player holder)
            {
                CoinPouchItem.bindToHolder(stack, holder);
            }
        }
        else
        {
            // On the client, clears the notification once game time has moved more than 20 ticks
            // from it, which ends the pulse.
            if (Math.abs(CoinPouchItem.usedNotificationTime - level.m_46467_()) > USED_NOTIFICATION_DURATION)
            {
                CoinPouchItem.usedNotificationTime = -1L;
            }
        }

        super.m_6883_(stack, level, pEntity, pSlotId, pIsSelected);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack)
    {
        LivingEntity wearer = slotContext.entity();
        // Curio ticks reuse the inventory tick, with the slot index taken from the curio context
        // and not marked as selected.
        this.m_6883_(stack, wearer.f_19853_, wearer, slotContext.index(), false);
    }

    @Nullable
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt)
    {
        // Exposes only the item handler capability. Each lookup builds a new LazyOptional and a
        // new Handler, so nothing is cached between calls.
        return new ICapabilityProvider()
        {
            @Nonnull
            @Override
            public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side)
            {
                return cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? LazyOptional.of(CoinPouchItem.getInventorySupplier(stack)).cast() : LazyOptional.empty();
            }
        };
    }

    /**
     * Pops the pose pushed in onBeforeGuiItemRender; both run the same shouldRenderNotification
     * check so that each push is paired with a pop.
     */
    @OnlyIn(Dist.CLIENT)
    public static void onAfterGuiItemRender(ItemStack stack, PoseStack poseStack)
    {
        if (shouldRenderNotification(stack))
        {
            poseStack.m_85849_();
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static void showCoinsUsed()
    {
        Minecraft minecraft = Minecraft.m_91087_();

        // Starts the notification at the current game time, unless no level is loaded or the pouch
        // screen is open.
        if (minecraft.f_91073_ != null && !(minecraft.f_91080_ instanceof CoinPouchScreen))
        {
            CoinPouchItem.usedNotificationTime = minecraft.f_91073_.m_46467_();
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static boolean shouldRenderNotification(ItemStack stack)
    {
        // The pulse applies only outside the pouch screen, only while a notification is active,
        // and only to the exact stack that is the local player's first pouch.
        if (!(Minecraft.m_91087_().f_91080_ instanceof CoinPouchScreen) && CoinPouchItem.usedNotificationTime > 0L)
        {
            Player player = Minecraft.m_91087_().f_91074_;
            return player != null && CoinPouchItem.findFirstPouch(player) == stack;
        }

        return false;
    }

    @OnlyIn(Dist.CLIENT)
    public static void onBeforeGuiItemRender(ItemStack stack, PoseStack poseStack)
    {
        if (shouldRenderNotification(stack))
        {
            poseStack.m_85836_();
            float additionalScale = 0.5F;
            // Position within a 20-tick cycle, counted from the notification time.
            long timePassedSinceNotification = (Minecraft.m_91087_().f_91073_.m_46467_() - CoinPouchItem.usedNotificationTime) % (long) USED_NOTIFICATION_DURATION;
            // Triangle wave: 0 at tick 0, 1 at tick 10, and back toward 0 at tick 20. At tick 5 it
            // is 1 - |5 - 10| / 10 = 0.5.
            float partial = 1.0F - Math.abs((timePassedSinceNotification - 10.0F) / 10.0F);
            // Scale runs from 1.0 to 1.5; at tick 5 it is 1.25.
            float scale = 1.0F + additionalScale * partial;
            poseStack.m_85841_(scale, scale, scale);

            // Plays the shake sound once per cycle, at its start, with pitch between 0.9 and 1.1.
            if (timePassedSinceNotification == 0L)
            {
                float randomPitch = (float) (Math.random() * 0.2F + 0.9F);
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.COIN_POUCH_SHAKE, randomPitch, 0.2F));
            }
        }
    }

}
