/*
 * A clock modifier that adds INCREMENT ticks to the clock's display time and records the player
 * who caused it. ClockModifier.tick calls apply only while CONSUMED is unset. apply sets CONSUMED,
 * so later ticks skip the modifier, while it stays in the clock's list.
 */
package selnenor.vault.core.vault.time.modifier;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.vault.time.TickClock;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Time a player added to the vault clock by eating a vault fruit.
 */
public class FruitExtension extends ClockModifier {
    public static final SupplierKey<ClockModifier> KEY = SupplierKey.of("fruit", ClockModifier.class)
            .with(Version.v1_0, (Supplier<ClockModifier>) FruitExtension::new);

    public static final FieldRegistry FIELDS = ClockModifier.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<UUID> PLAYER = FieldKey.of("player", UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> INCREMENT = FieldKey.of("increment", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Builds an empty modifier for KEY's supplier; its fields are filled in afterwards when it is
     * read.
     */
    protected FruitExtension() {
    }

    /**
     * Stores the player's UUID together with the ticks to add.
     */
    public FruitExtension(Player player, int increment) {
        this.set(PLAYER, player.m_142081_());
        this.set(INCREMENT, increment);
    }

    @Override
    public SupplierKey<ClockModifier> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    protected void apply(ServerLevel world, TickClock clock) {
        // Adds to whatever the display time is now: 1000 with an increment of 600 becomes 1600. On
        // a timer that means more time left; on a stopwatch it moves the count toward its LIMIT.
        clock.set(TickClock.DISPLAY_TIME, clock.get(TickClock.DISPLAY_TIME) + this.get(INCREMENT));
        // Marking it after adding makes the change happen once; CONSUMED is registered for DISK
        // only, unlike PLAYER and INCREMENT.
        this.set(CONSUMED);
    }
}
