package selnenor.vault.util;

import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Nullable strings and ids on a packet buffer, and running code for a player who may be offline.
 * A null value is sent as a false flag.
 */
public class NetcodeUtils {

    public static void writeString(ByteBuf buf, String value) {
        buf.writeBoolean(value != null);

        if (value != null) {
            friendly(buf).m_130070_(value);
        }
    }

    public static String readString(ByteBuf buf) {
        return buf.readBoolean() ? friendly(buf).m_130277_() : null;
    }

    public static void writeIdentifier(ByteBuf buf, ResourceLocation id) {
        buf.writeBoolean(id != null);

        if (id != null) {
            friendly(buf).m_130085_(id);
        }
    }

    public static ResourceLocation readIdentifier(ByteBuf buf) {
        return buf.readBoolean() ? friendly(buf).m_130281_() : null;
    }

    /** The buffer as a packet buffer, wrapping a plain one (a wrapper shares its reader and writer index). */
    private static FriendlyByteBuf friendly(ByteBuf buf) {
        return buf instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buf);
    }

    /**
     * Runs the action with the player of that id if they are online.
     */
    public static void runIfPresent(MinecraftServer server, UUID playerId, Consumer<ServerPlayer> action) {
        if (server == null || playerId == null) {
            return;
        }

        ServerPlayer player = server.m_6846_().m_11259_(playerId);

        if (player != null) {
            action.accept(player);
        }
    }
}
