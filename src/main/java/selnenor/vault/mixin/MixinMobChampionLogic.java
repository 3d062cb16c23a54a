package selnenor.vault.mixin;

import selnenor.vault.entity.champion.ChampionLogic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Every mob holds its champion logic, so promotion can roll its aura and on-hit and the aura ticks. */
@Mixin(Mob.class)
public abstract class MixinMobChampionLogic implements ChampionLogic.IChampionLogicHolder {
	@Unique
	private ChampionLogic vault$championLogic;

	@Override
	public ChampionLogic getChampionLogic() {
		if (this.vault$championLogic == null) {
			this.vault$championLogic = new ChampionLogic((LivingEntity) (Object) this);
		}
		return this.vault$championLogic;
	}
}
