// Stand-in for Minecraft 1.18.2: net.minecraft.network.syncher.EntityDataSerializers (only what the mod uses).
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Unlike the real class, these serializers are not registered under numeric ids, so none can be
 * looked up by id or id looked up by serializer.
 */
public class EntityDataSerializers {
    /** BYTE */
    public static final EntityDataSerializer<Byte> f_135027_ = of((buf, v) -> buf.writeByte(v), FriendlyByteBuf::readByte, v -> v);
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_, v -> v);
    /** FLOAT */
    public static final EntityDataSerializer<Float> f_135029_ = of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat, v -> v);
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = of(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_, v -> v);
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean, v -> v);
    /** BLOCK_POS */
    public static final EntityDataSerializer<BlockPos> f_135038_ = of(FriendlyByteBuf::m_130064_, FriendlyByteBuf::m_130135_, v -> v);
    /** OPTIONAL_BLOCK_POS */
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = of((buf, v) -> buf.m_182687_(v, FriendlyByteBuf::m_130064_),
            buf -> buf.m_182698_(FriendlyByteBuf::m_130135_), v -> v);
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = of((buf, v) -> buf.m_182687_(v, FriendlyByteBuf::m_130077_),
            buf -> buf.m_182698_(FriendlyByteBuf::m_130259_), v -> v);
    /** COMPOUND_TAG */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = of(FriendlyByteBuf::m_130079_, FriendlyByteBuf::m_130260_, CompoundTag::m_6426_);

    private static <T> EntityDataSerializer<T> of(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader, UnaryOperator<T> copier) {
        return new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buf, T value) {
                writer.accept(buf, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buf) {
                return reader.apply(buf);
            }

            @Override
            public T m_7020_(T value) {
                return copier.apply(value);
            }
        };
    }
}
