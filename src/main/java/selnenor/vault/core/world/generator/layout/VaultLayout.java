package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;

/**
 * Decides what stands in each region of a vault: a start, a room, a tunnel or nothing.
 */
public abstract class VaultLayout extends DataObject<VaultLayout> {

    public abstract PieceType getType(Vault vault, RegionPos region);

    public enum PieceType {
        NONE,
        START,
        ROOM,
        TUNNEL_X,
        TUNNEL_Z;

        public boolean isStart() {
            return this == START;
        }

        public boolean isTunnel() {
            return this == TUNNEL_X || this == TUNNEL_Z;
        }
    }
}
