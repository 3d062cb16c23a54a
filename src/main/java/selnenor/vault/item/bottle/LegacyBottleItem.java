package selnenor.vault.item.bottle;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TranslatableComponent;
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

import org.jetbrains.annotations.NotNull;

/**
 * The old alchemy vial. It keeps only a tier and a recharge type, and converts into a new potion
 * when used.
 */
public class LegacyBottleItem extends Item {

    /** The legacy juice colour. */
    public static final int LEGACY_JUICE_RGB = 0xF670DB;

    private static final String TYPE = "type";
    private static final String RECHARGE = "recharge";
    private static final String CHARGES = "charges";
    /** Recharge name used when the stack has no recharge tag. */
    private static final String DEFAULT_RECHARGE = "time";

    /** Charge count of the old vials, for the fill share. */
    private static final int LEGACY_MAX_CHARGES = 6;

    /**
     * The list position is the tier index, so the order here must stay vial, potion, mixture,
     * brew.
     */
    private static final List<String> TIERS = List.of("vial", "potion", "mixture", "brew");

    /** Name colours by recharge type. Unknown values keep white. */
    private static final Map<String, Integer> RECHARGE_COLORS = Map.of(
        "time", 0x0F52BA,
        "mobs", 0xFF2400,
        "chests", 0xFFD700
    );

    private static final int NO_RECHARGE_RGB = 0xFFFFFF;

    private static final float TRANSFORM_SOUND_VOLUME = 0.8F;
    private static final float TRANSFORM_SOUND_PITCH = 1.3F;

    public LegacyBottleItem(ResourceLocation name, Properties properties) {
        super(properties);
        this.setRegistryName(name);
    }

    /** The vial's tier, 0 (vial) through 3 (brew); unknown types count as 0. */
    public static int getTierIndex(ItemStack stack) {
        // indexOf gives -1 for an unknown or empty type, and the max lifts that to 0.
        return Math.max(0, TIERS.indexOf(typeOf(stack)));
    }

    public static int getRechargeColor(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();

        // Both keys are required, so a recharge tag on a stack without a type still shows white.
        // The lowercasing lets mixed-case tags match the map.
        if (tag != null && tag.m_128441_(RECHARGE) && tag.m_128441_(TYPE)) {
            return RECHARGE_COLORS.getOrDefault(tag.m_128461_(RECHARGE).toLowerCase(Locale.ROOT), NO_RECHARGE_RGB);
        }

        return NO_RECHARGE_RGB;
    }

    /** Fill as a 0-1 share of the old 6-charge pool. */
    public static float getFillShare(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();

        if (tag != null && tag.m_128441_(TYPE)) {
            // Clamped to 0-1. For example, 3 charges give 3 / 6 = 0.5, and 9 charges still give 1.
            return Math.max(0, Math.min(1, tag.m_128451_(CHARGES) / (float) LEGACY_MAX_CHARGES));
        }

        return 0;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level world, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Only the server swaps the vial. On the client the held stack is returned unchanged.
        if (player instanceof ServerPlayer serverPlayer) {
            // The hand is emptied in any case, and what the hand holds afterwards is returned below
            // (the new potion, if it landed there), so the old vial does not come back.
            player.m_21008_(hand, ItemStack.f_41583_);
            PotionEquip.placeNewPotion(serverPlayer, BottleItem.create());
            world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11772_, SoundSource.PLAYERS, TRANSFORM_SOUND_VOLUME, TRANSFORM_SOUND_PITCH);
            serverPlayer.m_5661_(new TranslatableComponent("message.the_vault.potion.transformed"), true);

            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }

        return InteractionResultHolder.m_19092_(stack, world.m_5776_());
    }

    @Override
    @NotNull
    public Component m_7626_(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // With no recharge tag the name uses "time", while getRechargeColor gives white, so such a
        // stack has a time name in white.
        String recharge = tag != null && tag.m_128441_(RECHARGE) ? tag.m_128461_(RECHARGE).toLowerCase(Locale.ROOT) : DEFAULT_RECHARGE;
        String type = typeOf(stack);

        TranslatableComponent rechargeComponent = new TranslatableComponent(this.m_5524_() + ".recharge." + recharge);
        // An empty type, from a missing tag or a missing type key, falls back to the bare
        // description id.
        Component typeComponent = type.isEmpty()
            ? new TranslatableComponent(this.m_5524_())
            : new TranslatableComponent(this.m_5524_() + "." + type);

        // The name is the recharge part followed by the type part, and all of it is coloured by
        // recharge type.
        return rechargeComponent.m_7220_(typeComponent)
            .m_6270_(Style.f_131099_.m_178520_(getRechargeColor(stack)));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level worldIn, @NotNull List<Component> tooltip, @NotNull TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);

        tooltip.add(new TranslatableComponent("tooltip.the_vault.legacy_bottle.legacy").m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TranslatableComponent("tooltip.the_vault.legacy_bottle.transform").m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static String typeOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();

        // Lowercasing lets tags stored in any case match TIERS and the translation keys.
        return tag == null ? "" : tag.m_128461_(TYPE).toLowerCase(Locale.ROOT);
    }
    
}
