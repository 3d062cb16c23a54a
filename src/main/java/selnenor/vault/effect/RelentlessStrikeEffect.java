/*
 * Watches every LivingHurtEvent on the Forge bus and, for hits dealt by a player holding intact
 * vault gear with readable gear data, looks up the gear's first RELENTLESS_STRIKE value. The
 * class-level subscriber annotation routes the event to the static handler, so no effect instance
 * is involved.
 */
package selnenor.vault.effect;

import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RelentlessStrikeEffect extends MobEffect {
    protected RelentlessStrikeEffect(ResourceLocation key, MobEffectCategory category, int color) {
        super(category, color);
    }

    @SubscribeEvent
    public static void onPlayerHitEntity(LivingHurtEvent ev) {
        // A source entity that is not a player, including a null one, fails the instanceof test
        // and the handler returns.
        if (!(ev.getSource().m_7639_() instanceof Player player)) return;
        ItemStack attackedItem = player.m_21205_();
        if (!(attackedItem.m_41720_() instanceof VaultGearItem gearItem)) return;
        VaultGearData data = VaultGearData.read(attackedItem);
        // read may return null, so this check has to stay before getFirstValue; broken gear is
        // skipped the same way.
        if (gearItem.isBroken(attackedItem) || data == null) return;
        data.getFirstValue(ModGearAttributes.RELENTLESS_STRIKE).ifPresent(relentlessStrikeDamage -> {

        });
    }
}
