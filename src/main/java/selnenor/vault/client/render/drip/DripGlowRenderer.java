package selnenor.vault.client.render.drip;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.client.particles.WhitePixelSprite;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.client.util.color.ShaderPackLook;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.integration.IntegrationOculus;
import selnenor.vault.mixin.AccessorRenderBuffers;

import java.util.List;
import java.util.Optional;
import java.util.SortedMap;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Paints the drip glow over held items and worn armour: a per-cell tint and
 * flame, an outline and an inner light.
 */
@OnlyIn(Dist.CLIENT)
public final class DripGlowRenderer {

	/**
	 * Number of distinct phase offsets a stack can be given.
	 */
	private static final int PHASE_OFFSET_STEPS = 1 << 16;

	/**
	 * Wall-clock time wraps here, keeping the seconds value small enough not to
	 * lose float precision.
	 */
	private static final long TIME_WRAP_MS = 3_600_000L;
	private static final float MILLIS_PER_SECOND = 1000f;

	/**
	 * Below this a coloured quad is not painted at all.
	 */
	private static final float MIN_PAINTED_ALPHA = 0.004f;

	/**
	 * Fraction of a level's strength kept when shaders are on.
	 */
	private static final float SHADER_STRENGTH = 0.7f;

	private static final float SHADER_BRIGHTNESS = 0.55f;
	private static final float SHADER_SATURATION = 1.4f;

	private static final float SHADER_OPACITY = 1f;

	/**
	 * The first-person view: a gentler tint, at most one ring and no flame.
	 */
	private static final float FIRST_PERSON_GLOW = 0.6f;
	private static final float FIRST_PERSON_OUTLINE = 0.4f;
	private static final int FIRST_PERSON_MAX_RINGS = 1;
	private static final float FIRST_PERSON_PULSE_DEPTH = 1f;
	private static final boolean FIRST_PERSON_OUTLINE_BREATHES = false;
	private static final float FIRST_PERSON_FLAME = 0f;

	// ----------------------------------------------------------------------
	// Worn armour.
	// ----------------------------------------------------------------------

	private static final float ARMOUR_GLOW = 1f;
	private static final float ARMOUR_OUTLINE = 0.35f;

	/**
	 * Brightness a surge adds to every cell.
	 */
	private static final float SURGE_FLARE = 0.35f;

	/**
	 * How far a surge's flare lifts the cell colour toward white.
	 */
	private static final float SURGE_WHITE_LIFT = 0.6f;

	/** The extra ring strength a surge asks the outline for. */
	private static final float SURGE_OUTLINE_PEAK = 1.5f;

	/**
	 * How much a surge raises the inner light.
	 */
	private static final float SURGE_INNER_LIGHT = 0.5f;

	private static final float HASH_SCALE = 43758.547f;
	// Scales for the hash that jitters each cell's flame position per flicker
	// step.
	private static final float FLICKER_SEED_SCALE = 71.3f;
	private static final float FLICKER_STEP_SCALE = 13.1f;
	// The tip's own little sparks: a separate seed, so they twinkle out of step
	// with the rest of the flame.
	private static final float TIP_FLECK_SEED_SCALE = 37.7f;
	private static final float TIP_FLECK_SLOT_SCALE = 11.9f;
	/**
	 * Staggers the fleck slots per cell, so the flecks do not all land at once.
	 */
	private static final float TIP_FLECK_SLOT_SPREAD = 5f;

	/**
	 * Stops a near-zero {@code trail} from becoming a near-zero divisor.
	 */
	private static final float SHORTEST_TRAIL = 0.001f;

	/**
	 * The view a surface is rendered for. Everything that differs between first
	 * person, the world and worn armour lives here.
	 */
	private record View(
		boolean inFirstPerson,
		float glow, float outline,
		int maxRings,
		float pulseDepth,
		boolean outlineBreathes,
		float flame
	) {
		static final View WORLD = new View(false, 1f, 1f, 2, 1f, true, 1f);
		static final View ARMOUR = new View(false, ARMOUR_GLOW, ARMOUR_OUTLINE, 2, 1f, true, 1f);

		static View firstPerson() {
			return new View(true, FIRST_PERSON_GLOW, FIRST_PERSON_OUTLINE, FIRST_PERSON_MAX_RINGS, 1f, false, 0f);
		}

		/**
		 * First-person views take their layers from the player's first-person
		 * options; every other view draws all layers.
		 */
		Layers layers() {
			return inFirstPerson ? Layers.firstPerson() : Layers.all();
		}
	}

