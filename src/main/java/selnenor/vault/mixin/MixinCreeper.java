/*
 * Takes over the creeper's explodeCreeper call on server levels whose ServerVaults data is
 * non-empty, handing the blast to VaultCreeperExplosion.explode and cancelling the vanilla body.
 * Client levels, and levels with empty vault data, keep the vanilla explosion.
 */
package selnenor.vault.mixin;

import selnenor.vault.entity.VaultCreeperExplosion;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Creeper.class)
public abstract class MixinCreeper extends Monster {
    @Shadow private int f_32272_;

    @Shadow public abstract boolean m_7090_();

    protected MixinCreeper(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(
        method = "explodeCreeper",
        at = @At(value = "HEAD"),
        cancellable = true
    )
    private void explodeWithoutBlockDamageInVaults(CallbackInfo ci) {
        if (this.f_19853_ instanceof ServerLevel serverLevel) {
            // The check is whether this level's vault data is empty, not where the creeper stands.
            if (!ServerVaults.get(serverLevel).isEmpty()) {
                // Reach is f_32272_ doubled, then doubled again when m_7090_() is true: an
                // f_32272_ of 3 gives 6, or 12.
                double vanillaEntityDamageReach = f_32272_ * 2D * (this.m_7090_() ? 2 : 1);

                VaultCreeperExplosion.explode(serverLevel, (Creeper)(Object)this, vanillaEntityDamageReach);
                this.f_20890_ = true;
                this.m_146870_();
                // Cancelling stops the vanilla explosion from also running after the custom one.
                ci.cancel();
            }
        }
    }
}
