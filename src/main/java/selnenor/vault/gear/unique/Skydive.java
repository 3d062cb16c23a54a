/*
 * Banks glide time for players wearing the skydive roll and spends it as an area burst when they
 * land. Each server-side end-of-tick pass reads a tick counter kept in the player's persistent
 * data. While the player glides, the counter grows by one up to the cap, and every full second
 * refreshes a status effect whose level shows the banked seconds. Once the player lands with a
 * banked count, the counter and the effect are cleared. If at least one whole second was banked
 * and the roll is still positive, release schedules the burst with its sound and particle ring.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.util.damage.AreaBurstDamage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class Skydive {

    /** The most seconds of gliding that can be stored. */
    public static final int MAX_STORED_SECONDS = 10;
    /**
     * Radius of the landing burst, also passed as the size of the particle ring so the visual
     * matches the hit area.
     */
    public static final int RELEASE_RADIUS_BLOCKS = 4;

    private static final int TICKS_PER_SECOND = 20;
    /**
     * Gives 200 ticks with the values above; the counter never grows past this, so the per-second
     * share is multiplied by at most ten.
     */
    private static final int MAX_STORED_GLIDE_TICKS = MAX_STORED_SECONDS * TICKS_PER_SECOND;

    /**
     * Key of the banked tick count in the player's persistent data; it survives from tick to tick
     * and is removed on landing.
     */
    private static final String GLIDE_TICKS_KEY = "the_vault:skydive_glide_ticks";

    private static final double LANDING_LOOK_HEIGHT = 0.15;

    private static final float LANDING_SOUND_VOLUME = 1F;
    private static final float LANDING_SOUND_PITCH = 0.8F;

    private Skydive() {}

    /** Whether the snapshot carries a positive skydive roll. */
    public static boolean isWorn(AttributeSnapshot snapshot) {
        return StrongestCopy.of(snapshot, ModGearAttributes.SKYDIVE) > 0.0F;
    }

    /**
     * Stores glide time while a player wearing skydive is fall-flying, and releases a burst when a
     * player with stored glide time lands. The damage is their attack damage multiplied by the roll
     * per stored second.
     */
    @SubscribeEvent
    public static void storeGlideAndReleaseOnLanding(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both phases and on both sides; keeping only the server's END phase
        // counts each tick once.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;

        CompoundTag playerData = player.getPersistentData();
        int storedGlideTicks = playerData.m_128451_(GLIDE_TICKS_KEY);

        if (player.m_21255_()) {
            // Ticks are banked only below the cap and while a positive roll is worn; gliding
            // otherwise leaves the count as it is.
            if (storedGlideTicks < MAX_STORED_GLIDE_TICKS
                    && StrongestCopy.of(player, ModGearAttributes.SKYDIVE) > 0.0F) {
                storedGlideTicks++;
                playerData.m_128405_(GLIDE_TICKS_KEY, storedGlideTicks);
                // Only whole seconds are shown, so the effect is refreshed once a second rather
                // than every tick
                if (storedGlideTicks % TICKS_PER_SECOND == 0) {
                    showStoredSeconds(player, storedGlideTicks / TICKS_PER_SECOND);
                }
            }
            // Every glide tick returns here, so the bank stays untouched for as long as the player
            // keeps gliding.
            return;
        }

        // Nothing happens until a player with banked ticks is on the ground; falling after a glide
        // keeps the bank until touchdown.
        if (storedGlideTicks <= 0 || !player.m_20096_()) return;

        // The bank and its effect are cleared before the checks below, so landing with under 20
        // ticks, or after taking the skydive gear off, discards the glide without a burst.
        playerData.m_128473_(GLIDE_TICKS_KEY);
        player.m_21195_(ModEffects.SKYDIVE);

        int storedSeconds = storedGlideTicks / TICKS_PER_SECOND;
        float attackDamageShare = StrongestCopy.of(player, ModGearAttributes.SKYDIVE);
        if (storedSeconds <= 0 || attackDamageShare <= 0.0F) return;

        // Worked example: 8 attack damage, a 0.5 roll and 65 banked ticks (3 whole seconds)
        // release 8 × 0.5 × 3 = 12 damage.
        float releasedDamage = (float) player.m_21133_(Attributes.f_22281_)
                * attackDamageShare
                * storedSeconds;

        release(player, releasedDamage);
    }

    /**
     * Shows the stored seconds as the level of {@link ModEffects#SKYDIVE} (zero-based, so three
     * stored seconds is level two).
     */
    private static void showStoredSeconds(ServerPlayer player, int storedSeconds) {
        player.m_21195_(ModEffects.SKYDIVE);
        // The unending duration keeps the level shown until the landing path removes the effect.
        player.m_7292_(new MobEffectInstance(ModEffects.SKYDIVE,
                Integer.MAX_VALUE,
                storedSeconds - 1,
                false,
                false,
                true));
    }

    private static void release(ServerPlayer player, float damage) {
        // The burst is scheduled for the next tick rather than dealt inside this player tick. The
        // callback receives the burst point, plays the landing sound there and sends the ring to
        // the player and to those tracking them.
        AreaBurstDamage.unboostedBurstNextTick(player,
                player,
                0.0,
                RELEASE_RADIUS_BLOCKS,
                damage,
                (point, struck) -> {
                    player.m_183503_().m_6263_(null,
                            point.f_82479_,
                            point.f_82480_,
                            point.f_82481_,
                            ModSounds.SKYDIVE_LANDING,
                            SoundSource.PLAYERS,
                            LANDING_SOUND_VOLUME,
                            LANDING_SOUND_PITCH);

                    // Landing ring at the burst point, slightly raised
                    ModNetwork.sendTrackingAndSelf(
                            new NovaParticleMessage(
                                    NovaParticleMessage.Kind.HEROS_LANDING,
                                    point.m_82520_(0.0, LANDING_LOOK_HEIGHT, 0.0),
                                    RELEASE_RADIUS_BLOCKS),
                            player);
                });
    }
}