	/**
	 * The player's choices about <i>what</i> is drawn, read once per frame.
	 */
	private record Layers(boolean tint, boolean outline, boolean flare, boolean innerLight) {

		static Layers all() {
			// The inner light follows its option in every view.
			return new Layers(true, true, true, ModOptions.DRIP_INNER_LIGHT.getValue());
		}

		/**
		 * Evaluated per frame rather than cached, so a changed option takes
		 * effect immediately.
		 */
		static Layers firstPerson() {
			return new Layers(
				ModOptions.DRIP_FIRST_PERSON_TINT.getValue(),
				ModOptions.DRIP_FIRST_PERSON_OUTLINE.getValue(),
				ModOptions.DRIP_FIRST_PERSON_SPARK_FLARE.getValue(),
				ModOptions.DRIP_INNER_LIGHT.getValue());
		}
	}

	/**
	 * Everything that is true for one drip this frame, gathered once so the
	 * layers see the same numbers.
	 */
	private record Frame(
		View view,
		Layers layers,
		boolean shaders,
		float strength,
		float pulse, float surge, float dim,
		int shownRgb,
		long now,
		/**
		 * Where along the blade the flame may start.
		 */
		float startAlong,
		/**
		 * {@code null} when flames are off for this view.
		 */
		@Nullable
		DripFlame.Moment flame
	) {

		static Frame of(View view, DripLook look, long now, float phaseOffset, DripSurges.Moment surge, float startAlong) {
			Layers layers = view.layers();
			boolean shaders = ShaderPackLook.isActive();
			float strength = shaders ? SHADER_STRENGTH : 1f;
			int rgb = look.rgbAt(now);
			// Null whenever the view paints no flame, as in first person; every flame step checks
			// for this.
			DripFlame.Moment flame =
				view.flame() > 0f
					? look.flame().momentAt(now, phaseOffset, surge.sparkedAt(), startAlong)
					: null;
			return new Frame(
				view, layers, shaders, strength,
				look.pulseAt(now, phaseOffset, view.pulseDepth()),
				layers.flare() ? surge.surge() : 0f,
				surge.dim(),
				shaders ? shaded(rgb) : rgb,
				now, startAlong, flame);
		}

		int shape(int rgb) {
			return shaders ? shaded(rgb) : rgb;
		}

		/**
		 * The flame's brightness this frame: its strength, gated by whether this
		 * view paints flames at all. Zero means "paint nothing" and lets callers
		 * skip the per-cell arithmetic entirely.
		 */
		float flameAlpha(DripLook look) {
			return flame == null ? 0f : look.flame().strength() * flame.boost() * view.flame();
		}

		/**
		 * Extra outline strength the flame's burst asks for at this moment, scaled
		 * with the flame so that turning flames down turns the flash down too.
		 */
		float outlineFlash() {
			return flame == null ? 0f : 1.5f * flame.burst() * flame.boost() * view.flame();
		}

		float innerLightAlpha(DripLook look) {
			if (!layers.innerLight()) return 0f;

			// Clamped before the view's glow is applied. Worked example: innerLight 0.4, pulse 1,
			// strength 0.7 and surge 1 (×1.5) give 0.42, which is then multiplied by glow.
			return Mth.m_14036_(look.innerLight() * this.pulse * this.strength * (1f + this.surge * SURGE_INNER_LIGHT) * (1f - this.dim), 0f, 1f) * this.view.glow();
		}

		private static int shaded(int rgb) {
			return ShaderPackLook.shadeRgb(rgb, SHADER_BRIGHTNESS, SHADER_SATURATION);
		}
	}

	/**
	 * Writes glow quads into the given buffer source, reusing the open consumer
	 * while the render type stays the same.
	 */
	private static final class GlowPainter {

		private final MultiBufferSource buffer;
		private final float whitePixelU;
		private final float whitePixelV;

		@Nullable
		private PoseStack.Pose pose;
		@Nullable
		private RenderType texturedType;
		@Nullable
		private RenderType openType;
		@Nullable
		private VertexConsumer openConsumer;

