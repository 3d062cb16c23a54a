/*
 * encode writes nothing and decode returns the shared INSTANCE, so every request is the same
 * object and all the work happens in handle's queued task.
 */
package selnenor.vault.network.message;

import selnenor.vault.gear.trinket.effects.BounceTrinket;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the client to bounce with the bounce trinket. The server ignores it unless the trinket
 * is worn and usable, resets the fall distance, plays the bounce sound and notifies everyone
 * tracking the player.
 */
public class ServerboundSlimeBounceMessage {

    /**
     * Because the constructor is private, INSTANCE is the only object of this class, and decode
     * hands it back for every packet.
     */
    public static final ServerboundSlimeBounceMessage INSTANCE = new ServerboundSlimeBounceMessage();

    private static final float BOUNCE_SOUND_VOLUME = 0.5F;

    private ServerboundSlimeBounceMessage() {
    }

    public static void encode(ServerboundSlimeBounceMessage message, FriendlyByteBuf buffer) {
    }

    public static ServerboundSlimeBounceMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(ServerboundSlimeBounceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();

            // The trinket check runs on the server at handling time, so a request from a player
            // without a usable trinket has no effect.
            if (sender == null || !BounceTrinket.isWornAndUsable(sender)) {
                return;
            }

            sender.m_183634_();
            // The sound plays at half volume and normal pitch at the sender's position, in the
            // BLOCKS source.
            sender.m_183503_().m_5594_(sender, sender.m_142538_(), ModSounds.SLIME_BOUNCE, SoundSource.BLOCKS, BOUNCE_SOUND_VOLUME, 1.0F);
            // The position sent to tracking clients is read at handling time, after the earlier
            // steps in this task.
            ModNetwork.sendTracking(new ClientboundAirJumpMessage(sender.m_20182_(), ClientboundAirJumpMessage.Kind.SLIME_BOUNCE), sender);
        });
        ctx.setPacketHandled(true);
    }

}
