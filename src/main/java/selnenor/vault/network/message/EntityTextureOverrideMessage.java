/*
 * Sets or clears a texture override on one entity on the client, identified by its entity id. The
 * message carries the id and an optional texture, with a presence flag so a null texture can be
 * sent. handle looks the entity up in the client level and hands it the texture when it implements
 * TextureOverrideHolder.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.TextureOverrideHolder;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public class EntityTextureOverrideMessage {

    private final int entityId;
    @Nullable
    private final ResourceLocation texture;

    public EntityTextureOverrideMessage(int entityId, @Nullable ResourceLocation texture) {
        this.entityId = entityId;
        this.texture = texture;
    }

    public static void encode(EntityTextureOverrideMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.entityId);
        buffer.writeBoolean(message.texture != null);
        if (message.texture != null) {
            buffer.m_130085_(message.texture);
        }
    }

    public static EntityTextureOverrideMessage decode(FriendlyByteBuf buffer) {
        return new EntityTextureOverrideMessage(
                buffer.readInt(),
                buffer.readBoolean() ? buffer.m_130281_() : null
        );
    }

    public static void handle(EntityTextureOverrideMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // A copy received anywhere but the client is marked handled and dropped without touching
        // any state.
        if (!context.getDirection().getReceptionSide().isClient()) {
            context.setPacketHandled(true);
            return;
        }

        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // With no client level loaded there is nothing to look the id up in, so the update is
            // skipped.
            if (minecraft.f_91073_ == null) {
                return;
            }

            Entity entity = minecraft.f_91073_.m_6815_(message.entityId);
            // An id with no matching entity yields null, which also fails this pattern test.
            // Unknown ids and entities without override support are therefore ignored alike.
            if (!(entity instanceof TextureOverrideHolder holder)) {
                return;
            }

            // A null texture is passed on unchanged.
            holder.setTextureOverride(message.texture);
        });

        context.setPacketHandled(true);
    }
}
