/*
 * Spawns bursts of screen particles in one fixed colour along the four sides of a 16-unit square
 * from spawnerPos. Each particle drifts downward, with random speed, size, spin, delay and
 * lifespan drawn from the inherited ranges.
 */
package selnenor.vault.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class ColoredScreenParticle extends ScreenParticle {
	private int colour;

	public ColoredScreenParticle(int colour) {
		this.colour = colour;
	}

	public void setColour(int colour) {
		this.colour = colour;
	}

	@Override
	public void pop() {
		pop(1F, 1F);
	}

	@Override
	public void pop(float velocityMul, float quantityMul) {
		// quantityMul scales the random count before truncation; for example, 7 at 0.5 gives 3.
		int quantity = (int) ((float) randi(quantityMin, quantityMax) * quantityMul);

		for (int i = 0; i < quantity; i++) {
			Particle particle = new Particle();
			// Edges 0 and 1 run along x at y and y+16; edges 2 and 3 run along y at x and x+16.
			int edge = random.nextInt(4);
			double x = spawnerPos.f_82479_;
			double y = spawnerPos.f_82480_;
			switch (edge) {
			case 0 -> x += (double) randf(0, 16);
			case 1 -> {
				x += (double) randf(0, 16);
				y += 16D;
			}
			case 2 -> y += (double) randf(0, 16);
			case 3 -> {
				x += 16D;
				y += (double) randf(0, 16);
			}
			}
			particle.pos = new Vec3(x, y, 0D);
			particle.posO = particle.pos;
			particle.velocity = new Vec3(0D, -0.2D, 0D).m_82490_(randf(speedMin, speedMax)).m_82490_(velocityMul);
			particle.velocityAdded = new Vec3(0D, Mth.m_144924_(random, -0.02F, 0.02F), 0D);
			particle.size = randi(sizeMin, sizeMax);
			particle.rollSpeed += Mth.m_144924_(random, 0F, 20F);
			particle.roll = particle.rollSpeed * random.nextInt(20);
			particle.rollDir = random.nextBoolean() ? -1 : 1;
			particle.color = colour;
			particle.tickDelay = randi(delayMin, delayMax);
			particle.ticksLifespan = randi(lifetimeMin, lifetimeMax);
			particles.add(particle);
		}
	}

	/**
	 * nextInt excludes its bound, so max is returned only when it equals min.
	 */
	private int randi(int min, int max) {
		return min == max ? min : random.nextInt(max - min) + min;
	}

	private float randf(float min, float max) {
		return min == max ? min : (random.nextFloat() * (max - min) + min);
	}
}
