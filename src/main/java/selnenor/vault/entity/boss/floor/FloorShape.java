package selnenor.vault.entity.boss.floor;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The geometry of a {@link FloorTelegraph}: where it is on the ground and what shape it takes.
 * One immutable value carries every shape kind; shapes that move or turn are rebuilt via
 * {@link #movedTo}/{@link #facing}.
 * <p>
 * {@link #contains} answers whether a point is covered, and {@link #sample} additionally reports the distance
 * to the shape's edge and a normalized progress metric for a cell.
 */
public record FloorShape(Kind kind, double x, double z, float yaw, float radius, float innerRadius,
						 float angleDegrees, float length, float width, float squareSize, int parity) {

	public enum Kind {
		/** A filled disc of {@code radius}. */
		CIRCLE,

		/** The band between {@code innerRadius} and {@code radius}. */
		RING,

		/** A wedge {@code angleDegrees} wide, opening along {@code yaw}. */
		CONE,

		/** A lane from {@code (x, z)} along {@code yaw}, {@code length} long and {@code width} wide. */
		LINE,

		/** Alternating checkerboard squares of {@code squareSize}, out to {@code radius}. */
		CHECKER,

		/** Everything <i>beyond</i> radius {@code innerRadius}. */
		OUTSIDE,

		/**
		 * Alternating bands of {@code squareSize} blocks, measured across the {@code yaw} direction, out to
		 * {@code radius}. Which bands are covered is chosen by {@code parity}.
		 */
		STRIPES
	}

	/** Within this distance of the origin a cone counts as covered regardless of angle. */
	private static final double CONE_TIP_RADIUS = 0.4;
	/** Smallest distance used when turning a cone's angular margin into blocks. */
	private static final double CONE_EDGE_MIN_DISTANCE = 0.6;
	/**
	 * A lane starts this far behind its origin along yaw. With length 10, it covers along values
	 * from -0.5 to 10.
	 */
	private static final double LINE_START_BEHIND_ORIGIN = 0.5;

	/** Bounding radius of an {@link Kind#OUTSIDE} zone, which has no finite radius of its own. */
	private static final float OUTSIDE_BOUNDING_RADIUS = 45f;

	/** Slack added to a shape's radius in {@link #boundingRadius()}. */
	private static final float BOUNDING_MARGIN = 0.5f;

	/** Lower bound for divisors in the sample metric, so a degenerate shape never divides by zero. */
	private static final double MIN_SPAN = 0.01;

	// ---- constructors ----

	public static FloorShape circle(double x, double z, float radius) {
		return new FloorShape(Kind.CIRCLE, x, z, 0f, radius, 0f, 0f, 0f, 0f, 0f, 0);
	}

	public static FloorShape ring(double x, double z, float innerRadius, float radius) {
		return new FloorShape(Kind.RING, x, z, 0f, radius, innerRadius, 0f, 0f, 0f, 0f, 0);
	}

	public static FloorShape cone(double x, double z, float yaw, float radius, float angleDegrees) {
		return new FloorShape(Kind.CONE, x, z, yaw, radius, 0f, angleDegrees, 0f, 0f, 0f, 0);
	}

	public static FloorShape line(double x, double z, float yaw, float length, float width) {
		return new FloorShape(Kind.LINE, x, z, yaw, 0f, 0f, 0f, length, width, 0f, 0);
	}

	public static FloorShape checker(double x, double z, float radius, float squareSize, int parity) {
		return new FloorShape(Kind.CHECKER, x, z, 0f, radius, 0f, 0f, 0f, 0f, squareSize, parity);
	}

	/**
	 * Stripes out to {@code radius}, banded every {@code stripeWidth} blocks across {@code yaw}, selected by the
	 * same kind of {@code parity} {@link #checker} uses.
	 */
	public static FloorShape stripes(double x, double z, float radius, float stripeWidth, int parity, float yaw) {
		return new FloorShape(Kind.STRIPES, x, z, yaw, radius, 0f, 0f, 0f, 0f, stripeWidth, parity);
	}

	public static FloorShape outside(double x, double z, float innerRadius) {
		return new FloorShape(Kind.OUTSIDE, x, z, 0f, 0f, innerRadius, 0f, 0f, 0f, 0f, 0);
	}

	// ---- transforms ----

	public FloorShape movedTo(double newX, double newZ) {
		return new FloorShape(kind, newX, newZ, yaw, radius, innerRadius, angleDegrees, length, width, squareSize, parity);
	}

	public FloorShape facing(float newYaw) {
		return new FloorShape(kind, x, z, newYaw, radius, innerRadius, angleDegrees, length, width, squareSize, parity);
	}

	public FloorShape withInnerRadius(float newInnerRadius) {
		return new FloorShape(kind, x, z, yaw, radius, newInnerRadius, angleDegrees, length, width, squareSize, parity);
	}

	/**
	 * Yaw is in radians. Yaw 0 faces +Z, since forward is (0, 1). Yaw π/2 faces -X.
	 */
	public static double forwardX(float yaw) {
		return -Math.sin(yaw);
	}

	public static double forwardZ(float yaw) {
		return Math.cos(yaw);
	}

	// ---- geometry ----

	public boolean contains(double pointX, double pointZ) {
		double dx = pointX - x;
		double dz = pointZ - z;
		double distance = Math.sqrt(dx * dx + dz * dz);
		double forwardX = forwardX(yaw);
		double forwardZ = forwardZ(yaw);
		// Project onto the forward axis (`along`) and its perpendicular (`side`).
		double along = dx * forwardX + dz * forwardZ;
		// At yaw 0, side equals dx, so positive side is +X. Cones use its absolute value. Stripes
		// band on its sign.
		double side = dx * forwardZ - dz * forwardX;

		return switch (kind) {
			case CIRCLE -> distance <= radius;
			case RING -> distance >= innerRadius && distance <= radius;
			// angleDegrees is the full wedge width, split evenly on each side of yaw. 90 covers
			// ±45°.
			case CONE -> distance <= radius
				&& (distance < CONE_TIP_RADIUS
				|| Math.abs(Math.atan2(side, along)) <= Math.toRadians(angleDegrees) / 2.0);
			case LINE -> along >= -LINE_START_BEHIND_ORIGIN && along <= length && Math.abs(side) <= width / 2.0;
			case CHECKER -> distance <= radius
				&& isCheckerSquare(Math.floor(dx / squareSize), Math.floor(dz / squareSize));
			case OUTSIDE -> distance >= innerRadius;
			case STRIPES -> distance <= radius
				&& isStripe(Math.floor(side / squareSize));
		};
	}

	private boolean isCheckerSquare(double column, double row) {
		// floorMod keeps the pattern alternating across negative indices: column -1, row 0 gives
		// 1. Any parity other than 0 or 1 matches no square.
		return Math.floorMod((long) (column + row), 2) == parity;
	}

	/** True when the band with the given index is one of the covered stripes. */
	private boolean isStripe(double stripe) {
		return Math.floorMod((long) stripe, 2) == parity;
	}

	/**
	 * Result of {@link #sample} for one position.
	 * <p>
	 * {@link #edgeDistance} is the distance in blocks to the nearest edge of the shape; positive inside, negative
	 * outside. {@link #metric} is a normalized progress value that runs from the centre (or inner edge) towards the
	 * outer edge; patterned kinds report a constant {@code 0.5} and {@link Kind#OUTSIDE} reports {@code 0}.
	 */
	public static final class CellSample {
		public boolean inside;
		public double edgeDistance;
		public double metric;
	}

	public void sample(double cellX, double cellZ, CellSample out) {
		double dx = cellX - x;
		double dz = cellZ - z;
		double distance = Math.sqrt(dx * dx + dz * dz);
		double forwardX = forwardX(yaw);
		double forwardZ = forwardZ(yaw);
		double along = dx * forwardX + dz * forwardZ;
		double side = dx * forwardZ - dz * forwardX;

		switch (kind) {
			case CIRCLE -> {
				out.inside = distance <= radius;
				// Positive inside, negative outside. At radius 5, distance 7 gives -2.
				out.edgeDistance = radius - distance;
				out.metric = distance / Math.max(radius, MIN_SPAN);
			}
			case RING -> {
				out.inside = distance <= radius && distance >= innerRadius;
				// Nearest of the two edges. At innerRadius 2, radius 6, distance 3 gives 1.
				out.edgeDistance = Math.min(distance - innerRadius, radius - distance);
				out.metric = (distance - innerRadius) / Math.max(radius - innerRadius, MIN_SPAN);
			}
			case CONE -> {
				double halfAngle = Math.toRadians(angleDegrees) / 2.0;
				double angle = Math.abs(Math.atan2(side, along));
				out.inside = distance <= radius && (angle <= halfAngle || distance < CONE_TIP_RADIUS);
				// The angular margin is scaled by a clamped distance so it does not collapse to zero near the tip.
				out.edgeDistance = Math.min(radius - distance, (halfAngle - angle) * Math.max(distance, CONE_EDGE_MIN_DISTANCE));
				out.metric = distance / Math.max(radius, MIN_SPAN);
			}
			case LINE -> {
				out.inside = along >= -LINE_START_BEHIND_ORIGIN && along <= length && Math.abs(side) <= width * 0.5;
				out.edgeDistance = Math.min(Math.min(along + LINE_START_BEHIND_ORIGIN, length - along),
					width * 0.5 - Math.abs(side));
				// 0 at the lane start behind the origin, 1 at its far end. With length 9.5, along
				// 4.5 gives 5 / 10 = 0.5.
				out.metric = (along + LINE_START_BEHIND_ORIGIN) / Math.max(length + LINE_START_BEHIND_ORIGIN, MIN_SPAN);
			}
			case CHECKER -> {
				double column = Math.floor(dx / squareSize);
				double row = Math.floor(dz / squareSize);
				out.inside = distance <= radius && isCheckerSquare(column, row);
				// Position within the current square, used for the distance to its nearest side.
				double insideSquareX = dx - column * squareSize;
				double insideSquareZ = dz - row * squareSize;
				double toSquareEdge = Math.min(Math.min(insideSquareX, squareSize - insideSquareX),
					Math.min(insideSquareZ, squareSize - insideSquareZ));
				// Measured to the nearest square side whether or not that square is covered, so
				// inside decides coverage.
				out.edgeDistance = Math.min(toSquareEdge, radius - distance);
				out.metric = 0.5;
			}
			case OUTSIDE -> {
				out.inside = distance >= innerRadius;
				// Positive beyond innerRadius, since the covered region is the outside.
				out.edgeDistance = distance - innerRadius;
				out.metric = 0.0;
			}
			case STRIPES -> {
				// Bands run across `side`.
				double stripe = Math.floor(side / squareSize);
				out.inside = distance <= radius && isStripe(stripe);
				double insideStripe = side - stripe * squareSize;
				// As for checker squares, this measures to the band edge whether or not the band
				// is covered.
				out.edgeDistance = Math.min(Math.min(insideStripe, squareSize - insideStripe), radius - distance);
				out.metric = 0.5;
			}
		}
	}

	/**
	 * Radius of a circle around the shape's origin that covers the shape: {@code length + 1} for a {@link Kind#LINE},
	 * a fixed bound for {@link Kind#OUTSIDE}, and the radius plus a margin otherwise.
	 */
	public float boundingRadius() {
		return switch (kind) {
			case LINE -> length + 1f;
			case OUTSIDE -> OUTSIDE_BOUNDING_RADIUS;
			default -> radius + BOUNDING_MARGIN;
		};
	}

	/**
	 * The shape's area in square blocks. Patterned kinds count half of their disc; {@link Kind#OUTSIDE} reports a
	 * fixed value.
	 */
	public float area() {
		return (float) switch (kind) {
			case CIRCLE -> Math.PI * radius * radius;
			case RING -> Math.PI * (radius * radius - innerRadius * innerRadius);
			// A fraction of the full disc. A 90° cone has a quarter of πr².
			case CONE -> Math.PI * radius * radius * angleDegrees / 360.0;
			case LINE -> length * width;
			// Alternating cells cover half of the disc.
			case CHECKER, STRIPES -> Math.PI * radius * radius / 2.0;
			case OUTSIDE -> 6361.725f;
		};
	}

	// ---- wire ----

	public void write(FriendlyByteBuf buffer) {
		// Field order here must match read() exactly, since the buffer carries no field names.
		buffer.m_130068_(kind);
		buffer.writeDouble(x);
		buffer.writeDouble(z);
		buffer.writeFloat(yaw);
		buffer.writeFloat(radius);
		buffer.writeFloat(innerRadius);
		buffer.writeFloat(angleDegrees);
		buffer.writeFloat(length);
		buffer.writeFloat(width);
		buffer.writeFloat(squareSize);
		// Written as one byte, so parity must fit a signed byte to round-trip.
		buffer.writeByte(parity);
	}

	public static FloorShape read(FriendlyByteBuf buffer) {
		// Argument order follows both the record components and write().
		return new FloorShape(buffer.m_130066_(Kind.class), buffer.readDouble(), buffer.readDouble(),
			buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
			buffer.readFloat(), buffer.readFloat(), buffer.readByte());
	}
}
