/*
 * Resolves and freezes the difficulty a vault runs at. of() is the one resolver, and lock() stores
 * its result in Vault.DIFFICULTY so every later of() call returns the stored value at once.
 * shouldLock tells callers when to lock: a vault at or after LOCKED_AT_START_SINCE whose timer has
 * started and that is not yet locked. Older vaults are never locked here and keep following the
 * owner's setting.
 */
package selnenor.vault.core.vault;

import selnenor.vault.core.Version;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.VaultDifficultyText;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldSettings;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class VaultDifficultyLock {
   /** Vaults of this version or newer take their difficulty from the runners and lock it at start. */
   public static final Version LOCKED_AT_START_SINCE = Version.v1_82;

   /**
    * Only static members, so no instances are made.
    */
   private VaultDifficultyLock() {
   }

   /**
    * The vault's effective difficulty: the locked one when present; otherwise (new vaults) the
    * highest difficulty any runner picked; otherwise the owner's global setting (old vaults
    * or no runner setting).
    */
   public static VaultDifficulty of(Vault vault) {
      Optional<VaultDifficulty> locked = vault.getOptional(Vault.DIFFICULTY);
      if (locked.isPresent()) {
         return locked.get();
      }
      if (isLockedAtStart(vault)) {
         Optional<VaultDifficulty> highest = highestOf(runnerSettings(vault));
         if (highest.isPresent()) {
            return highest.get();
         }
      }
      return ownerSetting(vault);
   }

   /** The difficulty of the vault at {@code world}, if there is one. */
   public static Optional<VaultDifficulty> ofVaultAt(Level world) {
      return ServerVaults.get(world).map(VaultDifficultyLock::of);
   }

   public static boolean shouldLock(Vault vault) {
      // Turns false once Vault.DIFFICULTY is set, so checking it before lock() makes the lock
      // happen a single time.
      return !vault.has(Vault.DIFFICULTY) && isLockedAtStart(vault) && VaultUtils.hasTimerStarted(vault);
   }

   public static void lock(Vault vault) {
      // The value is computed before it is stored, so it reflects the runners present at this
      // moment; calling lock again stores the same value and announces it again.
      VaultDifficulty difficulty = of(vault);
      vault.set(Vault.DIFFICULTY, difficulty);
      VaultDifficultyText.announceLock(vault, difficulty);
   }

   public static List<VaultDifficulty> runnerSettings(Vault vault) {
      // A vault without listeners gives an empty list, and runners without a difficulty are
      // skipped, so three runners with two choices give a list of two.
      return vault.getOptional(Vault.LISTENERS).map(l -> l.getAll(Runner.class)).stream()
         .flatMap(Collection::stream)
         .flatMap(r -> r.getOptional(Runner.DIFFICULTY).stream())
         .toList();
   }

   private static boolean isLockedAtStart(Vault vault) {
      // A vault with no VERSION set counts as older and never takes its difficulty from runners.
      return vault.has(Vault.VERSION) && vault.get(Vault.VERSION).isNewerOrEqualTo(LOCKED_AT_START_SINCE);
   }

   /** The top difficulty by {@link VaultDifficulty#isAtLeast}; empty when there are none. */
   private static Optional<VaultDifficulty> highestOf(Collection<VaultDifficulty> difficulties) {
      // reduce keeps a whenever a.isAtLeast(b), so of two equal difficulties the earlier one
      // stays; a single element is returned as is.
      return difficulties.stream()
         .reduce((a, b) -> a.isAtLeast(b) ? a : b);
   }

   private static VaultDifficulty ownerSetting(Vault vault) {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      // With no running server the world passed to WorldSettings.get is null.
      Level world = server == null ? null : server.m_129783_();
      return WorldSettings.get(world).getPlayerDifficulty(vault.get(Vault.OWNER));
   }
}
