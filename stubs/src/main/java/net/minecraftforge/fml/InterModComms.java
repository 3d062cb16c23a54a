// Stand-in for Forge 1.18.2: net.minecraftforge.fml.InterModComms (messages queued per receiving mod).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
    private static final Map<String, List<IMCMessage>> QUEUES = new ConcurrentHashMap<>();

    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        String sender = ModLoadingContext.get().getActiveNamespace();
        return sendTo(sender, modId, method, thing);
    }

    public static boolean sendTo(String senderModId, String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) {
            return false;
        }
        QUEUES.computeIfAbsent(modId, k -> new ArrayList<>()).add(new IMCMessage(senderModId, modId, method, thing));
        return true;
    }

    public static Stream<IMCMessage> getMessages(String modId) {
        return getMessages(modId, method -> true);
    }

    /**
     * Unlike Forge, which removes matching messages only as the returned stream is consumed, this
     * takes every match out of the queue at the call, so an unread stream still loses them.
     */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> queue = QUEUES.getOrDefault(modId, new ArrayList<>());
        List<IMCMessage> taken = new ArrayList<>();
        queue.removeIf(message -> {
            if (methodMatcher.test(message.method())) {
                taken.add(message);
                return true;
            }
            return false;
        });
        return taken.stream();
    }

    public static final class IMCMessage {
        private final String senderModId;
        private final String modId;
        private final String method;
        private final Supplier<?> thing;

        IMCMessage(String senderModId, String modId, String method, Supplier<?> thing) {
            this.senderModId = senderModId;
            this.modId = modId;
            this.method = method;
            this.thing = thing;
        }

        public String senderModId() {
            return this.senderModId;
        }

        public String modId() {
            return this.modId;
        }

        public String method() {
            return this.method;
        }

        @SuppressWarnings("unchecked")
        public <T> Supplier<T> messageSupplier() {
            return (Supplier<T>) this.thing;
        }

        public String getSenderModId() {
            return this.senderModId;
        }

        public String getModId() {
            return this.modId;
        }

        public String getMethod() {
            return this.method;
        }

        public <T> Supplier<T> getMessageSupplier() {
            return this.messageSupplier();
        }
    }
}
