/*
 * Bundles the functions that move one kind of attribute value between its forms: the bit buffer
 * and network buffer in both directions, NBT in both directions, and JSON output only. Attribute
 * classes build theirs through of and compose their fields from the factories here, such as
 * identifierType and stringType, calling writeValue, netWrite and the rest field by field. The
 * factories cover floats, doubles, ints, booleans, strings, ids, enums, registry entries and
 * pairs. isValid and cast deal with values that reach a type from elsewhere.
 */
package selnenor.vault.gear.attribute.type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import io.netty.buffer.ByteBuf;

import selnenor.vault.core.net.BitBuffer;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/**
 * How the value of one gear attribute is written and read: to the item's bit buffer, to a network
 * buffer, to JSON and to NBT.
 */
public class VaultGearAttributeType<T> {
    public static final Gson GSON = new GsonBuilder().create();

    /**
     * Each field holds one function passed to of, and each public method below applies exactly one
     * of them.
     */
    private final BiConsumer<BitBuffer, T> bitWriter;
    private final Function<BitBuffer, T> bitReader;
    private final BiConsumer<ByteBuf, T> netWriter;
    private final Function<ByteBuf, T> netReader;
    private final Function<T, JsonElement> serializer;
    private final Function<Tag, T> nbtReader;
    private final Function<T, Tag> nbtWriter;

    private VaultGearAttributeType(BiConsumer<BitBuffer, T> bitWriter, Function<BitBuffer, T> bitReader,
                                   BiConsumer<ByteBuf, T> netWriter, Function<ByteBuf, T> netReader,
                                   Function<T, JsonElement> serializer, Function<Tag, T> nbtReader, Function<T, Tag> nbtWriter) {
        this.bitWriter = bitWriter;
        this.bitReader = bitReader;
        this.netWriter = netWriter;
        this.netReader = netReader;
        this.serializer = serializer;
        this.nbtReader = nbtReader;
        this.nbtWriter = nbtWriter;
    }

    /**
     * The argument order matters: the NBT reader comes before the NBT writer, unlike the other
     * pairs, where the writer comes first.
     */
    public static <T> VaultGearAttributeType<T> of(BiConsumer<BitBuffer, T> bitWriter, Function<BitBuffer, T> bitReader,
                                                   BiConsumer<ByteBuf, T> netWriter, Function<ByteBuf, T> netReader,
                                                   Function<T, JsonElement> serializer, Function<Tag, T> nbtReader, Function<T, Tag> nbtWriter) {
        return new VaultGearAttributeType<>(bitWriter, bitReader, netWriter, netReader, serializer, nbtReader, nbtWriter);
    }

    public void writeValue(BitBuffer buf, T value) {
        this.bitWriter.accept(buf, value);
    }

    public T readValue(BitBuffer buf) {
        return this.bitReader.apply(buf);
    }

    public void netWrite(ByteBuf buf, T value) {
        this.netWriter.accept(buf, value);
    }

    public T netRead(ByteBuf buf) {
        return this.netReader.apply(buf);
    }

    public JsonElement serialize(T value) {
        return this.serializer.apply(value);
    }

    public T nbtRead(Tag tag) {
        return this.nbtReader.apply(tag);
    }

    public Tag nbtWrite(T value) {
        return this.nbtWriter.apply(value);
    }

    /** Whether a value read for this type can be used: present, and a finite number when it is one. */
    public boolean isValid(Object value) {
        // A NaN or infinite float or double is refused, as is null; any other value passes.
        if (value instanceof Float f) {
            return Float.isFinite(f);
        }
        if (value instanceof Double d) {
            return Double.isFinite(d);
        }
        return value != null;
    }

    @SuppressWarnings("unchecked")
    public T cast(Object value) {
        // A number of another kind (a talent's double on a float attribute) is read as this type's number.
        if (value instanceof Number number) {
            // The number's double value is handed to DoubleTag, and the resulting tag to this
            // type's NBT reader, so a numeric type returns a value of its own kind.
            try {
                return this.nbtRead(net.minecraft.nbt.DoubleTag.m_128500_(number.doubleValue()));
            } catch (RuntimeException notNumeric) {
                return (T) value;
            }
        }
        return (T) value;
    }

    /**
     * Length-prefixed UTF-8: a four-byte int holding the byte count, then the bytes. readNetString
     * must consume the same layout.
     */
    private static void writeNetString(ByteBuf buf, String value) {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        buf.writeInt(bytes.length);
        buf.writeBytes(bytes);
    }

