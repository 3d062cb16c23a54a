package selnenor.vault.stash;

import selnenor.vault.container.spi.StashStationMenu;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.TeamData;
import selnenor.vault.world.data.TeamSharing;
import selnenor.vault.world.data.VaultStashData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stations deduct materials from the stash of whoever is using them, and from the stashes of
 * teammates sharing theirs. What is taken from someone else's stash is logged there.
 *
 * <p>A "stash station" is a container menu implementing {@link StashStationMenu}.</p>
 */
public final class StationStash {

    private StationStash() {}

    /**
     * Whether the player is using a stash station in a level where the stash works.
     */
    public static boolean readsStash(Player player) {
        return player.f_36096_ instanceof StashStationMenu
            && VaultStash.worksIn(player.f_19853_);
    }

    /**
     * The stock of the material this item is, as a player using it at a station ought to see it.
     * On the server that is their own stash plus the unlocked stock of teammates sharing theirs;
     * on the client it is what the server last told them.
     *
     * @return an item count, same as the stash will spend
     */
    public static long available(Player player, ItemStack input) {
        if (!readsStash(player)) {
            return 0;
        }

        var form = StashCatalogue.get().formOf(input);

        if (form.isEmpty()) {
            return 0;
        }

        String baseKey = form.get().baseKey();
        long base;

        // This follows the doc above: the client reads the mirrored counts, and the server sums
        // them live.
        if (player.f_19853_.m_5776_()) {
            base = StationStashMirror.own(baseKey) + StationStashMirror.team(baseKey);
        } else if (player instanceof ServerPlayer serverPlayer) {
            base = VaultStash.of(serverPlayer).count(baseKey);
            for (var stash : teammatesSharing(serverPlayer)) {
                // Teammates' locked materials add nothing. The player's own stash counts in full,
                // locked or not.
                base += usableByTeammates(stash, baseKey);
            }
        } else {
            // A player that is neither client-side nor a ServerPlayer sees nothing.
            base = 0;
        }

        return form.get().availableFrom(base);
    }

    /**
     * The stashes of the player's teammates who are sharing their stash with them, excluding
     * their own.
     */
    public static List<PlayerStash> teammatesSharing(ServerPlayer player) {
        var data = VaultStashData.get(player.f_8924_);
        var mine = new ArrayList<PlayerStash>();

        for (var teammate : TeamData.get(player.f_8924_)
                .getTeammateIdsSharing(player.m_142081_(), TeamSharing.STASH)) {
            mine.add(data.getStash(teammate));
        }

        return mine;
    }

    /**
     * What teammates may use out of a stash: nothing if the material is locked, else all of it.
     */
    public static long usableByTeammates(PlayerStash stash, String baseKey) {
        // A lock hides the whole pile from teammates only. Payment reads the owner's own stash
        // through count directly.
        return stash.isLocked(baseKey) ? 0 : stash.count(baseKey);
    }

    /**
     * The payment a menu should use: the player's own stash, plus those of their teammates
     * who are sharing with them, if the menu reads the stash; otherwise null.
     */
    @Nullable
    public static Payment paymentFor(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(player.f_36096_ instanceof StashStationMenu menu)
                || !VaultStash.worksIn(player.f_19853_)) {
            return null;
        }

