package selnenor.vault.core.world.generator.layout;

public class DIYRoomEntry {
}
