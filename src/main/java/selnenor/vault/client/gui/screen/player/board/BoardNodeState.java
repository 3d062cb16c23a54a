/*
 * Defines the four states a board node can take, each carrying the name used for its texture.
 */
package selnenor.vault.client.gui.screen.player.board;

public enum BoardNodeState {
    LEARNED("learned"),
    /**
     * Its texture name is "planned", not "pending".
     */
    PENDING("planned"),
    AVAILABLE("available"),
    LOCKED("locked");

    private final String textureName;

    private BoardNodeState(String textureName) {
        this.textureName = textureName;
    }

    public String getTextureName() {
        return this.textureName;
    }
}
