/*
 * Changes the visual theme of a terrarium. Unlike the other terrarium messages, handle never looks
 * at the player's open menu. It finds the tile at the given position, then lets only its owner, or
 * a player for whom m_7500_ returns true, set a theme id that exists in the terrarium config.
 */
package selnenor.vault.network.message;

import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.init.ModConfigs;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundTerrariumThemeChangeMessage {

    private final BlockPos pos;
    private final ResourceLocation themeId;

    public ServerboundTerrariumThemeChangeMessage(BlockPos pos, ResourceLocation themeId) {
        this.pos = pos;
        this.themeId = themeId;
    }

    public static void encode(ServerboundTerrariumThemeChangeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos);
        buffer.m_130085_(message.themeId);
    }

    public static ServerboundTerrariumThemeChangeMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundTerrariumThemeChangeMessage(
                buffer.m_130135_(),
                buffer.m_130281_()
        );
    }

    public static void handle(ServerboundTerrariumThemeChangeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            BlockEntity blockEntity = player.f_19853_.m_7702_(message.pos);

            // If the block at that position is not a terrarium, the message is dropped with no
            // reply.
            if (blockEntity instanceof CompanionTerrariumTileEntity tile) {
                // The request is refused only when both tests fail, so passing either one is
                // enough.
                if (!tile.isOwner(player.m_142081_()) && !player.m_7500_()) {
                    return;
                }

                // An id with no matching theme in ModConfigs.COMPANION_TERRARIUM is ignored, so
                // the tile only ever stores theme ids that the config lists.
                if(ModConfigs.COMPANION_TERRARIUM.getTheme(message.themeId).isEmpty()) {
                    return;
                }

                tile.setThemeId(message.themeId);
            }
        });
        context.setPacketHandled(true);
    }
}
