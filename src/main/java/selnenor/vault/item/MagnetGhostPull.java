/*
 * Draws dropped items and experience orbs to players with a working magnet by calling each
 * entity's m_6123_ for that player at the start of every server world tick. Holders are gathered
 * once per tick; items and orbs are filtered by reach, demagnetizer zones, ownership, throw grace
 * and nearest holder, then claimed nearest-first under per-tick caps. While an item is claimed,
 * static fields mark it for isClaiming and record whether the vanilla pickup event fired, and
 * refused items cool down. Throw clicks on container slots tag the tossed items so they skip the
 * owner's grace period.
 */
package selnenor.vault.item;

import selnenor.vault.block.entity.DemagnetizerTileEntity;
import selnenor.vault.util.calc.MagnetRangeHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MagnetGhostPull {

    /**
     * Set by onItemTossed; isOwnThrowWaiting never holds back an item carrying it.
     */
    public static final String THROWN_FROM_CONTAINER = "MagnetThrownFromContainer";
    // items with this tag are only claimed once they have landed
    public static final String WAITS_FOR_LANDING = "MagnetWaitsForLanding";
    /**
     * An own throw waits while its m_32059_ is below this value.
     */
    private static final int THROWN_ITEM_GRACE_TICKS = 100;
    // minimum age of loot before it is claimed
    private static final int MIN_TICKS_ALIVE = 8;
    // minimum age when the player's preferences vanish loot
    private static final int MIN_TICKS_ALIVE_WHEN_VANISHING = 0;

    // per player, per tick: the nearest entities are claimed, the rest wait
    private static final int MOST_CLAIMS_PER_TICK = 64;
    // refused claims after which the player is skipped for this tick
    private static final int MOST_REFUSALS_PER_TICK = 6;

    // a refused item is left alone instead of being retried every tick
    private static final long RETRY_AFTER_REFUSAL_TICKS = 20;
    /**
     * Maps an entity to the game time from which it may be claimed again; weak keys let entries
     * drop once nothing else references the entity, so there is no explicit cleanup.
     */
    private static final Map<Entity, Long> retryAfterRefusal = new WeakHashMap<>();

    // per-player magnet preferences, keyed by UUID
    private static final Map<UUID, MagnetPreferences> preferencesByPlayer = new ConcurrentHashMap<>();

    // the loot item currently being handed to the vanilla pickup
    @Nullable
    private static ItemEntity itemBeingClaimed;
    // did vanilla actually take the claimed item this time (a full inventory refuses it)
    private static boolean vanillaTookClaimedItem;

    // the most recent throw click on a slot outside the player's own inventory
    @Nullable
    private static ContainerThrow containerThrow;

    /**
     * One holder's view for one tick: the range and the demagnetizer zones touching the
     * range-inflated box are fixed when magnetHolders builds it.
     */
    public record MagnetHolder(ServerPlayer player, float range, List<AABB> demagnetizedZones) {
        /**
         * Compares squared distance with range squared, so no root is taken: with range 8, an
         * entity at squared distance 60 is reached and one at 70 is not.
         */
        boolean reaches(Entity entity) {
            return entity.m_20280_(this.player) <= (double) this.range * this.range;
        }
    }

    /**
     * Pairs the clicking player with the tick of the click; onItemTossed requires both to match.
     */
    private record ContainerThrow(UUID playerId, long gameTime) {}

    private MagnetGhostPull() {}

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Only the START phase on server levels runs, so each level is handled once per tick.
        if (event.phase != TickEvent.Phase.START || !(event.world instanceof ServerLevel level)) {
            return;
        }

        // Holders are collected before any claim, so every holder is compared against the same
        // list in isNearestHolder.
        List<MagnetHolder> holders = magnetHolders(level);
        if (holders.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();
        // Holders are visited in list order, which decides who claims first when two magnets are
        // at equal distance.
        for (MagnetHolder holder : holders) {
            claimItems(level, holder, holders, gameTime);
            claimOrbs(level, holder, holders);
        }
    }

    /** True while the intercept lets vanilla pick up exactly this loot item. */
    public static boolean isClaiming(ItemEntity item) {
        // Identity comparison that matches only during the m_6123_ call in claimItem, since the
        // field is cleared in a finally block.
        return item == itemBeingClaimed;
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry returns the player to MagnetPreferences.DEFAULT until setPreferences
        // is called again.
        preferencesByPlayer.remove(event.getPlayer().m_142081_());
    }

    public static void setPreferences(ServerPlayer player, MagnetPreferences preferences) {
        preferencesByPlayer.put(player.m_142081_(), preferences);
    }

    private static MagnetPreferences preferencesOf(Player player) {
        // Players with no stored preferences use MagnetPreferences.DEFAULT.
        return preferencesByPlayer.getOrDefault(player.m_142081_(), MagnetPreferences.DEFAULT);
    }

    /** Notes whether vanilla really took the item being claimed — full inventories refuse. */
    @SubscribeEvent
    public static void onVanillaPickup(PlayerEvent.ItemPickupEvent event) {
        // Identity match on the item handed out by claimItem; pickups of any other item leave the
        // flag alone.
        if (event.getOriginalEntity() == itemBeingClaimed) {
            vanillaTookClaimedItem = true;
        }
    }

    /** Remembers a throw click on a slot that does not belong to the player's own inventory;
     *  the resulting toss is matched by game time in {@link #onItemTossed}. */
    public static void noteThrowClick(AbstractContainerMenu menu, int slotId, ClickType clickType, Player player) {
        // Non-THROW clicks, non-server players and slot ids outside the menu's slot list are
        // ignored and leave any pending throw untouched.
        if (clickType != ClickType.THROW || !(player instanceof ServerPlayer) || slotId < 0 || slotId >= menu.f_38839_.size()) {
            return;
        }
        // A click in the player's own inventory menu, or on a slot backed by an Inventory, clears
        // the pending throw instead of recording one.
        boolean ownBagSlot = menu == player.f_36095_
                || menu.f_38839_.get(slotId).f_40218_ instanceof Inventory;
        // One static slot serves all players, so the latest qualifying click by anyone replaces
        // it.
        containerThrow = ownBagSlot ? null : new ContainerThrow(player.m_142081_(), player.f_19853_.m_46467_());
    }

    /** Forgets the remembered throw click. */
    public static void forgetThrowClick(Player player) {
        // Clears the shared slot for any server player, including a throw recorded by someone
        // else.
        if (player instanceof ServerPlayer) {
            containerThrow = null;
        }
    }

    /** Tags an item tossed by the same player in the same tick as a remembered container throw click. */
    @SubscribeEvent
    public static void onItemTossed(ItemTossEvent event) {
        // Read once and never cleared here, so every toss by that player in the same tick is
        // tagged.
        ContainerThrow pending = containerThrow;
        Player player = event.getPlayer();
        // The game times must be equal, so a click and a toss in different ticks never match.
        if (pending == null || !pending.playerId().equals(player.m_142081_())
                || pending.gameTime() != player.f_19853_.m_46467_()) {
            return;
        }

        event.getEntityItem().m_20049_(THROWN_FROM_CONTAINER);
    }

    /** Every living player with a working magnet and a positive range. */
    private static List<MagnetHolder> magnetHolders(ServerLevel level) {
        List<MagnetHolder> holders = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || MagnetItem.getWorkingMagnet(player).isEmpty()) {
                continue;
            }

            // A range of zero or less excludes the player even with a working magnet.
            float range = MagnetRangeHelper.getRange(player);
            if (range > 0.0F) {
                // Zones are gathered once per holder, so the per-entity checks test only this
                // short list.
                holders.add(new MagnetHolder(player, range, DemagnetizerTileEntity.activeZonesTouching(level, player.m_142469_().m_82400_(range))));
            }
        }
        return holders;
    }

    private static void claimItems(ServerLevel level, MagnetHolder holder, List<MagnetHolder> holders, long gameTime) {
        ServerPlayer player = holder.player();
        // The query box is a cube around the player; the reaches test in the predicate cuts it
        // down to a sphere of the range.
        List<ItemEntity> inReach = level.m_6443_(ItemEntity.class,
                player.m_142469_().m_82400_(holder.range()),
                item -> isLootInReach(item, holder, holders));
        if (inReach.isEmpty()) {
            return;
        }

        // isNearestHolder ignores readiness, so an item not yet ready for the nearer holder is not
        // passed to a farther one in the meantime.
        List<ItemEntity> claimable = new ArrayList<>();
        for (ItemEntity item : inReach) {
            if (isReadyToClaim(item, player, gameTime)) {
                claimable.add(item);
            }
        }

        // nearest loot first, so the per-tick caps claim what is closest
        claimable.sort(Comparator.comparingDouble(item -> item.m_20280_(player)));
        // At most 64 attempts per holder per tick: with 100 ready items, the 36 farthest wait for
        // later ticks.
        int claims = Math.min(MOST_CLAIMS_PER_TICK, claimable.size());
        int refusals = 0;
        // Stops at the sixth refusal even if attempts remain; successes do not reset the count.
        for (int index = 0; index < claims && refusals < MOST_REFUSALS_PER_TICK; index++) {
            if (!claimItem(claimable.get(index), player, gameTime)) {
                refusals++;
            }
        }
    }

    // everything decidable without touching the inventory: attraction reach plus every
    // "may this loot be pulled at all" gate
    private static boolean isLootInReach(ItemEntity item, MagnetHolder holder, List<MagnetHolder> holders) {
        return item.m_6084_()
                && !item.m_32055_().m_41619_()
                && holder.reaches(item)
                // loot carrying this tag is never pulled
                && !item.m_19880_().contains("PreventMagnetMovement")
                // the player's own recent throws wait out a grace period; container throws are exempt
                && !isOwnThrowWaiting(item, holder.player())
                // an item that knows its owner is only taken by that player
                && mayTake(item, holder.player())
                // loot inside a Demagnetizer zone ignores every magnet
                && !DemagnetizerTileEntity.isInsideAny(item, holder.demagnetizedZones())
                // the magnet closest to the item decides when several fields overlap
                && isNearestHolder(item, holder, holders);
    }

    // claiming additionally waits out the minimum age, the pickup delay and the refusal cooldown
    private static boolean isReadyToClaim(ItemEntity item, Player player, long gameTime) {
        // tagged items count only once landed and without pickup delay
        if (item.m_19880_().contains(WAITS_FOR_LANDING) && (!item.m_20096_() || item.m_32063_())) {
            return false;
        }
        // Vanishing preferences lower the minimum age to 0, so the age test passes at once;
        // otherwise loot waits until its f_19797_ reaches 8.
        int minTicksAlive = preferencesOf(player).vanishesLoot() ? MIN_TICKS_ALIVE_WHEN_VANISHING : MIN_TICKS_ALIVE;
        if (item.f_19797_ < minTicksAlive) {
            return false;
        }
        // items with a pickup delay are only claimed where the delay may be skipped
        if (item.m_32063_() && !allowsNoPickupDelay(item, player)) {
            return false;
        }

        // No entry, or a game time at or past the stored one, allows the claim: an item refused at
        // 1000 is stored as 1020 and skipped until tick 1020.
        Long retryAt = retryAfterRefusal.get(item);
        return retryAt == null || gameTime >= retryAt;
    }

    /** @return whether the pickup actually landed in the inventory */
    private static boolean claimItem(ItemEntity item, ServerPlayer player, long gameTime) {
        // The delay is cleared with m_32061_ only under the same rule isReadyToClaim used to admit
        // delayed items.
        if (allowsNoPickupDelay(item, player)) {
            item.m_32061_();
        }
        // MagnetPulled stays on the item even when this claim is refused.
        item.m_20049_("MagnetPulled");

        // the count before the pickup shows amounts taken without the vanilla pickup event
        int countBefore = item.m_32055_().m_41613_();
        // The flag is reset before the call so a result from an earlier claim cannot leak in, and
        // the finally block clears the marker even if m_6123_ throws.
        itemBeingClaimed = item;
        vanillaTookClaimedItem = false;
        try {
            item.m_6123_(player);
        } finally {
            itemBeingClaimed = null;
        }

        // Success when the pickup event fired for this item, or when m_146910_ reports true
        // afterwards.
        if (vanillaTookClaimedItem || item.m_146910_()) {
            return true;
        }

        // A drop in count without the event still counts as success: 32 before and 20 after
        // reports 12 through m_7938_.
        int takenByIntercept = countBefore - item.m_32055_().m_41613_();
        if (takenByIntercept > 0) {
            // report the partial pickup
            player.m_7938_(item, takenByIntercept);
            return true;
        }

        // nothing taken: leave the item alone until the cooldown has passed
        retryAfterRefusal.put(item, gameTime + RETRY_AFTER_REFUSAL_TICKS);
        // Only this outcome counts toward the caller's refusal limit.
        return false;
    }

    private static void claimOrbs(ServerLevel level, MagnetHolder holder, List<MagnetHolder> holders) {
        ServerPlayer player = holder.player();
        // Orbs skip the ownership, throw, pickup-delay and cooldown checks that items get, and
        // always use the 8-tick minimum age whatever the preferences.
        List<ExperienceOrb> claimable = level.m_6443_(ExperienceOrb.class,
                player.m_142469_().m_82400_(holder.range()),
                orb -> orb.m_6084_()
                        && orb.f_19797_ >= MIN_TICKS_ALIVE
                        && holder.reaches(orb)
                        && !orb.m_19880_().contains("PreventMagnetMovement")
                        && !DemagnetizerTileEntity.isInsideAny(orb, holder.demagnetizedZones())
                        && isNearestHolder(orb, holder, holders));
        if (claimable.isEmpty()) {
            return;
        }

        claimable.sort(Comparator.comparingDouble(orb -> orb.m_20280_(player)));
        int claims = Math.min(MOST_CLAIMS_PER_TICK, claimable.size());
        // With no refusal count, each of up to 64 nearest orbs gets m_6123_ every tick.
        for (int index = 0; index < claims; index++) {
            claimable.get(index).m_6123_(player);
        }
    }

    /** True unless another magnet in reach is closer to the loot and its holder may take it. */
    private static boolean isNearestHolder(Entity loot, MagnetHolder holder, List<MagnetHolder> holders) {
        // Both sides use squared distance, so comparing them still orders holders by real
        // distance.
        double ownDistance = loot.m_20280_(holder.player());
        for (MagnetHolder other : holders) {
            // Ties are skipped, so two holders at equal distance both count as nearest, and the
            // one visited first in onWorldTick claims.
            if (other == holder || !other.reaches(loot) || loot.m_20280_(other.player()) >= ownDistance) {
                continue;
            }
            // a closer magnet only wins loot its holder may take
            if (!(loot instanceof ItemEntity item) || !isOwnThrowWaiting(item, other.player()) && mayTake(item, other.player())) {
                // Reached when the closer holder may take the loot: orbs always, items only if
                // that holder's own-throw grace does not hold them and ownership allows.
                return false;
            }
        }
        return true;
    }

    /** Loot with an owner may only be taken by that owner. */
    private static boolean mayTake(ItemEntity item, Player player) {
        // Items whose m_32056_ is null go to anyone.
        return item.m_32056_() == null || item.m_32056_().equals(player.m_142081_());
    }

    /** A player's own throw is left alone for a grace period, unless it came from a container
     *  or the player's preferences pull own throws. */
    private static boolean isOwnThrowWaiting(ItemEntity item, Player player) {
        // All four must hold to wait: m_32059_ under the grace value, thrown by this player per
        // m_32057_, no THROWN_FROM_CONTAINER tag, and preferences not pulling own throws.
        return item.m_32059_() < THROWN_ITEM_GRACE_TICKS
                && player.m_142081_().equals(item.m_32057_())
                && !item.m_19880_().contains(THROWN_FROM_CONTAINER)
                && !preferencesOf(player).pullsOwnThrows();
    }

    /** The pickup delay may be skipped unless the item was thrown by someone else and another
     *  player is touching it. */
    private static boolean allowsNoPickupDelay(ItemEntity item, Player player) {
        UUID owner = item.m_32057_();
        // Items with no thrower, or thrown by this player, never keep their delay.
        if (owner == null || owner.equals(player.m_142081_())) {
            return true;
        }

        // A touch means another player's box, grown by 1 on every side, intersects the item's box;
        // only the players of this player's level are checked.
        for (Player otherPlayer : player.m_183503_().m_6907_()) {
            if (!otherPlayer.m_142081_().equals(player.m_142081_())
                    && otherPlayer.m_142469_().m_82400_(1.0D).m_82381_(item.m_142469_())) {
                return false;
            }
        }

        return true;
    }
}