        return new Payment(serverPlayer, menu.getStashStationKey());
    }

    /**
     * Pays with a player's own stash, topped up with that of teammates, biggest pile first.
     *
     * <p>Simulated takes reserve what they would take, so that later simulated takes in the same
     * payment only see what is left.</p>
     */
    public static final class Payment {

        private final ServerPlayer payer;
        private final String stationKey;
        private final PlayerStash ownStash;
        private final List<PlayerStash> teammates;

        /** How much simulated takes have reserved from each stash, per material. */
        private final Map<PlayerStash, Map<String, Long>> reserved = new HashMap<>();

        private Payment(ServerPlayer payer, String stationKey) {
            this.payer = payer;
            this.stationKey = stationKey;
            this.ownStash = VaultStash.of(payer);
            // Teammates are fixed when the payment is made. Someone who starts sharing later is
            // not drawn on by this payment.
            this.teammates = StationStash.teammatesSharing(payer);
        }

        /**
         * Takes up to {@code neededItems} items-worth of whatever this item is. Returns how many
         * items-worth it took.
         *
         * @param simulate whether this is only a check; if so, the relevant amounts are reserved
         *                 but nothing is taken
         */
        public long pay(ItemStack input, long neededItems, boolean simulate) {
            // Zero or negative need takes nothing and reserves nothing.
            if (neededItems <= 0) {
                return 0;
            }

            var form = StashCatalogue.get().formOf(input);

            if (form.isEmpty()) {
                return 0;
            }

            String baseKey = form.get().baseKey();
            // 3 items at factor 9 need 27 base units. A product past Long.MAX_VALUE is clamped to
            // it.
            long neededBase = neededItems > Long.MAX_VALUE / form.get().factor()
                    ? Long.MAX_VALUE
                    : neededItems * form.get().factor();
            // Only whole items are taken, so the need is cut to what the stashes hold in whole items.
            long availableBase = usable(this.ownStash, true, baseKey);
            for (var teammate : this.teammates) {
                if (availableBase >= neededBase) {
                    break;
                }

                availableBase += Math.min(neededBase - availableBase, usable(teammate, false, baseKey));
            }
            availableBase = Math.min(availableBase, neededBase);
            neededBase = availableBase - availableBase % form.get().factor();
            // The payer's own stash always goes first, locks ignored.
            long paidBase = takeFrom(this.ownStash, true, baseKey, neededBase, simulate);

            if (paidBase < neededBase) {
                // Sorted on a copy, so the teammates list keeps its order. Sizes count what
                // earlier simulated takes reserved.
                var biggestPilesFirst = new ArrayList<>(this.teammates);
                biggestPilesFirst.sort(Comparator.comparingLong(
                        (PlayerStash stash) -> this.usable(stash, false, baseKey)).reversed());

                for (var teammate : biggestPilesFirst) {
                    if (paidBase >= neededBase) {
                        break;
                    }

                    paidBase += takeFrom(teammate, false, baseKey, neededBase - paidBase, simulate);
                }
            }

            // The need was cut to whole items above: of 26 base units at factor 9, 18 are taken and reported as 2 items.
            return paidBase / form.get().factor();
        }

        /** What is left of this stash for this payment to take. */
        private long usable(PlayerStash stash, boolean ownStash, String baseKey) {
            long count = ownStash
                ? stash.count(baseKey)
                : StationStash.usableByTeammates(stash, baseKey);

            // Reservations can exceed a count that has since shrunk; max keeps the result at 0 or
            // more.
            return Math.max(0, count - this.reserved.getOrDefault(stash, Map.of()).getOrDefault(baseKey, 0L));
        }

        private long takeFrom(PlayerStash stash, boolean own, String baseKey, long wanted,
                              boolean simulate) {
            long taken = Math.min(wanted, usable(stash, own, baseKey));

            if (taken <= 0) {
                return 0;
            }

            if (simulate) {
                // Reserve what a dry run would take, so later dry runs in this payment see only what is left.
                this.reserved.computeIfAbsent(stash, key -> new HashMap<>()).merge(baseKey, taken, Long::sum);
                return taken;
            } else {
                // The real take: it returns how much was actually taken.
                taken = stash.takeUnits(baseKey, 1, taken);

                // Spending from someone else's stash is logged in that stash.
                if (!own && taken > 0) {
                    // Only teammates' stashes get a log line, and only when something was actually
                    // taken. Line count and merge window come from the stash config.
                    stash.recordSpending(this.payer.m_142081_(), this.payer.m_36316_().getName(), baseKey,
                            taken, this.stationKey, System.currentTimeMillis(),
                            ModConfigs.VAULT_STASH.getLogLines(),
                            ModConfigs.VAULT_STASH.getLogMergeMillis());
                }

                return taken;
            }
        }
    }
}
