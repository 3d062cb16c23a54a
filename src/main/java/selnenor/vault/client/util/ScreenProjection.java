/*
 * Maps world positions to GUI-scaled screen coordinates. Each render tick clears the captured
 * state, and the AFTER_PARTICLES level stage stores a combined matrix and the camera position for
 * that frame. While those are present, worldToGuiScreen projects with them; otherwise it rebuilds
 * the projection from the camera's yaw and pitch, the window aspect and the FOV option. Both paths
 * return empty for points at or behind MIN_VIEW_DEPTH and share toGuiScreen for the last step.
 */
package selnenor.vault.client.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScreenProjection {
	/**
	 * Points whose depth is at most this are rejected, which also keeps the later divisions away
	 * from zero and negative depths.
	 */
	private static final double MIN_VIEW_DEPTH = 0.1D;

	private static Matrix4f frameViewProjection = new Matrix4f();
	private static Vec3 frameCameraPosition = Vec3.f_82478_;
	private static boolean frameCaptured;

	private ScreenProjection() {
	}

	@SubscribeEvent
	public static void onRenderTick(TickEvent.RenderTickEvent event) {
		if (event.phase == TickEvent.Phase.START) {
			// Makes worldToGuiScreen use the estimate until this frame's level stage has run, so
			// matrices from the previous frame are not used.
			frameCaptured = false;
		}
	}

	@SubscribeEvent
	public static void onRenderLevelStage(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}

		// The projection matrix and the pose stack's current matrix are joined by m_27644_ into
		// one matrix. The camera position is kept apart because positions are made camera-relative
		// before this matrix is applied.
		Matrix4f viewProjection = event.getProjectionMatrix().m_27658_();
		viewProjection.m_27644_(event.getPoseStack().m_85850_().m_85861_());

		frameViewProjection = viewProjection;
		frameCameraPosition = event.getCamera().m_90583_();
		frameCaptured = true;
	}

	public static Optional<Vec2> worldToGuiScreen(Vec3 worldPos) {
		return frameCaptured ? projectWithFrameMatrices(worldPos) : projectWithBaseFov(worldPos);
	}

	private static Optional<Vec2> projectWithFrameMatrices(Vec3 worldPos) {
		Vector4f clipPosition = new Vector4f(
				(float) (worldPos.f_82479_ - frameCameraPosition.f_82479_),
				(float) (worldPos.f_82480_ - frameCameraPosition.f_82480_),
				(float) (worldPos.f_82481_ - frameCameraPosition.f_82481_),
				1.0F
		);
		clipPosition.m_123607_(frameViewProjection);
		// A point at or behind the viewer gets a value here at or below the cutoff, and dividing
		// by it would flip or blow up the result.
		if (clipPosition.m_123617_() <= MIN_VIEW_DEPTH) {
			return Optional.empty();
		}

		return Optional.of(toGuiScreen(
				clipPosition.m_123601_() / clipPosition.m_123617_(),
				clipPosition.m_123615_() / clipPosition.m_123617_()
		));
	}

	private static Optional<Vec2> projectWithBaseFov(Vec3 worldPos) {
		Minecraft minecraft = Minecraft.m_91087_();
		Camera camera = minecraft.f_91063_.m_109153_();
		Vec3 cameraPos = camera.m_90583_();
		double dx = worldPos.f_82479_ - cameraPos.f_82479_;
		double dy = worldPos.f_82480_ - cameraPos.f_82480_;
		double dz = worldPos.f_82481_ - cameraPos.f_82481_;

		double yawRadians = Math.toRadians(camera.m_90590_());
		double pitchRadians = Math.toRadians(camera.m_90589_());
		double cosYaw = Math.cos(yawRadians);
		double sinYaw = Math.sin(yawRadians);
		double cosPitch = Math.cos(pitchRadians);
		double sinPitch = Math.sin(pitchRadians);

		// Rotates the camera-relative offset by yaw, then by pitch, giving sideways, up and
		// forward distances in view space.
		double viewX = -dx * cosYaw - dz * sinYaw;
		double forwardBeforePitch = -dx * sinYaw + dz * cosYaw;
		double viewY = dy * cosPitch + forwardBeforePitch * sinPitch;
		double viewDepth = -dy * sinPitch + forwardBeforePitch * cosPitch;

		if (viewDepth <= MIN_VIEW_DEPTH) {
			return Optional.empty();
		}

		double aspectRatio = (double) minecraft.m_91268_().m_85441_() / (double) minecraft.m_91268_().m_85442_();
		double tanHalfFov = Math.tan(Math.toRadians(minecraft.f_91066_.f_92068_ / 2.0D));
		// With an FOV of 70, tan(35°) is about 0.70, so a point 10 ahead and 3.5 to the side on a
		// 16:9 window gives ndcX = 3.5 / (10 * 0.70 * 1.78), about 0.28.
		double ndcX = viewX / (viewDepth * tanHalfFov * aspectRatio);
		double ndcY = viewY / (viewDepth * tanHalfFov);

		return Optional.of(toGuiScreen(ndcX, ndcY));
	}

	/**
	 * The GUI screen y of a point at local y (x 0) in the given GUI pose stack's space, so a value
	 * measured under translations and scales can be compared with screen pixels.
	 */
	public static float guiScreenY(PoseStack poseStack, float localY) {
		Vector4f point = new Vector4f(0.0F, localY, 0.0F, 1.0F);
		point.m_123607_(poseStack.m_85850_().m_85861_());
		return point.m_123615_();
	}

	/**
	 * Maps -1..1 across the GUI width and height, flipping y because GUI y grows downward; on a
	 * 480-wide GUI, ndcX 0.5 gives 360. Values outside -1..1 are not clamped and land off screen.
	 */
	private static Vec2 toGuiScreen(double ndcX, double ndcY) {
		Minecraft minecraft = Minecraft.m_91087_();
		int guiWidth = minecraft.m_91268_().m_85445_();
		int guiHeight = minecraft.m_91268_().m_85446_();

		return new Vec2(
				(float) ((guiWidth / 2.0D) * (1.0D + ndcX)),
				(float) ((guiHeight / 2.0D) * (1.0D - ndcY))
		);
	}
}
