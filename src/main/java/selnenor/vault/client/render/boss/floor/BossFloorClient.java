/*
 * Keeps the client's copy of boss floor telegraphs and waves, timed on a private tick counter that
 * advances once per client tick end phase while a level is loaded. Server floor messages create
 * telegraphs or update them by id, and each timing is stamped relative to that counter. Arriving
 * waves are restarted on the same clock. Each tick drops expired telegraphs and finished waves,
 * ticks the registered extensions, and keeps the floor layer particle alive while anything is
 * left. A change of level, including to none, wipes all stored state and tells every extension.
 */
package selnenor.vault.client.render.boss.floor;

import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.floor.FloorWave;
import selnenor.vault.network.message.ClientboundBossFloorMessage;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side store of boss floor telegraphs and waves, run on a local client tick clock and
 * shared with the registered floor extensions.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class BossFloorClient {
    /**
     * Every telegraph and wave time is measured on this counter rather than on level time. It
     * starts at 0 and is never reset, even when the level changes, so stamps only grow.
     */
    private static int clientTicks = 0;
    /**
     * The level the stored telegraphs and waves belong to. It is compared by identity each tick,
     * and any difference wipes the state.
     */
    @Nullable
    private static ClientLevel trackedLevel = null;

    /**
     * Keyed by telegraph id. A CREATE for an id already present replaces the old telegraph, and
     * the linked map keeps iteration in a stable order for visitors.
     */
    private static final Int2ObjectLinkedOpenHashMap<FloorTelegraph> TELEGRAPHS = new Int2ObjectLinkedOpenHashMap<>();
    private static final List<FloorWave> WAVES = new ArrayList<>();
    /**
     * Registration order is the priority order for lookSettings, and the code never removes an
     * extension.
     */
    private static final List<BossFloorExtension> EXTENSIONS = new ArrayList<>();

    private BossFloorClient() {
    }

    /** Registers an extension that is notified of floor events and ticks. */
    public static void registerExtension(BossFloorExtension extension) {
        EXTENSIONS.add(extension);
    }

    public static int nowTicks() {
        return clientTicks;
    }

    /**
     * Gives the interpolated render time on the same clock: clientTicks 120 with partialTick 0.25
     * gives 120.25.
     */
    public static double renderTick(float partialTick) {
        return clientTicks + partialTick;
    }

    /** Visit the live telegraphs of an owner. */
    public static void forEachLive(int ownerId, Consumer<FloorTelegraph> action) {
        // Scans every stored telegraph, so the cost grows with the whole map and not just this
        // owner's share.
        for (FloorTelegraph telegraph : TELEGRAPHS.values()) {
            if (telegraph.getOwnerId() == ownerId && telegraph.isLive()) {
                action.accept(telegraph);
            }
        }
    }

    /**
     * Returns the map's live values view rather than a copy, so callers see later changes and
     * removals.
     */
    static Collection<FloorTelegraph> telegraphs() {
        return TELEGRAPHS.values();
    }

    static List<FloorWave> waves() {
        return WAVES;
    }

    static List<BossFloorExtension> extensions() {
        return EXTENSIONS;
    }

    /**
     * The first extension, in registration order, that returns non-null settings wins. If none
     * does, the defaults use the local player's m_20186_ value, or 0.0 while there is no player.
     */
    static FloorTelegraphLook.Settings lookSettings() {
        for (BossFloorExtension extension : EXTENSIONS) {
            FloorTelegraphLook.Settings override = extension.lookSettings();
            if (override != null) {
                return override;
            }
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return FloorTelegraphLook.Settings.defaults(player == null ? 0.0 : player.m_20186_());
    }

    public static void onFloorMessage(ClientboundBossFloorMessage message) {
        // The clock is read once so that every timing in one message shares the same base.
        int now = clientTicks;
        switch (message.action()) {
            case CREATE -> {
                // A negative tick count becomes the -1 sentinel. With now 100, followTicks 40
                // gives 140, hazardTicks -5 gives -1, and ticksToImpact 30 puts impact at 130.
                int followUntil = message.followTicks() < 0 ? -1 : now + message.followTicks();
                int until = message.hazardTicks() < 0 ? -1 : now + message.hazardTicks();
                FloorTelegraph telegraph = new FloorTelegraph(
                        message.telegraphId(),
                        message.ownerId(),
                        message.shape(),
                        message.style(),
                        message.fill(),
                        message.echo(),
                        message.damage(),
                        message.follow(),
                        message.followEntityId(),
                        now,
                        now + message.ticksToImpact(),
                        message.lingerTicks(),
                        followUntil,
                        until
                );
                TELEGRAPHS.put(telegraph.getId(), telegraph);
            }

            case LOCK -> {
                // LOCK, RESOLVE, MOVE and CANCEL for an unknown id are silently ignored, for
                // example when the map was wiped by a level change.
                FloorTelegraph telegraph = TELEGRAPHS.get(message.telegraphId());
                if (telegraph != null) {
                    // The message's shape is applied before locking, so the locked telegraph keeps
                    // this shape from then on.
                    telegraph.setShape(message.shape());
                    telegraph.lock(now);
                }
            }

            case RESOLVE -> {
                FloorTelegraph telegraph = TELEGRAPHS.get(message.telegraphId());
                if (telegraph != null) {
                    telegraph.setShape(message.shape());
                    telegraph.resolve(now);
                    // Extensions are notified only after resolve(now), so they see the resolved
                    // telegraph, together with the message's strength.
                    for (BossFloorExtension extension : EXTENSIONS) {
                        extension.onTelegraphResolved(telegraph, message.strength());
                    }
                }
            }

            case MOVE -> {
                FloorTelegraph telegraph = TELEGRAPHS.get(message.telegraphId());
                // Once a telegraph is locked, MOVE no longer changes its shape.
                if (telegraph != null && !telegraph.isLocked()) {
                    telegraph.setShape(message.shape());
                }
            }

            case CANCEL -> {
                FloorTelegraph telegraph = TELEGRAPHS.get(message.telegraphId());
                if (telegraph != null) {
                    telegraph.cancel(now);
                }
            }

            // CLEAR removes every telegraph and wave of the owner, live or not.
            case CLEAR -> clearOwner(message.ownerId());
        }
        // The particle is kept alive after every message, including ones that matched no
        // telegraph.
        BossFloorLayerParticle.keepAlive();
    }

    public static void onWave(FloorWave wave) {
        // The stored wave is the result of startingAt, so its timing runs on the local clock.
        WAVES.add(wave.startingAt(clientTicks));
        BossFloorLayerParticle.keepAlive();
    }

    private static void clearOwner(int ownerId) {
        // Removing through the values view deletes the map entries themselves.
        TELEGRAPHS.values().removeIf(telegraph -> telegraph.getOwnerId() == ownerId);
        WAVES.removeIf(wave -> wave.ownerId() == ownerId);
        for (BossFloorExtension extension : EXTENSIONS) {
            extension.onFloorCleared(ownerId);
        }
    }

    /** Whether anything drawable lives on the floor (telegraphs, waves, or extension floor content). */
    static boolean hasFloorContent() {
        // Extensions are asked only when no telegraph or wave is stored.
        if (!TELEGRAPHS.isEmpty() || !WAVES.isEmpty()) {
            return true;
        }
        for (BossFloorExtension extension : EXTENSIONS) {
            if (extension.hasFloorContent()) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the clock advances at most once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // This check runs before the null check, so leaving a world (level becomes null) also
        // clears everything.
        if (level != trackedLevel) {
            trackedLevel = level;
            TELEGRAPHS.clear();
            WAVES.clear();
            for (BossFloorExtension extension : EXTENSIONS) {
                extension.onLevelChanged();
            }
        }

        // While there is no level or m_91104_ returns true, the counter freezes, so nothing
        // expires and extensions are not ticked.
        if (level == null || minecraft.m_91104_()) {
            return;
        }
        // The counter is incremented before pruning, so expiry is tested against the new tick.
        clientTicks++;
        int now = clientTicks;
        TELEGRAPHS.values().removeIf(telegraph -> telegraph.isExpired(now));
        WAVES.removeIf(wave -> wave.isDone(now));

        for (BossFloorExtension extension : EXTENSIONS) {
            extension.tick(now);
        }

        // Keep the floor layer particle alive while there is floor content.
        if (hasFloorContent()) {
            BossFloorLayerParticle.keepAlive();
        }
    }
}
