// Stand-in for Forge 1.18.2: net.minecraftforge.network.simple.SimpleChannel. Each message class is kept with its
// discriminator, encoder, decoder and handler. Sending runs encode -> decode -> handle through a real FriendlyByteBuf,
// with a NetworkEvent.Context of the receiving side (one delivery per receiving player for client-bound targets; with
// the client side on, only those to the joined client's player).
package net.minecraftforge.network.simple;

import net.minecraftforge.fml.util.thread.EffectiveSide;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ChannelPacket;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, MessageHandler<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageHandler<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return this.name;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        this.registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                      Optional<NetworkDirection> networkDirection) {
        MessageHandler<MSG> handler = new MessageHandler<>(index & 0xFF, messageType, encoder, decoder, messageConsumer, networkDirection);
        this.byIndex.put(handler.index, handler);
        this.byType.put(messageType, handler);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    // ---- encoding ----

    @SuppressWarnings("unchecked")
    public <MSG> FriendlyByteBuf encodeMessage(MSG message) {
        MessageHandler<MSG> handler = (MessageHandler<MSG>) this.byType.get(message.getClass());
        if (handler == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for channel " + this.name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(handler.index);
        if (handler.encoder != null) {
            handler.encoder.accept(message, buf);
        }
        return buf;
    }

    // Reads the discriminator and the message from the buffer and hands it to its handler with the given context.
    @SuppressWarnings("unchecked")
    public boolean receive(FriendlyByteBuf buf, NetworkEvent.Context context) {
        int index = buf.readUnsignedByte();
        MessageHandler<Object> handler = (MessageHandler<Object>) this.byIndex.get(index);
        if (handler == null) {
            System.err.println("[Network] received invalid discriminator byte " + index + " on channel " + this.name);
            return false;
        }
        if (handler.direction.isPresent() && handler.direction.get() != context.getDirection()) {
            System.err.println("[Network] message " + handler.type.getName() + " received in the wrong direction " + context.getDirection());
            return false;
        }
        Object message = handler.decoder == null ? null : handler.decoder.apply(buf);
        if (handler.consumer != null) {
            handler.consumer.accept(message, () -> context);
        }
        return context.getPacketHandled();
    }

    private <MSG> void deliver(MSG message, NetworkDirection direction, Connection connection, ServerPlayer sender) {
        FriendlyByteBuf buf = this.encodeMessage(message);
        NetworkEvent.Context context = new NetworkEvent.Context(connection, direction, sender);
        try {
            // The handler runs at once on the calling thread, with the effective side set to the
            // receiving one. Forge decodes on the receiving end's network thread once the packet
            // arrives.
            EffectiveSide.callAs(direction.getReceptionSide(), () -> this.receive(buf, context));
        } catch (RuntimeException | LinkageError e) {
            if (direction.getReceptionSide().isClient()) {
                // No client runs in the stand-in host: a client-side handler that fails must not break the server.
                NetworkEvent.Context.report(direction, e);
            } else {
                throw e;
            }
        } finally {
            buf.release();
        }
    }

    // ---- sending ----

    public <MSG> void sendToServer(MSG message) {
        // No connection carries the message: the context's connection is null and the sender comes
        // from NetworkRegistry.getLocalSender(). Forge sends through the client's connection, and
        // the sender is that connection's player.
        this.deliver(message, NetworkDirection.PLAY_TO_SERVER, null, NetworkRegistry.getLocalSender());
    }

    public <MSG> void sendTo(MSG message, Connection manager, NetworkDirection direction) {
        ServerPlayer sender = direction.getReceptionSide().isServer() ? NetworkRegistry.getLocalSender() : null;
        // The manager is only put in the context, and the message is delivered in this process
        // whatever connection it names.
        this.deliver(message, direction, manager, sender);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            this.sendToServer(message);
            return;
        }
        // Encoding once up front reports an unregistered message even when nobody would receive it.
        this.encodeMessage(message).release();
        for (ServerPlayer player : target.getRecipients()) {
            // With a client joined, only its own player's messages reach it (the other players' go to their clients).
            if (!toJoinedClient(player)) {
                continue;
            }
            // Each recipient gets its own encode and decode, with neither a connection nor a
            // sender in the context, where Forge writes the packet to each player's connection.
            this.deliver(message, target.getDirection(), null, null);
        }
    }

    private static boolean toJoinedClient(ServerPlayer player) {
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist != net.minecraftforge.api.distmarker.Dist.CLIENT) {
            return true;
        }
        net.minecraft.client.player.LocalPlayer client = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        return client == null || client.m_142081_().equals(player.m_142081_());
    }

    public <MSG> void reply(MSG msgToReply, NetworkEvent.Context context) {
        NetworkDirection direction = context.getDirection().reply();
        ServerPlayer sender = direction.getReceptionSide().isServer() ? NetworkRegistry.getLocalSender() : null;
        // As with sendTo, the reply is delivered in this process at once, and the context's
        // connection is only passed on.
        this.deliver(msgToReply, direction, context.getNetworkManager(), sender);
    }

    public <MSG> Packet<?> toVanillaPacket(MSG message, NetworkDirection direction) {
        return new ChannelPacket(this, this.encodeMessage(message), direction);
    }

    private static final class MessageHandler<MSG> {
        final int index;
        final Class<MSG> type;
        final BiConsumer<MSG, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, MSG> decoder;
        final BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;
        final Optional<NetworkDirection> direction;

        MessageHandler(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                       BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer, Optional<NetworkDirection> direction) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
            this.direction = direction;
        }
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<MSG> consumer(BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> consumer.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            this.channel.registerMessage(this.id, this.type, this.encoder, this.decoder, this.consumer, this.direction);
        }
    }
}
