/*
 * Server-side timer for the Cake deck perk, run on every wearer tick. On each multiple of
 * CAKE_CHECK_TICKS in the wearer's tick count, eatCake rolls the worn perk's strength as a chance.
 * On success it feeds the wearer, plays the cake sound and grants a timed movement-speed buff
 * through the player pylon system, with a matching display effect. The boost lasts exactly one
 * check interval, and CAKE_SOURCE makes each new boost replace the last one, so repeated successes
 * never stack.
 */
package selnenor.vault.core.card.deck;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.pylon.AttributePylonBuff;
import selnenor.vault.init.ModSounds;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.item.bottle.PotionDraughts;
import selnenor.vault.item.bottle.PotionEffect;
import selnenor.vault.item.bottle.PotionEffectDisplay;
import selnenor.vault.world.data.PlayerPylons;
import selnenor.vault.world.data.ServerVaults;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Deck perks that act on a timer rather than through attributes.
 */
public final class DeckPerkEffects {

    /** How often a wearer rolls for the cake. */
    private static final int CAKE_CHECK_TICKS = 10 * 20;

    /** Food and saturation one cake restores. */
    private static final int CAKE_FOOD = 2;

    private static final float CAKE_SATURATION = 0.1f;

    /** The speed a cake hands over. */
    private static final float CAKE_SPEED = 0.1f;

    /** How long the cake's speed boost lasts. */
    private static final int CAKE_SPEED_TICKS = CAKE_CHECK_TICKS;

    /** The source key of the cake speed boost; each new boost replaces the previous one. */
    private static final String CAKE_SOURCE = "deck_perk:cake";

    private DeckPerkEffects() {}

    /**
     * One wearer tick; the cake perk is rolled every {@link #CAKE_CHECK_TICKS} ticks.
     */
    public static void tick(ServerPlayer wearer) {
        // Only every 200th tick of the wearer's tick count goes on to roll.
        if (wearer.f_19797_ % CAKE_CHECK_TICKS != 0) return;

        eatCake(wearer);
    }

    /**
     * Rolls the cake perk; on success the wearer is fed, hears the cake sound and gets a
     * ten percent speed boost that replaces any earlier cake boost.
     */
    private static void eatCake(ServerPlayer wearer) {
        float chance = CardDeckItem.wornPerk(wearer, DeckPerk.Kind.CAKE, null);
        // The perk strength is used directly as a probability: 0.3 gives a 30% roll, and a
        // strength of 1 or more always succeeds because nextFloat stays below 1.
        if (chance <= 0 || wearer.m_21187_().nextFloat() >= chance) return;

        wearer.m_36324_().m_38707_(CAKE_FOOD, CAKE_SATURATION);
        wearer.f_19853_.m_6263_(null, wearer.m_20185_(), wearer.m_20186_(), wearer.m_20189_(),
            ModSounds.DECK_CAKE, SoundSource.PLAYERS, 0.5F, 1.0F);

        // Outside a vault this is null, and it is passed on to addReplacing as is.
        Vault vault = ServerVaults.get(wearer.f_19853_).orElse(null);
        AttributePylonBuff.Config speed = AttributePylonBuff.Config.of(Attributes.f_22279_, CAKE_SPEED,
            AttributeModifier.Operation.MULTIPLY_BASE, CAKE_SPEED_TICKS,
            PotionEffectDisplay.colorOf(PotionEffect.MOVEMENT_SPEED), "Cake");
        PlayerPylons.addReplacing(vault, wearer, speed, CAKE_SOURCE);
        // The display shows the amount as 10, from 0.1 × 100, for the same duration as the buff.
        PotionDraughts.showDisplayEffect(wearer, PotionEffect.MOVEMENT_SPEED, Math.round(CAKE_SPEED * 100F), CAKE_SPEED_TICKS);
    }
}
