/*
 * A clock modifier that adds a stored increment to a tick clock's display time and then flags
 * itself consumed. It keeps the player's UUID and the increment as versioned disk fields,
 * registered in a field registry merged from ClockModifier's. It is created through the "greed"
 * supplier key from v1_68 on.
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

public class GreedExtension extends ClockModifier {
    public static final SupplierKey<ClockModifier> KEY = SupplierKey.of("greed", ClockModifier.class)
            .with(Version.v1_68, (Supplier<ClockModifier>) GreedExtension::new);

    public static final FieldRegistry FIELDS = ClockModifier.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<UUID> PLAYER = FieldKey.of("player", UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> INCREMENT = FieldKey.of("increment", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all())
            .register(FIELDS);

    /**
     * Used by KEY's supplier; it sets no fields.
     */
    protected GreedExtension() {

    }

    public GreedExtension(Player player, int increment) {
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
        // Adds INCREMENT to DISPLAY_TIME; for example, a display time of 1200 with an increment of
        // 100 becomes 1300, and a negative increment lowers it.
        clock.set(TickClock.DISPLAY_TIME, clock.get(TickClock.DISPLAY_TIME) + this.get(INCREMENT));
        // Sets the CONSUMED flag inherited from ClockModifier right after the one change.
        this.set(CONSUMED);
    }
}
