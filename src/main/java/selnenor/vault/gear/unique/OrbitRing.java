/*
 * Places crystals spaced evenly around a ring that turns over time, relative to a holder's feet.
 * angleOf gives each crystal's angle from the age and its slot, and pointAround turns that angle
 * into a world point using the ring's radius and height share.
 */
package selnenor.vault.gear.unique;

import net.minecraft.world.phys.Vec3;

/**
 * One crystal ring's geometry: how high above the holder's feet it rides, how wide the orbit is,
 * and how fast it turns.
 *
 * @param heightShare  The ring's height as a fraction of the holder's bounding-box height.
 * @param radius       The orbit radius in blocks.
 * @param ticksPerTurn A full revolution's length in ticks; more turns slower.
 */
public record OrbitRing(double heightShare, double radius, int ticksPerTurn) {

  /** A full turn in radians, as a float. */
  private static final float TAU = 6.2831855F;

  /**
   * The ring's phase angle at {@code ticks} for its {@code index}-th crystal of {@code count}.
   *
   * @param ticks The age in ticks.
   * @param index The crystal.
   * @param count The crystals.
   */
  public double angleOf(double ticks, int index, int count) {
    // A time term plus an even slot offset. With 40 ticks per turn, tick 10 adds a quarter turn,
    // and crystal 1 of 3 sits a further third of a turn along.
    return (ticks * TAU / this.ticksPerTurn) + (TAU * index / count);
  }

  /**
   * The ring's world point for a crystal at {@code angle}, around the holder's feet.
   *
   * @param feet         The holder's bottom centre this tick.
   * @param holderHeight The holder's bounding-box height this tick.
   * @param angle        The crystal's phase angle on the ring, from {@link #angleOf}.
   */
  public Vec3 pointAround(Vec3 feet, double holderHeight, double angle) {
    // Cosine drives x and sine drives z on the horizontal circle. Height is the share times the
    // holder's height, so 0.5 of 1.8 puts a crystal 0.9 blocks up.
    return feet.m_82520_(Math.cos(angle) * this.radius, holderHeight * this.heightShare, Math.sin(angle) * this.radius);
  }
}
