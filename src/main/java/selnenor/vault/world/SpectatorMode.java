/*
 * Three spectator modes keyed by serialized name, plus a game rule value that stores one of them.
 * fromName maps text to a mode through a lookup built once in the static block, and any name not
 * found there yields OFF. The rule value changes through setMode, the command and string
 * overrides, or by copying another value. Its text form is the mode's name.
 */
package selnenor.vault.world;

import com.google.common.collect.ImmutableMap;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.server.command.EnumArgument;

import org.jetbrains.annotations.Nullable;

public enum SpectatorMode implements StringRepresentable {
    OFF("off"),
    PLAYER("player"),
    FREEROAM("freeroam");

    private final String name;

    SpectatorMode(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return this.name;
    }

    /**
     * Filled in the static block below, which runs after the enum constants exist, so values() is
     * complete there.
     */
    private static final Map<String, SpectatorMode> NAME_VALUES;

    public static SpectatorMode fromName(String name) {
        return NAME_VALUES.getOrDefault(name, SpectatorMode.OFF);
    }

    static {
        ImmutableMap.Builder<String, SpectatorMode> builder = new ImmutableMap.Builder<>();

        for(SpectatorMode value : values()) {
            builder.put(value.m_7912_(), value);
        }

        NAME_VALUES = builder.build();
    }

    public static class GameRuleValue extends GameRules.Value<GameRuleValue> {
        /**
         * OFF unless the two-argument constructor passes a mode; create always supplies its
         * default.
         */
        private SpectatorMode mode = SpectatorMode.OFF;

        public GameRuleValue(GameRules.Type<GameRuleValue> type) {
            super(type);
        }

        public GameRuleValue(GameRules.Type<GameRuleValue> type, SpectatorMode mode) {
            super(type);
            this.mode = mode;
        }


        public static GameRules.Type<GameRuleValue> create(SpectatorMode defaultValue) {
            return new GameRules.Type<>(() -> {
                return EnumArgument.enumArgument(SpectatorMode.class);
            }, (type) -> {
                return new GameRuleValue(type, defaultValue);
            }, (s, v) -> {}, (v, k, t) -> {});
        }

        @Override
        protected void m_5528_(CommandContext<CommandSourceStack> pContext, String pParamName) {
            // Unlike setMode, this assignment does not call m_46368_.
            this.mode = pContext.getArgument(pParamName, SpectatorMode.class);
        }

        @Override
        protected void m_7377_(String value) {
            // Unknown text yields OFF, not the default given to create.
            this.mode = SpectatorMode.fromName(value);
        }

        @Override
        public String m_5831_() {
            return this.mode.m_7912_();
        }

        @Override
        public int m_6855_() {
            // The number is the hash of the name string, so OFF gives "off".hashCode(), which is
            // 109935, rather than a small index.
            return this.mode.m_7912_().hashCode();
        }

        @Override
        protected GameRuleValue m_5589_() {
            return this;
        }

        @Override
        protected GameRuleValue m_5590_() {
            // The copy keeps the type and mode, and afterwards changes independently of this one.
            return new GameRuleValue(this.f_46360_, this.mode);
        }

        @Override
        public void m_5614_(GameRuleValue pValue, @org.jetbrains.annotations.Nullable MinecraftServer pServer) {
            this.mode = pValue.mode;
            m_46368_(pServer);
        }

        public void setMode(String name, @org.jetbrains.annotations.Nullable MinecraftServer pServer) {
            // Unrecognised names fall back to OFF, the same as in fromName.
            this.mode = SpectatorMode.fromName(name);
            m_46368_(pServer);
        }

        public void setMode(SpectatorMode mode, @org.jetbrains.annotations.Nullable MinecraftServer pServer) {
            this.mode = mode;
            m_46368_(pServer);
        }

        public SpectatorMode get() {
            return this.mode;
        }
    }
}
