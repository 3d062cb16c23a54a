/*
 * Sends a string to the client. On its work queue, the client sets the game window's system
 * clipboard to that text through GLFW.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.lwjgl.glfw.GLFW;

public class CopyToClipboardMessage {

    private final String text;

    public CopyToClipboardMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static void encode(CopyToClipboardMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.getText());
    }

    public static CopyToClipboardMessage decode(FriendlyByteBuf buffer) {
        return new CopyToClipboardMessage(buffer.m_130277_());
    }

    public static void handle(CopyToClipboardMessage message, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() ->
                GLFW.glfwSetClipboardString(Minecraft.m_91087_().m_91268_().m_85439_(), message.getText())
        );
        ctx.setPacketHandled(true);
    }
}
