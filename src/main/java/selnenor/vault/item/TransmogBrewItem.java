/*
 * Stores a player's discovered dynamic models that can be shared in the brew's own stack tag, then
 * unlocks them for whoever finishes drinking it. The stack carries two tag entries: an owner UUID
 * and a list of model ids. On the server these are filled by the first overridden method, or
 * lazily by the per-tick method when they are missing. Finishing the drink reads the stored list
 * back and filters each id again against the model registry, the unique-gear config and the
 * drinker. It then records each id that passes in DiscoveredModelsData, and the tooltip shows the
 * same two entries.
 */
package selnenor.vault.item;

import selnenor.vault.VaultMod;
import selnenor.vault.dynamodel.DynamicModel;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModDynamicModels;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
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

public class TransmogBrewItem extends Item {
    /**
     * Key of the string list of model ids in the stack tag; setStoredModels writes it and
     * getStoredModels reads it.
     */
    private static final String MODELS_TAG = "Models";
    /**
     * Key of the owner UUID in the stack tag; setOwner writes it and getOwner reads it.
     */
    private static final String OWNER_TAG = "Owner";

    public TransmogBrewItem(Properties properties) {
        super(properties);
        this.setRegistryName(VaultMod.id("transmog_brew"));
    }

    /**
     * Acts only when given a ServerLevel, and then casts the player to ServerPlayer, so a player
     * passed with a ServerLevel must be a ServerPlayer. The owner is always overwritten, and the
     * stored list is replaced with the player's current set even if the stack already had one.
     */
    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        super.m_7836_(stack, level, player);
        if (level instanceof ServerLevel) {
            setOwner(stack, player);
            setStoredModels(stack, collectSharableModels((ServerPlayer) player));
        }
    }

    /**
     * Fills only what is missing. The owner is set once and then kept, while the model list is
     * collected from whichever server player holds the stack, and that player may differ from the
     * recorded owner.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (entity instanceof ServerPlayer serverPlayer && level instanceof ServerLevel) {
            if (getOwner(stack) == null) {
                setOwner(stack, serverPlayer);
            }
            // An empty stored set looks the same as one that was never filled, so a holder with no
            // shareable models is collected again on every call.
            if (getStoredModels(stack).isEmpty()) {
                setStoredModels(stack, collectSharableModels(serverPlayer));
            }
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 40;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public SoundEvent m_6023_() {
        return SoundEvents.f_11911_;
    }

    @Override
    public SoundEvent m_6061_() {
        return SoundEvents.f_11911_;
    }

    /**
     * Starts from every model id the player has discovered and keeps those that resolve in the
     * registry and whose properties do not require rewards. Null ids and ids the registry cannot
     * resolve are dropped through orElse(false). Example: discovered {a, b, c}, where b requires
     * rewards and c is unregistered, yields {a}.
     */
    private static Set<ResourceLocation> collectSharableModels(ServerPlayer player) {
        DiscoveredModelsData data = DiscoveredModelsData.get(player.f_8924_);

        return data.getDiscoveredModels(player.m_142081_()).stream()
                .filter(modelId -> modelId != null && ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId).map(pair -> !pair.getFirst().getModelProperties().doesRequireRewards()).orElse(false))
                .collect(Collectors.toSet());
    }

    /**
     * Replaces any existing list under MODELS_TAG rather than merging with it, and stores each id
     * as its string form; the set's iteration order decides the list order.
     */
    private static void setStoredModels(ItemStack stack, Set<ResourceLocation> models) {
        CompoundTag tag = stack.m_41784_();
        ListTag modelList = new ListTag();

        models.forEach(modelId -> modelList.add(StringTag.m_129297_(modelId.toString())));
        tag.m_128365_(MODELS_TAG, modelList);
    }

    private static Set<ResourceLocation> getStoredModels(ItemStack stack) {
        Set<ResourceLocation> models = new HashSet<>();
        CompoundTag tag = stack.m_41784_();
        // Returns the empty set unless the tag holds MODELS_TAG with the type id checked here, so
        // older or malformed stacks read as holding no models.
        if (!tag.m_128425_(MODELS_TAG, 9)) return models;

        ListTag modelList = tag.m_128437_(MODELS_TAG, 8);
        // Each entry's string is parsed back into a ResourceLocation; null results are filtered
        // out, and duplicate ids collapse into one in the set.
        modelList.stream()
                .map(Tag::m_7916_)
                .map(ResourceLocation::m_135820_)
                .filter(Objects::nonNull)
                .forEach(models::add);

        return models;
    }

    /**
     * Overwrites any previous owner with the given player's UUID.
     */
    public static void setOwner(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER_TAG, player.m_142081_());
    }

    /**
     * Returns null when the tag check for OWNER_TAG fails; the per-tick method treats null as not
     * yet owned.
     */
    @Nullable
    public static UUID getOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        return tag.m_128403_(OWNER_TAG) ? tag.m_128342_(OWNER_TAG) : null;
    }

    /**
     * Runs when the drink finishes. The drinker is never compared with the stored owner, so
     * whoever finishes the brew gains the models stored in it.
     */
    @NotNull
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entityLiving) {
        Player player = entityLiving instanceof Player ? (Player) entityLiving : null;

        if (player instanceof ServerPlayer) {
            CriteriaTriggers.f_10592_.m_23682_((ServerPlayer) player, stack);
        }

        // Discovery happens only when the level's f_46443_ flag is false and the drinker is a
        // ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            DiscoveredModelsData modelsData = DiscoveredModelsData.get(serverPlayer.m_183503_());

            // Ids the registry no longer resolves are skipped without notice by ifPresent.
            getStoredModels(stack).forEach(
                    modelId -> ModDynamicModels.REGISTRIES.getModelAndAssociatedItem(modelId).ifPresent(
                            pair -> {
                                DynamicModel<?> model = pair.getFirst();
                                // The rewards check is repeated against the registry as it stands
                                // at drink time, whatever it held when the list was stored.
                                if (model.getModelProperties().doesRequireRewards()) return;
                                // canObtain is checked with the drinker's UUID, not the owner's.
                                if (!model.getModelProperties().canObtain(serverPlayer.m_142081_())) return;
                                // Models listed in the unique-gear config are granted only when
                                // the drinker's f_35937_ ability flag is set.
                                if (ModConfigs.UNIQUE_GEAR.getAllModels().contains(modelId)) {
                                    if (!serverPlayer.m_150110_().f_35937_) {
                                       return;
                                    }
                                }
                                // Passes the associated item from the registry pair together with
                                // the model's own id.
                                modelsData.discoverModelAndBroadcast(pair.getSecond(), model.getId(), serverPlayer);
                            }
                    )
            );
        }

        if (player != null) {
            player.m_36246_(Stats.f_12982_.m_12902_(this));
            // One brew is consumed unless the f_35937_ ability flag is set.
            if (!(player.m_150110_().f_35937_)) {
                stack.m_41774_(1);
            }
        }

        // When the stack has run out for a non-player, or for a player without the flag, the
        // empty-stack constant is returned; otherwise the game event fires and the same stack
        // comes back.
        if ((player == null || !player.m_150110_().f_35937_) && stack.m_41619_()) {
            return ItemStack.f_41583_;
        } else {
            level.m_142346_(entityLiving, GameEvent.f_157805_, entityLiving.m_146901_());
            return stack;
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);

        if (!level.f_46443_) {
            return ItemUtils.m_150959_(level, player, hand);
        } else {
            return ItemUtils.m_150959_(level, player, hand);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
        UUID ownerUUID = TransmogBrewItem.getOwner(stack);
        if (ownerUUID != null) {
            String string = "";
            if (level != null) {
                Player playerEntity = level.m_46003_(ownerUUID);
                if (playerEntity != null) {
                    string = playerEntity.m_7755_().getString();
                }
            }
            // The name stays empty when there is no level or no player with that UUID in it, so
            // the line can read just "Owner: ".
            tooltipComponents.add(new TextComponent("Owner: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(string)
                            .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
        }
        // Counts the stored ids after parsing and de-duplication, not the models the reader could
        // still unlock.
        int modelCount = getStoredModels(stack).size();
        tooltipComponents.add(new TextComponent("Transmogs: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(String.valueOf(modelCount))
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131268_("#FFE637")))));
    }
}
