/*
 * Applies, reapplies and removes the effects of a player's unlocked greed nodes by resolving each
 * node id through the GREED_NODES config and calling the matching hook on that node.
 * rebuildEffects and removeAllEffects read the unlocked set from PlayerGreedTreeData, while
 * unlockEffects takes its ids from the caller. Every method returns early while the config is
 * null.
 */
package selnenor.vault.greed.effect;

import selnenor.vault.greed.GreedNode;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.world.data.PlayerGreedTreeData;

import java.util.Collection;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public class GreedEffectManager {
    public static void rebuildEffects(ServerPlayer player) {
        if (ModConfigs.GREED_NODES == null) {
            return; // Config not loaded yet
        }
        
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(player.m_20194_());
        Set<String> unlockedNodes = greedData.getUnlockedNodes(player.m_142081_());
        
        for (String nodeId : unlockedNodes) {
            GreedNode node = ModConfigs.GREED_NODES.getNode(nodeId);
            // Ids that GREED_NODES cannot resolve are skipped rather than stopping the loop.
            if (node != null) {
                node.onRebuild(player);
            }
        }
    }
    
    /**
     * Calls onUnlock for each of these newly learned nodes, and does nothing while GREED_NODES is
     * not loaded.
     */
    public static void unlockEffects(ServerPlayer player, Collection<String> nodeIds) {
        if (ModConfigs.GREED_NODES == null) {
            return;
        }

        for (String nodeId : nodeIds) {
            GreedNode node = ModConfigs.GREED_NODES.getNode(nodeId);
            if (node != null) {
                node.onUnlock(player);
            }
        }
    }

    public static void removeAllEffects(ServerPlayer player) {
        if (ModConfigs.GREED_NODES == null) {
            return; // Config not loaded yet
        }
        
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(player.m_20194_());
        Set<String> unlockedNodes = greedData.getUnlockedNodes(player.m_142081_());
        
        // Calls onRemove for each node listed as unlocked, but the unlocked set in the saved data
        // is left unchanged here.
        for (String nodeId : unlockedNodes) {
            GreedNode node = ModConfigs.GREED_NODES.getNode(nodeId);
            if (node != null) {
                node.onRemove(player);
            }
        }
    }
}
