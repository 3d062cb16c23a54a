/*
 * Carries boss floor telegraph updates from the server to the client and passes each decoded
 * message to BossFloorClient.onFloorMessage. The factories build a message from a FloorTelegraph,
 * turning its absolute tick values into counts relative to nowTick. The wire format is layered.
 * Every action sends action and ownerId. Every action except CLEAR adds telegraphId, shape and
 * strength, and only CREATE adds style, fill, echo, optional damage, follow data and timings.
 * decode reads the same layers in the same order and fills fixed defaults for any field that was
 * not sent.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundBossFloorMessage(
        Action action,
        int ownerId,
        int telegraphId,
        FloorShape shape,
        FloorTelegraph.Style style,
        FloorTelegraph.Fill fill,
        boolean echo,
        @Nullable FloorDamage damage,
        FloorTelegraph.Follow follow,
        int followEntityId,
        int ticksToImpact,
        int lingerTicks,
        int followTicks,
        int hazardTicks,
        float strength
) {

    /**
     * Sentinel for an absent entity or telegraph id, or for a tick count that does not apply.
     */
    private static final int NONE = -1;

    public enum Action {
        CREATE,
        LOCK,
        RESOLVE,
        CANCEL,
        CLEAR,
        MOVE,
    }

    public static ClientboundBossFloorMessage created(FloorTelegraph telegraph, int nowTick) {
        // Converts the absolute follow end tick into ticks remaining, so followUntil 250 at
        // nowTick 200 gives 50; a NONE end tick stays NONE.
        int followRemaining = telegraph.getFollowUntilTick() == NONE
                ? NONE
                : telegraph.getFollowUntilTick() - nowTick;
        // Only hazard telegraphs get a remaining count, for example untilTick 400 at nowTick 200
        // gives 200.
        int hazardRemaining = telegraph.isHazard()
                ? telegraph.getUntilTick() - nowTick
                : NONE;
        // ticksToImpact is impactTick minus nowTick, and it turns negative if the impact tick has
        // already passed. Strength stays 0 because only RESOLVE carries one.
        return new ClientboundBossFloorMessage(
                Action.CREATE,
                telegraph.getOwnerId(), telegraph.getId(),
                telegraph.getShape(),
                telegraph.getStyle(), telegraph.getFill(),
                telegraph.isEcho(), telegraph.getDamage(),
                telegraph.getFollow(),
                telegraph.getFollowEntityId(),
                telegraph.getImpactTick() - nowTick, telegraph.getLingerTicks(),
                followRemaining, hazardRemaining,
                0F
        );
    }

    public static ClientboundBossFloorMessage locked(FloorTelegraph telegraph) {
        return withShape(Action.LOCK, telegraph, 0F);
    }

    public static ClientboundBossFloorMessage moved(FloorTelegraph telegraph) {
        return withShape(Action.MOVE, telegraph, 0F);
    }

    public static ClientboundBossFloorMessage resolved(FloorTelegraph telegraph, float strength) {
        return withShape(Action.RESOLVE, telegraph, strength);
    }

    public static ClientboundBossFloorMessage cancelled(FloorTelegraph telegraph) {
        return withShape(Action.CANCEL, telegraph, 0F);
    }

    /**
     * Only action and ownerId are encoded for CLEAR, and decode rebuilds the message through this
     * same method, so sender and receiver end up with identical default fields.
     */
    public static ClientboundBossFloorMessage clearAll(int ownerId) {
        return new ClientboundBossFloorMessage(
                Action.CLEAR, ownerId, NONE,
                FloorShape.circle(0D, 0D, 0F),
                FloorTelegraph.Style.DANGER, FloorTelegraph.Fill.FLAT,
                false, null, FloorTelegraph.Follow.NONE, NONE,
                0, 0, NONE, NONE, 0F
        );
    }

    /**
     * For LOCK, MOVE, RESOLVE and CANCEL, encode sends only telegraphId, shape and strength after
     * the header. The style, fill, echo and lingerTicks set here therefore arrive on the client as
     * DANGER, FLAT, false and 0.
     */
    private static ClientboundBossFloorMessage withShape(Action action, FloorTelegraph telegraph, float strength) {
        return new ClientboundBossFloorMessage(
                action,
                telegraph.getOwnerId(), telegraph.getId(),
                telegraph.getShape(),
                telegraph.getStyle(), telegraph.getFill(),
                telegraph.isEcho(), null, FloorTelegraph.Follow.NONE, NONE,
                0, telegraph.getLingerTicks(),
                NONE, NONE, strength
        );
    }

    public static void encode(ClientboundBossFloorMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        buffer.m_130130_(message.ownerId);

        // CLEAR ends the payload here, and decode must stop at the same point.
        if (message.action == Action.CLEAR) return;

        buffer.m_130130_(message.telegraphId);
        message.shape.write(buffer);
        // Strength is written for every non-CLEAR action, but only resolved() passes a value other
        // than 0.
        buffer.writeFloat(message.strength);

        // The remaining fields exist on the wire only for CREATE.
        if (message.action != Action.CREATE) return;

        buffer.m_130068_(message.style);
        buffer.m_130068_(message.fill);
        buffer.writeBoolean(message.echo);

        // A presence flag comes before the optional damage so decode knows whether to call
        // FloorDamage.read.
        buffer.writeBoolean(message.damage != null);
        if (message.damage != null) {
            message.damage.write(buffer);
        }

        // These six fields must stay in the exact order that decode reads them.
        buffer.m_130068_(message.follow);
        buffer.m_130130_(message.followEntityId);
        buffer.m_130130_(message.ticksToImpact);
        buffer.m_130130_(message.lingerTicks);
        buffer.m_130130_(message.followTicks);
        buffer.m_130130_(message.hazardTicks);
    }

    public static ClientboundBossFloorMessage decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);
        int ownerId = buffer.m_130242_();

        // CLEAR carries nothing beyond ownerId.
        if (action == Action.CLEAR) return clearAll(ownerId);

        int telegraphId = buffer.m_130242_();
        FloorShape shape = FloorShape.read(buffer);
        float strength = buffer.readFloat();

        // Non-CREATE actions fill the fields that were not sent with the same defaults that
        // withShape would need on the receiving side.
        if (action != Action.CREATE) {
            return new ClientboundBossFloorMessage(
                    action, ownerId, telegraphId, shape,
                    FloorTelegraph.Style.DANGER, FloorTelegraph.Fill.FLAT, false, null,
                    FloorTelegraph.Follow.NONE, NONE,
                    0, 0, NONE, NONE, strength
            );
        }

        FloorTelegraph.Style style = buffer.m_130066_(FloorTelegraph.Style.class);
        FloorTelegraph.Fill fill = buffer.m_130066_(FloorTelegraph.Fill.class);
        boolean echo = buffer.readBoolean();

        FloorDamage damage = null;
        if (buffer.readBoolean()) {
            damage = FloorDamage.read(buffer);
        }

        // Java evaluates arguments left to right. The buffer is therefore read in the order
        // follow, followEntityId, ticksToImpact, lingerTicks, followTicks, hazardTicks, which
        // matches encode.
        return new ClientboundBossFloorMessage(
                action, ownerId, telegraphId, shape,
                style, fill, echo, damage,
                buffer.m_130066_(FloorTelegraph.Follow.class),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.m_130242_(),
                strength
        );
    }

    /**
     * Defers the client update to the main thread through enqueueWork and marks the packet handled
     * right away.
     */
    public static void handle(ClientboundBossFloorMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    /**
     * Kept in its own client-only method so BossFloorClient is referenced only on the client.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundBossFloorMessage message) {
        BossFloorClient.onFloorMessage(message);
    }
}
