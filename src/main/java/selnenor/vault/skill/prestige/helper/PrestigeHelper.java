/*
 * Returns a player's prestige tree, from server-saved data for server players and from client-held
 * data otherwise. It swaps in one shared PrestigeTree whenever VaultUtils reports the player's
 * level as a royale.
 */
package selnenor.vault.skill.prestige.helper;

import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.world.data.PlayerPrestigePowersData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class PrestigeHelper {

    /**
     * One instance serves every disabled lookup, so anything written into it is seen by all
     * callers.
     */
    private static final PrestigeTree DISABLED_TREE = new PrestigeTree();

    public static PrestigeTree getPrestige(Player player) {
        // The tree is fetched before the royale check, so the lookup runs even when its result is
        // discarded; a null player takes the client branch.
        PrestigeTree prestigeTree = player instanceof ServerPlayer sPlayer ? PlayerPrestigePowersData.get(sPlayer.m_183503_()).getPowers(sPlayer) : getClientPrestige();
        return arePrestigePowersDisabled(player) ? DISABLED_TREE : prestigeTree;
    }

    @OnlyIn(Dist.CLIENT)
    public static PrestigeTree getClientPrestige() {
        return ClientPrestigePowersData.getTree();
    }

    public static boolean arePrestigePowersDisabled(Player player) {
        if (player == null) return false;
        return VaultUtils.isInAnyRoyale(player.f_19853_);
    }

}