		private GlowPainter(MultiBufferSource buffer, float whitePixelU, float whitePixelV) {
			this.buffer = buffer;
			this.whitePixelU = whitePixelU;
			this.whitePixelV = whitePixelV;
		}

		/**
		 * The surface-specific parts: the transform it is laid in, and the render
		 * type textured quads are drawn with.
		 */
		void use(PoseStack.Pose pose, RenderType texturedType) {
			// The open consumer survives this call, so a new pose or type does not by itself
			// request a new one.
			this.pose = pose;
			this.texturedType = texturedType;
		}

		/**
		 * Paints every quad of {@code quads} with one colour and alpha.
		 */
		void paintAll(GlowQuads quads, int rgba, float alpha) {
			for (int quad = 0; quad < quads.count(); quad++) {
				paint(quads, quad, rgba, alpha);
			}
		}

		/**
		 * Asks the buffer source for a new consumer only when the render type
		 * changes.
		 */
		private VertexConsumer consumerFor(RenderType wanted) {
			// A consumer is requested on the first call and on every change of type. Consecutive
			// quads of one type therefore share a consumer.
			if (wanted != openType || openConsumer == null) {
				openType = wanted;
				openConsumer = buffer.m_6299_(wanted);
			}
			return openConsumer;
		}

		void paint(GlowQuads quads, int quad, int rgba, float alpha) {
			RenderType wanted = quads.textured ? texturedType : ModRenderTypes.DRIP_GLOW_PIXELS;
			VertexConsumer consumer = consumerFor(wanted);

			// Each quad holds 4 corners of 3 position floats and 2 uv floats, plus one normal of 3
			// floats. Worked example: quad 2 starts at position 24, uv 16 and normal 6.
			int positionAt = quad * 4 * 3;
			int uvAt = quad * 4 * 2;
			int normalAt = quad * 3;
			for (int corner = 0; corner < 4; corner++) {
				// Untextured quads sample the white pixel, so their colour comes only from the
				// vertex colour.
				float u = quads.textured ? quads.uvs[uvAt + corner * 2] : this.whitePixelU;
				float v = quads.textured ? quads.uvs[uvAt + corner * 2 + 1] : this.whitePixelV;
				putVertex(
					consumer, this.pose,
					quads.positions[positionAt + corner * 3], quads.positions[positionAt + corner * 3 + 1], quads.positions[positionAt + corner * 3 + 2],
					u, v, rgba, alpha, quads.normals[normalAt], quads.normals[normalAt + 1], quads.normals[normalAt + 2]
				);
			}
		}
	}

	@Nullable
	private static LivingEntity currentHolder;
	private static boolean drawsAfterItemsRegistered;

	private DripGlowRenderer() {}

	/**
	 * Tells the renderer which entity holds the items rendered next.
	 *
	 * <p>{@code null} when items are rendered with no entity behind them; such
	 * items emit no drips.
	 */
	public static void beginHolder(@Nullable LivingEntity holder) {
		// Static state; each call should be paired with endHolder, or later items would emit drips
		// for this entity.
		currentHolder = holder;
	}

	public static void endHolder() {
		currentHolder = null;
	}

	/**
	 * Paints the glow over a rendered item, except in the GUI and during the
	 * shadow pass.
	 */
	public static void renderAfterItem(
		ItemStack stack,
		ItemTransforms.TransformType transformType,
		boolean leftHand,
		PoseStack poseStack,
		MultiBufferSource buffer,
		BakedModel model
	) {
		if (transformType == ItemTransforms.TransformType.GUI) return;

		int drip = DripLevel.get(stack);
		Optional<DripLook> look = DripLadder.lookFor(drip);
		if (look.isEmpty()) return;
		if (IntegrationOculus.isRenderingShadowPass()) return;

		Optional<DripModelShape> shape = DripModelShape.of(model, stack);
		if (shape.isEmpty()) return;

		registerDrawingAfterItemsOnce();

		PoseStack.Pose pose = poseStack.m_85850_();
		long now = Util.m_137550_();
		float phase = phaseOffsetOf(stack);
		View view = transformType.m_111841_() ? View.firstPerson() : View.WORLD;
		// On items the flame may not start before 0.3 along the blade; armour uses 0.
		Frame frame = Frame.of(view, look.get(), now, phase, DripSurges.momentFor(stack, drip, now), 0.3f);

		GlowPainter painter = painterFor(buffer);
		if (painter != null) {
			paint(painter, pose, shape.get(), look.get(), frame);
		}

		// Only an item held by an entity, seen in third person, emits drips.
		if (
			currentHolder != null
				&& isThirdPersonHand(transformType)
		) {
			DripBladeDrips.recordEmitter(
				currentHolder,
				DripBladeDrips.handEmitter(leftHand),
				pose.m_85861_(), shape.get(), look.get(), frame.flame(), true, 1f);
		}
	}

