// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.entity.SkullBlockEntity (only what the mod uses).
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;
import java.util.function.Consumer;

public class SkullBlockEntity extends BlockEntity {
    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.f_58931_, pos, state);
    }

    /** Without a profile service the profile is handed back as it is. */
    public static void m_155738_(@Nullable GameProfile profile, Consumer<GameProfile> callback) {
        callback.accept(profile);
    }
}
