package selnenor.vault.core.event.common;

import selnenor.vault.core.event.Event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

/**
 * Fired when the effects a player is granted (by gear, talents and buffs) are gathered: listeners
 * add the amplifiers they grant to effects, for the effects the filter accepts.
 */
public class GrantedEffectEvent extends Event<GrantedEffectEvent, GrantedEffectEvent.Data> {

    public GrantedEffectEvent() {
    }

    protected GrantedEffectEvent(GrantedEffectEvent parent) {
        super(parent);
    }

    @Override
    public GrantedEffectEvent createChild() {
        return new GrantedEffectEvent(this);
    }

    public Data invoke(Player player, Predicate<MobEffect> filter, Effects effects) {
        return this.invoke(new Data(player, filter, effects));
    }

    /**
     * Granted effects and the amplifier of each. Amplifiers of one effect add up.
     */
    public static class Effects {
        private final Map<MobEffect, Integer> amplifiers = new LinkedHashMap<>();

        public void addAmplifier(MobEffect effect, int amplifier) {
            this.amplifiers.merge(effect, amplifier, Integer::sum);
        }

        public int getAmplifier(MobEffect effect) {
            return this.amplifiers.getOrDefault(effect, 0);
        }

        public Map<MobEffect, Integer> getAll() {
            return this.amplifiers;
        }
    }

    public static class Data {
        private final Player player;
        private final Predicate<MobEffect> filter;
        private final Effects effects;

        public Data(Player player, Predicate<MobEffect> filter, Effects effects) {
            this.player = player;
            this.filter = filter;
            this.effects = effects;
        }

        public Player getPlayer() {
            return this.player;
        }

        public Predicate<MobEffect> getFilter() {
            return this.filter;
        }

        public Effects getEffects() {
            return this.effects;
        }
    }
}
