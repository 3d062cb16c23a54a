/*
 * Decides whether the full-screen Vault Map may open for the local player and opens it when it
 * may. findLock reduces the rules to a single Lock value. tryOpenFullScreenMap then either opens
 * the screen or shows that lock as a red action-bar hint. Opening also needs the vault's stats for
 * the player, and the room and tunnel discoveries from those stats are handed to
 * FullScreenMapScreen.
 */
package selnenor.vault.client.map;

import selnenor.vault.client.gui.screen.map.FullScreenMapScreen;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.init.ModItems;
import selnenor.vault.research.StageManager;

import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides whether the local player may open the Vault Map, and opens it.
 *
 * <p>In royale vaults the map needs one of the {@link #MAP_ITEMS map items} in the inventory;
 * elsewhere it needs the Vault Map research.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultMapAccess {
    /**
     * Passed to isResearched by name, so the text must match the research's name exactly.
     */
    private static final String VAULT_MAP_RESEARCH = "Vault Map";
    private static final String NEEDS_RESEARCH_KEY = "the_vault.vault_map.needs_research";
    private static final String NEEDS_MAP_ITEM_KEY = "the_vault.vault_map.needs_map_item";
    /**
     * Checked with m_18949_ against this set; it currently holds the single item
     * ModItems.OPEN_MAP.
     */
    private static final Set<Item> MAP_ITEMS = Set.of(ModItems.OPEN_MAP);

    private static final float PAGE_SOUND_VOLUME = 0.5F;
    private static final float PAGE_SOUND_PITCH = 1.0F;

    private VaultMapAccess() {
    }

    /** Why the map is shut, or {@link #NONE} if it is not. */
    public enum Lock {
        /**
         * Only NONE lets the map open.
         */
        NONE,
        NEEDS_RESEARCH,
        NEEDS_MAP_ITEM
    }

    /**
     * The royale check comes first, so in a royale vault research never unlocks the map and only
     * an item does.
     */
    public static Lock findLock(Player player, Vault vault) {
        if (VaultUtils.isAnyRoyale(vault)) {
            return player.m_150109_().m_18949_(MAP_ITEMS) ? Lock.NONE : Lock.NEEDS_MAP_ITEM;
        }

        // The player argument is not used here; the outcome rests only on
        // StageManager.RESEARCH_TREE.
        return StageManager.RESEARCH_TREE.isResearched(VAULT_MAP_RESEARCH) ? Lock.NONE : Lock.NEEDS_RESEARCH;
    }

    public static boolean canSeeMap(Player player, Vault vault) {
        return findLock(player, vault) == Lock.NONE;
    }

    /**
     * Opens the map if the player may see it, otherwise tells them why. Does nothing outside a vault.
     */
    public static void tryOpenFullScreenMap(LocalPlayer player) {
        Optional<Vault> activeVault = ClientVaults.getActive();

        // Outside a vault the method returns quietly, with no hint.
        if (activeVault.isEmpty()) {
            return;
        }

        Vault vault = activeVault.get();
        Lock lock = findLock(player, vault);

        if (lock == Lock.NONE) {
            openFullScreenMap(player, vault);
        } else {
            showLockHint(player, lock);
        }
    }

    /** Shows why the map is shut on the action bar. */
    public static void showLockHint(LocalPlayer player, Lock lock) {
        // The switch covers every Lock constant. NONE maps to null, so calling this with NONE
        // shows nothing.
        String translationKey = switch (lock) {
            case NEEDS_RESEARCH -> NEEDS_RESEARCH_KEY;
            case NEEDS_MAP_ITEM -> NEEDS_MAP_ITEM_KEY;
            case NONE -> null;
        };

        if (translationKey != null) {
            // The second argument is true, which sends the red message to the action bar rather
            // than chat.
            player.m_5661_(new TranslatableComponent(translationKey).m_130940_(ChatFormatting.RED), true);
        }
    }

    private static void openFullScreenMap(LocalPlayer player, Vault vault) {
        StatCollector statCollector = vault.get(Vault.STATS).get(player.m_142081_());

        // Without stats for this player the map stays shut silently: no sound, screen or hint.
        if (statCollector == null) {
            return;
        }

        // The page sound plays only once the stats are known to exist, just before the screen
        // opens.
        player.m_6330_(SoundEvents.f_11713_, SoundSource.NEUTRAL, PAGE_SOUND_VOLUME, PAGE_SOUND_PITCH);

        // The three discovery stats of the player's collector are read at this moment and passed
        // to the new screen.
        Minecraft.m_91087_().m_91152_(new FullScreenMapScreen(
                vault,
                statCollector.get(StatCollector.ROOMS_DISCOVERED),
                statCollector.get(StatCollector.DISCOVERED_TUNNELS),
                statCollector.get(StatCollector.DETAILED_ROOMS_DISCOVERED)
        ));
    }
}
