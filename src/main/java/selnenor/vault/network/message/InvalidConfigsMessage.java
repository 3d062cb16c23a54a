/*
 * Reports to the client which server config names could not be read, sent as a count followed by
 * that many strings, and prints them as red chat lines on the client's main thread.
 */
package selnenor.vault.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The names of the server's config files that failed to load; the client lists them in chat so the
 * player knows defaults are in use.
 */
public class InvalidConfigsMessage {
    private final List<String> configNames;

    public InvalidConfigsMessage(List<String> configNames) {
        this.configNames = configNames;
    }

    private static void writeNames(FriendlyByteBuf buffer, List<String> names) {
        buffer.m_130130_(names.size());
        names.forEach(buffer::m_130070_);
    }

    private static List<String> readNames(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // The list keeps the server's order, so the chat lines appear in the order the names were
        // written.
        List<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            names.add(buffer.m_130277_());
        }
        return names;
    }

    public static void encode(InvalidConfigsMessage message, FriendlyByteBuf buffer) {
        writeNames(buffer, message.configNames);
    }

    public static InvalidConfigsMessage decode(FriendlyByteBuf buffer) {
        return new InvalidConfigsMessage(readNames(buffer));
    }

    public static void handle(InvalidConfigsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(InvalidConfigsMessage message) {
        // With no local player there is nowhere to print, and an empty list would show a header
        // with nothing under it, so both cases return early.
        if (Minecraft.m_91087_().f_91074_ == null || message.configNames.isEmpty()) {
            return;
        }
        // The header is sent once and then one line per name, so for names [a, b] the player sees
        // three red lines.
        Minecraft.m_91087_().f_91074_.m_6352_(new TextComponent("Some Vault configs could not be read and use their defaults:")
                .m_130940_(ChatFormatting.RED), Util.f_137441_);
        for (String name : message.configNames) {
            // Each name gets a " - " prefix so it reads as an entry under the header.
            Minecraft.m_91087_().f_91074_.m_6352_(new TextComponent(" - " + name).m_130940_(ChatFormatting.RED), Util.f_137441_);
        }
    }
}
