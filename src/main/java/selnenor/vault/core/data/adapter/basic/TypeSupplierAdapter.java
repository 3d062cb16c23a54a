/*
 * Serializes values of a polymorphic family by pairing each value with a string id. register fills
 * two maps: one from id to supplier, which create uses when reading, and one from class to id,
 * which getType uses when writing. Writes look up the id, put it first and then let the value
 * write itself; reads take the id, create a fresh instance and let it read the rest. The binary
 * forms throw on an unregistered class or unknown id, while NBT and JSON give empty. readNbt and
 * readJson go through protected readSupplied hooks that subclasses may widen, and the Gson methods
 * reuse the JSON form.
 */
package selnenor.vault.core.data.adapter.basic;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.ISimpleAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Adapts a family of ISerializable types told apart by a type id. Subclasses register each id with
 * its class and constructor. Every form writes the id first: the binary forms as a string before
 * the value, NBT and JSON as the entry named by typeKey inside the value's compound or object (a
 * value whose own form is not a compound or object is kept under "value"). Unknown ids read as
 * empty.
 */
public class TypeSupplierAdapter<T extends ISerializable<?, ?>> implements ISimpleAdapter<T, Tag, JsonElement>, JsonSerializer<T>, JsonDeserializer<T> {

    /**
     * The key under which NBT and JSON hold the id; it also names the family in error messages.
     */
    private final String typeKey;
    private final boolean nullable;
    /**
     * Keeps insertion order. Registering the same id twice makes the later supplier replace the
     * earlier one.
     */
    private final Map<String, Supplier<? extends T>> suppliers = new LinkedHashMap<>();
    /**
     * Keyed by exact class; registering a class twice keeps the later id.
     */
    private final Map<Class<?>, String> ids = new LinkedHashMap<>();

    public TypeSupplierAdapter(String typeKey, boolean nullable) {
        this.typeKey = typeKey;
        this.nullable = nullable;
    }

    /**
     * Returns this so registrations can be chained.
     */
    public <V extends T> TypeSupplierAdapter<T> register(String id, Class<V> type, Supplier<V> supplier) {
        this.suppliers.put(id, supplier);
        this.ids.put(type, id);
        return this;
    }

    /**
     * The id registered for the value's class (or, failing that, for the nearest registered
     * superclass), or null for an unregistered type.
     */
    @Nullable
    public String getType(T value) {
        // Walks superclasses only, not interfaces. If A is registered as "a" and B extends A is
        // not registered, a B writes as "a" and reads back as a fresh A.
        Class<?> type = value.getClass();

        while (type != null) {
            String id = this.ids.get(type);

            if (id != null) {
                return id;
            }

            type = type.getSuperclass();
        }

        return null;
    }

    /**
     * A fresh instance of the type registered under id, if any.
     */
    public Optional<T> create(String id) {
        Supplier<? extends T> supplier = this.suppliers.get(id);
        // A supplier that returns null also gives empty.
        return supplier == null ? Optional.empty() : Optional.ofNullable(supplier.get());
    }

    /**
     * Used by the binary writes, which cannot leave the id out without the reader losing its
     * place.
     */
    private String requireType(T value) {
        String id = this.getType(value);

        if (id == null) {
            throw new IllegalArgumentException("No type registered for " + value.getClass().getName());
        }

        return id;
    }