	/**
	 * Paints the glow over each visible part of a worn armour piece, then its
	 * inner light.
	 */
	public static void renderAfterArmourPiece(
		LivingEntity wearer,
		EquipmentSlot slot,
		HumanoidModel<?> posedModel,
		PoseStack poseStack,
		MultiBufferSource buffer
	) {
		ItemStack stack = wearer.m_6844_(slot);

		int drip = DripLevel.get(stack);
		Optional<DripLook> look = DripLadder.lookFor(drip);
		if (look.isEmpty() || posedModel.f_102610_ || IntegrationOculus.isRenderingShadowPass()) return;

		Optional<DripArmourShape> shape = DripArmourShape.of(wearer, stack, slot);
		if (shape.isEmpty()) return;

		registerDrawingAfterItemsOnce();

		long now = Util.m_137550_();
		Frame frame = Frame.of(View.ARMOUR, look.get(), now, phaseOffsetOf(stack), DripSurges.momentFor(stack, drip, now), 0f);

		List<DripArmourShape.Part> parts = shape.get().parts();
		GlowPainter painter = painterFor(buffer);
		for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
			DripArmourShape.Part part = parts.get(partIndex);

			// A hidden part contributes no glow.
			ModelPart posedPart = part.posedPart().apply(posedModel);
			if (!posedPart.f_104207_) continue;

			// Push and pop, so one part's transform does not leak into the next.
			poseStack.m_85836_();
			posedPart.m_104299_(poseStack);
			if (painter != null) paint(painter, poseStack.m_85850_(), part.shape(), look.get(), frame);
			// Recorded even when there is no painter.
			DripBladeDrips.recordEmitter(
				wearer,
				DripBladeDrips.armourEmitter(slot, partIndex),
				poseStack.m_85850_().m_85861_(), part.shape(), look.get(), frame.flame(), false, part.sparkShare());
			poseStack.m_85849_();
		}

