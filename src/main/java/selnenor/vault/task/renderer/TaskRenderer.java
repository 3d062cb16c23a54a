/*
 * Base for the ways a task can be drawn. The serialization methods do nothing by default, so a
 * renderer without settings only needs onRender, and renderers that carry fields override the bit,
 * NBT and JSON methods. ADAPTER maps a string id to each concrete renderer class and a constructor
 * for it.
 */
package selnenor.vault.task.renderer;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.Task;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/**
 * How a task is drawn, saved with the task. {@code C} is the context it draws into.
 */
public abstract class TaskRenderer<T extends Task, C> implements ISerializable<CompoundTag, JsonObject> {
    /**
     * One shared adapter instance, built when the class loads.
     */
    public static final Adapter ADAPTER = new Adapter();

    public abstract void onRender(T task, C context);

    /** Returns whether the scroll was used. */
    public boolean onMouseScrolled(T task, double delta, C context) {
        return false;
    }

    @Override
    public void writeBits(BitBuffer buffer) {}

    @Override
    public void readBits(BitBuffer buffer) {}

    @Override
    public Optional<CompoundTag> writeNbt() {
        return Optional.of(new CompoundTag());
    }

    @Override
    public void readNbt(CompoundTag nbt) {}

    @Override
    public Optional<JsonObject> writeJson() {
        return Optional.of(new JsonObject());
    }

    @Override
    public void readJson(JsonObject json) {}

    public static class Adapter extends TypeSupplierAdapter<TaskRenderer<?, ?>> {
        public Adapter() {
            // Ids are looked up under the "type" key.
            super("type", true);
            // Each id pairs a class with its no-argument constructor; chaos, bingo, bingo_leaf and
            // named are the four registered here.
            this.register("chaos", ChaosRenderer.Root.class, ChaosRenderer.Root::new);
            this.register("bingo", BingoRenderer.Root.class, BingoRenderer.Root::new);
            this.register("bingo_leaf", BingoRenderer.Leaf.class, BingoRenderer.Leaf::new);
            this.register("named", NamedTaskRenderer.class, NamedTaskRenderer::new);
        }
    }
}
