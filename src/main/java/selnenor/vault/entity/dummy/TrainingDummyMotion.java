/*
 * Keeps seven joints, each with three angles pulled back toward zero by a damped spring. strike
 * adds velocity to every joint from one hit, scaled by strength capped at 3 and split into pitch,
 * twist and roll using the hit's forward and sideways parts. tick advances each joint one step,
 * and angle blends a joint's previous and current position by partialTick for drawing. The joint
 * constants ROOT to RIGHT_LEG index the joint array; axes 0, 1 and 2 follow impulse's pitch, yaw
 * and roll order.
 */
package selnenor.vault.entity.dummy;

public final class TrainingDummyMotion {
    public static final int ROOT = 0;
    public static final int BODY = 1;
    public static final int HEAD = 2;
    public static final int LEFT_ARM = 3;
    public static final int RIGHT_ARM = 4;
    public static final int LEFT_LEG = 5;
    public static final int RIGHT_LEG = 6;

    // Stiffness, damping and angle limit per joint.
    private final Joint[] joints = {
            new Joint(0.075f, 0.88f, 0.95f),
            new Joint(0.160f, 0.82f, 0.55f),
            new Joint(0.120f, 0.86f, 0.85f),
            new Joint(0.070f, 0.89f, 2.30f),
            new Joint(0.085f, 0.89f, 2.30f),
            new Joint(0.130f, 0.83f, 0.65f),
            new Joint(0.145f, 0.83f, 0.65f)
    };

    public void strike(float strength, float forward, float sideways, int sequence) {
        if (!Float.isFinite(strength) || !Float.isFinite(forward) || !Float.isFinite(sideways) || strength <= 0) {
            return;
        }
        // Example: strength 5 gives 3 * 0.24 = 0.72, and strength 1 gives 0.24.
        float impulse = Math.min(3f, strength) * 0.24f;
        // A hit from straight ahead (forward 1) pitches the root negative, while body, head and
        // arms get positive pitch.
        float pitchImpulse = -forward * impulse;
        // Alternate the twist direction between consecutive hits.
        float alternation = (sequence & 1) == 0 ? 1f : -1f;
        joints[ROOT].impulse(pitchImpulse, alternation * impulse * 0.15f, sideways * impulse);
        joints[BODY].impulse(-pitchImpulse * 0.6f, sideways * impulse * 0.5f, -sideways * impulse * 0.6f);
        joints[HEAD].impulse(-pitchImpulse, -alternation * impulse * 0.7f, sideways * impulse * 0.8f);
        // The arms also get a roll of opposite sign for each, whatever the hit direction, which
        // spreads them apart on every strike.
        joints[LEFT_ARM].impulse(-pitchImpulse * 2.3f, alternation * impulse, impulse * 1.4f);
        joints[RIGHT_ARM].impulse(-pitchImpulse * 1.9f, -alternation * impulse, -impulse * 1.4f);
        joints[LEFT_LEG].impulse(pitchImpulse * 0.8f, 0, -sideways * impulse * 0.6f);
        joints[RIGHT_LEG].impulse(-pitchImpulse * 0.6f, 0, -sideways * impulse * 0.6f);
    }

    public void tick() {
        for (Joint joint : joints) {
            joint.tick();
        }
    }

    /**
     * There is no bounds check: joint must be 0 to 6 and axis 0 to 2. partialTick 0 returns the
     * previous position and 1 the current one.
     */
    public float angle(int joint, int axis, float partialTick) {
        Joint current = joints[joint];
        return current.previous[axis] + (current.position[axis] - current.previous[axis]) * partialTick;
    }

    private static final class Joint {
        private final float stiffness;
        private final float damping;
        private final float limit;
        private final float[] previous = new float[3];
        private final float[] position = new float[3];
        private final float[] velocity = new float[3];

        private Joint(float stiffness, float damping, float limit) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.limit = limit;
        }

        private void impulse(float pitch, float yaw, float roll) {
            // Velocity is clamped to the same limit as the angle, so one strong impulse cannot
            // exceed it.
            velocity[0] = bounded(velocity[0] + pitch, limit);
            velocity[1] = bounded(velocity[1] + yaw, limit);
            velocity[2] = bounded(velocity[2] + roll, limit);
        }

        // Damped spring toward zero; bounces back softly when hitting the limit.
        private void tick() {
            for (int axis = 0; axis < 3; axis++) {
                previous[axis] = position[axis];
                // Example for BODY: position 0.5 and velocity 0 give (0 - 0.08) * 0.82 = -0.0656,
                // so the next position is 0.4344.
                velocity[axis] = (velocity[axis] - position[axis] * stiffness) * damping;
                float next = position[axis] + velocity[axis];
                position[axis] = bounded(next, limit);
                // When the clamp cuts the step short, the velocity is reversed and reduced to a
                // quarter.
                if (next != position[axis]) {
                    velocity[axis] *= -0.25f;
                }
                // Snaps tiny leftover motion to exactly zero so a settled joint stays at rest.
                if (Math.abs(position[axis]) + Math.abs(velocity[axis]) < 0.0001f) {
                    position[axis] = 0;
                    velocity[axis] = 0;
                }
            }
        }

        private static float bounded(float value, float limit) {
            return Math.max(-limit, Math.min(limit, value));
        }
    }
}
