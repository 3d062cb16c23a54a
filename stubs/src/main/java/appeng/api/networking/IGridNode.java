// Stand-in for Applied Energistics 2: appeng.api.networking.IGridNode (only what the mod uses).
package appeng.api.networking;

import net.minecraft.server.level.ServerLevel;

public interface IGridNode {
    ServerLevel getLevel();

    int getOwningPlayerId();
}
