// Stand-in for Forge 1.18.2: net.minecraftforge.network.PacketDistributor. A target resolves to the players of the
// current server that would receive the message (or to the server for SERVER).
package net.minecraftforge.network;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class PacketDistributor<T> {
    // Distance (blocks) within which a player tracks an entity or chunk: the default view distance of 10 chunks.
    private static final double TRACKING_RANGE = 10 * 16;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, p) -> List.of(p.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(PacketDistributor::inDimension, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(PacketDistributor::near, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, v) -> players(), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((d, v) -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    /**
     * Recipients are the players in the entity's level within TRACKING_RANGE of it on x and z, a
     * fixed square, where Forge uses the players the server's entity tracker lists. A tracked
     * player entity is added only for TRACKING_ENTITY_AND_SELF.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, e) -> tracking(e.get(), false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, e) -> tracking(e.get(), true), NetworkDirection.PLAY_TO_CLIENT);
    /**
     * A player counts if within TRACKING_RANGE + 8 of the chunk centre on x and z. For chunk (2,
     * -1) the centre is (40, -8), so x may run from -128 to 208, where Forge asks the chunk map
     * which players see the chunk.
     */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>((d, c) -> trackingChunk(c.get()), NetworkDirection.PLAY_TO_CLIENT);
    /**
     * The given connections are ignored and the list is always empty, so nobody receives the
     * message, unlike Forge, which sends to each connection in the list.
     */
    public static final PacketDistributor<List<Connection>> NMLIST = new PacketDistributor<>((d, l) -> List.of(), NetworkDirection.PLAY_TO_CLIENT);

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> functor;
    private final NetworkDirection direction;

    public PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> functor, NetworkDirection direction) {
        this.functor = functor;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> this.functor.apply(this, input), this);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> this.functor.apply(this, () -> null), this);
    }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> inDimension(PacketDistributor<ResourceKey<Level>> distributor, Supplier<ResourceKey<Level>> dimension) {
        ResourceKey<Level> key = dimension.get();
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player.f_19853_.m_46472_() == key) {
                list.add(player);
            }
        }
        return list;
    }

    private static List<ServerPlayer> near(PacketDistributor<TargetPoint> distributor, Supplier<TargetPoint> point) {
        TargetPoint tp = point.get();
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player == tp.excluded || player.f_19853_.m_46472_() != tp.dim) {
                continue;
            }
            double dx = tp.x - player.m_20185_();
            double dy = tp.y - player.m_20186_();
            double dz = tp.z - player.m_20189_();
            if (dx * dx + dy * dy + dz * dz < tp.r2) {
                list.add(player);
            }
        }
        return list;
    }

    private static List<ServerPlayer> tracking(Entity entity, boolean andSelf) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (player == entity) {
                if (andSelf) {
                    list.add(player);
                }
                continue;
            }
            if (player.f_19853_ == entity.f_19853_
                    && Math.abs(player.m_20185_() - entity.m_20185_()) <= TRACKING_RANGE
                    && Math.abs(player.m_20189_() - entity.m_20189_()) <= TRACKING_RANGE) {
                list.add(player);
            }
        }
        return list;
    }

    private static List<ServerPlayer> trackingChunk(LevelChunk chunk) {
        List<ServerPlayer> list = new ArrayList<>();
        double centerX = chunk.m_7697_().f_45578_ * 16 + 8;
        double centerZ = chunk.m_7697_().f_45579_ * 16 + 8;
        for (ServerPlayer player : players()) {
            if (player.f_19853_ == chunk.m_62953_()
                    && Math.abs(player.m_20185_() - centerX) <= TRACKING_RANGE + 8
                    && Math.abs(player.m_20189_() - centerZ) <= TRACKING_RANGE + 8) {
                list.add(player);
            }
        }
        return list;
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(x, y, z, r2, dim);
            return () -> point;
        }
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> recipients;
        private final PacketDistributor<?> distributor;

        PacketTarget(Supplier<List<ServerPlayer>> recipients, PacketDistributor<?> distributor) {
            this.recipients = recipients;
            this.distributor = distributor;
        }

        public List<ServerPlayer> getRecipients() {
            return this.recipients.get();
        }

        public NetworkDirection getDirection() {
            return this.distributor.direction;
        }
    }
}
