package selnenor.vault.core.world.generator.layout;

public abstract class VaultLayout extends selnenor.vault.core.data.DataObject<VaultLayout> {
    public enum PieceType { NONE, START, ROOM, TUNNEL_X, TUNNEL_Z }
}
