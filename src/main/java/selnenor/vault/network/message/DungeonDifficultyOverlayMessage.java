/*
 * Tells the client to show or hide the dungeon difficulty overlay, optionally tied to a door
 * position. The show and hide factories build the two forms. encode writes the show flag, then the
 * door position behind a presence flag, then the display text only when showing. handle then calls
 * DungeonDifficultyOverlay.show or hide from a queued task.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.DungeonDifficultyOverlay;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.network.NetworkEvent;

public class DungeonDifficultyOverlayMessage {
    private final boolean show;
    private final Component display;
    private final BlockPos doorPos;

    public DungeonDifficultyOverlayMessage(boolean show, Component display, BlockPos doorPos) {
        this.show = show;
        this.display = display;
        this.doorPos = doorPos;
    }

    public static void encode(DungeonDifficultyOverlayMessage message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.show);
        // The door position is optional, so a flag precedes it. hide accepts a null position, and
        // this keeps it null on the client.
        if (message.doorPos != null) {
            buffer.writeBoolean(true);
            buffer.m_130064_(message.doorPos);
        } else {
            buffer.writeBoolean(false);
        }
        // A hidden overlay sends no text. decode substitutes the same TextComponent constant that
        // hide uses, so both sides hold a non-null display.
        if (message.show) {
            buffer.m_130083_(message.display);
        }
    }

    public static DungeonDifficultyOverlayMessage decode(FriendlyByteBuf buffer) {
        boolean show = buffer.readBoolean();
        BlockPos doorPos = buffer.readBoolean() ? buffer.m_130135_() : null;
        // The wire order is show, door, display, which differs from the constructor order; these
        // reads follow the wire order.
        Component display = show ? buffer.m_130238_() : TextComponent.f_131282_;
        return new DungeonDifficultyOverlayMessage(show, display, doorPos);
    }

    public static void handle(DungeonDifficultyOverlayMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            if (message.show) {
                DungeonDifficultyOverlay.show(message.display, message.doorPos);
            } else {
                DungeonDifficultyOverlay.hide(message.doorPos);
            }
        });
        context.setPacketHandled(true);
    }

    public static DungeonDifficultyOverlayMessage show(Component display, BlockPos doorPos) {
        return new DungeonDifficultyOverlayMessage(true, display, doorPos);
    }

    public static DungeonDifficultyOverlayMessage hide(@Nullable BlockPos doorPos) {
        return new DungeonDifficultyOverlayMessage(false, TextComponent.f_131282_, doorPos);
    }
}
