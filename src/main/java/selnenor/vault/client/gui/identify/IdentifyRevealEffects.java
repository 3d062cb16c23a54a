package selnenor.vault.client.gui.identify;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.button.GlintSweep;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.helper.SlotRefusal;
import selnenor.vault.client.gui.helper.UiSound;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.identify.IdentifyReveal;
import selnenor.vault.gear.identify.IdentifyRevealPlace;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.AbilityCastOrigin;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the payoff when one or more gear pieces are identified: a flash over the item followed by a
 * glint sweep, a {@link GreedScreenEffects pixel burst} whose size grows with the item's rarity, and
 * a rarity-tiered {@link ModSounds identify sound}. Legendary looks add a second, yellow-to-white
 * burst and a chime of their own on top.
 *
 * <p>The slot <b>pop</b> scales the item itself: {@link #pushSlotPop} and {@link #popSlotPop} wrap
 * the item rendering and scale it around the slot center while the reveal pops. The flash and glint
 * are drawn over the slot by {@link #drawOverSlot} for container slots, and by {@link #render} for
 * hotbar and offhand slots on the HUD.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IdentifyRevealEffects implements IIngameOverlay {

	public static final IdentifyRevealEffects INSTANCE = new IdentifyRevealEffects();

	private static final long NOT_STARTED = Long.MIN_VALUE;
	private static final int NO_CONTAINER = -1;

	// each further look of one push starts this much later than the previous one
	private static final long CASCADE_STEP_MS = 60L;

	// how long a reveal may wait to be drawn for the first time before it is dropped
	private static final long WAIT_FOR_SLOT_MS = 8000L;
	// duration and extra size of the item's swell in its slot
	private static final long POP_MS = 260L;
	private static final float POP_GROWTH = 0.35f;
	// the flash square starts when the reveal starts and fades out from its peak
	private static final long FLASH_MS = 520L;
	private static final float FLASH_PEAK_ALPHA = 0.8f;

	// the glint sweep starts this long after the flash
	private static final long GLINT_DELAY_MS = 60L;
	// a reveal lasts as long as the longer of the flash and the glint
	private static final long REVEAL_MS = Math.max(FLASH_MS, GLINT_DELAY_MS + 480L);
	private static final int SLOT_SIZE = 16;
	private static final float SLOT_CENTER = SLOT_SIZE / 2f;

	private static final float OVER_ITEMS_Z = 300f;

	private static final int EPIC_PIXELS = 6;
	private static final int OMEGA_PIXELS = 10;
	private static final int LEGENDARY_PIXELS = 16;
	private static final float PIXEL_SPEED = 70f;
	private static final float LEGENDARY_PIXEL_SPEED = 95f;
	private static final long PIXEL_LIFE_MS = 560L;
	private static final float PIXEL_GRAVITY = 160f;

	// pixels carry the rarity colour itself plus a lighter shade of the same hue
	private static final float PIXEL_LIGHTER_SHARE = 0.55f;

	// yellow to white
	private static final int[] LEGENDARY_COLORS = {0xFCBA03, 0xFFF8E0, 0xFFFFFF};

	// the particle puff spawned in front of the player for reveals in hand
	private static final int PUFF_PIXELS = 10;
	private static final int LEGENDARY_PUFF_PIXELS = 18;
	private static final double PUFF_SPEED = 0.08;
	private static final double LEGENDARY_PUFF_SPEED = 0.11;
	// how far ahead of the hip the puff spawns
	private static final double PUFF_AHEAD_OF_HIP = 0.6;

	private static final int HOTBAR_SLOTS = Inventory.m_36059_();
	private static final int FIRST_HOTBAR_ITEM_X = -88;
	private static final int HOTBAR_SLOT_STEP = 20;
	private static final int HOTBAR_ITEM_Y_FROM_BOTTOM = 19;
	private static final int LEFT_OFFHAND_ITEM_X = -117;
	private static final int RIGHT_OFFHAND_ITEM_X = 101;

	private final List<Reveal> reveals = new ArrayList<>();
	// the two pixel planes -- container slots in screen space, the hotbar in HUD space
	private final GreedScreenEffects screenPixels = new GreedScreenEffects();
	private final GreedScreenEffects hudPixels = new GreedScreenEffects();
	// the container the screen burst was last spawned in; its pixels are only drawn over that one
	private int screenPixelsContainerId = NO_CONTAINER;

	private IdentifyRevealEffects() {
	}

	/**
	 * Queues a reveal for each look, each one starting a cascade step after the previous. Reveals in
	 * hand play their sound and particle puff right away.
	 */
	public void show(IdentifyRevealPlace place, int containerId, List<IdentifyReveal> looks) {
		long now = Util.m_137550_();
		for (int i = 0; i < looks.size(); i++) {
			// Each look is delayed by its index. The third look (i = 2) starts 120 ms after the
			// first one is first drawn.
			Reveal reveal = new Reveal(place, containerId, looks.get(i), now, i * CASCADE_STEP_MS);
			// Hand reveals announce right away. Marking the sound as played keeps announce from
			// repeating it, while the burst still spawns on the first draw.
			if (place == IdentifyRevealPlace.HAND) {
				playSound(reveal.look);
				puffAhead(reveal.look);
				reveal.soundPlayed = true;
			}
			reveals.add(reveal);
		}
	}

	/**
	 * Runs when the server refuses an identify: shakes the slot and plays the refusal sound.
	 */
	public static void refuse(int containerId, int slotIndex) {
		SlotRefusal.shake(containerId, slotIndex);
		UiSound.play(ModSounds.IDENTIFY_REFUSED, 1f, 1f);
	}

	/**
	 * Scales the slot's item around its center while a live reveal on that slot pops.
	 *
	 * @return whether a matrix was pushed, which is exactly the condition to pop
	 */
	public boolean pushSlotPop(int containerId, Slot slot) {
		long now = Util.m_137550_();
		Reveal reveal = liveRevealFor(containerId, slot, now);
		if (reveal == null) {
			return false;
		}
		// The pop uses only the first 260 ms of the 540 ms reveal. After that the item is drawn at
		// normal size.
		float boost = POP_GROWTH * Easing.BUMP.calc(GuiMotion.progress(now - reveal.startsAtMs, POP_MS));
		float scale = 1f + boost;
		// When the eased boost adds nothing, no matrix is pushed and false tells the caller not to
		// call popSlotPop.
		if (scale <= 1f) {
			return false;
		}
		PoseStack modelView = RenderSystem.m_157191_();
		modelView.m_85836_();
		modelView.m_85837_(slot.f_40220_ + SLOT_CENTER, slot.f_40221_ + SLOT_CENTER, 0);
		modelView.m_85841_(scale, scale, 1f);
		modelView.m_85837_(-(slot.f_40220_ + SLOT_CENTER), -(slot.f_40221_ + SLOT_CENTER), 0);
		// the item renderer reads the model-view matrix from the render system
		RenderSystem.m_157182_();
		return true;
	}

	/** Closes the modelview push opened by {@link #pushSlotPop} and applies the restored matrix. */
	public void popSlotPop() {
		// This must only follow a pushSlotPop that returned true, or it pops a matrix it did not
		// push.
		RenderSystem.m_157191_().m_85849_();
		RenderSystem.m_157182_();
	}

	/**
	 * Runs over every rendered slot: announces a live reveal on it once, then draws its flash and glint.
	 */
	public void drawOverSlot(PoseStack poseStack, int containerId, Slot slot) {
		long now = Util.m_137550_();
		Reveal reveal = liveRevealFor(containerId, slot, now);
		if (reveal == null) {
			return;
		}
		// The container is recorded only when this call spawned the burst, so redrawing the same
		// reveal does not move the burst to another container.
		if (announce(reveal, screenPixels, slot.f_40220_ + SLOT_CENTER, slot.f_40221_ + SLOT_CENTER)) {
			screenPixelsContainerId = containerId;
		}
		drawFlashAndGlint(poseStack, slot.f_40220_, slot.f_40221_, reveal, now);
	}

	// draws the reveals of hotbar and offhand slots; the HUD burst is only drawn while no screen is open
	@Override
	public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		// hidden along with the hotbar (F1) and for spectators
		if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_()) {
			return;
		}
		long now = Util.m_137550_();
		for (Reveal reveal : reveals) {
			if (!reveal.isShownInHotbar() || !reveal.isLive(now)) {
				continue;
			}
			int x = hotbarItemX(reveal.look.slotIndex(), width, player);
			// All hotbar and offhand items share one row, 19 pixels above the bottom edge.
			int y = height - HOTBAR_ITEM_Y_FROM_BOTTOM;

			// while a container screen is open, its slot draw announces the reveal in screen space
			if (!(minecraft.f_91080_ instanceof AbstractContainerScreen)) {
				announce(reveal, hudPixels, x + SLOT_CENTER, y + SLOT_CENTER);
			}
			drawFlashAndGlint(poseStack, x, y, reveal, now);
		}
		// The HUD pixels keep ticking while a screen is open, so a burst spawned then may have
		// aged away before it is seen.
		if (minecraft.f_91080_ == null) {
			hudPixels.drawPixels(poseStack, partialTick);
		}
	}

	@SubscribeEvent
	public static void onDrawContainerForeground(ContainerScreenEvent.DrawForeground event) {
		INSTANCE.drawScreenPixels(event.getPoseStack(), event.getContainerScreen().m_6262_().f_38840_);
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase == TickEvent.Phase.END) {
			INSTANCE.tick();
		}
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		// Reveals and the container binding belong to the session, so leaving the world clears
		// them.
		INSTANCE.reveals.clear();
		INSTANCE.screenPixelsContainerId = NO_CONTAINER;
	}

	private void tick() {
		screenPixels.tick();
		hudPixels.tick();
		if (reveals.isEmpty()) {
			return;
		}
		long now = Util.m_137550_();
		// This drops both finished reveals and those never drawn within the wait limit.
		reveals.removeIf(reveal -> reveal.isOver(now));
	}

	/**
	 * Draws the screen-space burst above the items, but only over the container it was spawned in.
	 */
	private void drawScreenPixels(PoseStack poseStack, int containerId) {
		// Screen pixels are kept in screen space of the container they burst in. Any other
		// container skips them rather than showing them at the wrong place.
		if (containerId != screenPixelsContainerId) {
			return;
		}
		// Pixels are drawn above the items at z 300 with no depth test, and depth testing is
		// restored afterwards.
		RenderSystem.m_69465_();
		poseStack.m_85836_();
		poseStack.m_85837_(0, 0, 300);
		screenPixels.drawPixels(poseStack, Minecraft.m_91087_().m_91296_());
		poseStack.m_85849_();
		RenderSystem.m_69482_();
	}

	@Nullable
	private Reveal liveRevealFor(int containerId, Slot slot, long now) {
		if (reveals.isEmpty()) {
			return null;
		}
		for (Reveal reveal : reveals) {
			if (reveal.matches(containerId, slot)) {
				// Only the first queued reveal for a slot decides. A later reveal on the same slot
				// stays hidden until tick removes the earlier one.
				return reveal.isLive(now) ? reveal : null;
			}
		}
		return null;
	}

	/**
	 * Plays the sound and spawns the burst, each exactly once per reveal.
	 *
	 * @return whether the burst was spawned by this call
	 */
	private boolean announce(Reveal reveal, GreedScreenEffects pixels, float centerX, float centerY) {
		if (!reveal.soundPlayed) {
			playSound(reveal.look);
			reveal.soundPlayed = true;
		}
		if (reveal.burstSpawned) {
			return false;
		}
		reveal.burstSpawned = true;
		int pixelCount = pixelsFor(reveal.look.rarity());
		if (pixelCount > 0) {
			pixels.burst(centerX, centerY, pixelCount, rarityColors(reveal.look.rgb()),
					PIXEL_SPEED, PIXEL_LIFE_MS, PIXEL_GRAVITY, true);
		}
		if (reveal.look.legendary()) {
			// a second, faster layer in the legendary colours on top of the rarity burst
			pixels.burst(centerX, centerY, LEGENDARY_PIXELS, LEGENDARY_COLORS,
					LEGENDARY_PIXEL_SPEED, PIXEL_LIFE_MS, PIXEL_GRAVITY, false);
		}
		return true;
	}

	/**
	 * Draws the fading flash square in the look's colour and the glint sweep over a slot, above the
	 * items and without depth test. The glint is skipped when GUI motion is off.
	 */
	private static void drawFlashAndGlint(PoseStack poseStack, float x, float y, Reveal reveal, long now) {
		// Progress is clamped to 0..1. Halfway through the flash (260 ms) it is 0.5 and the alpha
		// follows the eased fade from 0.8.
		float flashProgress = Mth.m_14036_((now - reveal.startsAtMs) / (float) FLASH_MS, 0f, 1f);
		float flashAlpha = FLASH_PEAK_ALPHA * (1f - Easing.EASE_OUT_QUAD.calc(flashProgress));
		float glintProgress = GuiMotion.isOff() ? -1f : GlintSweep.progress(reveal.startsAtMs + GLINT_DELAY_MS);
		// With the flash faded and no glint running, nothing is drawn and no render state is
		// touched.
		if (flashAlpha <= 0f && glintProgress < 0f) {
			return;
		}
		RenderSystem.m_69465_();
		poseStack.m_85836_();
		poseStack.m_85837_(0, 0, OVER_ITEMS_Z);
		if (flashAlpha > 0f) {
			Matrix4f pose = poseStack.m_85850_().m_85861_();
			int argb = ColorUtil.withAlpha(reveal.look.rgb(), flashAlpha);
			RenderSystem.m_69478_();
			RenderSystem.m_69453_();
			RenderSystem.m_157427_(GameRenderer::m_172811_);
			ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_,
					buffer -> ScreenDrawHelper.coloredQuad(buffer, pose, x, y, 0f,
							SLOT_SIZE, SLOT_SIZE, argb));
		}
		GlintSweep.draw(poseStack, x, y, 0f, SLOT_SIZE, SLOT_SIZE, glintProgress, 1f, null);
		poseStack.m_85849_();
		RenderSystem.m_69482_();
	}

	/**
	 * The HUD x of the item in a hotbar slot, or of the offhand slot (inventory slot 40).
	 */
	private static int hotbarItemX(int inventorySlot, int screenWidth, LocalPlayer player) {
		int center = screenWidth / 2;
		if (inventorySlot == 40) {
			// the offhand slot is drawn on the side of the off arm
			return center + (player.m_5737_().m_20828_() == HumanoidArm.LEFT ? LEFT_OFFHAND_ITEM_X : RIGHT_OFFHAND_ITEM_X);
		}
		// Hotbar slots are spaced 20 apart from the first item. Slot 3 on a 320-wide screen sits
		// at 160 - 88 + 60 = 132.
		return center + FIRST_HOTBAR_ITEM_X + inventorySlot * HOTBAR_SLOT_STEP;
	}

	private static void playSound(IdentifyReveal look) {
		UiSound.play(soundFor(look.rarity()), 1f, 1f);
		// legendary looks add their own chime on top of the tier sound
		if (look.legendary()) {
			UiSound.play(ModSounds.IDENTIFY_LEGENDARY, 1f, 1f);
		}
	}

	/**
	 * Spawns the particle puff ahead of the player's hip in the look's colours. Does nothing if the
	 * local player is not in a world.
	 */
	private static void puffAhead(IdentifyReveal look) {
		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		ClientLevel level = minecraft.f_91073_;
		if (player == null || level == null) {
			return;
		}
		// horizontal facing only, so looking down does not put the puff at the feet
		Vec3 offset = player.m_20154_().m_82542_(1, 0, 1);
		// With no horizontal facing, such as looking straight up or down, the vector has zero
		// length and cannot be normalized. The puff then spawns at the hip itself.
		Vec3 ahead = offset.m_82556_() > 0 ? offset.m_82541_().m_82490_(PUFF_AHEAD_OF_HIP) : Vec3.f_82478_;
		Vec3 at = AbilityCastOrigin.hip(player).m_82549_(ahead);
		GreedDripParticle.spawnBurst(level, at.f_82479_, at.f_82480_, at.f_82481_,
				GreedDripParticle.scaleForParticleSetting(PUFF_PIXELS), PUFF_SPEED, rarityColors(look.rgb()));
		if (look.legendary()) {
			GreedDripParticle.spawnBurst(level, at.f_82479_, at.f_82480_, at.f_82481_,
					GreedDripParticle.scaleForParticleSetting(LEGENDARY_PUFF_PIXELS), LEGENDARY_PUFF_SPEED, LEGENDARY_COLORS);
		}
	}

	private static int[] rarityColors(int rgb) {
		// This gives two colours per pixel burst: the rarity colour and the same hue lifted toward
		// white by 55%.
		return new int[]{rgb, ColorUtil.liftTowardWhite(rgb, PIXEL_LIGHTER_SHARE)};
	}

	/**
	 * Burst size per rarity; Scrappy, Common and Rare get no burst.
	 */
	private static int pixelsFor(VaultGearRarity rarity) {
		// Legendary is not a rarity here: the legendary layer is added separately by
		// look.legendary(). Every enum constant must be listed, or the default case throws.
		switch (rarity) {
			case SCRAPPY:
			case COMMON:
			case RARE:
				return 0;
			case EPIC:
				return EPIC_PIXELS;
			case OMEGA:
			case UNIQUE:
			case SPECIAL:
			case CHAOTIC:
				return OMEGA_PIXELS;
			default:
				throw new IncompatibleClassChangeError();
		}
	}

	// Omega and everything above it share the Omega sound
	private static SoundEvent soundFor(VaultGearRarity rarity) {
		switch (rarity) {
			case SCRAPPY:
				return ModSounds.IDENTIFY_SCRAPPY;
			case COMMON:
				return ModSounds.IDENTIFY_COMMON;
			case RARE:
				return ModSounds.IDENTIFY_RARE;
			case EPIC:
				return ModSounds.IDENTIFY_EPIC;
			case OMEGA:
			case UNIQUE:
			case SPECIAL:
			case CHAOTIC:
				return ModSounds.IDENTIFY_OMEGA;
			default:
				throw new IncompatibleClassChangeError();
		}
	}

	private static final class Reveal {
		private final IdentifyRevealPlace place;
		private final int containerId;
		private final IdentifyReveal look;
		private final long receivedAtMs;
		private final long cascadeDelayMs;
		private long startsAtMs = NOT_STARTED;
		private boolean soundPlayed;
		private boolean burstSpawned;

		private Reveal(IdentifyRevealPlace place, int containerId, IdentifyReveal look,
					   long receivedAtMs, long cascadeDelayMs) {
			this.place = place;
			this.containerId = containerId;
			this.look = look;
			this.receivedAtMs = receivedAtMs;
			this.cascadeDelayMs = cascadeDelayMs;
		}

		private boolean matches(int containerId, Slot slot) {
			if (place == IdentifyRevealPlace.MENU_SLOT) {
				// menu slots: same container and same menu slot index
				return this.containerId == containerId && look.slotIndex() == slot.f_40219_;
			}
			// otherwise: the player inventory slot with the look's inventory index
			return slot.f_40218_ instanceof Inventory && slot.m_150661_() == look.slotIndex();
		}

		private boolean isShownInHotbar() {
			int slotIndex = look.slotIndex();
			// The hotbar indices and the offhand index 40 are shown on the HUD. Other inventory
			// slots only get effects inside a container screen.
			return place != IdentifyRevealPlace.MENU_SLOT
					&& (slotIndex < HOTBAR_SLOTS || slotIndex == 40);
		}

		// the reveal starts the first time it is checked, after its cascade delay
		private boolean isLive(long now) {
			// The start time is fixed lazily on the first check, so the cascade delay counts from
			// the first draw rather than from receipt. A reveal whose slot is never on screen
			// therefore never starts.
			if (startsAtMs == NOT_STARTED) {
				startsAtMs = now + cascadeDelayMs;
			}
			// The live window is inclusive at both ends. A reveal starting at 1000 is drawn from
			// 1000 through 1540, since REVEAL_MS is 540.
			return now >= startsAtMs && now - startsAtMs <= REVEAL_MS;
		}

		private boolean isOver(long now) {
			if (startsAtMs == NOT_STARTED) {
				// never drawn: dropped once it has waited too long
				return now - receivedAtMs > WAIT_FOR_SLOT_MS;
			}
			return now - startsAtMs > REVEAL_MS;
		}
	}
}
