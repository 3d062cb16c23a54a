/*
 * Spawns and animates a burst of coloured squares on a GUI screen. The chained setters record
 * ranges for angle, speed, delay, lifetime, size and quantity, plus a spawn rectangle. pop draws a
 * random number of particles from those ranges into the shared particles list. tick counts down
 * each particle's delay, moves the others, updates their velocity and drops any that report
 * shouldDespawn. render draws each particle that is past its delay, placed between its previous
 * and current position and shrinking toward the end of its lifespan; until pop has run, tick and
 * render find nothing to do.
 */
package selnenor.vault.util;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class LegendaryScreenParticle extends ScreenParticle {
	/**
	 * Default palette; pop picks one entry per particle with nextInt(length), so any replacement
	 * array must be non-empty.
	 */
	public int[] 		particleColours = new int[] {-3666, -10091, -999556, -2644381, -4289206};

	protected Random	random 			= new Random();
	
	protected float 	angleMin,
						angleMax,
						speedMin,
						speedMax;
	
	protected int 		delayMin,
						delayMax,
						lifetimeMin,
						lifetimeMax,
						sizeMin,
						sizeMax,
						quantityMin,
						quantityMax;
	
	protected Vec3 		spawnerPos 	  = new Vec3(0, 0, 0);
	protected float 	spawnerHeight = 0,
						spawnerWidth  = 0;
	
	protected List<ScreenParticle.Particle> particles = new LinkedList<>();
		
	public LegendaryScreenParticle particleColours(int... colours) {
		this.particleColours = colours;
		return this;
	}
	
	@Override
	public LegendaryScreenParticle angleRange(float min, float max) {
		// Takes degrees and stores radians; pop negates the sampled angle before using it.
		this.angleMin = (float) Math.toRadians(min);
		this.angleMax = (float) Math.toRadians(max);
		return this;
	}
	
	@Override
	public LegendaryScreenParticle speedRange(float min, float max) {
		this.speedMin = min;
		this.speedMax = max;
		return this;
	}
	
	@Override
	public LegendaryScreenParticle delayRange(int min, int max) {
		this.delayMin = min;
		this.delayMax = max;
		return this;
	}
	
	@Override
	public LegendaryScreenParticle lifespanRange(int min, int max) {
		this.lifetimeMin = min;
		this.lifetimeMax = max;
		return this;
	}

	@Override
	public LegendaryScreenParticle sizeRange(int min, int max) {
		this.sizeMin = min;
		this.sizeMax = max;
		return this;
	}
	
	@Override
	public LegendaryScreenParticle quantityRange(int min, int max) {
		this.quantityMin = min;
		this.quantityMax = max;
		return this;
	}
	
	@Override
	public LegendaryScreenParticle spawnedPosition(int x, int y) {
		this.spawnerPos = new Vec3(x, y, 0);
		return this;
	}
	
	@Override
	public LegendaryScreenParticle spawnedWidthHeight(int w, int h) {
		this.spawnerWidth  = w;
		this.spawnerHeight = h;
		return this;
	}
	
	private int randi(int min, int max) {
		// The upper bound is exclusive and max must exceed min unless they are equal: randi(2, 5)
		// yields 2, 3 or 4, while randi(5, 2) throws from nextInt.
		return (min == max ? min : this.random.nextInt(max-min) + min);
	}
	
	private float randf(float min, float max) {
		// Yields a value in [min, max), or exactly min when the bounds are equal.
		return (min == max ? min : this.random.nextFloat() * (max-min) + min);
	}
	
	@Override
	public void tick() {
		for (ScreenParticle.Particle particle : this.particles) {
			// skip particles with delay
			if (particle.hasDelay()) {
				// Delayed particles neither move nor age, so ticksLived and the lifespan only
				// start counting once the delay has run out.
				particle.tickDelay -= 1;
				continue;
			}
			
			// The old position is saved before moving so render can interpolate between the two.
			particle.posO  	 = particle.pos;
			particle.roll  += particle.rollSpeed * particle.rollDir;
			particle.pos   	 = particle.pos.m_82549_(particle.velocity);
			// The 0.97 factor is applied before velocityAdded, so the small random vertical push
			// from pop lands on the already reduced velocity every tick.
			particle.velocity 	 = particle.velocity.m_82490_(0.97);
			particle.velocity 	 = particle.velocity.m_82549_(particle.velocityAdded);
			
			particle.ticksLived++;
		}
		
		// Removal happens after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException.
		this.particles.removeIf(ScreenParticle.Particle::shouldDespawn);
	}
	
	@Override
	public void render(PoseStack matrixStack, float partialTick) {
		for (ScreenParticle.Particle particle : this.particles) {
			// particles still waiting on their delay are not drawn yet
			if (particle.hasDelay()) {
				continue;
			}
			double x0, y0, x0Old, y0Old;
			
			// base position on centre of particle
			x0 = particle.pos.m_7096_() - particle.size / 2D;
			y0 = particle.pos.m_7098_() - particle.size / 2D;
			x0Old = particle.posO.m_7096_() - particle.size / 2D;
			y0Old = particle.posO.m_7098_() - particle.size / 2D;
			
			// The scale below is 1 - (ticksLived / ticksLifespan)^5: at half the lifespan a
			// particle keeps about 97% of its size, at 90% about 41%, at the end 0. The float cast
			// keeps the ratio from truncating to 0. Because scaling follows the move to the
			// top-left corner, a shrinking square contracts toward that corner.
			matrixStack.m_85836_();
			// interpolate movement when partialTick is set
			matrixStack.m_85837_(Mth.m_14139_(partialTick, x0Old, x0), Mth.m_14139_(partialTick, y0Old, y0), 0.0);
			// shrink as die
			matrixStack.m_85841_(
				1.0f - (float) Math.pow((float) particle.ticksLived/particle.ticksLifespan, 5),
				1.0f - (float) Math.pow((float) particle.ticksLived/particle.ticksLifespan, 5),
				1.0f
			);
			GuiComponent.m_93172_(matrixStack, 0, 0, particle.size, particle.size, particle.color);
			matrixStack.m_85849_();
		}
		RenderSystem.m_69478_();
	}
	
	@Override
	public void pop() {
		this.pop(1.0f, 1.0f);
	}
	
	@Override
	public void pop(float velocityMul, float quantityMul) {
		// The rolled quantity is scaled and then truncated: a roll of 7 with quantityMul 0.5 gives
		// 3 particles.
		int count = (int) (this.randi(this.quantityMin, this.quantityMax) * quantityMul);
		
		for (int i=0; i<count; i++) {
			// making a particle
			ScreenParticle.Particle particle = new ScreenParticle.Particle();
			
			particle.rollSpeed  += Mth.m_144924_(this.random, 0F, 20F);
			// The starting roll is rollSpeed times a random 0 to 19, so particles begin at
			// different rotations.
			particle.roll		  = particle.rollSpeed * this.random.nextInt(20); 
			particle.velocity 		  = new Vec3(1F,0F,0F)
										.m_82535_( -this.randf(this.angleMin, this.angleMax) )
										.m_82490_( this.randf(this.speedMin, this.speedMax) )
										.m_82490_(velocityMul);
			particle.velocityAdded 		  = new Vec3(0F, Mth.m_144924_(this.random, -0.02F, 0.02F), 0F);
			particle.size		  = this.randi(this.sizeMin, this.sizeMax);
			// Each spawn point is offset from spawnerPos by a random amount bounded by
			// spawnerWidth in x and spawnerHeight in y.
			particle.pos  = new Vec3(	this.spawnerPos.f_82479_ + Mth.m_144924_(this.random, 0.0F, this.spawnerWidth), 
											this.spawnerPos.f_82480_ + Mth.m_144924_(this.random, 0.0F, this.spawnerHeight), 
											0.0
										);
			particle.posO  	  = particle.pos;
			particle.rollDir	  = this.random.nextBoolean() ? -1 : 1;
			particle.color		  = particleColours[this.random.nextInt(particleColours.length)];
			// Delay and lifespan both come from randi, so their max values are only chosen when
			// min equals max.
			particle.tickDelay 		  = this.randi(this.delayMin, this.delayMax);
			particle.ticksLifespan 	  = this.randi(this.lifetimeMin, this.lifetimeMax);
			
			this.particles.add(particle);
		}
		
	}
}
