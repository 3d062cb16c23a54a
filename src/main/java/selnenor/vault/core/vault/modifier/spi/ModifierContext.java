package selnenor.vault.core.vault.modifier.spi;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.data.sync.context.DiskSyncContext;

import java.util.Optional;

/**
 * One application of a modifier in a vault: its own id (the owner of the hooks it registers), an
 * optional single target it acts on, the ticks it has left (none when it lasts the whole run) and
 * whether it has expired.
 */
public class ModifierContext extends DataObject<ModifierContext> {
    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<java.util.UUID> UUID = FieldKey.of("uuid", java.util.UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<java.util.UUID> TARGET = FieldKey.of("target", java.util.UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> TICKS_LEFT = FieldKey.of("ticks_left", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Void> EXPIRED = FieldKey.of("expired", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** The group a stack was added with, so stacks added together can be found (and expired) together. */
    public static final FieldKey<net.minecraft.resources.ResourceLocation> GROUP = FieldKey.of("group", net.minecraft.resources.ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public ModifierContext() {
    }

    public ModifierContext(java.util.UUID uuid) {
        this.set(UUID, uuid);
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public java.util.UUID getUUID() {
        return this.get(UUID);
    }

    public ModifierContext setGroup(net.minecraft.resources.ResourceLocation group) {
        return this.set(GROUP, group);
    }

    public Optional<net.minecraft.resources.ResourceLocation> getGroup() {
        return this.getOptional(GROUP);
    }

    public boolean hasTarget() {
        return this.has(TARGET);
    }

    public java.util.UUID getTarget() {
        return this.get(TARGET);
    }

    public Optional<Integer> getTimeLeft() {
        return this.getOptional(TICKS_LEFT);
    }

    public boolean isExpired() {
        return this.has(EXPIRED);
    }

    public void setExpired() {
        this.set(EXPIRED);
    }

    /**
     * One tick of a timed context; it expires when its time runs out.
     */
    public void tick() {
        if (this.has(TICKS_LEFT) && !this.has(EXPIRED)) {
            int left = this.get(TICKS_LEFT) - 1;
            this.set(TICKS_LEFT, Math.max(left, 0));

            if (left <= 0) {
                this.setExpired();
            }
        }
    }

    /**
     * An independent context with the same fields.
     */
    public ModifierContext copy() {
        DiskSyncContext context = new DiskSyncContext(Version.latest());
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        this.write(buffer, context);
        buffer.setPosition(0);
        return new ModifierContext().read(buffer, context);
    }
}
