/*
 * Draws baked-model bodies circling players each frame after particles: crystals for players with
 * Glass Cannon stacks and bones for Bone Storm. onRenderLevelStage filters players by visibility,
 * spectator mode, distance and the first-person rule. drawRing then places one copy of the model
 * per stack or bone on the look's OrbitRing, bobbing, turned along the ring and tumbling. Every
 * ring writes into one shared buffer, which is flushed once at the end. registerModels must have
 * added both models as special models before getModel can return them.
 */
package selnenor.vault.client.render.orbit;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.BakedModelQuads;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.unique.BoneStorm;
import selnenor.vault.gear.unique.GlassCannon;
import selnenor.vault.gear.unique.OrbitRing;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.ForgeModelBakery;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Model bodies orbiting players, for Glass Cannon and Bone Storm.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class PlayerOrbitRenderer {
    /**
     * How orbiting bodies are drawn: a baked model at a set scale around a ring.
     */
    public record OrbitLook(
            ResourceLocation model,
            OrbitRing ring,
            float scale,
            float tumbleDegreesPerTick,
            boolean shownInOwnFirstPerson
    ) {
    }

    private static final ResourceLocation GLASS_CANNON_CRYSTAL_MODEL = VaultMod.id("entity/orbit/glass_cannon_crystal");
    private static final ResourceLocation BONE_MODEL = VaultMod.id("entity/orbit/bone");

    /** Hidden from its wearer in first person. */
    private static final OrbitLook GLASS_CANNON_CRYSTALS =
            new OrbitLook(GLASS_CANNON_CRYSTAL_MODEL, new OrbitRing(0.4, 0.75, 90), 0.45f, 4, false);

    /** Shown to everyone, the wearer in first person included. */
    private static final OrbitLook BONE_STORM_BONES =
            new OrbitLook(BONE_MODEL, BoneStorm.BONE_RING, 0.6f, 14, true);

    /** Crystal tints, picked by the worn gear model. */
    private static final int CRYSTAL_BLUE_RGB = 0x8FD8FF;
    private static final int CRYSTAL_GREEN_RGB = 0x8FFFB0;
    private static final int CRYSTAL_PINK_RGB = 0xFFA8E0;
    private static final int UNTINTED_RGB = 0xFFFFFF;

    /** How high orbiting bodies bob, and over how many ticks one bob takes. */
    private static final float BOB_HEIGHT = 0.04f;
    private static final float BOB_TICKS_PER_CYCLE = 30f;

    /** Players farther than this from the camera get no orbit drawn. */
    private static final double RENDER_WITHIN_BLOCKS = 64;

    private PlayerOrbitRenderer() {
    }

    /** The orbit models must be registered as special models to be retrievable. */
    public static void registerModels() {
        ForgeModelBakery.addSpecialModel(GLASS_CANNON_CRYSTAL_MODEL);
        ForgeModelBakery.addSpecialModel(BONE_MODEL);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only this stage draws; every other stage event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        float partial = event.getPartialTick();
        var camera = event.getCamera().m_90583_();
        var buffers = minecraft.m_91269_().m_110104_();
        // Ring angles follow level time, so rings of the same look on every player turn in step,
        // while bob and tumble use each player's own tick count.
        float ringTicks = AnimationTicks.of(level.m_46467_(), partial);

        // The orbit bodies are flushed once at the end, if any were drawn.
        boolean drewAny = false;
        for (var player : level.m_6907_()) {
            // Compares squared distances to avoid a square root: within 64 blocks means a squared
            // distance of at most 4096.
            if (player.m_20145_() || player.m_5833_() || player.m_20182_().m_82557_(camera) > RENDER_WITHIN_BLOCKS * RENDER_WITHIN_BLOCKS) {
                continue;
            }

            // True only for the camera entity while the camera is in first person; crystals are
            // then hidden from their wearer, bones are not.
            boolean ownFirstPerson = player == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_();

            int glassCannons = GlassCannon.stacksOf(player);
            if (glassCannons > 0 && (GLASS_CANNON_CRYSTALS.shownInOwnFirstPerson() || !ownFirstPerson)) {
                drawRing(event.getPoseStack(), buffers, level, camera, player, GLASS_CANNON_CRYSTALS,
                        glassCannons, crystalTintOf(player), partial, ringTicks);
                drewAny = true;
            }

            int bones = BoneStorm.bonesOf(player);
            if (bones > 0 && (BONE_STORM_BONES.shownInOwnFirstPerson() || !ownFirstPerson)) {
                drawRing(event.getPoseStack(), buffers, level, camera, player, BONE_STORM_BONES,
                        bones, UNTINTED_RGB, partial, ringTicks);
                drewAny = true;
            }
        }

        if (drewAny) {
            // Ends the batch for the shared sheet once, drawing every ring queued this frame
            // together; skipped when nothing was queued.
            buffers.m_109912_(Sheets.m_110790_());
        }
    }

    private static void drawRing(PoseStack poseStack, MultiBufferSource buffers, ClientLevel level, Vec3 camera,
            AbstractClientPlayer player, OrbitLook look, int count, int tintRgb, float partial, float ringTicks) {
        var model = Minecraft.m_91087_().m_91304_().getModel(look.model());
        var builder = buffers.m_6299_(Sheets.m_110790_());
        // Tint channels, multiplied into every quad's colour.
        float tintRed = (tintRgb >> 16 & 0xFF) / 255f;
        float tintGreen = (tintRgb >> 8 & 0xFF) / 255f;
        float tintBlue = (tintRgb & 0xFF) / 255f;
        var feet = player.m_20318_(partial);
        float ticks = player.f_19797_ + partial;

        for (int index = 0; index < count; index++) {
            double angle = look.ring().angleOf(ringTicks, index, count);

            // One full sine cycle every 30 ticks, with each body's phase shifted by 30·index/count
            // ticks; with 4 bodies they sit a quarter cycle apart, and the height stays within
            // ±0.04.
            double bob = BOB_HEIGHT * Mth.m_14031_((ticks + BOB_TICKS_PER_CYCLE * index / count) * 6.2831855F / BOB_TICKS_PER_CYCLE);
            var position = look.ring().pointAround(feet, player.m_20206_(), angle).m_82520_(0.0, bob, 0.0);

            // Light is sampled at each body's own block, so a body passing into shadow darkens.
            int light = LevelRenderer.m_109541_(level, new BlockPos(position));

            poseStack.m_85836_();
            // The offset is taken from the camera position because the event's pose stack is
            // relative to the camera.
            poseStack.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                    position.f_82481_ - camera.f_82481_);
            // Turning by the negative ring angle about Y keeps the same side facing along the
            // path; the tumble about X then runs at tumbleDegreesPerTick, so bones at 14 degrees
            // per tick spin once in about 26 ticks.
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) -angle));
            poseStack.m_85845_(Vector3f.f_122223_.m_122240_(ticks * look.tumbleDegreesPerTick()));
            poseStack.m_85841_(look.scale(), look.scale(), look.scale());
            // The model is built about its centre, so tumble it there rather than about one corner.
            poseStack.m_85837_(-0.5, -0.5, -0.5);

            var pose = poseStack.m_85850_();
            // Every quad goes into the shared builder with the tint, the sampled light and no
            // overlay.
            BakedModelQuads.forEach(model, quad -> builder.m_85987_(pose, quad,
                    tintRed, tintGreen, tintBlue, light, OverlayTexture.f_118083_));
            poseStack.m_85849_();
        }
    }

    /** Crystal tint by the model path of the worn chest gear. */
    private static int crystalTintOf(AbstractClientPlayer player) {
        // "green" is checked before "pink", so a path containing both gets green; gear with no
        // model, or a path with neither word, gets blue.
        return GearDataCache.of(player.m_6844_(EquipmentSlot.CHEST)).getGearModel()
                .map(ResourceLocation::m_135815_)
                .map(path -> path.contains("green") ? CRYSTAL_GREEN_RGB
                        : path.contains("pink") ? CRYSTAL_PINK_RGB : CRYSTAL_BLUE_RGB)
                .orElse(CRYSTAL_BLUE_RGB);
    }
}
