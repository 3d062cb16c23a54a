/*
 * Announces a Greed Chest opening. On the server, sendToNearbyPlayers builds one message for each
 * player within EFFECT_RANGE of a point just above the chest, then plays the opening sounds. On
 * each receiving client, playEffects spawns a pixel burst at that point. The opener flag is set
 * per recipient, so only the player who opened the chest also gets the banner with the reward
 * count and hint. The doubled flag adds a second, faster burst and a higher repeated chime.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class GreedChestOpenedMessage
{
	/**
	 * Players beyond this distance from the effect point get no message; the check compares
	 * against its square, 48 * 48 = 2304.
	 */
	private static final double EFFECT_RANGE = 48.0;

	/**
	 * Base pixel count for each burst, before the client's particle setting scales it.
	 */
	private static final int BURST_PIXEL_COUNT = 160;
	private static final double BURST_SPEED = 0.3;
	private static final int REWARD_TEXT_RGB = 0xFFF3D6;
	private static final int HINT_TEXT_RGB = 0xE8D9A8;

	private static final float DOUBLED_CHIME_PITCH = 1.5f;
	/**
	 * Speed of the extra burst on a doubled chest, faster than BURST_SPEED (0.3); both bursts use
	 * the same scaled pixel count.
	 */
	private static final double DOUBLED_BURST_SPEED = 0.45;

	private final double x;
	private final double y;
	private final double z;
	private final int rewardCount;
	private final boolean doubled;
	/**
	 * True only in the copy sent to the player who opened the chest; it gates the banner in
	 * playEffects.
	 */
	private final boolean opener;

	public GreedChestOpenedMessage(double x, double y, double z, int rewardCount, boolean doubled, boolean opener)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.rewardCount = rewardCount;
		this.doubled = doubled;
		this.opener = opener;
	}

	public static void sendToNearbyPlayers(ServerLevel level, BlockPos pos, int rewardCount, boolean doubled, ServerPlayer opener)
	{
		// Effect point: pos turned into a Vec3 and raised 0.4 on y. The same point is used for the
		// range check, every message and every sound.
		Vec3 center = Vec3.m_82512_(pos).m_82520_(0.0, 0.4, 0.0);

		for (ServerPlayer player : level.m_6907_())
		{
			// A player at distance 40 (squared 1600) is kept; one at 50 (squared 2500, above 2304)
			// is skipped.
			if (player.m_20238_(center) > EFFECT_RANGE * EFFECT_RANGE)
			{
				continue;
			}
			// A new message per player, because opener differs between them. It is true only when
			// this player is the same object as the opener argument, so a null opener gives no
			// banner to anyone.
			ModNetwork.send(
				new GreedChestOpenedMessage(center.f_82479_, center.f_82480_, center.f_82481_, rewardCount, doubled, player == opener),
				PacketDistributor.PLAYER.with(() -> player)
			);
		}

		// Sounds play once on the level after the loop, however many players received a message.
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11749_, SoundSource.BLOCKS, 1.0f, 0.8f);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, 1.1f);
		if (doubled)
		{
			// A doubled chest repeats the second sound at pitch 1.5, on top of the one at 1.1.
			level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12496_, SoundSource.PLAYERS, 0.8f, DOUBLED_CHIME_PITCH);
		}
	}

	public static void encode(GreedChestOpenedMessage message, FriendlyByteBuf buffer)
	{
		buffer.writeDouble(message.x);
		buffer.writeDouble(message.y);
		buffer.writeDouble(message.z);
		// decode reads these six values in exactly this order, so a new field must be added to
		// both methods in the same position.
		buffer.m_130130_(message.rewardCount);
		buffer.writeBoolean(message.doubled);
		buffer.writeBoolean(message.opener);
	}

	public static GreedChestOpenedMessage decode(FriendlyByteBuf buffer)
	{
		return new GreedChestOpenedMessage(
			buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
			buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean()
		);
	}

	public static void handle(GreedChestOpenedMessage message, Supplier<NetworkEvent.Context> contextSupplier)
	{
		NetworkEvent.Context context = contextSupplier.get();
		// Effects are deferred to the context's work queue, and the packet is marked handled
		// straight away.
		context.enqueueWork(() -> playEffects(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void playEffects(GreedChestOpenedMessage message)
	{
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		// With no client level there is nowhere to spawn particles, so nothing is shown.
		if (level == null)
		{
			return;
		}

		// Scaled once and reused, so the second burst of a doubled chest has the same pixel count
		// as the first.
		int burstPixels = GreedDripParticle.scaleForParticleSetting(BURST_PIXEL_COUNT);
		GreedDripParticle.spawnBurst(level, message.x, message.y, message.z, burstPixels, BURST_SPEED);
		if (message.doubled)
		{
			GreedDripParticle.spawnBurst(level, message.x, message.y, message.z, burstPixels, DOUBLED_BURST_SPEED);
		}

		// Everyone in range sees the particles, but only the opener reaches the banner below.
		if (!message.opener)
		{
			return;
		}

		// Singular only for exactly 1: a count of 1 gives "+1 reward", 3 gives "+3 rewards" and 0
		// gives "+0 rewards".
		String rewardsLabel = message.rewardCount == 1 ? " reward" : " rewards";
		Component rewardLine = new TextComponent("+" + message.rewardCount + rewardsLabel)
			.m_130948_(Style.f_131099_.m_178520_(REWARD_TEXT_RGB));
		String hint = message.doubled
			? "Prospector doubled this chest. Claim a Greed Crate to keep it all"
			: "Claim a Greed Crate to keep them";
		Component hintLine = new TextComponent(hint)
			.m_130948_(Style.f_131099_.m_178520_(HINT_TEXT_RGB));
		// For doubled chests the title gets an "x2" suffix, and the hint above also switches to
		// mention the doubling.
		GreedBannerOverlay.showAddedToCache(message.doubled ? "Greed Chest x2!" : "Greed Chest!", rewardLine, hintLine);
	}
}
