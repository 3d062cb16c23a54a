/*
 * Scatters mine entities outward in a ring around a point. An instance made by forThrow gets a
 * fresh random UUID and carries the damage, the radius and a budget of 20 mines that successive
 * scatter calls draw down. scatterTrap launches trap mines with no owner and clamps each call's
 * count to 0 to 20. Both paths share the private scatter, which builds each mine's velocity and
 * passes it to a launch callback.
 */
package selnenor.vault.entity.entity;

import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ChaosMinefield {

    static final int MINES_PER_BOUNCE = 4;
    static final int STICKY_CUBE_MINES = 8;
    /**
     * Each instance's minesLeft starts at this budget, and scatterTrap caps every call to it.
     */
    private static final int MAX_MINES_PER_THROW = 20;

    private static final double MIN_SCATTER_SPEED = 0.07D;
    private static final double EXTRA_SCATTER_SPEED = 0.16D;
    private static final double MIN_HOP_SPEED = 0.16D;
    private static final double EXTRA_HOP_SPEED = 0.16D;

    private final UUID throwId;
    private final float mineDamage;
    private final float mineRadius;
    /**
     * Mines still available to this throw; scatter subtracts what it launched, so once this
     * reaches 0, later calls launch none.
     */
    private int minesLeft = MAX_MINES_PER_THROW;

    private ChaosMinefield(UUID throwId, float mineDamage, float mineRadius) {
        this.throwId = throwId;
        this.mineDamage = mineDamage;
        this.mineRadius = mineRadius;
    }

    public static ChaosMinefield forThrow(float mineDamage, float mineRadius) {
        return new ChaosMinefield(UUID.randomUUID(), mineDamage, mineRadius);
    }

    UUID throwId() {
        return this.throwId;
    }

    void scatter(ServerPlayer owner, Vec3 from, int count, Random random) {
        // With 3 mines left and a count of 4, only 3 launch and minesLeft drops to 0.
        int mines = Math.min(count, this.minesLeft);
        scatter(mines, random,
                velocity -> ChaosMineEntity.launch(owner, this.throwId, this.mineDamage, this.mineRadius, from, velocity));
        this.minesLeft -= mines;
    }

    public static void scatterTrap(ServerLevel level, Vec3 from, int count, int fuseTicks, float damage, float radius) {
        scatter(Math.min(MAX_MINES_PER_THROW, Math.max(0, count)), level.f_46441_,
                velocity -> ChaosMineEntity.launchTrap(level, damage, radius, fuseTicks, from, velocity));
    }

    // Spreads the mines evenly around a random start angle, with some jitter per mine.
    private static void scatter(int mines, Random random, java.util.function.Consumer<Vec3> launch) {
        double startAngle = random.nextDouble() * Math.PI * 2.0D;
        for (int index = 0; index < mines; index++) {
            // With 4 mines and a start angle of 0, the base angles are 0, π/2, π and 3π/2 radians,
            // and each is shifted by up to half a radian either way. With 0 mines the loop never
            // runs, so this division is never reached.
            double angle = startAngle + index * (Math.PI * 2.0D) / mines + (random.nextDouble() - 0.5D);
            // Horizontal speed lies in [0.07, 0.23) and the upward hop in [0.16, 0.32), so every
            // mine rises as it spreads.
            double speed = MIN_SCATTER_SPEED + random.nextDouble() * EXTRA_SCATTER_SPEED;
            Vec3 velocity = new Vec3(
                            Math.cos(angle) * speed,
                            MIN_HOP_SPEED + random.nextDouble() * EXTRA_HOP_SPEED,
                            Math.sin(angle) * speed
            );
            launch.accept(velocity);
        }
    }
}
