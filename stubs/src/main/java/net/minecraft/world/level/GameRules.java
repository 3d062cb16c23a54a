// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.GameRules (only what the mod uses).
package net.minecraft.world.level;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

import javax.annotation.Nullable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A table of game rules: every key registered with m_46189_ gets a value in each GameRules instance. */
public class GameRules {
    /**
     * Only mobGriefing is registered here, so tags, copies, assignments and visits cover that one
     * rule, whereas Minecraft registers its full set of rules.
     */
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new TreeMap<>(Comparator.comparing(key -> key.id));
    /** RULE_MOBGRIEFING (read by Forge's mob griefing hook) */
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));

    private final Map<Key<?>, Value<?>> rules;

    public GameRules() {
        this.rules = new HashMap<>();
        for (Map.Entry<Key<?>, Type<?>> entry : GAME_RULE_TYPES.entrySet()) {
            this.rules.put(entry.getKey(), entry.getValue().m_46358_());
        }
    }

    private GameRules(Map<Key<?>, Value<?>> rules) {
        this.rules = rules;
    }

    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) {
            throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    /**
     * Minecraft's rule table is fixed when built, so a rule registered afterwards reads as null
     * there, not as its default.
     */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        Value<?> value = this.rules.get(key);
        if (value == null) {
            // A rule registered after this table was made starts at its default here.
            Type<T> type = (Type<T>) GAME_RULE_TYPES.get(key);
            if (type == null) {
                return null;
            }
            value = type.m_46358_();
            this.rules.put(key, value);
        }
        return (T) value;
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return this.m_46170_(key).m_46223_();
    }

    public int m_46215_(Key<IntegerValue> key) {
        return this.m_46170_(key).m_46288_();
    }

    public CompoundTag m_46163_() {
        CompoundTag tag = new CompoundTag();
        for (Key<?> key : GAME_RULE_TYPES.keySet()) {
            tag.m_128359_(key.id, this.valueOf(key).m_5831_());
        }
        return tag;
    }

    public GameRules m_46202_() {
        Map<Key<?>, Value<?>> copy = new HashMap<>();
        for (Key<?> key : GAME_RULE_TYPES.keySet()) {
            copy.put(key, this.valueOf(key).m_5590_());
        }
        return new GameRules(copy);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_46176_(GameRules other, @Nullable MinecraftServer server) {
        for (Key<?> key : GAME_RULE_TYPES.keySet()) {
            this.assign((Key) key, other, server);
        }
    }

    private <T extends Value<T>> void assign(Key<T> key, GameRules other, @Nullable MinecraftServer server) {
        this.m_46170_(key).m_5614_(other.m_46170_(key), server);
    }

    public static void m_46164_(GameRuleTypeVisitor visitor) {
        for (Map.Entry<Key<?>, Type<?>> entry : GAME_RULE_TYPES.entrySet()) {
            callVisitor(visitor, entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Value<T>> void callVisitor(GameRuleTypeVisitor visitor, Key<?> key, Type<?> type) {
        ((Type<T>) type).m_46353_(visitor, (Key<T>) key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Value<?> valueOf(Key<?> key) {
        return this.m_46170_((Key) key);
    }

    public enum Category {
        PLAYER("gamerule.category.player"),
        MOBS("gamerule.category.mobs"),
        SPAWNING("gamerule.category.spawning"),
        DROPS("gamerule.category.drops"),
        UPDATES("gamerule.category.updates"),
        CHAT("gamerule.category.chat"),
        MISC("gamerule.category.misc");

        private final String descriptionId;

        Category(String descriptionId) {
            this.descriptionId = descriptionId;
        }

        public String m_46273_() {
            return this.descriptionId;
        }
    }

    public static final class Key<T extends Value<T>> {
        final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String m_46328_() {
            return this.id;
        }

        public String m_46331_() {
            return "gamerule." + this.id;
        }

        public Category m_46332_() {
            return this.category;
        }

        @Override
        public String toString() {
            return this.id;
        }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Key<?> key && key.id.equals(this.id);
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }

    public interface GameRuleTypeVisitor {
        default <T extends Value<T>> void m_6889_(Key<T> key, Type<T> type) {
        }

        default void m_6891_(Key<BooleanValue> key, Type<BooleanValue> type) {
        }

        default void m_6894_(Key<IntegerValue> key, Type<IntegerValue> type) {
        }
    }

    public interface VisitorCaller<T extends Value<T>> {
        void m_46374_(GameRuleTypeVisitor visitor, Key<T> key, Type<T> type);
    }

    public static class Type<T extends Value<T>> {
        /**
         * Stored but never read in this stub; Minecraft's Type turns it into the command argument
         * that /gamerule parses.
         */
        private final Supplier<ArgumentType<?>> argument;
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;
        private final VisitorCaller<T> visitorCaller;

        public Type(Supplier<ArgumentType<?>> argument, Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback, VisitorCaller<T> visitorCaller) {
            this.argument = argument;
            this.constructor = constructor;
            this.callback = callback;
            this.visitorCaller = visitorCaller;
        }

        public T m_46358_() {
            return this.constructor.apply(this);
        }

        public void m_46353_(GameRuleTypeVisitor visitor, Key<T> key) {
            this.visitorCaller.m_46374_(visitor, key, this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        public Value(Type<T> type) {
            this.f_46360_ = type;
        }

        protected abstract void m_5528_(CommandContext<CommandSourceStack> context, String name);

        public void m_46370_(CommandContext<CommandSourceStack> context, String name) {
            this.m_5528_(context, name);
            this.m_46368_(context.getSource().m_81377_());
        }

        protected void m_46368_(@Nullable MinecraftServer server) {
            if (server != null) {
                this.f_46360_.callback.accept(server, this.m_5589_());
            }
        }

        protected abstract void m_7377_(String value);

        public abstract String m_5831_();

        @Override
        public String toString() {
            return this.m_5831_();
        }

        public abstract int m_6855_();

        protected abstract T m_5589_();

        protected abstract T m_5590_();

        public abstract void m_5614_(T value, @Nullable MinecraftServer server);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> m_46252_(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(BoolArgumentType::bool, type -> new BooleanValue(type, defaultValue), callback, GameRuleTypeVisitor::m_6891_);
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return m_46252_(defaultValue, (server, value) -> {
            });
        }

        @Override
        protected void m_5528_(CommandContext<CommandSourceStack> context, String name) {
            this.value = BoolArgumentType.getBool(context, name);
        }

        public boolean m_46223_() {
            return this.value;
        }

        public void m_46246_(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
            this.m_46368_(server);
        }

        @Override
        public String m_5831_() {
            return Boolean.toString(this.value);
        }

        @Override
        protected void m_7377_(String value) {
            this.value = Boolean.parseBoolean(value);
        }

        @Override
        public int m_6855_() {
            return this.value ? 1 : 0;
        }

        @Override
        protected BooleanValue m_5589_() {
            return this;
        }

        @Override
        protected BooleanValue m_5590_() {
            return new BooleanValue(this.f_46360_, this.value);
        }

        @Override
        public void m_5614_(BooleanValue other, @Nullable MinecraftServer server) {
            this.value = other.value;
            this.m_46368_(server);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> m_46294_(int defaultValue, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(IntegerArgumentType::integer, type -> new IntegerValue(type, defaultValue), callback, GameRuleTypeVisitor::m_6894_);
        }

        public static Type<IntegerValue> m_46312_(int defaultValue) {
            return m_46294_(defaultValue, (server, value) -> {
            });
        }

        @Override
        protected void m_5528_(CommandContext<CommandSourceStack> context, String name) {
            this.value = IntegerArgumentType.getInteger(context, name);
        }

        public int m_46288_() {
            return this.value;
        }

        public boolean m_46314_(String text) {
            try {
                this.value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public void m_151489_(int value, @Nullable MinecraftServer server) {
            this.value = value;
            this.m_46368_(server);
        }

        @Override
        public String m_5831_() {
            return Integer.toString(this.value);
        }

        @Override
        protected void m_7377_(String value) {
            // Minecraft instead sets an unreadable stored number to 0 and logs a warning.
            try {
                this.value = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // An unreadable stored number keeps the current value.
            }
        }

        @Override
        public int m_6855_() {
            return this.value;
        }

        @Override
        protected IntegerValue m_5589_() {
            return this;
        }

        @Override
        protected IntegerValue m_5590_() {
            return new IntegerValue(this.f_46360_, this.value);
        }

        @Override
        public void m_5614_(IntegerValue other, @Nullable MinecraftServer server) {
            this.value = other.value;
            this.m_46368_(server);
        }
    }
}
