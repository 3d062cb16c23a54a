package selnenor.vault.item;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.core.VaultLevelItem;
import selnenor.vault.network.message.OpenClientScreenMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.expertise.type.JewelExpertise;
import selnenor.vault.world.data.PlayerExpertisesData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;

/**
 * A pouch of jewels of the vault level it dropped at, opened at an unboxing station or in hand:
 * its jewels are rolled once (some of them already identified, as the owner's jewel expertise
 * grants) and the one picked is identified as it is taken.
 */
public class JewelPouchItem extends BasicItem implements VaultLevelItem {
    public static final int JEWEL_COUNT = 3;

    private static final String LEVEL = "vaultLevel";
    private static final String JEWELS = "jewels";
    private static final String IDENTIFIED = "identified";

    /** One jewel of the pouch, and whether it is already identified. */
    public record RolledJewel(ItemStack stack, boolean identified) {
    }

    public JewelPouchItem(ResourceLocation id) {
        super(id);
    }

    public static int getStoredLevel(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(LEVEL);
    }

    @Override
    public void initializeVaultLoot(int level, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        stack.m_41784_().m_128405_(LEVEL, level);
    }

    /** The rolled jewels; empty while the pouch has not been rolled. */
    public static List<RolledJewel> getJewels(ItemStack stack) {
        List<RolledJewel> jewels = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return jewels;
        }
        for (Tag entry : tag.m_128437_(JEWELS, 10)) {
            CompoundTag jewelTag = (CompoundTag) entry;
            jewels.add(new RolledJewel(ItemStack.m_41712_(jewelTag), jewelTag.m_128471_(IDENTIFIED)));
        }
        return jewels;
    }

    /**
     * Rolls the pouch's jewels at its level; the first additionalIdentifiedJewels of them come
     * identified.
     */
    public static void generateJewels(ItemStack pouch, int additionalIdentifiedJewels) {
        int level = getStoredLevel(pouch);
        ListTag list = new ListTag();
        for (int i = 0; i < JEWEL_COUNT; i++) {
            ItemStack jewel = new ItemStack(ModItems.JEWEL);
            VaultGearData data = VaultGearData.read(jewel);
            data.setItemLevel(level);
            data.write(jewel);
            boolean identified = i < additionalIdentifiedJewels;
            if (identified) {
                jewel = identifyRolledJewel(jewel);
            }
            CompoundTag jewelTag = jewel.m_41739_(new CompoundTag());
            jewelTag.m_128379_(IDENTIFIED, identified);
            list.add(jewelTag);
        }
        pouch.m_41784_().m_128365_(JEWELS, list);
    }

    /** A copy of the unidentified jewel, rolled and identified. */
    public static ItemStack identifyRolledJewel(ItemStack jewel) {
        ItemStack copy = jewel.m_41777_();
        if (copy.m_41720_() instanceof VaultGearItem gearItem) {
            gearItem.instantIdentify(null, copy, false);
        }
        return copy;
    }

    /**
     * Using a pouch rolls its jewels (once, as many identified as the user's jewel expertise
     * grants) on the server and shows them to pick from.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer sPlayer) {
            if (getJewels(stack).isEmpty()) {
                int additionalIdentifiedJewels = 0;
                for (JewelExpertise expertise : PlayerExpertisesData.get(sPlayer.m_183503_()).getExpertises(sPlayer).getAll(JewelExpertise.class, Skill::isUnlocked)) {
                    additionalIdentifiedJewels += expertise.getAdditionalIdentifiedJewels();
                }
                generateJewels(stack, additionalIdentifiedJewels);
            }
            // The rolled stack reaches the client before the screen that reads it.
            sPlayer.f_36095_.m_38946_();
            ModNetwork.CHANNEL.sendTo(new OpenClientScreenMessage(OpenClientScreenMessage.Type.JEWEL_POUCH_SELECTION),
                    sPlayer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(new TextComponent("Level: " + getStoredLevel(stack)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(new TextComponent("Open at an Unboxing Station").m_130940_(ChatFormatting.GRAY));
    }
}
