/*
 * A greed node type that does nothing on unlock or removal and stores no data of its own.
 */
package selnenor.vault.greed.node;

import selnenor.vault.greed.GreedNode;

import net.minecraft.server.level.ServerPlayer;

public class RootGreedNode extends GreedNode {

    @Override
    public void onUnlock(ServerPlayer player) {

    }

    @Override
    public void onRemove(ServerPlayer player) {

    }
}