    private static String readNetString(ByteBuf buf) {
        // The array is sized from the prefix, so the string ends exactly where its bytes end and
        // the next field starts right after it.
        byte[] bytes = new byte[buf.readInt()];
        buf.readBytes(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The NBT reader accepts any NumericTag, not only the FloatTag this type writes.
     */
    public static VaultGearAttributeType<Float> floatType() {
        return of(BitBuffer::writeFloat, BitBuffer::readFloat, ByteBuf::writeFloat, ByteBuf::readFloat,
                JsonPrimitive::new, tag -> ((NumericTag) tag).m_7057_(), FloatTag::m_128566_);
    }

    public static VaultGearAttributeType<Double> doubleType() {
        return of(BitBuffer::writeDouble, BitBuffer::readDouble, ByteBuf::writeDouble, ByteBuf::readDouble,
                JsonPrimitive::new, tag -> ((NumericTag) tag).m_7061_(), net.minecraft.nbt.DoubleTag::m_128500_);
    }

    public static VaultGearAttributeType<Integer> intType() {
        return of(BitBuffer::writeInt, BitBuffer::readInt, ByteBuf::writeInt, ByteBuf::readInt,
                JsonPrimitive::new, tag -> ((NumericTag) tag).m_7047_(), IntTag::m_128679_);
    }

    public static VaultGearAttributeType<Boolean> booleanType() {
        return of(BitBuffer::writeBoolean, BitBuffer::readBoolean, ByteBuf::writeBoolean, ByteBuf::readBoolean,
                JsonPrimitive::new, tag -> ((NumericTag) tag).m_7063_() != 0, ByteTag::m_128273_);
    }

    public static VaultGearAttributeType<String> stringType() {
        // Strings use BitBuffer's own string methods in the bit form and the length-prefixed UTF-8
        // layout on the network.
        return of(BitBuffer::writeString, BitBuffer::readString, VaultGearAttributeType::writeNetString, VaultGearAttributeType::readNetString,
                JsonPrimitive::new, Tag::m_7916_, StringTag::m_129297_);
    }

    public static VaultGearAttributeType<ResourceLocation> identifierType() {
        // Ids go out as their full string in the network, JSON and NBT forms, and come back
        // through new ResourceLocation.
        return of(BitBuffer::writeIdentifier, BitBuffer::readIdentifier,
                (buf, id) -> writeNetString(buf, id.toString()), buf -> new ResourceLocation(readNetString(buf)),
                id -> new JsonPrimitive(id.toString()), tag -> new ResourceLocation(tag.m_7916_()), id -> StringTag.m_129297_(id.toString()));
    }

    /**
     * Enums are kept by ordinal in buffers and by constant name in JSON and NBT.
     */
    public static <E extends Enum<E>> VaultGearAttributeType<E> enumType(Class<E> type) {
        // Buffers keep the ordinal, so reordering or inserting constants changes what stored
        // values mean, and an ordinal outside the constants makes the array index throw. JSON and
        // NBT keep the name, and Enum.valueOf throws for a name the enum no longer has.
        return of(BitBuffer::writeEnum, buf -> buf.readEnum(type),
                (buf, value) -> buf.writeInt(value.ordinal()), buf -> type.getEnumConstants()[buf.readInt()],
                value -> new JsonPrimitive(value.name()), tag -> Enum.valueOf(type, tag.m_7916_()), value -> StringTag.m_129297_(value.name()));
    }

    /**
     * Registry entries are kept by their registry name.
     */
    public static <V extends IForgeRegistryEntry<V>> VaultGearAttributeType<V> registryType(IForgeRegistry<V> registry) {
        // Every form stores the entry's registry name through identifierType and looks the entry
        // up again in the given registry when reading.
        VaultGearAttributeType<ResourceLocation> ids = identifierType();
        return of((buf, value) -> ids.writeValue(buf, value.getRegistryName()), buf -> registry.getValue(ids.readValue(buf)),
                (buf, value) -> ids.netWrite(buf, value.getRegistryName()), buf -> registry.getValue(ids.netRead(buf)),
                value -> ids.serialize(value.getRegistryName()), tag -> registry.getValue(ids.nbtRead(tag)), value -> ids.nbtWrite(value.getRegistryName()));
    }

    public static <A, B> VaultGearAttributeType<Pair<A, B>> pairType(VaultGearAttributeType<A> first, VaultGearAttributeType<B> second) {
        // The first part is always written and read before the second; the reader holds it in a
        // local so it is taken from the buffer first.
        return of((buf, pair) -> {
                    first.writeValue(buf, pair.getFirst());
                    second.writeValue(buf, pair.getSecond());
                }, buf -> {
                    A a = first.readValue(buf);
                    return Pair.of(a, second.readValue(buf));
                }, (buf, pair) -> {
                    first.netWrite(buf, pair.getFirst());
                    second.netWrite(buf, pair.getSecond());
                }, buf -> {
                    A a = first.netRead(buf);
                    return Pair.of(a, second.netRead(buf));
                }, pair -> {
                    com.google.gson.JsonObject object = new com.google.gson.JsonObject();
                    object.add("first", first.serialize(pair.getFirst()));
                    object.add("second", second.serialize(pair.getSecond()));
                    return object;
                }, tag -> {
                    // Expects a CompoundTag with "first" and "second" keys, as the writer below
                    // builds it. Each part goes through its own type's NBT reader.
                    CompoundTag nbt = (CompoundTag) tag;
                    return Pair.of(first.nbtRead(nbt.m_128423_("first")), second.nbtRead(nbt.m_128423_("second")));
                }, pair -> {
                    CompoundTag nbt = new CompoundTag();
                    nbt.m_128365_("first", first.nbtWrite(pair.getFirst()));
                    nbt.m_128365_("second", second.nbtWrite(pair.getSecond()));
                    return nbt;
                });
    }
}
