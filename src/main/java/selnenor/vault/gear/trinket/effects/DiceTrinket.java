/*
 * Scales damage dealt by a player who wears a usable dice trinket by a random factor between a
 * configured minimum and maximum. The static LivingHurtEvent handler does all the work: it finds
 * the first usable dice trinket on the attacker and reads that trinket's config. The constructor
 * values only seed the default config.
 */
package selnenor.vault.gear.trinket.effects;

import com.google.gson.annotations.Expose;

import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketHelper;
import selnenor.vault.integration.curios.VaultCuriosSlots;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class DiceTrinket extends TrinketEffect<DiceTrinket.DiceConfig> {

    private final float minimumMultiplier;
    private final float maximumMultiplier;

    public DiceTrinket(ResourceLocation id, float minimumMultiplier, float maximumMultiplier) {
        super(id);
        this.minimumMultiplier = minimumMultiplier;
        this.maximumMultiplier = maximumMultiplier;
    }

    @Override
    public Class<DiceConfig> getConfigClass() {
        return DiceConfig.class;
    }

    @Override
    public DiceConfig getDefaultConfig() {
        return new DiceConfig(this.minimumMultiplier, this.maximumMultiplier);
    }

    /**
     * LOWEST priority makes this run after higher-priority handlers, so it scales whatever amount
     * they left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Player player)) {
            return;
        }

        // No roll is made when the hurt entity's level reports m_5776_() as true.
        if (event.getEntityLiving().m_183503_().m_5776_()) {
            return;
        }

        List<TrinketHelper.TrinketStack<DiceTrinket>> trinkets = TrinketHelper.getTrinkets(player, DiceTrinket.class);
        // Only the first usable trinket counts, so wearing several does not stack multipliers.
        TrinketHelper.TrinketStack<DiceTrinket> usableTrinket = trinkets.stream()
                .filter(stack -> stack.isUsable(player))
                .findFirst()
                .orElse(null);

        if (usableTrinket == null) {
            return;
        }

        DiceTrinket trinketEffect = usableTrinket.trinket();
        DiceConfig config = trinketEffect.getConfig();

        float range = config.getMaximumMultiplier() - config.getMinimumMultiplier();
        // nextFloat() lies in [0, 1), so the factor runs from the minimum up to just below the
        // maximum. For example, with 0.5 and 1.5, a roll of 0.25 gives 0.75, and 8 damage becomes
        // 6.
        float multiplier = config.getMinimumMultiplier() + (player.m_21187_().nextFloat() * range);

        float originalDamage = event.getAmount();
        event.setAmount(originalDamage * multiplier);
    }

    public static class DiceConfig extends TrinketEffect.Config {
        @Expose private float minimumMultiplier;
        @Expose private float maximumMultiplier;

        public DiceConfig(float minimumMultiplier, float maximumMultiplier) {
            // Worn in the blue trinket slot, as the simple trinkets are.
            super(VaultCuriosSlots.BLUE_TRINKET);
            this.minimumMultiplier = minimumMultiplier;
            this.maximumMultiplier = maximumMultiplier;
        }

        public float getMinimumMultiplier() {
            return this.minimumMultiplier;
        }

        public float getMaximumMultiplier() {
            return this.maximumMultiplier;
        }
    }
}
