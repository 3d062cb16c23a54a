/*
 * Plays the client-side effects of a Greed wager placed at a pillar. These are a shatter of
 * particles and sounds at the pillar's floating item, an optional banner naming the reward, and,
 * for the buyer, an animation of what was paid. encode and decode serialize the ten fields in
 * constructor order. handle queues playEffects on the client thread. playEffects runs
 * shatterFloatingItem first, then chooses overlays from receivesReward, buyer, paidAmount and
 * cost.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.gui.overlay.GreedBannerOverlay;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.render.hud.module.vault.VaultClockModule;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedWager;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.network.NetworkEvent;

public class GreedWagerPlacedMessage {
	/**
	 * These are base counts, each passed through scaleForParticleSetting before spawning. The
	 * speeds are the largest velocity any one axis receives.
	 */
	private static final int SHATTER_ITEM_PARTICLE_COUNT = 24;
	private static final double SHATTER_ITEM_PARTICLE_SPEED = 0.18D;
	private static final int SHATTER_PIXEL_COUNT = 70;
	private static final double SHATTER_PIXEL_SPEED = 0.2D;

	private final BlockPos pillarPos;
	private final ItemStack item;
	private final Component rewardName;
	private final Component payoutHint;
	private final GreedWager.Offer offer;
	private final GreedWager.Cost cost;
	/**
	 * Drives the cost animation only when buyer is true and the value is above zero.
	 */
	private final int paidAmount;
	/**
	 * Passed with paidAmount to VaultClockModule.drain, and only when the cost is TIME.
	 */
	private final int displayTicksBeforeWager;
	private final boolean buyer;
	private final boolean receivesReward;

	public GreedWagerPlacedMessage(BlockPos pillarPos, ItemStack item, Component rewardName, Component payoutHint,
		GreedWager.Offer offer, GreedWager.Cost cost, int paidAmount, int displayTicksBeforeWager, boolean buyer,
		boolean receivesReward) {
		this.pillarPos = pillarPos;
		this.item = item;
		this.rewardName = rewardName;
		this.payoutHint = payoutHint;
		this.offer = offer;
		this.cost = cost;
		this.paidAmount = paidAmount;
		this.displayTicksBeforeWager = displayTicksBeforeWager;
		this.buyer = buyer;
		this.receivesReward = receivesReward;
	}

	/**
	 * Field order must match the argument order decode reads. The offer and cost enums are written
	 * between the two components and the two ints.
	 */
	public static void encode(GreedWagerPlacedMessage message, FriendlyByteBuf buffer) {
		buffer.m_130064_(message.pillarPos);
		buffer.m_130055_(message.item);
		buffer.m_130083_(message.rewardName);
		buffer.m_130083_(message.payoutHint);
		buffer.m_130068_(message.offer);
		buffer.m_130068_(message.cost);
		buffer.m_130130_(message.paidAmount);
		buffer.m_130130_(message.displayTicksBeforeWager);
		buffer.writeBoolean(message.buyer);
		buffer.writeBoolean(message.receivesReward);
	}

	/**
	 * Arguments evaluate left to right. The first component read becomes rewardName and the second
	 * payoutHint. The first int becomes paidAmount and the second displayTicksBeforeWager.
	 */
	public static GreedWagerPlacedMessage decode(FriendlyByteBuf buffer) {
		return new GreedWagerPlacedMessage(buffer.m_130135_(), buffer.m_130267_(), buffer.m_130238_(),
			buffer.m_130238_(), buffer.m_130066_(GreedWager.Offer.class), buffer.m_130066_(GreedWager.Cost.class),
			buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean());
	}

	public static void handle(GreedWagerPlacedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> playEffects(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void playEffects(GreedWagerPlacedMessage message) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;

		// Without a level nothing is shown, neither particles nor the banner or cost overlays.
		if (level == null) {
			return;
		}

		shatterFloatingItem(level, message);

		// The banner shows independently of buyer, so a player can see the reward banner without
		// any cost animation, or the reverse.
		if (message.receivesReward) {
			GreedBannerOverlay.showAddedToCache(GreedWager.getPlacedBannerTitle(message.offer), message.rewardName, message.payoutHint);
		}
		// A zero or negative paidAmount skips the cost animation entirely. TIME drains the clock
		// display; every other cost shows a bar shock with the cost text, tinted with the RGB
		// value 0xFF8A7A.
		if (message.buyer && message.paidAmount > 0) {
			if (message.cost == GreedWager.Cost.TIME) {
				VaultClockModule.drain(message.displayTicksBeforeWager, message.paidAmount);
			} else {
				GreedRushObjective.showBarShock(GreedWager.getBarCostText(message.paidAmount), 0xFF8A7A);
			}
		}
	}

	/**
	 * Resolves the item's model particle icon and compares its name with the missing-texture
	 * sprite's name. A true result means there is a real texture to build item shards from.
	 */
	@OnlyIn(Dist.CLIENT)
	private static boolean hasItemParticleTexture(ClientLevel level, ItemStack item) {
		TextureAtlasSprite shardTexture = Minecraft.m_91087_().m_91291_().m_174264_(item, level, null, 0)
			.getParticleIcon(EmptyModelData.INSTANCE);
		return !shardTexture.m_118413_().equals(MissingTextureAtlasSprite.m_118071_());
	}

	@OnlyIn(Dist.CLIENT)
	private static void shatterFloatingItem(ClientLevel level, GreedWagerPlacedMessage message) {
		// Centres the burst over the block and raises it 1.425 above the pillar position. For
		// example, coordinates 10, 64, -3 give the point 10.5, 65.425, -2.5.
		double x = message.pillarPos.m_123341_() + 0.5D;
		double y = message.pillarPos.m_123342_() + 1.425D;
		double z = message.pillarPos.m_123343_() + 0.5D;
		Random random = new Random();
		ItemParticleOption itemShards = new ItemParticleOption(ParticleTypes.f_123752_, message.item);
		// An item without a real particle texture gets zero shards, so no missing-texture
		// particles appear. The pixel burst below still spawns in every case.
		int shardCount = hasItemParticleTexture(level, message.item) ? GreedDripParticle.scaleForParticleSetting(SHATTER_ITEM_PARTICLE_COUNT) : 0;

		for (int i = 0; i < shardCount; i++) {
			// Horizontal velocity falls in [-0.18, 0.18) and vertical velocity in [0, 0.18),
			// because nextDouble()*2-1 spans [-1, 1). Shards therefore spray outward and upward,
			// never downward.
			level.m_7106_(itemShards, x, y, z, (random.nextDouble() * 2.0D - 1.0D) * SHATTER_ITEM_PARTICLE_SPEED,
				random.nextDouble() * SHATTER_ITEM_PARTICLE_SPEED, (random.nextDouble() * 2.0D - 1.0D)
					* SHATTER_ITEM_PARTICLE_SPEED);
		}

		GreedDripParticle.spawnBurst(level, x, y, z, GreedDripParticle.scaleForParticleSetting(SHATTER_PIXEL_COUNT),
			SHATTER_PIXEL_SPEED);

		// The two sounds here always play at fixed pitches. The third depends on cost: TIME plays
		// at volume 0.6 and pitch 1.6, and any other cost at volume 0.7 and pitch 1.2.
		level.m_7785_(x, y, z, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 0.8F, false);
		level.m_7785_(x, y, z, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.4F, false);
		if (message.cost == GreedWager.Cost.TIME) {
			level.m_7785_(x, y, z, SoundEvents.f_11700_, SoundSource.BLOCKS, 0.6F, 1.6F, false);
		} else {
			level.m_7785_(x, y, z, SoundEvents.f_12376_, SoundSource.BLOCKS, 0.7F, 1.2F, false);
		}
	}
}
