package selnenor.vault.client.render.charm;

import selnenor.vault.integration.IntegrationOculus;
import selnenor.vault.item.gear.VaultCharmItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a {@link WornCharmFloat} for every player on the client who shows a worn charm, ticks it
 * each client tick and draws it right after the player's model in {@code RenderLivingEvent.Post}.
 *
 * Spectators and invisible players show no float, and one's own avatar in first person neither
 * draws its float nor emits pixels.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class WornCharmRenderer {
    /** Floats farther than this from the camera emit no pixels. */
    private static final double PIXELS_WITHIN_BLOCKS = 32.0;

    /**
     * Keyed by entity id; the tick loop adds floats and removes them for players who leave.
     */
    private static final Map<Integer, WornCharmFloat> FLOATS = new HashMap<>();

    private static final Random RANDOM = new Random();

    private WornCharmRenderer() {
    }

    /**
     * Ticks every eligible wearer's float and drops the floats of players who no longer show a
     * charm or are gone from the level.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft McMinecraftMinecraftInstance = Minecraft.m_91087_();
        ClientLevel world = McMinecraftMinecraftInstance.f_91073_;
        // Floats freeze while paused: age, position and pixel emission all stop.
        if (event.phase != TickEvent.Phase.END || world == null || McMinecraftMinecraftInstance.m_91104_()) {
            return; // end phase only, and never while paused.
        }

        var camera = McMinecraftMinecraftInstance.f_91063_.m_109153_().m_90583_();

        for (var player : world.m_6907_()) {
            var charm = shownCharmOf(player);
            if (charm.isEmpty()) {
                FLOATS.remove(player.m_142049_());
                continue;
            }

            // Squared distance against 32² = 1024 avoids a square root per player.
            boolean emitsPixels = !isOwnFirstPerson(McMinecraftMinecraftInstance, player)
                    && player.m_20182_().m_82557_(camera) < PIXELS_WITHIN_BLOCKS * PIXELS_WITHIN_BLOCKS;

            // Created on the first tick a charm is shown; its first tick snaps it to the anchor.
            WornCharmFloat float_ = FLOATS.computeIfAbsent(player.m_142049_(), id -> new WornCharmFloat());
            if (!float_.tick(player, charm.get(), world, emitsPixels, RANDOM)) {
                // The charm has no look to show: drop the float.
                FLOATS.remove(player.m_142049_());
            }
        }

        // Drop floats whose wearer is no longer a player in this level.
        FLOATS.keySet().removeIf(id -> !(world.m_6815_(id) instanceof Player));
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only a client-side unload clears the map, so floats keyed by ids don't carry into the
        // next level.
        if (event.getWorld().m_5776_()) {
            FLOATS.clear();
        }
    }

    /**
     * Draws the wearer's float directly after the player model. Never on Oculus's shadow pass, and
     * only while rendering the world from the main camera.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity wearer = event.getEntity();
        var float_ = FLOATS.get(wearer.m_142049_());
        if (float_ == null
                || IntegrationOculus.isRenderingShadowPass()
                || !(wearer.f_19853_ instanceof ClientLevel level)) {
            return;
        }

        Minecraft McMinecraftMinecraftInstance = Minecraft.m_91087_();
        var camera = McMinecraftMinecraftInstance.f_91063_.m_109153_();
        // Passes drawn with a different camera orientation than the main camera are skipped.
        if (isOwnFirstPerson(McMinecraftMinecraftInstance, wearer) || !isWorldPass(McMinecraftMinecraftInstance, camera)) {
            return;
        }

        // The entity's interpolated render position plus the renderer's offset, so the float's
        // world position can be made relative to the pose the entity was drawn with.
        float partialTick = event.getPartialTick();
        // Adds the renderer's own offset for this entity, so the float matches where the model was
        // actually drawn.
        Vec3 renderOffset = renderOffsetOf(event.getRenderer(), wearer, partialTick);
        Vec3 entityRenderPosition = new Vec3(
                Mth.m_14139_(partialTick, wearer.f_19790_, wearer.m_20185_()),
                Mth.m_14139_(partialTick, wearer.f_19791_, wearer.m_20186_()),
                Mth.m_14139_(partialTick, wearer.f_19792_, wearer.m_20189_())
        ).m_82549_(renderOffset);

        float_.render(event.getPoseStack(), event.getMultiBufferSource(), entityRenderPosition, partialTick,
                McMinecraftMinecraftInstance.m_91290_().m_114470_(), level);
    }

    /**
     * The charm a player is shown wearing right now: none for spectators and invisible players, or
     * when the worn charm is not rendered.
     */
    private static Optional<ItemStack> shownCharmOf(Player player) {
        if (player.m_5833_() || player.m_20145_()) {
            return Optional.empty();
        }

        // A worn charm marked as not rendered counts as none.
        return VaultCharmItem.findWornCharm(player).filter(VaultCharmItem.WornCharm::rendered).map(VaultCharmItem.WornCharm::stack);
    }

    private static boolean isOwnFirstPerson(Minecraft McMinecraftMinecraftInstance, LivingEntity entity) {
        // Only the local camera entity in first-person view qualifies.
        return entity == McMinecraftMinecraftInstance.m_91288_() && McMinecraftMinecraftInstance.f_91066_.m_92176_().m_90612_();
    }

    private static boolean isWorldPass(Minecraft McMinecraftMinecraftInstance, Camera camera) {
        return McMinecraftMinecraftInstance.m_91290_().m_114470_() == camera.m_90591_();
    }

    @SuppressWarnings("unchecked")
    private static Vec3 renderOffsetOf(EntityRenderer<?> renderer, LivingEntity entity, float partialTick) {
        return ((EntityRenderer<LivingEntity>) renderer).m_7860_(entity, partialTick);
    }
}
