// Stand-in for Forge 1.18.2: net.minecraftforge.network.NetworkEvent (the Context handed to message handlers).
package net.minecraftforge.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import javax.annotation.Nullable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class NetworkEvent extends Event {
    private final Context source;

    public NetworkEvent(Context source) {
        this.source = source;
    }

    public Context getSource() {
        return this.source;
    }

    public static class Context {
        private static final Set<String> REPORTED = new HashSet<>();
        private final Connection netHandler;
        private final NetworkDirection networkDirection;
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(@Nullable Connection netHandler, NetworkDirection networkDirection, @Nullable ServerPlayer sender) {
            this.netHandler = netHandler;
            this.networkDirection = networkDirection;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return this.networkDirection;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return this.packetHandled;
        }

        // The stand-in host runs handlers on its one main thread, so the work runs now. As with Forge's executor,
        // a failure is logged and completes the future exceptionally instead of reaching the sender.
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            try {
                runnable.run();
                return CompletableFuture.completedFuture(null);
            } catch (Throwable t) {
                report(this.networkDirection, t);
                CompletableFuture<Void> failed = new CompletableFuture<>();
                failed.completeExceptionally(t);
                return failed;
            }
        }

        // Server-side failures are printed in full; client-side ones (no client runs in the stand-in host) once per place.
        public static void report(NetworkDirection direction, Throwable t) {
            if (direction.getReceptionSide().isServer()) {
                System.err.println("[Network] error handling message on the server: " + t);
                t.printStackTrace();
                return;
            }
            StackTraceElement[] trace = t.getStackTrace();
            String where = t.getClass().getName() + (trace.length > 0 ? " at " + trace[0] : "");
            synchronized (REPORTED) {
                if (REPORTED.add(where)) {
                    System.err.println("[Network] client-side handling failed (no client here): " + t + (trace.length > 0 ? " at " + trace[0] : ""));
                }
            }
        }

        // The player who sent the message (server side), or null on the client side.
        @Nullable
        public ServerPlayer getSender() {
            return this.sender;
        }

        @Nullable
        public Connection getNetworkManager() {
            return this.netHandler;
        }
    }
}
