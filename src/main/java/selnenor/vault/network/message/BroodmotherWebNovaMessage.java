/*
 * Carries an entity id and a radius to the client. The client bursts web particles around that
 * entity. The entity is looked up in the client level, and nothing happens if the level or entity
 * is absent. It spawns 120 cobweb block particles that spread outward and upward from near the
 * entity. It also spawns 60 more particles placed exactly on a ring at the full radius and moving
 * outward.
 */
package selnenor.vault.network.message;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class BroodmotherWebNovaMessage {

	private final int entityId;
	private final float radius;

	public BroodmotherWebNovaMessage(int entityId, float radius) {
		this.entityId = entityId;
		this.radius = radius;
	}

	public static void encode(BroodmotherWebNovaMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.entityId);
		buffer.writeFloat(message.radius);
	}

	public static BroodmotherWebNovaMessage decode(FriendlyByteBuf buffer) {
		return new BroodmotherWebNovaMessage(buffer.readInt(), buffer.readFloat());
	}

	public static void handle(BroodmotherWebNovaMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();

		context.enqueueWork(() -> {
			if (Minecraft.m_91087_().f_91073_ == null) {
				return;
			}
			// The null check here and the repeated one in spawnParticles both end quietly when no
			// level is loaded.
			spawnParticles(message.entityId, message.radius);
		});

		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void spawnParticles(int entityId, float radius) {
		Level level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			return;
		}
		// The id may not match any entity loaded on this client, for example one outside its
		// range, and then no particles appear.
		Entity entity = level.m_6815_(entityId);
		if (entity == null) {
			return;
		}
		// Centres the effect half a block above the entity's position.
		Vec3 pos = entity.m_20182_().m_82520_(0, 0.5, 0);

		// A fresh unseeded Random per packet, so each burst has a different layout.
		Random r = new Random();

		// Lots of cobweb particles
		BlockParticleOption cobwebParticle = new BlockParticleOption(ParticleTypes.f_123794_,
				Blocks.f_50033_.m_49966_());

		// Burst of cobweb particles shooting upward and outward
		for (int i = 0; i < 120; i++) {
			// A uniform angle in 0..360 degrees, converted to radians for cos and sin.
			float angle = r.nextFloat() * 360;
			float rad = (float) Math.toRadians(angle);
			// dist is uniform in 0..radius, so a radius of 0 puts every particle at the centre
			// with no horizontal speed.
			float dist = r.nextFloat() * radius;
			// Particles start at only 0.3 of dist from the centre and then move outward. With
			// radius 5, dist 4 and angle 0, px is x + 1.2 and vx is 0.32.
			double px = pos.f_82479_ + dist * Math.cos(rad) * 0.3;
			double py = pos.f_82480_ + r.nextDouble() * 0.4;
			double pz = pos.f_82481_ + dist * Math.sin(rad) * 0.3;
			double vx = dist * Math.cos(rad) * 0.08;
			// Upward speed falls between 0.02 and 0.07.
			double vy = 0.02 + r.nextDouble() * 0.05;
			double vz = dist * Math.sin(rad) * 0.08;

			level.m_6493_(cobwebParticle, true, px, py, pz, vx, vy, vz);
		}

		// Secondary expanding ring at the edge of the radius
		for (int i = 0; i < 60; i++) {
			float angle = r.nextFloat() * 360;
			float rad = (float) Math.toRadians(angle);
			// The ring's outward speed is radius × 0.04, so with radius 5 it is 0.2, split between
			// x and z by the angle.
			double vx = radius * Math.cos(rad) * 0.04;
			double vz = radius * Math.sin(rad) * 0.04;
			level.m_6493_(ParticleTypes.f_123796_, true,
					pos.f_82479_ + radius * Math.cos(rad),
					pos.f_82480_ + r.nextDouble() * 0.3,
					pos.f_82481_ + radius * Math.sin(rad),
					vx, r.nextDouble() * 0.02, vz);
		}
	}

}
