// Stand-in for Minecraft 1.18.2: net.minecraft.nbt.NbtUtils (only what the mod uses).
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

import javax.annotation.Nullable;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** readGameProfile */
    @Nullable
    public static GameProfile m_129228_(CompoundTag tag) {
        String name = tag.m_128425_("Name", Tag.TAG_STRING) ? tag.m_128461_("Name") : null;
        UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        try {
            // Only Name and Id are read here. A Properties compound in the tag is ignored, whereas
            // Minecraft copies its entries into the profile's properties.
            return new GameProfile(id, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** writeGameProfile */
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) {
            tag.m_128359_("Name", profile.getName());
        }
        if (profile.getId() != null) {
            tag.m_128362_("Id", profile.getId());
        }
        // Profile properties are never written here, whereas Minecraft adds a Properties compound
        // when the profile has any.
        return tag;
    }

    /** createUUID */
    public static IntArrayTag m_129226_(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag arrayTag)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag, but found " + (tag == null ? "null" : tag.getClass().getSimpleName()) + ".");
        }
        int[] a = arrayTag.m_128648_();
        if (a.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        }
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** readBlockPos */
    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    /** writeBlockPos */
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    /** readBlockState: {Name, Properties} back into a state of the registered block (air when unknown) */
    public static BlockState m_129241_(CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.f_50016_.m_49966_();
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        if (tag.m_128425_("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.m_128469_("Properties");
            StateDefinition<Block, BlockState> definition = block.m_49965_();
            for (String key : properties.m_128431_()) {
                Property<?> property = definition.m_61081_(key);
                if (property != null) {
                    state = setValueHelper(state, property, properties.m_128461_(key));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValueHelper(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.m_6215_(value);
        // An unparsable value is skipped silently here, whereas Minecraft also keeps the old state
        // but logs a warning.
        return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : state;
    }

    /** writeBlockState */
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        tag.m_128359_("Name", String.valueOf(id));
        Map<Property<?>, Comparable<?>> values = state.m_61148_();
        if (!values.isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                properties.m_128359_(entry.getKey().m_61708_(), getName(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String getName(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
