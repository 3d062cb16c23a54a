/*
 * Base for whoever a task tree counts for, exposing the random its rolls use. copy makes a deep
 * copy by writing the source through a type-tagged adapter into a bit buffer and reading it back.
 * The adapter registers "entity" for EntityTaskSource, so copy relies on the subclass being
 * registered there.
 */
package selnenor.vault.task.source;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.nbt.CompoundTag;

/**
 * Who a task tree counts for, with the random its rolls draw from.
 */
public abstract class TaskSource implements ISerializable<CompoundTag, JsonObject> {
    /**
     * One shared adapter instance serves every copy.
     */
    private static final Adapter COPIER = new Adapter();

    public abstract RandomSource getRandom();

    /** Deep copy by a bit round trip. */
    @SuppressWarnings("unchecked")
    public <T extends TaskSource> T copy() {
        ArrayBitBuffer buffer = ArrayBitBuffer.empty();
        COPIER.writeBits(this, buffer);
        // Rewinds to the start so the read begins at the first bit written.
        buffer.setPosition(0);
        // The cast is unchecked, so asking for the wrong subtype fails with a ClassCastException
        // where the result is used.
        return (T) COPIER.readBits(buffer).orElseThrow();
    }

    public static class Adapter extends TypeSupplierAdapter<TaskSource> {
        public Adapter() {
            super("type", true);
            this.register("entity", EntityTaskSource.class, EntityTaskSource::new);
        }
    }
}
