/*
 * Converts ResourceLocation values to and from a BitBuffer, a Netty ByteBuf, java.io data streams,
 * NBT tags and Gson JSON elements. The isNullable flag, set at construction, decides whether the
 * three binary formats carry a leading boolean that marks null. The NBT and JSON writers return an
 * empty Optional for null instead. The string-based writers shorten a value to m_135815_() when
 * its m_135827_() equals "minecraft". The NBT and JSON readers accept a plain string or a one- or
 * two-element array.
 */
package selnenor.vault.core.data.adapter.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class IdentifierAdapter implements ISimpleAdapter<ResourceLocation, Tag, JsonElement> {

    /**
     * When true, every binary write starts with a boolean that is true for null, and every binary
     * read consumes it first; writer and reader must agree on this flag or the stream falls out of
     * step.
     */
    private final boolean isNullable;

    public IdentifierAdapter(boolean isNullable) {
        this.isNullable = isNullable;
    }

    public boolean isNullable() {
        return this.isNullable;
    }

    /**
     * Always returns a new nullable adapter, even if this one already is, and leaves this instance
     * unchanged.
     */
    public IdentifierAdapter asNullable() {
        return new IdentifierAdapter(true);
    }

    @Override
    public void writeBits(@Nullable ResourceLocation value, BitBuffer buffer) {
        if (this.isNullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            buffer.writeIdentifier(value);
        }
    }

    @Override
    public Optional<ResourceLocation> readBits(BitBuffer buffer) {
        if (this.isNullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        // Any exception from readIdentifier becomes an empty result here, whereas readBytes and
        // readData let failures propagate.
        try {
            return Optional.of(buffer.readIdentifier());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public void writeBytes(@Nullable ResourceLocation value, ByteBuf buffer) {
        if (this.isNullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            // writeData, writeNbt and writeJson use the same shortening: a value whose m_135827_()
            // is "minecraft" is stored as m_135815_() alone, and any other value as its full
            // toString().
            String string = value.m_135827_().equals("minecraft") ? value.m_135815_() : value.toString();
            Adapters.UTF_8.writeBytes(string, buffer);
        }
    }

    @Override
    public Optional<ResourceLocation> readBytes(ByteBuf buffer) {
        if (this.isNullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        // orElseThrow raises NoSuchElementException if the UTF-8 adapter yields no string, so a
        // missing string fails the call rather than returning empty.
        return Optional.of(ResourceLocation.parse(Adapters.UTF_8.readBytes(buffer).orElseThrow()));
    }

    @Override
    public void writeData(@Nullable ResourceLocation value, DataOutput data) throws IOException {
        if (this.isNullable) {
            data.writeBoolean(value == null);
        }

        if (value != null) {
            String string = value.m_135827_().equals("minecraft") ? value.m_135815_() : value.toString();
            Adapters.UTF_8.writeData(string, data);
        }
    }

    @Override
    public Optional<ResourceLocation> readData(DataInput data) throws IOException {
        if (this.isNullable && data.readBoolean()) {
            return Optional.empty();
        }

        return Optional.of(ResourceLocation.parse(Adapters.UTF_8.readData(data).orElseThrow()));
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable ResourceLocation value) {
        if (value == null) {
            return Optional.empty();
        }

        String string = value.m_135827_().equals("minecraft") ? value.m_135815_() : value.toString();

        return Optional.of(StringTag.m_129297_(string));
    }

    @Override
    public Optional<ResourceLocation> readNbt(@Nullable Tag nbt) {
        // A null tag matches no branch and falls through to empty; ofNullable also turns a null
        // result from m_135820_ into empty.
        if (nbt instanceof StringTag string) {
            return Optional.ofNullable(ResourceLocation.m_135820_(string.m_7916_()));
        } else if (nbt instanceof CollectionTag<?> array && array.size() == 1) {
            return this.readNbt(array.get(0));
        } else if (nbt instanceof CollectionTag<?> array && array.size() == 2) {
            String namespace = Adapters.UTF_8.readNbt(array.get(0)).orElse(null);
            String path = Adapters.UTF_8.readNbt(array.get(1)).orElse(null);

            if (namespace != null && path != null) {
                return Optional.ofNullable(ResourceLocation.m_135820_(namespace + ":" + path));
            } else {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable ResourceLocation value) {
        if (value == null) {
            return Optional.empty();
        }

        String string = value.m_135827_().equals("minecraft") ? value.m_135815_() : value.toString();

        return Optional.of(new JsonPrimitive(string));
    }

    @Override
    public Optional<ResourceLocation> readJson(@Nullable JsonElement json) {
        // Accepts the same shapes as readNbt: a JSON string, a one-element array unwrapped
        // recursively, or a two-element array joined with a colon; numbers, objects, null and
        // other array sizes give empty.
        if (json instanceof JsonPrimitive primitive && primitive.isString()) {
            return Optional.ofNullable(ResourceLocation.m_135820_(primitive.getAsString()));
        } else if (json instanceof JsonArray array && array.size() == 1) {
            return this.readJson(array.get(0));
        } else if (json instanceof JsonArray array && array.size() == 2) {
            String namespace = Adapters.UTF_8.readJson(array.get(0)).orElse(null);
            String path = Adapters.UTF_8.readJson(array.get(1)).orElse(null);

            if (namespace != null && path != null) {
                return Optional.ofNullable(ResourceLocation.m_135820_(namespace + ":" + path));
            } else {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

}
