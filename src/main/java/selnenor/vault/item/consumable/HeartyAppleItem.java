/*
 * Defines a food item whose heal amount is the HEALING_EFFECTIVENESS player stat, starting from a
 * base of 6. Both the tooltip and the m_5922_ override ask CommonEvents.PLAYER_STAT for that stat.
 * The tooltip turns the value into green hearts, one per two points. The m_5922_ override applies
 * the value to server players and plays ModSounds.HEAL at their position. The only shared state is
 * the static VAULT_FOOD properties, which the constructor attaches.
 */
package selnenor.vault.item.consumable;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.calc.PlayerStat;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class HeartyAppleItem extends Item {
    /**
     * Built once when the class loads and handed to every instance through its constructor.
     */
    public static FoodProperties VAULT_FOOD = (new FoodProperties.Builder())
            .m_38758_(0.1F)  // saturationMod
            .m_38760_(1)     // nutrition
            .m_38766_()      // Can Be Eaten Always
            .m_38765_()      // Is Snack
            .m_38767_();     // Build

    /**
     * The id passed in becomes the registry name; the properties combine the mod's group,
     * VAULT_FOOD and 64.
     */
    public HeartyAppleItem(ResourceLocation id) {
        super(new Properties().m_41491_(ModItems.VAULT_MOD_GROUP).m_41489_(VAULT_FOOD).m_41487_(64));
        this.setRegistryName(id);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // The stat is queried with no player and base 6f. The result is halved and truncated to a
        // heart count, so 6 gives 3 hearts and 7 also gives 3.
        float effectiveness = CommonEvents.PLAYER_STAT.invoke(PlayerStat.HEALING_EFFECTIVENESS, null, 6f).getValue();
        tooltip.add(new TextComponent("Heals ")
                .m_7220_((new TextComponent("❤".repeat((int) (effectiveness / 2f))))
                        .m_130940_(ChatFormatting.GREEN))
        );
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, @NotNull Level world, @NotNull LivingEntity entityLiving) {
        // Only server players are healed and hear the sound; other entities go straight to the
        // superclass call.
        if (entityLiving instanceof ServerPlayer) {
            ServerPlayer sPlayer = (ServerPlayer) entityLiving;
            float healAmount = CommonEvents.PLAYER_STAT.invoke(PlayerStat.HEALING_EFFECTIVENESS, sPlayer, 6f).getValue();
            sPlayer.m_5634_(healAmount);
            // Volume is 0.2, and pitch is 0.8 plus a random fraction of 0.4, so it falls in [0.8,
            // 1.2).
            sPlayer.f_19853_.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), ModSounds.HEAL, SoundSource.PLAYERS, 0.2F, 0.8F + sPlayer.m_21187_().nextFloat() * 0.4F);
        }
        // Runs for every entity type after any healing, and its result is what gets returned.
        return super.m_5922_(stack, world, entityLiving);
    }
}
