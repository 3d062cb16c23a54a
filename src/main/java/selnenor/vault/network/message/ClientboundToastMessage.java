/*
 * Three values travel in a fixed order: the title string, the text string and the icon location.
 * On the client's main thread they are wrapped in a new MessageToast, which is passed to m_94922_
 * of the component returned by m_91300_(). From then on, the toast's m_7172_ answer decides
 * whether it is still shown.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pops up a toast on the player's screen: a title, a line of text and an icon texture (a bounty
 * completed, a Greed achievement reached).
 */
public class ClientboundToastMessage {
    private final String title;
    private final String text;
    private final ResourceLocation icon;

    public ClientboundToastMessage(String title, String text, ResourceLocation icon) {
        this.title = title;
        this.text = text;
        this.icon = icon;
    }

    public static void encode(ClientboundToastMessage message, FriendlyByteBuf buffer) {
        // This order of writes, title then text then icon, is the order decode reads them in.
        buffer.m_130070_(message.title);
        buffer.m_130070_(message.text);
        buffer.m_130085_(message.icon);
    }

    public static ClientboundToastMessage decode(FriendlyByteBuf buffer) {
        // Both string reads return plain strings, so swapping title and text in either encode or
        // decode alone would quietly swap the toast's two lines.
        return new ClientboundToastMessage(buffer.m_130277_(), buffer.m_130277_(), buffer.m_130281_());
    }

    public static void handle(ClientboundToastMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Toasts belong to the client's main thread, so adding one is queued rather than done
        // while decoding.
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundToastMessage message) {
        Minecraft.m_91087_().m_91300_().m_94922_(new MessageToast(message.title, message.text, message.icon));
    }

    /**
     * The toast itself: shown for DISPLAY_MS after it first becomes visible.
     */
    @OnlyIn(Dist.CLIENT)
    public static class MessageToast implements Toast {
        /**
         * Compared with the timeSinceLastVisible value that m_7172_ receives.
         */
        private static final long DISPLAY_MS = 5000L;

        private final String title;
        private final String text;
        private final ResourceLocation icon;

        public MessageToast(String title, String text, ResourceLocation icon) {
            this.title = title;
            this.text = text;
            this.icon = icon;
        }


        @Override
        public Toast.Visibility m_7172_(PoseStack poseStack, ToastComponent toastComponent, long timeSinceLastVisible) {
            // The cutoff is inclusive: at 4999 the toast is shown, and at 5000 or more it is
            // hidden.
            return timeSinceLastVisible >= DISPLAY_MS ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
        }
    }
}
