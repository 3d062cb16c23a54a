/*
 * Turns the local player's view toward a chosen entity for a set number of client ticks.
 * lockOnEntity stores the target id, the duration and the turn rate in static fields. At the end
 * of each client tick, onClientTick moves yaw and pitch part of the way toward the target and
 * counts the duration down. The lock clears when the ticks run out, when the player or level is
 * missing, or when the entity can no longer be found.
 */
package selnenor.vault.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public class CameraLockClient {
    /**
     * -1 means no target; isLocked treats any negative id as unlocked.
     */
    private static int targetEntityId = -1;
    private static int remainingTicks = 0;
    /**
     * The fraction of the remaining angle covered each tick; clear resets it to 0.35.
     */
    private static float turnRate = 0.35F;

    public static void lockOnEntity(int entityId, int durationTicks, float newTurnRate) {
        // A call with a non-positive duration or a negative id also cancels any lock already
        // running.
        if (durationTicks <= 0 || entityId < 0) {
            clear();
            return;
        }
        targetEntityId = entityId;
        remainingTicks = durationTicks;
        turnRate = newTurnRate;
    }

    public static boolean isLocked() {
        return remainingTicks > 0 && targetEntityId >= 0;
    }

    public static void clear() {
        targetEntityId = -1;
        remainingTicks = 0;
        turnRate = 0.35F;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !isLocked()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }

        // The entity is looked up by id in the client level each tick, so once it is gone from
        // that level the lock ends.
        Entity target = minecraft.f_91073_.m_6815_(targetEntityId);
        if (target == null) {
            clear();
            return;
        }

        applyLook(player, target);

        // The countdown runs after the look is applied, so a duration of N turns the camera on N
        // ticks.
        remainingTicks--;
        if (remainingTicks <= 0) {
            clear();
        }
    }

    private static void applyLook(LocalPlayer player, Entity target) {
        Vec3 playerEye = player.m_146892_();
        // Aims at three quarters of the target's height above its position instead of its feet.
        Vec3 targetPos = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.75F, 0.0D);
        Vec3 delta = targetPos.m_82546_(playerEye);

        double horizontalDistance = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        float desiredYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180F / Math.PI)) - 90F;
        float desiredPitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontalDistance) * (180F / Math.PI));

        // With turnRate 0.35 and a 100-degree gap, the view turns 35 degrees this tick, leaving
        // 65.
        float yaw = Mth.m_14189_(turnRate, player.m_146908_(), desiredYaw);
        float pitch = Mth.m_14179_(turnRate, player.m_146909_(), desiredPitch);

        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        // The previous-tick rotation fields are set as well as the current ones, so the rendered
        // view starts from the new angles instead of blending from the old ones.
        player.f_19859_ = yaw;
        player.f_20886_ = yaw;
        player.m_146926_(pitch);
        player.f_19860_ = pitch;
    }
}
