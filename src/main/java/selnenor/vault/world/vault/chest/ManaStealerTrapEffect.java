/*
 * Chest trap that spawns a mana stealer centred on the chest block and plays a hostile sound
 * there. The private constructor's defaults are radius 5 and share 0.3. If the entity cannot be
 * created, nothing spawns and no sound plays.
 */
package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.ManaStealerEntity;
import selnenor.vault.init.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class ManaStealerTrapEffect extends VaultChestEffect {
    private ManaStealerTrapEffect() {
        this("Mana Stealer", 5.0F, 0.3F);
    }

    @Expose
    private float radius;

    @Expose
    private float manaShare;

    public ManaStealerTrapEffect(String name, float radius, float manaShare) {
        super(name);

        this.radius = radius;
        this.manaShare = manaShare;
    }

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos) {
        ManaStealerEntity stealer = ModEntities.MANA_STEALER.m_20615_(world);
        if (stealer == null) {
            return;
        }

        // The 0.5 offsets centre it on the block in X and Z, and 0.02 lifts it just above the
        // block's base.
        stealer.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.02D, pos.m_123343_() + 0.5D);
        stealer.configure(this.radius, this.manaShare);
        world.m_7967_(stealer);

        // With a null player, the sound is not withheld from the one who opened the chest.
        world.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.HOSTILE, 0.6F, 1.6F);
    }
}
