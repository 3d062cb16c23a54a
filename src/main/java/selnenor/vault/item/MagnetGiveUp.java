/*
 * Decides, call by call, whether a magnet should keep pulling an item toward a player, and stops
 * pulling items that stay near that player too long. keepPulling keeps a timer for each player in
 * the item's persistent NBT, keyed by the player's UUID string. writeState stores that timer back,
 * or removes it when it is empty. Once an item has stayed within two blocks for 40 ticks, pulling
 * stops for 200 ticks, and then the timer starts over.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class MagnetGiveUp {

   private static final String STATE_KEY = VaultMod.sId("magnet_give_up");
   private static final String AT_PLAYER_SINCE_KEY = "AtPlayerSince";
   private static final String LAST_AT_PLAYER_KEY = "LastAtPlayer";
   private static final String RETRY_AT_KEY = "RetryAt";
   private static final double AT_PLAYER_DISTANCE = 2.0D;
   private static final long GIVE_UP_AFTER_TICKS = 40L;
   private static final long RETRY_AFTER_TICKS = 200L;
   private static final long CONTINUOUS_GAP_TICKS = 5L;

   private MagnetGiveUp() {
   }

   /**
    * Example: an item first comes within range at tick 100, so AtPlayerSince is set to 100, and
    * LastAtPlayer is updated on every call. At tick 140 the elapsed time reaches 40, the timer is
    * cleared, RetryAt becomes 340, and false is returned until tick 340.
    */
   public static boolean keepPulling(ItemEntity item, Player player, long gameTime) {
      // A missing nested compound comes back as a new empty tag that is not attached to its
      // parent, which is why writeState must store both tags back.
      CompoundTag states = item.getPersistentData().m_128469_(STATE_KEY);
      String playerKey = player.m_20149_();
      CompoundTag state = states.m_128469_(playerKey);
      // Once the retry time has passed, the key is dropped and the item is judged afresh. The
      // early return leaves the stored state as it was.
      if(state.m_128441_("RetryAt")) {
         if(gameTime < state.m_128454_("RetryAt")) {
            return false;
         }
         state.m_128473_("RetryAt");
      }

      boolean pull = true;
      // squared distance compared against the squared threshold
      if(item.m_20280_(player) > AT_PLAYER_DISTANCE * AT_PLAYER_DISTANCE) {
         state.m_128473_("AtPlayerSince");
         state.m_128473_("LastAtPlayer");
      } else {
         // The timer restarts when none is running, or when more than 5 ticks have passed since
         // the last in-range call. For example, last at 110 and now 120 restarts it, so only
         // near-continuous calls add up to the 40 ticks.
         if(!state.m_128441_("AtPlayerSince") || gameTime - state.m_128454_("LastAtPlayer") > CONTINUOUS_GAP_TICKS) {
            state.m_128356_("AtPlayerSince", gameTime);
         }

         state.m_128356_("LastAtPlayer", gameTime);
         if(gameTime - state.m_128454_("AtPlayerSince") >= GIVE_UP_AFTER_TICKS) {
            state.m_128473_("AtPlayerSince");
            state.m_128473_("LastAtPlayer");
            state.m_128356_("RetryAt", gameTime + RETRY_AFTER_TICKS);
            pull = false;
         }
      }

      writeState(item, states, playerKey, state);
      return pull;
   }

   private static void writeState(ItemEntity item, CompoundTag states, String playerKey, CompoundTag state) {
      // Empty tags are removed rather than stored, so an item with no pending timer for any player
      // carries no entry.
      if(state.m_128456_()) {
         states.m_128473_(playerKey);
      } else {
         states.m_128365_(playerKey, state);
      }

      if(states.m_128456_()) {
         item.getPersistentData().m_128473_(STATE_KEY);
      } else {
         item.getPersistentData().m_128365_(STATE_KEY, states);
      }

   }
}
