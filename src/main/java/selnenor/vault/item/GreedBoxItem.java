/*
 * Defines a glowing box, stacking to 16, that rolls rewards from the greed box config when used on
 * the server. It gives each rolled stack to the player and then consumes one box. The greed tier
 * is read from the stack's tag, and the player's vault level comes from PlayerVaultStatsData. Both
 * are passed to rollRewards. The tooltip reads the tier through the same getter, so the displayed
 * tier always matches the rolled one.
 */
package selnenor.vault.item;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class GreedBoxItem extends Item {
    private static final String GREED_TIER = "GreedTier";

    public GreedBoxItem(ResourceLocation id) {
        super(new Properties().m_41487_(16));
        this.setRegistryName(id);
    }

    /**
     * A missing tag, a missing key (read as 0) or any stored value below 1 all give tier 1. For
     * example, a stored 0 or -3 yields 1, while a stored 4 yields 4.
     */
    public static int getGreedTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 1 : Math.max(1, tag.m_128451_(GREED_TIER));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the logical client the stack is returned unchanged. Rolling, giving and consuming run
        // only on the server, so they happen once.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Fails with no effect when the player is not a ServerPlayer or the greed box config is
        // null. This keeps rollRewards from being called on an absent config.
        if (!(player instanceof ServerPlayer sPlayer) || ModConfigs.GREED_BOX == null) {
            return InteractionResultHolder.m_19100_(stack);
        }

        int playerVaultLevel = PlayerVaultStatsData.get(sPlayer.m_183503_()).getVaultStats(sPlayer).getVaultLevel();
        int greedTier = getGreedTier(stack);

        // Each use makes a fresh Random, and every returned stack is given to the player in list
        // order.
        List<ItemStack> reward = ModConfigs.GREED_BOX.rollRewards(greedTier, playerVaultLevel, new Random());
        for (ItemStack item : reward) {
            EntityHelper.giveItem(player, item);
        }

        // Exactly one box is removed after the rewards are handed out, so a stack opens one box
        // per use. The sound plays at the player's position.
        stack.m_41774_(1);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 1.0F, 1.2F);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(new TextComponent("Greed Tier: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(getGreedTier(stack))).m_130940_(ChatFormatting.GOLD)));
        tooltip.add(new TextComponent("Right-click to open.").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Always glows, whatever its tier or tag.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
