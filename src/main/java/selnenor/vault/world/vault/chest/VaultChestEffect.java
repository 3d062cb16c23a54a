package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Something a trapped vault chest does to the player who opens it, named so configs can refer
 * to it.
 */
public abstract class VaultChestEffect {
    @Expose
    private final String name;

    protected VaultChestEffect(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Sets the trap off for the player who opened the chest at the position.
     */
    public abstract void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos);
}
