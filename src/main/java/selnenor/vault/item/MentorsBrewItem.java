/*
 * Defines a drinkable item that records a player's vault exp, vault level (capped at 100) and UUID
 * in the stack's NBT. A lower-level player can drink it to gain vault exp up to that recorded
 * point. The data is written when the item is crafted, and again during server inventory ticks
 * whenever any of the three keys is missing, so the first player holding it on the server becomes
 * the owner. Use is blocked by a game rule, at vault level 100, and when the recorded level is not
 * above the drinker's. Finishing the drink computes the exp gap from the LEVELS_META totals, and
 * the tooltip compares the recorded level with the client's cached level.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.StringUtils;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MentorsBrewItem extends Item {

    public MentorsBrewItem(Properties properties) {
        super(properties);
        setRegistryName(VaultMod.id("mentors_brew"));
    }

    /**
     * Drinking takes 32 ticks of held use before it finishes.
     */
    @Override
    public int m_8105_(ItemStack stack    ) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack    ) {
        return UseAnim.DRINK;
    }

    /**
     * Snapshots the given player's current exp and level from world saved data and stamps that
     * player as owner, overwriting any earlier values.
     */
    private static void createItemData(ItemStack stack, ServerLevel world, ServerPlayer player) {
        PlayerVaultStatsData data = PlayerVaultStatsData.get(world);
        int exp = data.getVaultStats(player.m_142081_()).getExp();
        int vaultLevel = data.getVaultStats(player.m_142081_()).getVaultLevel();
        MentorsBrewItem.setExp(stack, exp);
        MentorsBrewItem.setLevel(stack, vaultLevel);
        MentorsBrewItem.setOwner(stack, player);
    }

    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        super.m_7836_(stack, level, player);
        // Only the server writes the data, because the vault stats live in server saved data.
        if(level instanceof ServerLevel serverLevel)   {
            MentorsBrewItem.createItemData(stack, serverLevel, (ServerPlayer) player);
        }
    }

    private static void isMissingData(ItemStack stack, ServerLevel world, ServerPlayer player) {
        if(MentorsBrewItem.getExp(stack) == -1 || MentorsBrewItem.getLevel(stack) == -1 || MentorsBrewItem.getOwner(stack) == null)   {
            createItemData(stack, world, player);
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if(entity instanceof Player player && level instanceof ServerLevel)    {
            // Uses getOrCreateTag, so a stack without NBT gets a tag here. The data is written
            // once; later ticks find all three keys and leave it alone.
            CompoundTag tag = stack.m_41784_();
            if(!tag.m_128441_("VaultExp") || !tag.m_128441_("VaultLevel") || !tag.m_128403_("Owner")) {
                MentorsBrewItem.createItemData(stack, (ServerLevel) level, (ServerPlayer) player);
            }
        }
    }

    public static void setExp(ItemStack stack, int exp) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("VaultExp", exp);
    }

    /**
     * Returns -1 as the marker for a missing value. Like the other accessors, it reads through
     * getOrCreateTag, so calling it attaches an empty tag to a stack that had none.
     */
    public static int getExp(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128441_("VaultExp") ? tag.m_128451_("VaultExp") : -1;
    }

    public static void setOwner(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_("Owner", player.m_142081_());
    }
    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128403_("Owner") ? stack.m_41784_().m_128342_("Owner") : null;
    }

    /**
     * Clamps the stored level to at most 100, matching the level cap checked on use.
     */
    public static void setLevel(ItemStack stack, int level) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_("VaultLevel", Math.min(level,100));
    }

    public static int getLevel(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128441_("VaultLevel") ? tag.m_128451_("VaultLevel") : -1;
    }

    @NotNull
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entityLiving) {
        // player stays null for entities that are not players, and only players are counted,
        // consume the stack or receive exp below.
        Player player = entityLiving instanceof Player ? (Player) entityLiving : null;
        if (player instanceof ServerPlayer)
            CriteriaTriggers.f_10592_.m_23682_((ServerPlayer) player, stack);

        if (!level.f_46443_) {
            int exp = getExp(stack);
            int requiredLevel = getLevel(stack);
            if(exp != -1 && requiredLevel != -1) {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                PlayerVaultStatsData data = PlayerVaultStatsData.get(serverPlayer.m_183503_());
                PlayerVaultStats vaultPlayerStats = data.getVaultStats(serverPlayer.m_142081_());
                // A drinker already at or above the recorded level gets the stack back unconsumed
                // and gains no exp.
                if(vaultPlayerStats.getVaultLevel() >= requiredLevel){
                    return stack;
                }

                // Both sides are turned into absolute totals. For example, if the config puts
                // level 10 at 5000 total and level 12 at 8000, a drinker at level 10 with 300 exp
                // who finishes a level-12 brew holding 100 exp gains 8100 - 5300 = 2800 exp.
                long currentLevelExp = ModConfigs.LEVELS_META.getTotalExpAtLevel(vaultPlayerStats.getVaultLevel()) + vaultPlayerStats.getExp();
                long totalExp = ModConfigs.LEVELS_META.getTotalExpAtLevel(requiredLevel) + exp;

                int difference = (int) (totalExp - currentLevelExp);

                // A zero or negative gap grants nothing.
                if(difference > 0) {
                    vaultPlayerStats.addPersonalVaultExp(serverPlayer.m_20194_(), difference);
                }
            }
        }

        if (player != null) {
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // Players in creative mode keep the stack; all others lose one.
            if (!player.m_150110_().f_35937_)
                stack.m_41774_(1);
        }

        // Hands back the empty stack once the last brew is drunk by a user who is not in creative
        // mode. Otherwise it emits the game event and returns the stack.
        if ((player == null || !player.m_150110_().f_35937_) && stack.m_41619_()) {
            return ItemStack.f_41583_;
        } else {
            level.m_142346_(entityLiving, GameEvent.f_157805_, entityLiving.m_146901_());
            return stack;
        }
    }

    /**
     * The same sound serves as both the drinking and the eating sound.
     */
    @Override
    public SoundEvent m_6023_() {
        return SoundEvents.f_11911_;
    }

    @Override
    public SoundEvent m_6061_() {
        return SoundEvents.f_11911_;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);
        if(!level.f_46443_) {
            // When the ALLOW_MENTOR_BREW game rule is off, the brew cannot be used at all.
            if(!((ServerLevel) level).m_142572_().m_129900_().m_46207_(ModGameRules.ALLOW_MENTOR_BREW)) {

                return InteractionResultHolder.m_19100_(itemStack);
            }

            ServerLevel serverLevel = (ServerLevel) level;
            PlayerVaultStatsData data = PlayerVaultStatsData.get(serverLevel);

            // Shows the refusal on the action bar rather than in chat.
            if(data.getVaultStats(player.m_142081_()).getVaultLevel() >= 100) {
                player.m_5661_(new TextComponent("You cannot use Mentors Brew at level 100").m_130940_(ChatFormatting.RED), true);
                return InteractionResultHolder.m_19100_(itemStack);
            }

            // Drinking starts only when the recorded level is above the user's level. An equal or
            // lower brew falls through, and nothing is drunk.
            if(MentorsBrewItem.getLevel(itemStack) > data.getVaultStats(player.m_142081_()).getVaultLevel()) {
                return ItemUtils.m_150959_(level, player, hand);
            }
        }
        // Reached on the client, and on the server whenever the checks above neither refuse use
        // nor start drinking.
        return InteractionResultHolder.m_19098_(itemStack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, worldIn, tooltip, flag);
        if(MentorsBrewItem.getOwner(stack) != null) {
            UUID ownerUUID = MentorsBrewItem.getOwner(stack);
            assert ownerUUID != null;
            // The name stays empty when the owner is not present in the given level, so the Owner
            // line then shows no name.
            String playerName = "";

            if(worldIn != null) {
                Player player = worldIn.m_46003_(ownerUUID);
                if (player != null) {
                    playerName = player.m_7755_().getString();
                }

                tooltip.add(new TextComponent("Owner: ").m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent(playerName).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
            }
        }
        int vaultExp = MentorsBrewItem.getExp(stack);
        int vaultLevel = MentorsBrewItem.getLevel(stack);

        if(vaultExp == -1 || vaultLevel == -1) {
            return;
        }

        // The comparison uses the level that the client's vault bar overlay last received, not
        // server data.
        final int clientLevel = VaultBarOverlay.vaultLevel;

        if(clientLevel >= 100) {
            tooltip.add(new TextComponent("Mentor Brews cannot be used past level 100").m_130940_(ChatFormatting.RED));
            return;
        }
        Component differenceComponent = TextComponent.f_131282_;
        int levelDifference = vaultLevel - clientLevel;

        // With one modifier key held, the level line gains the level difference, and a second key
        // also appends the stored exp. For example, a recorded 12 against a client level of 10
        // shows a difference of 2.
        if(vaultLevel >= clientLevel) {
            if(Screen.m_96638_()) {
                differenceComponent = new TextComponent(" (+").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(new TextComponent(levelDifference + StringUtils.pluralise(" level", levelDifference)).m_130940_(ChatFormatting.GRAY));

                if(Screen.m_96639_()) {
                    differenceComponent = differenceComponent.m_6881_().m_7220_(new TextComponent(" and " + vaultExp + " exp").m_130940_(ChatFormatting.GRAY));
                }

                differenceComponent = differenceComponent.m_6881_().m_7220_(new TextComponent(")").m_130940_(ChatFormatting.GRAY));
            }
        }

        tooltip.add(new TextComponent("Level: ").m_130940_(ChatFormatting.GRAY).m_7220_(new TextComponent(String.valueOf(vaultLevel)).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))).m_7220_(differenceComponent));
        // Both conditions mean the recorded level is not above the client's, which matches the use
        // check. An equal-level brew can therefore show a +0 difference alongside this warning.
        if(levelDifference <= 0 || clientLevel >= vaultLevel) {
            tooltip.add(TextComponent.f_131282_);
            tooltip.add(new TextComponent("Cannot be used to gain more exp").m_130940_(ChatFormatting.RED));
        }
    }
}
