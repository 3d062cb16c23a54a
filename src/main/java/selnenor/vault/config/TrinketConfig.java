/*
 * Holds, for each trinket effect id, the display name, effect text, text colour, roll weight and a
 * roll for starting uses of that trinket. reset fills the map with thirteen entries, every one
 * with weight 1 and a uses roll built by IntRoll.ofUniform(7, 8), so no default trinket is
 * favoured over another. A Trinket keeps its uses as a roll rather than a count, and getRandomUses
 * draws from it through one shared random source each time it is called.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.world.roll.IntRoll;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * Trinkets by the id of their trinket effect: how they are named and described, how often they
 * roll and how many uses they come with.
 */
public class TrinketConfig extends Config {

    /**
     * Shared by every Trinket's use roll and seeded from the clock, so separate runs draw
     * different use counts; it is static and not exposed, so it is never written to the config
     * file.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /**
     * Keyed by the trinket effect id; each value carries the text, colour, weight and uses for
     * that effect.
     */
    @Expose
    public Map<ResourceLocation, Trinket> TRINKETS;

    @Override
    public String getName() {
        return "trinket";
    }

    @Override
    protected void reset() {
        // A LinkedHashMap keeps entries in the order they are put, so the default file lists
        // trinkets as written below.
        this.TRINKETS = new LinkedHashMap<>();
        // One trinket, the one the trinket forge makes, so trinkets roll and come with uses (the
        // vault necklace's uses roll).
        this.TRINKETS.put(VaultMod.id("bounce"), new Trinket("Bounce", "Bounces you back up when you land from a fall while holding jump.",
                TextColor.m_131266_(0x55FF55), 1, IntRoll.ofUniform(7, 8)));
        // The other trinkets TrinketEffectRegistry knows, named and with uses, so each rolls and wears.
        this.TRINKETS.put(VaultMod.id("instant_item_use"), new Trinket("Quick Hands", "Items are used instantly.", TextColor.m_131266_(0xFFAA00), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("momentum"), new Trinket("Momentum", "Sprinting builds up speed.", TextColor.m_131266_(0x55FFFF), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("feather"), new Trinket("Feather", "Jump once more in the air.", TextColor.m_131266_(0xFFFFFF), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("cloudy"), new Trinket("Cloudy", "Jump once more in the air, from a cloud.", TextColor.m_131266_(0xAAAAFF), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("slide"), new Trinket("Slide", "Sneak while sprinting to slide.", TextColor.m_131266_(0xAAAAAA), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("wall_climbing"), new Trinket("Wall Climbing", "Climb walls by walking into them.", TextColor.m_131266_(0x00AA00), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("the_dice"), new Trinket("The Dice", "Your hits deal between half and double damage.", TextColor.m_131266_(0xFF5555), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("shadow_cloak"), new Trinket("Shadow Cloak", "Mobs lose sight of you until you cast an ability.", TextColor.m_131266_(0x555555), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("aether"), new Trinket("Aether", "Jump once more in the air and hold jump to rise.", TextColor.m_131266_(0xFFFF55), 1, IntRoll.ofUniform(7, 8)));
        // The red trinkets, which greed trinkets roll two of.
        this.TRINKETS.put(VaultMod.id("healing_salve"), new Trinket("Healing Salve", "More armor.", TextColor.m_131266_(0xFF55FF), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("golden_burger"), new Trinket("Golden Burger", "More health.", TextColor.m_131266_(0xFFAA00), 1, IntRoll.ofUniform(7, 8)));
        this.TRINKETS.put(VaultMod.id("healing_burger"), new Trinket("Healing Burger", "More armor and more health.", TextColor.m_131266_(0xFF55FF), 1, IntRoll.ofUniform(7, 8)));
    }

    /**
     * Display and roll data for one trinket; every field is exposed, so each can be set per
     * trinket in the config file.
     */
    public static class Trinket {
        @Expose
        private String name;
        @Expose
        private String effectText;
        @Expose
        private TextColor componentColor;
        /**
         * Relative weight, not a chance: with the thirteen default trinkets all at 1, each counts
         * the same.
         */
        @Expose
        private int weight;
        /**
         * A roll, not a fixed count, so each trinket made can start with a different number of
         * uses.
         */
        @Expose
        private IntRoll uses;

        public Trinket(String name, String effectText, TextColor componentColor, int weight, IntRoll uses) {
            this.name = name;
            this.effectText = effectText;
            this.componentColor = componentColor;
            this.weight = weight;
            this.uses = uses;
        }

        public String getName() {
            return this.name;
        }

        public String getEffectText() {
            return this.effectText;
        }

        public TextColor getComponentColor() {
            return this.componentColor;
        }

        /** Roll weight among the trinkets of its slot. */
        public int getWeight() {
            return this.weight;
        }

        /**
         * Draws anew on every call, so two calls for the same trinket can return different
         * numbers; do not call it twice where one stored value is meant.
         */
        public int getRandomUses() {
            return this.uses.get(RANDOM);
        }
    }
}
