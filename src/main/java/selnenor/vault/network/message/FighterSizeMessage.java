/*
 * Syncs a fighter's size multiplier to clients by entity id, so each client finds its own copy of
 * that entity and resizes it. The public constructor takes the entity and keeps only its id, while
 * decode rebuilds the message through the private id constructor.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.entity.FighterEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells tracking clients a fighter's new size multiplier, so its client copy resizes the same way
 * the server's did.
 */
public class FighterSizeMessage {
    private final int entityId;
    /**
     * The multiplier reaches changeSize unchanged; neither side checks its range.
     */
    private final float size;

    public FighterSizeMessage(Entity entity, float size) {
        this(entity.m_142049_(), size);
    }

    private FighterSizeMessage(int entityId, float size) {
        this.entityId = entityId;
        this.size = size;
    }

    public static void encode(FighterSizeMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.writeFloat(message.size);
    }

    public static FighterSizeMessage decode(FriendlyByteBuf buffer) {
        return new FighterSizeMessage(buffer.m_130242_(), buffer.readFloat());
    }

    public static void handle(FighterSizeMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * changeSize on the client level only resizes; it sends nothing back.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(FighterSizeMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A missing level, an id that names no entity on this client, or an id that names
        // something other than a FighterEntity each skip the resize.
        if (level != null && level.m_6815_(message.entityId) instanceof FighterEntity fighter) {
            fighter.changeSize(message.size);
        }
    }
}
