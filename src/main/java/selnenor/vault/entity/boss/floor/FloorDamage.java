package selnenor.vault.entity.boss.floor;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What a floor shape does to whoever it catches — a shape decides who matches, this
 * decides what they receive.
 */
public record FloorDamage(double amount, Kind kind) {

    public enum Kind {
        HIT,
        /** Heavy damage, see {@link FloorDamage#isHeavy()}. */
        MECH,
        /** {@code amount} is a percentage of the player's max health. */
        FLAT
    }

    /**
     * HIT and MECH amounts are points; flat(25) means a quarter of max health.
     */
    public static FloorDamage hit(final double points) {
        return new FloorDamage(points, Kind.HIT);
    }

    public static FloorDamage mech(final double points) {
        return new FloorDamage(points, Kind.MECH);
    }

    public static FloorDamage flat(final double percentOfMaxHealth) {
        return new FloorDamage(percentOfMaxHealth, Kind.FLAT);
    }

    /** Whether this is {@link Kind#MECH} damage. */
    public boolean isHeavy() {
        return this.kind == Kind.MECH;
    }

    /**
     * read must decode the fields in this same order: amount, then kind.
     */
    public void write(final FriendlyByteBuf buffer) {
        buffer.writeDouble(this.amount);
        buffer.m_130068_(this.kind);
    }

    public static FloorDamage read(final FriendlyByteBuf buffer) {
        return new FloorDamage(buffer.readDouble(), buffer.m_130066_(Kind.class));
    }
}
