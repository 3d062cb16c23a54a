/*
 * Sends every slot of an open menu and the carried stack to the client without losing counts
 * larger than a stack's own count field holds. Each stack goes out as a one-item stack followed by
 * its real count as an int, and readStack puts the count back. The list is prefixed by its size.
 * On the client, the queued handler applies the contents only while the player's current menu has
 * the same container id.
 */
package selnenor.vault.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * All slots of an open menu whose stacks may hold more than 64 (or 127) items, with full counts,
 * plus the carried stack; sent when the menu opens.
 */
public class SyncOverSizedContentMessage {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carried;

    public SyncOverSizedContentMessage(int containerId, int stateId, List<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.items = items;
        this.carried = carried;
    }

    /**
     * The stack goes out with a count of one and its real count follows as an int, since the
     * stack's own count is written as a byte.
     */
    private static void writeStack(FriendlyByteBuf buffer, ItemStack stack) {
        ItemStack single = stack.m_41777_();
        // Only a non-empty stack is cut to one. An empty stack is written as is, and its count int
        // still follows.
        if (!single.m_41619_()) {
            single.m_41764_(1);
        }
        buffer.m_130055_(single);
        // For example, 200 items go out as one item plus the int 200, and readStack restores 200.
        buffer.writeInt(stack.m_41613_());
    }

    private static ItemStack readStack(FriendlyByteBuf buffer) {
        ItemStack stack = buffer.m_130267_();
        // The count is read even for an empty stack, which keeps the buffer aligned for the stack
        // that follows.
        int count = buffer.readInt();
        if (!stack.m_41619_()) {
            stack.m_41764_(count);
        }
        return stack;
    }

    private static void writeStacks(FriendlyByteBuf buffer, List<ItemStack> stacks) {
        // The size prefix tells readStacks how many stack-and-count pairs to read. Stacks are
        // written in list order, so they are read back in the same order.
        buffer.m_130130_(stacks.size());
        stacks.forEach(stack -> writeStack(buffer, stack));
    }

    private static List<ItemStack> readStacks(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The list is sized up front from the prefix. A count of zero yields an empty list.
        List<ItemStack> stacks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            stacks.add(readStack(buffer));
        }
        return stacks;
    }

    public static void encode(SyncOverSizedContentMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.stateId);
        writeStacks(buffer, message.items);
        writeStack(buffer, message.carried);
    }

    public static SyncOverSizedContentMessage decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads the ids first, then the list, then the carried
        // stack, matching encode.
        return new SyncOverSizedContentMessage(buffer.m_130242_(), buffer.m_130242_(), readStacks(buffer), readStack(buffer));
    }

    public static void handle(SyncOverSizedContentMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncOverSizedContentMessage message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A message for a menu that has since closed or been replaced is dropped, so the contents
        // never land in the wrong menu.
        if (player != null && player.f_36096_.f_38840_ == message.containerId) {
            // The state id travels with the items and carried stack so the menu takes all three
            // together.
            player.f_36096_.m_182410_(message.stateId, message.items, message.carried);
        }
    }
}
