package selnenor.vault.util;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public class CodecUtils {

    /**
     * The value written as NBT with the codec; an empty compound when the codec cannot write it.
     */
    public static <T> Tag writeNBT(Codec<T> codec, T value) {
        return codec.encodeStart(NbtOps.f_128958_, value).result().orElseGet(CompoundTag::new);
    }
}
