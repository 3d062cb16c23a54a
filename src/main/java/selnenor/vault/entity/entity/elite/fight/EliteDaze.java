/*
 * A move that holds the elite in place for a set number of ticks: start stops its navigation once,
 * and tick sends a small burst of particles above the elite every SPARK_EVERY_TICKS ticks. Its
 * length comes from the constructor, so one class serves any daze length; EliteFight builds one
 * with the stagger rules' duration.
 */
package selnenor.vault.entity.entity.elite.fight;

import selnenor.vault.entity.boss.fight.BossFightAttack;

import net.minecraft.core.particles.ParticleTypes;

/**
 * A dazed pause for the elite: it stops navigating for a fixed number of ticks while sparks
 * show over its head.
 */
final class EliteDaze extends BossFightAttack<EliteFight, Void> {
	private static final int SPARK_EVERY_TICKS = 5;
	private static final double SPARK_ABOVE_HEAD = 0.3D;

	private final int lengthTicks;

	EliteDaze(String id, String name, int lengthTicks) {
		super(id, name);
		this.lengthTicks = lengthTicks;
	}

	@Override
	public Void start(EliteFight host) {
		host.getElite().m_21573_().m_26573_();
		return null;
	}

	@Override
	public int length(EliteFight host, Void state) {
		return lengthTicks;
	}

	@Override
	public void tick(EliteFight host, Void state, int elapsed) {
		// Sparks on elapsed 0, 5, 10 and so on. The height is the elite's y plus its m_20206_
		// value plus SPARK_ABOVE_HEAD.
		if (elapsed % SPARK_EVERY_TICKS == 0) {
			host.getLevel().m_8767_(ParticleTypes.f_123797_, host.bossX(),
					host.getElite().m_20186_() + host.getElite().m_20206_() + SPARK_ABOVE_HEAD,
					host.bossZ(), 4, 0.3D, 0.05D, 0.3D, 0.0D);
		}
	}
}
