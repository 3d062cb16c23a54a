package selnenor.vault.entity.boss.floor;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A ring expanding across the floor from {@code (x, z)}, from {@code startRadius} to {@code endRadius} at
 * {@code blocksPerTick}. Targets within half the {@code band} of the ring and at or below {@code height} are
 * touched by it.
 */
public record FloorWave(int id, int ownerId, double x, double z, float startRadius, float endRadius,
						float blocksPerTick, float band, float height, boolean echo, boolean heavy,
						int startTick) {

	public float radiusAt(double tick) {
		// Unbounded linear growth. Start 2 at 0.5 per tick reaches 7 after 10 ticks. isDone
		// decides when to stop.
		return (float) (this.startRadius + (tick - this.startTick) * this.blocksPerTick);
	}

	/**
	 * True when a target's position touches the moving ring.
	 */
	public boolean touches(double targetX, double targetZ, double feetHeight, double halfWidth, double tick) {
		double distance = Math.hypot(targetX - this.x, targetZ - this.z);
		// The ring's half-band widens by the target's half width. Height is only an upper limit on
		// feet.
		return Math.abs(distance - radiusAt(tick)) <= this.band / 2.0 + halfWidth && feetHeight <= this.height;
	}

	public boolean isDone(double tick) {
		// Strictly greater, so a ring exactly at endRadius still touches.
		return radiusAt(tick) > this.endRadius;
	}

	/**
	 * Returns this wave restamped to begin at {@code tick}.
	 */
	public FloorWave startingAt(int tick) {
		return new FloorWave(this.id, this.ownerId, this.x, this.z, this.startRadius, this.endRadius,
			this.blocksPerTick, this.band, this.height, this.echo, this.heavy, tick);
	}

	/**
	 * startTick is not written. read() takes it from its caller, and field order must match
	 * read().
	 */
	public void write(FriendlyByteBuf buffer) {
		buffer.m_130130_(this.id);
		buffer.m_130130_(this.ownerId);
		buffer.writeDouble(this.x);
		buffer.writeDouble(this.z);
		buffer.writeFloat(this.startRadius);
		buffer.writeFloat(this.endRadius);
		buffer.writeFloat(this.blocksPerTick);
		buffer.writeFloat(this.band);
		buffer.writeFloat(this.height);
		buffer.writeBoolean(this.echo);
		buffer.writeBoolean(this.heavy);
	}

	public static FloorWave read(FriendlyByteBuf buffer, int startTick) {
		return new FloorWave(buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
			buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
			buffer.readBoolean(), buffer.readBoolean(), startTick);
	}
}