    @Override
    public void writeBits(@Nullable T value, BitBuffer buffer) {
        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            // The id goes before the value's own bits, and readBits reads them in the same order.
            buffer.writeString(this.requireType(value));
            value.writeBits(buffer);
        }
    }

    @Override
    public Optional<T> readBits(BitBuffer buffer) {
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        String id = buffer.readString();
        // An unknown id throws rather than giving empty. No length precedes the value's bits, so
        // they could not be skipped.
        T value = this.create(id).orElseThrow(() -> new IllegalStateException("Unknown " + this.typeKey + " '" + id + "'"));
        value.readBits(buffer);
        return Optional.of(value);
    }

    @Override
    public void writeBytes(@Nullable T value, ByteBuf buffer) {
        if (this.nullable) {
            buffer.writeBoolean(value == null);
        }

        if (value != null) {
            // Same layout as writeBits, with the id written through the UTF-8 adapter.
            Adapters.UTF_8.writeBytes(this.requireType(value), buffer);
            value.writeBytes(buffer);
        }
    }

    @Override
    public Optional<T> readBytes(ByteBuf buffer) {
        if (this.nullable && buffer.readBoolean()) {
            return Optional.empty();
        }

        String id = Adapters.UTF_8.readBytes(buffer).orElseThrow();
        T value = this.create(id).orElseThrow(() -> new IllegalStateException("Unknown " + this.typeKey + " '" + id + "'"));
        value.readBytes(buffer);
        return Optional.of(value);
    }

    @Override
    public void writeData(@Nullable T value, DataOutput data) throws IOException {
        if (this.nullable) {
            data.writeBoolean(value == null);
        }

        if (value != null) {
            Adapters.UTF_8.writeData(this.requireType(value), data);
            value.writeData(data);
        }
    }

    @Override
    public Optional<T> readData(DataInput data) throws IOException {
        if (this.nullable && data.readBoolean()) {
            return Optional.empty();
        }

        String id = Adapters.UTF_8.readData(data).orElseThrow();
        // The data form throws IOException for an unknown id, which fits the method's checked
        // signature.
        T value = this.create(id).orElseThrow(() -> new IOException("Unknown " + this.typeKey + " '" + id + "'"));
        value.readData(data);
        return Optional.of(value);
    }

    @Override
    public Optional<Tag> writeNbt(@Nullable T value) {
        if (value == null) {
            return Optional.empty();
        }

        String id = this.getType(value);

        // Unlike the binary writes, an unregistered type gives empty here instead of throwing.
        if (id == null) {
            return Optional.empty();
        }

        CompoundTag nbt = new CompoundTag();
        // If the value writes no NBT, the compound holds only the id and reads back as a freshly
        // created instance.
        value.writeNbt().ifPresent(tag -> {
            if (tag instanceof CompoundTag compound && !(compound.m_128441_("value") && compound.m_128440_() == 1)) {
                nbt.m_128391_(compound);
            } else {
                nbt.m_128365_("value", tag);
            }
        });
        nbt.m_128359_(this.typeKey, id);
        return Optional.of(nbt);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Optional<T> readNbt(@Nullable Tag nbt) {
        // Empty when readSuppliedNbt, or a subclass override of it, returns null.
        return Optional.ofNullable(this.readSuppliedNbt(nbt));
    }

    /**
     * Reads the typed form. Subclasses override this to accept shorthand forms as well, handing
     * everything else back to it; null when nothing can be read.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    protected T readSuppliedNbt(@Nullable Tag nbt) {
        // Tags that fail this check give null here, so readNbt returns empty unless a subclass
        // override handles them.
        if (!(nbt instanceof CompoundTag compound) || !compound.m_128441_(this.typeKey)) {
            return null;
        }

        // An unknown id also gives null rather than throwing, unlike the binary reads.
        return this.create(compound.m_128461_(this.typeKey)).map(value -> {
            Tag content = compound.m_128441_("value") && compound.m_128440_() == 2 ? compound.m_128423_("value") : compound;
            ((ISerializable) value).readNbt(content);
            return value;
        }).orElse(null);
    }

    @Override
    public Optional<JsonElement> writeJson(@Nullable T value) {
        if (value == null) {
            return Optional.empty();
        }

        String id = this.getType(value);

        if (id == null) {
            return Optional.empty();
        }

        JsonObject json = new JsonObject();
        // The id is added before the value's entries are copied, so an entry named typeKey in the
        // value's own form replaces the id.
        json.addProperty(this.typeKey, id);
        value.writeJson().ifPresent(element -> {
            // Objects are flattened into the result. Anything else, and any object whose only
            // entry is "value", is nested under "value". A form of 5 gives {typeKey: id, "value":
            // 5}, while a form of {"value": 5} gives {typeKey: id, "value": {"value": 5}}, so the
            // reader can tell the two apart.
            if (element instanceof JsonObject object && !(object.has("value") && object.size() == 1)) {
                object.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
            } else {
                json.add("value", element);
            }
        });
        return Optional.of(json);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Optional<T> readJson(@Nullable JsonElement json) {
        return Optional.ofNullable(this.readSuppliedJson(json));
    }

    /** The JSON counterpart of readSuppliedNbt. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    protected T readSuppliedJson(@Nullable JsonElement json) {
        if (!(json instanceof JsonObject object) || !object.has(this.typeKey)) {
            return null;
        }

        // getAsString requires the id entry to be a primitive.
        return this.create(object.get(this.typeKey).getAsString()).map(value -> {
            // Exactly two entries, one of them "value", means the id plus a nested form, so the
            // nested form is unwrapped. {typeKey, "value": {"value": 5}} hands {"value": 5} to the
            // value, while a flattened object is passed whole, id entry included.
            JsonElement content = object.has("value") && object.size() == 2 ? object.get("value") : object;
            ((ISerializable) value).readJson(content);
            return value;
        }).orElse(null);
    }

    /** Lets a Gson registered with this adapter read and write the family through its JSON form. */
    @Override
    public T deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // Unreadable JSON gives Gson a null.
        return this.readJson(json).orElse(null);
    }

    @Override
    public JsonElement serialize(T value, Type type, JsonSerializationContext context) {
        // A null or unregistered value becomes JSON null, since Gson expects an element.
        return this.writeJson(value).orElse(JsonNull.INSTANCE);
    }
}
