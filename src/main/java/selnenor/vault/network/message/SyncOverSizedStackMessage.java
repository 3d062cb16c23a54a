package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * One slot of an open menu whose stacks may hold more than 64 (or 127) items, with its full count;
 * vanilla slot sync would cut the count.
 */
public class SyncOverSizedStackMessage {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack stack;

    public SyncOverSizedStackMessage(int containerId, int stateId, int slot, ItemStack stack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        this.stack = stack;
    }

    /**
     * The stack goes out with a count of one and its real count follows as an int, since the
     * stack's own count is written as a byte.
     */
    private static void writeStack(FriendlyByteBuf buffer, ItemStack stack) {
        ItemStack single = stack.m_41777_();
        if (!single.m_41619_()) {
            single.m_41764_(1);
        }
        buffer.m_130055_(single);
        buffer.writeInt(stack.m_41613_());
    }

    private static ItemStack readStack(FriendlyByteBuf buffer) {
        ItemStack stack = buffer.m_130267_();
        int count = buffer.readInt();
        if (!stack.m_41619_()) {
            stack.m_41764_(count);
        }
        return stack;
    }

    public static void encode(SyncOverSizedStackMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.stateId);
        buffer.m_130130_(message.slot);
        writeStack(buffer, message.stack);
    }

    public static SyncOverSizedStackMessage decode(FriendlyByteBuf buffer) {
        return new SyncOverSizedStackMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), readStack(buffer));
    }

    public static void handle(SyncOverSizedStackMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncOverSizedStackMessage message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A message for a menu that has already closed is dropped.
        if (player != null && player.f_36096_.f_38840_ == message.containerId) {
            player.f_36096_.m_182406_(message.slot, message.stateId, message.stack);
        }
    }
}
