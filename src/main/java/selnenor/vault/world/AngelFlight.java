package selnenor.vault.world;

import selnenor.vault.VaultMod;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModItems;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.expertise.type.AngelExpertise;
import selnenor.vault.util.VHSmpUtil;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side flight for players in range of an Angel Block, or wearing a Ghast in a Bottle while
 * holding the Angel expertise. Flight is never allowed inside a Vault or in the arena world.
 *
 * <p>Flight granted here is remembered via the entity tag {@link #GRANTED_TAG} and revoked when it is
 * no longer allowed. Creative and spectator players are left alone.</p>
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AngelFlight {
    /**
     * The tag limits revoking to flight granted here, plus any flight of an Angel expertise
     * holder.
     */
    private static final String GRANTED_TAG = VaultMod.sId("angel_flight_granted");
    /** Slow Falling ticks granted when flight is revoked while the player is flying. */
    private static final int SLOW_FALLING_TICKS = 100;

    private AngelFlight() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // END phase only, so the check runs once per tick and after the player's own update.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.m_5833_() || player.m_7500_()) {
            return; // creative/spectator are left alone
        }

        Abilities abilities = player.m_150110_();
        // Snapshot before grant or revoke. Abilities are sent to the client only when one of the
        // two flags actually changed.
        boolean mayFlyBefore = abilities.f_35936_;
        boolean flyingBefore = abilities.f_35935_;

        if (isFlightAllowed(player)) {
            // A player who may already fly is not tagged, so flight from elsewhere is not claimed
            // as granted here.
            if (!abilities.f_35936_) {
                grant(player);
            }
        } else if (abilities.f_35936_ && (player.m_19880_().contains(GRANTED_TAG) || hasAngelExpertise(player))) {
            revoke(player);
        }

        if (abilities.f_35936_ != mayFlyBefore || abilities.f_35935_ != flyingBefore) {
            player.m_6885_();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears tracked Angel Blocks so they do not carry over into a later server in the same
        // process.
        ModBlocks.ANGEL_BLOCK.untrackAll();
    }

    /** Takes away flight, covering a flying player with Slow Falling. */
    public static void revoke(Player player) {
        Abilities abilities = player.m_150110_();
        // Slow Falling only when revoked mid-flight; 100 ticks is five seconds at 20 ticks per
        // second.
        if (abilities.f_35936_ && abilities.f_35935_) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, SLOW_FALLING_TICKS)); // Slow Falling
        }

        // Also clears the tag and the ANGEL effect, so a later tick does not treat the player as
        // still granted.
        abilities.f_35936_ = false;
        abilities.f_35935_ = false;
        player.m_21195_(ModEffects.ANGEL);
        player.m_20137_(GRANTED_TAG);
    }

    private static void grant(ServerPlayer player) {
        player.m_150110_().f_35936_ = true;
        player.m_20049_(GRANTED_TAG);

        // Only expertise holders get the ANGEL effect; flight from the block alone gets none.
        if (hasAngelExpertise(player)) {
            ModEffects.ANGEL.addTo(player, 0);
        }
    }

    private static boolean isFlightAllowed(ServerPlayer player) {
        // Angel expertise switched off, inside a Vault, or in the arena world: no flight.
        if (AngelExpertise.isSwitchedOff(player) || ServerVaults.get(player.f_19853_).isPresent() || VHSmpUtil.isArenaWorld(player)) {
            return false;
        }

        if (ModBlocks.ANGEL_BLOCK.isPlayerInRange(player)) {
            return true;
        }

        // Ghast in a Bottle only grants flight together with an unlocked Angel expertise.
        return IntegrationCurios.isWearing(player, ModItems.GHAST_IN_A_BOTTLE)
                && hasAngelExpertise(player);
    }

    private static boolean hasAngelExpertise(ServerPlayer player) {
        return !PlayerExpertisesData.get(player.m_183503_()).getExpertises(player)
                .getAll(AngelExpertise.class, Skill::isUnlocked)
                .isEmpty();
    }
}
