/*
 * Chest trap that scatters mines around the chest, with damage derived from a time bomb scaled to
 * the vault. apply asks ExplosionEffect for a bomb with the configured fuse and radius, reads its
 * attack damage, scales it by damageMultiplier, and passes count, fuse, damage and radius to
 * ChaosMinefield.scatterTrap around a point above the chest.
 */
package selnenor.vault.world.vault.chest;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.entity.entity.ChaosMinefield;
import selnenor.vault.entity.entity.TimeBombEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MinefieldTrapEffect extends VaultChestEffect {
    private MinefieldTrapEffect() {
        this("Minefield");
    }

    @Expose
    private int count;

    @Expose
    private int fuseTicks;

    @Expose
    private float radius;

    @Expose
    private float damageMultiplier;

    public MinefieldTrapEffect(String name) {
        super(name);

        this.count = 5;
        // 100 ticks is five seconds at the standard 20 ticks per second.
        this.fuseTicks = 100;
        this.radius = 2.5F;
        this.damageMultiplier = 0.5F;
    }

    @Override
    public void apply(VirtualWorld world, Vault vault, ServerPlayer player, BlockPos pos) {
        // A vault-scaled bomb serves as the damage profile; the mines take a fraction of its damage.
        TimeBombEntity profile = ExplosionEffect.createScaledBomb(world, vault, this.fuseTicks, this.radius);
        // With no profile bomb there is no damage to derive, so no mines are placed.
        if (profile == null) {
            return;
        }

        // For example, a profile attack damage of 10 with the default multiplier 0.5 gives 5 per
        // mine burst.
        float burstDamage = (float) profile.m_21133_(Attributes.f_22281_) * this.damageMultiplier;
        // The block centre raised by 1.1 puts the scatter point 1.6 above the block's base.
        Vec3 center = Vec3.m_82539_(pos).m_82520_(0.0D, 1.1D, 0.0D);

        ChaosMinefield.scatterTrap(world, center, this.count, this.fuseTicks, burstDamage, this.radius);
    }
}
