/*
 * Holds an optional title for a task and draws it as one centred line when the task is rendered;
 * with no title nothing is drawn. The title travels as a full component in the bit stream but is
 * saved to NBT and JSON as plain text, so its styling does not survive a save and reload.
 */
package selnenor.vault.task.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.task.Task;
import selnenor.vault.task.renderer.context.RendererContext;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Gives a task a title, drawn as a centred line above it.
 */
public class NamedTaskRenderer extends TaskRenderer<Task, RendererContext> {
    /**
     * Null means no title, and every read, write and render handles that case.
     */
    private Component title;

    public NamedTaskRenderer() {
    }

    public NamedTaskRenderer(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onRender(Task task, RendererContext context) {
        if (this.title != null) {
            // Centred on x 65 at y 0, showing through blocks in front of it.
            context.renderText(this.title, 65.0F, 0.0F, true, true);
        }
    }

    @Override
    public void writeBits(BitBuffer buffer) {
        // The nullable adapter lets a missing title cross the stream and come back as null.
        Adapters.COMPONENT.asNullable().writeBits(this.title, buffer);
    }

    @Override
    public void readBits(BitBuffer buffer) {
        this.title = Adapters.COMPONENT.asNullable().readBits(buffer).orElse(null);
    }

    /** The title is kept as plain text under "title". */
    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        if (this.title != null) {
            nbt.m_128359_("title", this.title.getString());
        }
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        // Read back as an unstyled text component, or as null when the key is absent.
        this.title = nbt.m_128441_("title") ? new TextComponent(nbt.m_128461_("title")) : null;
    }

    @Override
    public Optional<JsonObject> writeJson() {
        JsonObject json = new JsonObject();
        if (this.title != null) {
            json.addProperty("title", this.title.getString());
        }
        return Optional.of(json);
    }

    @Override
    public void readJson(JsonObject json) {
        JsonElement title = json.get("title");
        // An absent "title" property gives no title.
        this.title = title == null ? null : new TextComponent(title.getAsString());
    }
}
