/*
 * Decides whether a player may use the vault compass and which mode it shows. findLock picks the
 * requirement from the vault. Any Royale vault needs CompassItem.getCompass to find a compass for
 * the player, and every other case, including no vault, needs the base compass research. canUse
 * reduces the lock to yes or no, and selectedMode checks the saved mode's own research.
 */
package selnenor.vault.item;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultDifficultyLock;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.research.StageManager;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.VaultPlayerCompassData;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * One source of truth for compass access. The lock you hit shifts with the vault you are in:
 * a normal vault answers to research, Vault Royale asks for a compass item in your possession.
 */
public final class CompassAccess {
    /**
     * These are research names looked up in the player's research tree, and only RESEARCH is read
     * here.
     */
    public static final String RESEARCH = "Vault Compass";
    public static final String ADVANCED_RESEARCH = "Lodestone";
    public static final String EXPERT_RESEARCH = "Astrolabe";

    private CompassAccess() {
    }

    public enum Lock {
        NONE,
        NEEDS_RESEARCH,
        NEEDS_COMPASS_ITEM
    }

    public static Lock findLock(Player player, @Nullable Vault vault) {
        // In Royale research is never consulted, so a researched player without a compass is still
        // locked.
        if (vault != null && VaultUtils.isAnyRoyale(vault)) {
            return CompassItem.getCompass(player).isPresent() ? Lock.NONE : Lock.NEEDS_COMPASS_ITEM;
        }

        return isResearched(player) ? Lock.NONE : Lock.NEEDS_RESEARCH;
    }

    public static boolean canUse(Player player, @Nullable Vault vault) {
        return findLock(player, vault) == Lock.NONE;
    }

    public static boolean isResearched(Player player) {
        return StageManager.getResearchTree(player).isResearched(RESEARCH);
    }

    /**
     * Whether the research the given mode requires has been completed.
     */
    public static boolean isUnlocked(Player player, VaultCompassMode mode) {
        return StageManager.getResearchTree(player).isResearched(mode.getResearch());
    }

    /**
     * Impossible difficulty and above: switching costs max health.
     */
    public static boolean switchCostsMaxHealth(Vault vault) {
        return VaultDifficultyLock.of(vault).isAtLeast(VaultDifficulty.IMPOSSIBLE);
    }

    /**
     * The mode to show. A saved mode that is not unlocked falls back to the exit compass.
     */
    public static VaultCompassMode selectedMode(Player player, VaultPlayerCompassData.CompassInfo info) {
        // For example, a saved mode whose research is missing displays as EXIT, while the saved
        // info is left unchanged.
        VaultCompassMode saved = info.getMode();
        return isUnlocked(player, saved) ? saved : VaultCompassMode.EXIT;
    }
}