		// The inner light, over the whole piece.
		float residual = frame.innerLightAlpha(look.get());
		if (residual > 0f) {
			shape.get().paintInnerLight(posedModel, poseStack, buffer, frame.shownRgb(), residual);
		}
	}

	/**
	 * Paints one surface: its cells, its outline when that layer is on, and its
	 * inner light over the model's own quads.
	 */
	private static void paint(GlowPainter painter, PoseStack.Pose pose, DripModelShape shape, DripLook look, Frame frame) {
		painter.use(pose, shape.texturedRingType);

		paintCells(painter, shape, look, frame);

		if (frame.layers().outline()) {
			drawOutline(painter, shape, look, frame);
		}

		float residual = frame.innerLightAlpha(look);
		// The inner light reuses the model's own quads and is skipped when there are none.
		if (residual <= 0f || shape.quads.isEmpty()) return;
		VertexConsumer consumer = painter.consumerFor(ModRenderTypes.DRIP_GLOW);
		for (BakedQuad quad : shape.quads) {
			putModelQuad(consumer, pose, quad, frame.shownRgb(), residual);
		}
	}

	/**
	 * The colour a cell shows: the drip's one colour, or — for a prismatic one —
	 * the colour at that point along the blade and at this moment.
	 */
	private static int colourAt(DripLook look, float along, float seconds, float cycleSeconds) {
		if (look.prismatic() <= 0f) return look.glowRgb();

		// The colour bands move along the blade over time, running through one full cycle every
		// cycleSeconds. Worked example: along 0.5, 2 bands, 3 s into a 6 s cycle gives 1 - 0.5 =
		// 0.5.
		return look.prismaticRgb((along * look.prismaticBands()) - (seconds / cycleSeconds));
	}

	/**
	 * The tint layer: sheen, flame and surge flare, each cell painted on its own
	 * with the weighted sum of its contributions.
	 */
	private static void paintCells(GlowPainter painter, DripModelShape shape, DripLook look, Frame frame) {
		GlowQuads cells = shape.surfaceCells;
		int cellCount = cells.count();
		if (cellCount == 0) return;

		// Worked example: at 3,725,000 ms the wrap leaves 125,000 ms, which is 125 s.
		float nowSeconds = (float) (frame.now() % TIME_WRAP_MS) / MILLIS_PER_SECOND;
		float prismaticCycleSeconds = look.prismaticCycleMs() / MILLIS_PER_SECOND;

		float sheen = frame.layers().tint() ? look.sheen() * frame.pulse() : 0f;
		float flare = frame.surge() * SURGE_FLARE;
		DripFlame.Moment flame = frame.flame();
		float flameAlpha = frame.flameAlpha(look);
		float flameHead = flame == null ? 0f : flame.head();

		// The tip flash follows the burst at 0.8 of the flame's alpha.
		float tipFlash = flameAlpha > 0f ? flame.burst() * 0.8f * flameAlpha : 0f;
		float tipFleck =
			flameAlpha > 0f
				? Math.min(1f, look.flame().tipFlecks() * flame.burst() * flame.boost() / Math.max(1, shape.tipCellCount))
				: 0f;

		float trail = Math.max(SHORTEST_TRAIL, look.flame().trail());
		// Twenty flicker steps per second, so the flame jitter changes every 50 ms and holds in
		// between.
		float flickerStep = (float) Math.floor(nowSeconds * 20f);
		// One fleck slot per 160 ms.
		float tipFleckStep = nowSeconds * MILLIS_PER_SECOND / 160f;

		// Applied to every cell and to the sheen; a full dim of 1 hides both.
		float opacity = frame.strength() * frame.view().glow() * (1f - frame.dim());

		/*
		 * When masked faces exist they carry the sheen instead of the cells; the
		 * flame and the flare still go on the cells.
		 */
		boolean stripesOwnSheen = shape.maskedFaces.count() > 0;
		if (stripesOwnSheen) {
			float sheenAlpha = Math.min(1f, sheen) * opacity;
			if (sheenAlpha >= MIN_PAINTED_ALPHA) {
				/*
				 * A prismatic sheen is painted strip by strip, so its colour can
				 * vary along the blade.
				 */
				if (look.prismatic() > 0f) {
					GlowQuads sheenStrips = shape.sheenStrips;
					for (int strip = 0; strip < sheenStrips.count(); strip++) {
						int stripRgb = colourAt(look, sheenStrips.alongBlade[strip], nowSeconds, prismaticCycleSeconds);
						painter.paint(sheenStrips, strip, frame.shape(stripRgb), sheenAlpha);
					}
				} else {
					painter.paintAll(shape.maskedFaces, frame.shape(look.glowRgb()), sheenAlpha);
				}
			}
			// With the sheen already painted by the faces, cells would carry nothing more unless
			// flame or flare is on.
			if (flameAlpha <= 0f && flare <= 0f) return;
		}
		// Zero when the faces own the sheen, so it is not painted twice.
		float cellSheen = stripesOwnSheen ? 0f : sheen;

		// Alpha-weighted colour sum of the current cell's contributions.
		float[] contribution = new float[3];

		for (int cell = 0; cell < cellCount; cell++) {
			float along = cells.alongBlade[cell];
			float seed = shape.cellSeeds[cell];
			int rgb = colourAt(look, along, nowSeconds, prismaticCycleSeconds);

			// The array is shared by all cells, so it must be cleared before each one.
			contribution[0] = 0f;
			contribution[1] = 0f;
			contribution[2] = 0f;

			float total = add(contribution, rgb, cellSheen);

			if (flameAlpha > 0f) {
				// Jitter each cell's position so the flame front is ragged.
				float sampled = along + (hash(seed * FLICKER_SEED_SCALE + flickerStep * FLICKER_STEP_SCALE) - 0.5f) * 0.08f;
				float behind = flameHead - sampled;
				if (sampled >= frame.startAlong() && behind >= 0f) {
					// A bright core right behind the head, then a trail fading out.
					boolean core = behind < 0.05f;
					// Worked example: with trail 0.5 and behind 0.3, falloff is 1 - 0.25 / 0.5 =
					// 0.5. Squared below, that gives 0.25 of flameAlpha.
					float falloff = core ? 1f : Math.max(0f, 1f - (behind - 0.05f) / trail);
					float toWhite = core ? 0.6f : 0.15f;
					total += add(contribution, ColorUtil.liftTowardWhite(rgb, toWhite), falloff * falloff * flameAlpha);
				}

				// The tip flashes on the burst and throws occasional flecks.
				float tipWeight = shape.cellTipWeights[cell];
				if (tipFlash > 0f && tipWeight > 0f) {
					total += add(contribution, ColorUtil.liftTowardWhite(rgb, 0.6f), tipWeight * tipFlash);

					float fleckSlot = tipFleckStep + seed * TIP_FLECK_SLOT_SPREAD;
					float slot = (float) Math.floor(fleckSlot);
					if (hash(seed * TIP_FLECK_SEED_SCALE + slot * TIP_FLECK_SLOT_SCALE) < tipFleck) {
						// Zero at both edges of a slot and 1 at its middle, so each fleck fades in
						// and out rather than popping.
						float ember = (float) Math.sin((fleckSlot - slot) * Math.PI);
						total += add(contribution, ColorUtil.liftTowardWhite(rgb, 0.6f), ember * ember);
					}
				}
			}

			if (flare > 0f) {
				total += add(contribution, ColorUtil.liftTowardWhite(rgb, SURGE_WHITE_LIFT), flare);
			}

			float alpha = Math.min(1f, total) * opacity;
			// A cell with no contribution has a total of 0, so its alpha is 0 and it stops here.
			// Past this line total is positive, and the division below is safe.
			if (alpha < MIN_PAINTED_ALPHA) continue;

			// The weighted average colour of the contributions. Worked example: red sheen at 0.5
			// and white flare at 0.5 give (1, 0.5, 0.5).
			int shown = rgbOf(contribution[0] / total, contribution[1] / total, contribution[2] / total);
			painter.paint(cells, cell, frame.shape(shown), Math.min(1f, alpha));
		}
	}

	/**
	 * The outline rings: every flat-coloured ring first, then every textured
	 * one.
	 */
	private static void drawOutline(GlowPainter painter, DripModelShape shape, DripLook look, Frame frame) {
		View view = frame.view();
		// No more rings than there are strengths or than the view allows.
		int rings = Math.min(Math.min(look.outlineRings(), look.outlineRingStrengths().length), view.maxRings());

		boolean pulses = look.outlinePulses() && view.outlineBreathes();
		float flash = 1f + frame.outlineFlash();
		float[] alphas = new float[rings];
		for (int ring = 0; ring < rings; ring++) {
			float alpha = look.outlineRingStrengths()[ring]
				* (pulses ? frame.pulse() : 1f)
				* frame.strength()
				* (1f + frame.surge() * SURGE_OUTLINE_PEAK)
				* flash
				* (1f - frame.dim());
			// Clamped to 1 before the view's scale, so on armour a ring never exceeds 0.35.
			alphas[ring] = Mth.m_14036_(alpha, 0f, 1f) * frame.view().outline();
		}

		// All flat rings go first and all textured rings after, so each run shares one consumer
		// instead of switching per ring.
		for (int ring = 0; ring < rings; ring++) {
			if (alphas[ring] > 0f) {
				painter.paintAll(shape.halo.flatColourRing(ring, look.outlineWidthPixels()), frame.shownRgb(), alphas[ring]);
			}
		}
		for (int ring = 0; ring < rings; ring++) {
			if (alphas[ring] > 0f) {
				painter.paintAll(shape.halo.texturedRing(ring, look.outlineWidthPixels()), frame.shownRgb(), alphas[ring]);
			}
		}
	}

	/**
	 * Adds one alpha-weighted contribution to {@code sum} and returns its alpha.
	 */
	private static float add(float[] sum, int rgb, float alpha) {
		// A non-positive alpha adds nothing and returns 0, leaving the caller's total unchanged.
		if (alpha <= 0f) return 0f;
		sum[0] += ((rgb >> 16) & 0xFF) / 255f * alpha;
		sum[1] += ((rgb >> 8) & 0xFF) / 255f * alpha;
		sum[2] += (rgb & 0xFF) / 255f * alpha;
		return alpha;
	}

	/**
	 * Cheap pseudo-random value in [0, 1), deterministic given its input.
	 */
	static float hash(float value) {
		// fract keeps the result in [0, 1) whatever the sine is.
		return fract((float) Math.sin(value) * HASH_SCALE);
	}

	private static float fract(float value) {
		return value - (float) Math.floor(value);
	}

	private static int rgbOf(float red, float green, float blue) {
		// Each channel is clamped and then rounded, so 0.5 becomes 128.
		return Math.round(Mth.m_14036_(red, 0f, 1f) * 255f) << 16
			| Math.round(Mth.m_14036_(green, 0f, 1f) * 255f) << 8
			| Math.round(Mth.m_14036_(blue, 0f, 1f) * 255f);
	}

	@Nullable
	private static GlowPainter painterFor(MultiBufferSource buffer) {
		TextureAtlasSprite whitePixel = WhitePixelSprite.get();
		// With no white pixel sprite there is no painter: cells and outlines are skipped, but
		// armour drips are still recorded.
		if (whitePixel == null) return null;
		return new GlowPainter(
			buffer,
			(whitePixel.m_118409_() + whitePixel.m_118410_()) / 2f,
			(whitePixel.m_118411_() + whitePixel.m_118412_()) / 2f
		);
	}

	/**
	 * A single textured quad, taken from a baked model's own vertex data so it
	 * lands exactly where the model has that face.
	 */
	private static void putModelQuad(VertexConsumer consumer, PoseStack.Pose pose, BakedQuad quad, int rgb, float alpha) {
		Vec3i normalVec = quad.m_111306_().m_122436_();
		for (int corner = 0; corner < 4; corner++) {
			putVertex(
				consumer, pose,
				QuadVertices.x(quad, corner), QuadVertices.y(quad, corner), QuadVertices.z(quad, corner),
				QuadVertices.u(quad, corner), QuadVertices.v(quad, corner),
				rgb, alpha,
				normalVec.m_123341_(), normalVec.m_123342_(), normalVec.m_123343_()
			);
		}
	}

	/**
	 * Writes one full-bright vertex with no overlay.
	 */
	private static void putVertex(
		VertexConsumer consumer,
		PoseStack.Pose pose,
		float x, float y, float z,
		float u, float v,
		int rgb, float alpha,
		float nx, float ny, float nz
	) {
		consumer
			.m_85982_(pose.m_85861_(), x, y, z)
			.m_85950_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha)
			.m_7421_(u, v)
			.m_86008_(OverlayTexture.f_118083_)
			.m_85969_(15728880)
			.m_85977_(pose.m_85864_(), nx, ny, nz)
			.m_5752_();
	}

	/**
	 * A per-stack phase in [0, 1), so drips on different stacks do not animate
	 * in step.
	 */
	static float phaseOffsetOf(ItemStack stack) {
		// Identity-based, so the phase stays fixed for one stack object, while a copy of it will
		// usually get another. Worked example: a hash of 0x12345 keeps 0x2345, which is 9029, and
		// 9029 / 65536 ≈ 0.138. The mask keeps the result below 1.
		return (System.identityHashCode(stack) & 0xFFFF) / (float) PHASE_OFFSET_STEPS;
	}

	private static boolean isThirdPersonHand(ItemTransforms.TransformType transformType) {
		return transformType == ItemTransforms.TransformType.THIRD_PERSON_LEFT_HAND
			|| transformType == ItemTransforms.TransformType.THIRD_PERSON_RIGHT_HAND;
	}

	/**
	 * Registers the glow render types as fixed buffers, once.
	 */
	private static void registerDrawingAfterItemsOnce() {
		// The flag is set before registering and never reset, so registration happens once per
		// run, at the first drip drawn.
		if (drawsAfterItemsRegistered) return;
		drawsAfterItemsRegistered = true;

		drawAfterItems(ModRenderTypes.DRIP_GLOW);
		drawAfterItems(ModRenderTypes.DRIP_GLOW_PIXELS);
	}

	static void drawAfterItems(RenderType glowType) {
		SortedMap<RenderType, BufferBuilder> fixedBuffers = (
			(AccessorRenderBuffers) Minecraft.m_91087_().m_91269_()
		).getFixedBuffers();
		// computeIfAbsent keeps any builder already present for this type. A type with a fixed
		// buffer keeps its own builder in the buffer source rather than sharing the default one.
		fixedBuffers.computeIfAbsent(glowType, type -> new BufferBuilder(type.m_110507_()));
	}
}
