/*
 * Runs a brazier hold at a monolith. start sets the hold length and spawns the first wave, and
 * tick is then called repeatedly to move progress up or down by who stands inside a cylindrical
 * ring. Midway through, tick spawns one more wave, and it ends the hold by lighting the monolith
 * or letting it go cold. The tile entity keeps the progress, tick count, wave count and contested
 * state between calls. A Host supplies what differs per goal: hold length, wave size, mob tagging
 * and what happens on lighting or going cold.
 */
package selnenor.vault.core.vault.objective.brazier;

import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.config.MonolithConfig;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundBrazierTickerMessage;
import selnenor.vault.network.message.MonolithIgniteMessage;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public final class BrazierHold {

    private static final int SECOND_WAVE = 2;
    private static final int SYNC_INTERVAL_TICKS = 5;
    private static final int CONTEST_CHECK_INTERVAL_TICKS = 5;
    private static final int NEVER_ENTERED_COLD_TICKS = 100;
    private static final double RING_FLOOR_BELOW = 1.;
    private static final double LEFTOVER_WAVE_RADIUS = 32.;

    private BrazierHold() {
    }

    public static void start(VirtualWorld world, Vault vault, Host host, MonolithTileEntity tile, BlockPos pos) {
        tile.startHold(host.holdSeconds(vault));
        int fullWave = host.mobsPerWave(vault);
        // Brazier mobs still alive within 32 blocks count against the first wave. With 8 per wave
        // and 3 leftovers, 5 spawn; with 10 leftovers, the clamp gives 0.
        int wave = Math.max(0, fullWave - leftoverWaveMobs(world, pos));
        BrazierWaves.spawnWave(world, vault, tile, pos, wave, host::markWaveMob);
        tile.markWaveSpawned();
        world.m_5594_(null, pos, SoundEvents.f_11705_, SoundSource.BLOCKS, 1F, 0.7F);
        world.m_5594_(null, pos, SoundEvents.f_12355_, SoundSource.HOSTILE, 1.2F, 1.4F);
    }

    public static void tick(VirtualWorld world, Vault vault, Host host, MonolithTileEntity tile, BlockPos pos) {
        MonolithConfig config = ModConfigs.MONOLITH;

        // Progress advances while a player holds the ring, at the contested rate if a
        // brazier mob is inside too, and drains while no player is inside.
        boolean playerInside = isPlayerInside(world, pos, config);
        // The mob scan runs only on every fifth holding tick, and the tile's last contested state
        // is reused in between, so contest changes can show up to four ticks late.
        boolean mobInside = tile.getHoldingTicks() % CONTEST_CHECK_INTERVAL_TICKS == 0
                ? isBrazierMobInside(world, pos, config)
                : tile.isContested();
        // With a player inside, the rate is 1 or the contested speed; with nobody inside, it is
        // the negative cold-drain speed, whatever mobs are present.
        double rate = playerInside ? (mobInside ? config.getContestedSpeed() : 1.) : -config.getColdDrainSpeed();
        // The last argument is true on every fifth holding tick, matching SYNC_INTERVAL_TICKS.
        tile.advanceHold(rate, playerInside, mobInside, tile.getHoldingTicks() % SYNC_INTERVAL_TICKS == 0);

        double holdSeconds = tile.getHoldSeconds();

        // start already counted one wave, so this fires at most once. With a 60-second hold and a
        // second-wave fraction of 0.5, it fires when progress reaches 30 seconds.
        if (tile.getWavesSpawned() < SECOND_WAVE && tile.getProgressSeconds() >= holdSeconds * config.getSecondWaveAt()) {
            spawnWave(world, vault, host, tile, pos);
        }

        // Returning after lighting skips the cold check for a hold that has already ended.
        if (tile.getProgressSeconds() >= holdSeconds) {
            light(world, vault, host, tile, pos);
            return;
        }

        // Goes cold once progress is gone with nobody inside, provided a player was inside
        // at some point or the grace period for first entering has run out.
        boolean gaveUp = tile.wasEverInside() || tile.getHoldingTicks() > NEVER_ENTERED_COLD_TICKS;
        if (!playerInside && tile.getProgressSeconds() <= 0. && gaveUp) {
            goCold(world, vault, host, tile, pos);
        }
    }

    private static void spawnWave(VirtualWorld world, Vault vault, Host host, MonolithTileEntity tile, BlockPos pos) {
        BrazierWaves.spawnWave(world, vault, tile, pos, host.mobsPerWave(vault), host::markWaveMob);
        tile.markWaveSpawned();
    }

    private static void light(VirtualWorld world, Vault vault, Host host, MonolithTileEntity tile, BlockPos pos) {
        // The name is taken before anything changes, from the player nearest the centre; "Someone"
        // is used if no living non-spectator is in the ring.
        String lighterName = nearestPlayerInside(world, pos, ModConfigs.MONOLITH)
                .map(player -> player.m_7755_().getString())
                .orElse("Someone");
        // Flag 3 updates neighbours and sends the new LIT state to clients.
        world.m_7731_(pos, world.m_8055_(pos).m_61124_(MonolithBlock.STATE, MonolithBlock.State.LIT), 3);
        // The hold is stopped before the host hears of the lighting, so the host sees a tile that
        // is no longer holding.
        tile.stopHold();
        ModNetwork.send(new MonolithIgniteMessage(pos), PacketDistributor.TRACKING_CHUNK.with(() -> world.m_46745_(pos)));
        world.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.BLOCKS, 1F, 1F);
        host.onLit(world, vault, tile, pos, lighterName);
    }

    private static void goCold(VirtualWorld world, Vault vault, Host host, MonolithTileEntity tile, BlockPos pos) {
        tile.stopHold();
        world.m_5594_(null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 1F, 0.8F);
        host.onWentCold(world, vault, pos);
    }

    /**
     * Sends a ticker update to every vault listener, ringing the lit bell for each
     * player when requested.
     */
    public static void sendToVault(Vault vault, ClientboundBrazierTickerMessage message, boolean bell) {
        // Listeners with no player present are skipped, and each present player gets the bell only
        // when bell is true.
        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            listener.getPlayer().ifPresent(player -> {
                ModNetwork.sendTo(message, player);
                if (bell) {
                    ringLitBell(player);
                }
            });
        }
    }

    public static void ringLitBell(ServerPlayer player) {
        player.m_183503_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12210_, SoundSource.PLAYERS, 0.9F, 1.2F);
    }

    private static boolean isPlayerInside(VirtualWorld world, BlockPos pos, MonolithConfig config) {
        return nearestPlayerInside(world, pos, config).isPresent();
    }

    private static Optional<ServerPlayer> nearestPlayerInside(VirtualWorld world, BlockPos pos, MonolithConfig config) {
        // Dead players and spectators are ignored, and ties go to whoever is nearest the block's
        // horizontal centre at its base height.
        return world.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_())
                .filter(player -> isInsideRing(pos, player.m_20185_(), player.m_20186_(), player.m_20189_(), config))
                .min(Comparator.comparingDouble(player -> player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5)));
    }

    private static int leftoverWaveMobs(VirtualWorld world, BlockPos pos) {
        // The box reaches 32 blocks out in every direction, vertically too, unlike the ring's
        // cylinder.
        return world.m_6443_(Mob.class, new AABB(pos).m_82400_(LEFTOVER_WAVE_RADIUS),
                mob -> mob.m_6084_() && BrazierWaves.isBrazierMob(mob)).size();
    }

    private static boolean isBrazierMobInside(VirtualWorld world, BlockPos pos, MonolithConfig config) {
        double radius = config.getRingRadius();
        // The box bounds the cylinder, from one block below the base up to the ring height, so the
        // query gathers candidates and isInsideRing then drops mobs in the corners.
        AABB ring = new AABB(pos)
                .m_82377_(radius, 0., radius)
                .m_82363_(0., config.getRingHeight(), 0.)
                .m_82363_(0., -RING_FLOOR_BELOW, 0.);

        return !world.m_6443_(Mob.class, ring,
                mob -> mob.m_6084_() && BrazierWaves.isBrazierMob(mob)
                        && isInsideRing(pos, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), config)).isEmpty();
    }

    /**
     * Measures horizontal distance from the block centre and height from the block's base. With
     * radius 4, a point at dx 3, dz 3 gives 18, more than 16, so it is outside even though the
     * bounding box holds it.
     */
    private static boolean isInsideRing(BlockPos pos, double x, double y, double z, MonolithConfig config) {
        double dx = x - (pos.m_123341_() + 0.5);
        double dz = z - (pos.m_123343_() + 0.5);
        double radius = config.getRingRadius();
        return dx * dx + dz * dz <= radius * radius && y >= pos.m_123342_() - RING_FLOOR_BELOW && y <= pos.m_123342_() + config.getRingHeight();
    }

    /** What is specific to the goal the brazier powers. */
    public interface Host {
        double holdSeconds(Vault vault);

        int mobsPerWave(Vault vault);

        void markWaveMob(Mob mob);

        void onLit(VirtualWorld world, Vault vault, MonolithTileEntity tile, BlockPos pos, String lighterName);

        void onWentCold(VirtualWorld world, Vault vault, BlockPos pos);
    }
}
