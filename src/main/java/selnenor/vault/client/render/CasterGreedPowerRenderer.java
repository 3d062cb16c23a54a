/*
 * Keeps greed-power visuals alive on the client at the end of each tick, for every player in the
 * level. Players who are too far from the camera, invisible, spectating or without a power look
 * have their floor-cloud layer dropped and their burst record cleared. Visible ones keep their
 * floor layer, and get one ember ring on the floor when their flashpoint ignites. The shared map
 * remembers which ignite end time was already shown for each entity id.
 */
package selnenor.vault.client.render;

import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.client.particles.EffectCloudFloorLayerParticle;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.GreedDripParticle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public final class CasterGreedPowerRenderer {

	/**
	 * Squared, to match the squared distance used in isVisible, so no square root is needed; the
	 * limit is 32 blocks.
	 */
	private static final double MAX_DISTANCE_SQR = 32.0 * 32.0;

	private static final int IGNITE_PIXELS = 36;
	private static final double IGNITE_RADIUS = 1.8;
	private static final int[] EMBER_COLORS = {0xFFD27A, 0xFF7A2E, 0xFF9A3C, 0xFFF1C2};

	/**
	 * Maps an entity id to the ignite end time whose burst was already spawned, so the burst fires
	 * once per ignite and not on every tick.
	 */
	private static final Map<Integer, Long> SHOWN_IGNITES_BY_ENTITY_ID = new HashMap<>();

	private CasterGreedPowerRenderer() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase runs, so the work happens once per tick and not twice.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		final Minecraft mc = Minecraft.m_91087_();
		final ClientLevel level = mc.f_91073_;
		final Player self = mc.f_91074_;
		if (level == null || self == null || mc.m_91104_()) {
			return;
		}

		for (Player player : level.m_6907_()) {
			ClientCasterGreedPowers.Look look = isVisible(mc, player) ? ClientCasterGreedPowers.lookOf(player).orElse(null) : null;
			if (look == null) {
				EffectCloudFloorLayerParticle.dropCasterPowers(player);
				// Clearing the record lets a player who comes back into view still mid-ignite get
				// the burst again.
				SHOWN_IGNITES_BY_ENTITY_ID.remove(player.m_142049_());
				continue;
			}
			EffectCloudFloorLayerParticle.keepForCasterPowers(level, player);
			showIgniteBurstOnce(level, player, look);
		}
	}

	private static boolean isVisible(Minecraft mc, Player player) {
		// Distance is measured from the camera position, not from the local player.
		return !player.m_5833_() && !player.m_20145_()
				&& player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) <= MAX_DISTANCE_SQR;
	}

	private static void showIgniteBurstOnce(ClientLevel level, Player player, ClientCasterGreedPowers.Look look) {
		if (!look.isFlashpointIgnited(level.m_46467_())) {
			return;
		}
		// The put returns the previous end time. If it matches the current one, this ignite was
		// already shown.
		Long shownUntil = SHOWN_IGNITES_BY_ENTITY_ID.put(player.m_142049_(), look.flashpointIgnitedUntilGameTime());
		if (shownUntil != null && shownUntil == look.flashpointIgnitedUntilGameTime()) {
			return;
		}
		double floorY = FloorPlacement.floorBelow(level, player.m_20182_());
		// NaN means no floor was found. The end time is already recorded, so this ignite is not
		// retried.
		if (Double.isNaN(floorY)) {
			return;
		}
		GreedDripParticle.spawnGatheringRing(level, player.m_20185_(), floorY, player.m_20189_(),
				GreedDripParticle.scaleForParticleSetting(IGNITE_PIXELS), IGNITE_RADIUS, EMBER_COLORS);
	}

}
