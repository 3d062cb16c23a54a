/*
 * Chest trap that gives only the opening player a single mob effect and ignores the world, vault
 * and position.
 */
package selnenor.vault.world.vault.chest;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public class TeleportTrapEffect extends VaultChestEffect {
    public TeleportTrapEffect(String name) {
        super(name);
    }

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos) {
        // It lasts 40 ticks at amplifier 100, marked ambient, with no particles and no icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 100, true, false, false));
    }
}
