package selnenor.vault.core.world.storage;

public class VirtualWorld extends net.minecraft.server.level.ServerLevel implements IZonedWorld {
}
