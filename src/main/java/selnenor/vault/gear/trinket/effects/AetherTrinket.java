/*
 * Gives the local client player one extra boost per stretch of time in the air: while m_20096_()
 * is false, the first fresh press of the input tracked in clientIsJumpHeld calls m_6135_() once.
 * Holding that input afterwards keeps replacing the y component of the player's motion for a
 * limited number of ticks. onWornTick passes only usable players on the side where m_5776_() is
 * true to onClientTick. onClientTick runs a small state machine kept in static fields, so all
 * instances in one client share that state, and the state resets whenever m_20096_() reports true.
 */
package selnenor.vault.gear.trinket.effects;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.vault.modifier.modifier.EntityEffectModifier;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.integration.curios.VaultCuriosSlots;
import selnenor.vault.network.message.MultiJumpMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class AetherTrinket extends TrinketEffect<AetherTrinket.AetherConfig> {

    /**
     * Client state shared by all instances: whether the input was held last tick, whether the
     * boost is running, whether it is already spent this airtime, and how many ticks it has run.
     */
    private static boolean clientIsJumpHeld = false;
    private static boolean clientAetherTrinket = false;
    private static boolean clientAetherUsedThisAirTime = false;
    private static int clientAetherTicks = 0;

    /**
     * These only seed getDefaultConfig; onClientTick reads duration and strength from getConfig().
     */
    private final int dur;
    private final double str;

    public AetherTrinket(ResourceLocation id, int minDurationTicks, double aetherStrength) {
        super(id);
        this.dur = minDurationTicks;
        this.str = aetherStrength;
    }

    @Override
    public Class<AetherConfig> getConfigClass() {
        return AetherConfig.class;
    }

    @Override
    public AetherConfig getDefaultConfig() {
        return new AetherConfig(this.dur, str);
    }

    @Override
    public void onWornTick(LivingEntity entity, ItemStack stack) {
        super.onWornTick(entity, stack);

        if (entity.m_183503_().m_5776_() && entity instanceof Player player && this.isUsable(stack, player)) {
            this.onClientTick(player);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private void onClientTick(Player player) {
        // Only the instance in Minecraft.m_91087_().f_91074_ is driven, so other players on this
        // client never touch the static state.
        if (!(player instanceof LocalPlayer clientPlayer)) {
            return;
        }
        if (clientPlayer != Minecraft.m_91087_().f_91074_) {
            return;
        }
        if (clientPlayer.m_150110_().f_35935_) {
            return;
        }

        AetherConfig config = this.getConfig();
        int maxJetpackTicks = config.getDurationTicks();

        if (clientPlayer.m_20096_()) {
            clientAetherTrinket = false;
            clientAetherTicks = 0;
            clientAetherUsedThisAirTime = false;
            // The current input is copied here rather than reset to false, so a press that began
            // while m_20096_() was true does not count as a fresh airborne press.
            clientIsJumpHeld = clientPlayer.f_108618_.f_108572_;
        } else if (clientPlayer.f_108618_.f_108572_) {
            // Starting needs a press not held last tick and no boost since the last reset, so a
            // second press in the same airtime does nothing.
            if (!clientIsJumpHeld && !clientAetherUsedThisAirTime) {
                clientAetherTrinket = true;
                clientAetherTicks = 0;
                clientAetherUsedThisAirTime = true;
                // First press while airborne triggers an extra jump
                clientPlayer.m_6135_();
            } else if (clientAetherTrinket && clientAetherTicks < maxJetpackTicks) {
                Vec3 movement = clientPlayer.m_20184_();
                double jetpackStrength = config.getAetherStrength();
                // A negative configured strength is replaced by the accessor's jump power plus
                // m_182332_().
                if (jetpackStrength < 0) {
                    jetpackStrength =
                            ((EntityEffectModifier.ILivingEntityAccessor) clientPlayer)
                                    .vaultGetJumpPower() + clientPlayer.m_182332_();
                }
                clientPlayer.m_20256_(
                        new Vec3(movement.m_7096_(), jetpackStrength, movement.m_7094_()));
                ModNetwork.CHANNEL.sendToServer(MultiJumpMessage.getInstance());
            }
            // The counter also advances on the starting tick. With a duration of 5, the press tick
            // brings it to 1, and the next four held ticks apply the boost. A duration of 1 or
            // less applies none.
            if (clientAetherTrinket) {
                clientAetherTicks++;
                if (clientAetherTicks >= maxJetpackTicks) {
                    clientAetherTrinket = false;
                }
            }
            clientIsJumpHeld = true;
        } else {
            // Releasing ends the boost for the rest of this airtime, since
            // clientAetherUsedThisAirTime stays true until the next reset.
            clientIsJumpHeld = false;
            clientAetherTrinket = false;
        }
    }

    public static class AetherConfig extends TrinketEffect.Config {
        @Expose private int durationTicks;
        @Expose private double aetherStrength;

        public AetherConfig(int duration, double strength) {
            // Worn in the blue trinket slot, as the simple trinkets are.
            super(VaultCuriosSlots.BLUE_TRINKET);
            this.durationTicks = duration;
            this.aetherStrength = strength;
        }
        
        public int getDurationTicks() {
            return this.durationTicks;
        }

        public double getAetherStrength() {
            return this.aetherStrength;
        }
    }
}
