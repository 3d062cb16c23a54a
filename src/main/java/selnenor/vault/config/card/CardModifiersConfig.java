package selnenor.vault.config.card;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.core.card.CardEntry;
import selnenor.vault.core.card.modifier.card.GearCardModifier;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.world.roll.FloatRoll;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextComponent;

/**
 * Every card a deck can hold, by key (card/modifiers.json), and weighted pools of card keys. A card
 * is asked for by its key, by a pool name, or by "@" and a pool name; each answer is a copy the
 * caller may change.
 */
public class CardModifiersConfig extends Config {

    @Expose
    private Map<String, CardEntry.Config> values;
    @Expose
    private Map<String, WeightedList<String>> pools;

    @Override
    public String getName() {
        return "card" + File.separator + "modifiers";
    }

    @Override
    protected void reset() {
        this.values = new LinkedHashMap<>();
        this.pools = new LinkedHashMap<>();
        // The card the deck rules' one stat line names (attack_damage), so the card forge and
        // booster packs have a card to roll.
        this.values.put("attack_damage", new CardEntry.Config(new TextComponent("Attack Damage"),
                new HashSet<>(), new HashSet<>(), null,
                new GearCardModifier<Float>(GearCardModifier.Config.of("the_vault:attack_damage", 1, FloatRoll.ofConstant(1.0F))),
                null, null));
        // The pool a card given without a modifier draws from.
        this.pools.put("default", new WeightedList<String>().add("attack_damage", 1));
        // The other pools the give command's fill_cards draws from (it adds each pool's card type as a group).
        for (String pool : new String[] {"arcane", "scaling", "resource"}) {
            this.pools.put(pool, new WeightedList<String>().add("attack_damage", 1));
        }
    }

    @Override
    protected boolean isValid() {
        return this.values != null && this.pools != null;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        // A card's key is the name it is listed under.
        this.values.forEach((key, config) -> config.key = key);
    }

    public Map<String, CardEntry.Config> getValues() {
        return this.values;
    }

    public Map<String, WeightedList<String>> getPools() {
        return this.pools;
    }

    /** The configured card itself (not a copy), or null for an unknown key. */
    @Nullable
    public CardEntry.Config getEntry(String key) {
        return this.values.get(key);
    }

    /**
     * A copy of the card with this key, or of a card drawn from the pool of this name ("@" may
     * precede a pool name). Empty when neither gives a known card.
     */
    public Optional<CardEntry.Config> getRandom(String keyOrPool, RandomSource random) {
        String key = keyOrPool;
        if (keyOrPool.startsWith("@") || !this.values.containsKey(keyOrPool)) {
            WeightedList<String> pool = this.pools.get(keyOrPool.startsWith("@") ? keyOrPool.substring(1) : keyOrPool);
            if (pool == null) {
                return Optional.empty();
            }
            key = pool.getRandom(random).orElse(null);
        }
        CardEntry.Config config = key == null ? null : this.values.get(key);
        return config == null ? Optional.empty() : Optional.of(config.copy());
    }

    /**
     * The key of the card an entry was made from: the first card with the entry's name and the same
     * kind of modifier.
     */
    public Optional<String> findKey(CardEntry entry) {
        for (Map.Entry<String, CardEntry.Config> card : this.values.entrySet()) {
            CardEntry.Config config = card.getValue();
            if (config.value != null && entry.getModifier() != null
                    && config.value.getClass() == entry.getModifier().getClass()
                    && config.name != null && entry.getName() != null
                    && config.name.getString().equals(entry.getName().getString())) {
                return Optional.of(card.getKey());
            }
        }
        return Optional.empty();
    }
}
