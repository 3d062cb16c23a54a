/*
 * Defines a necklace gear item worn in the Curios "vault_pendant" slot whose stats only apply
 * while it has vault uses left or is already tied to the current vault. The uses total and the
 * list of vault ids spent on it live in the stack's gear data, and every uses accessor reads that
 * data and mutators write it back. getUsePercentage turns those counts into the figure driving the
 * bar overrides and tooltip, while isUsable and getNecklace combine them with the active vault,
 * prestige powers and vault level. Rolling gives the stack a fresh uses count and at most one
 * ability-level suffix from the tier config.
 */
package selnenor.vault.item.gear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RoyaleObjective;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.UsesGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.item.CuriosGearItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltip;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.render.core.IManualModelLoading;
import selnenor.vault.skill.ability.AbilityType;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.NoVaultUsesPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Tuple;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.NotNull;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class VaultNecklaceItem extends Item implements VaultGearItem, CuriosGearItem, ICurioItem, IStaticRarity, IManualModelLoading, IVaultUsesItem {

    /**
     * Curios slot id checked by canEquip, getAttributeModifiers, isIntendedSlot and getNecklace; a
     * stack in any other slot contributes no modifiers.
     */
    public static final String SLOT = "vault_pendant";

    public VaultNecklaceItem(ResourceLocation name) {
        super(new Item.Properties()
                .m_41491_(ModItems.GEAR_GROUP)
                .m_41487_(1));

        // The registry name set here is the key getOutput uses for recycler output and isUsable
        // matches against prestige power item ids.
        this.setRegistryName(name);
    }

    @Override
    public boolean isRepairable(@NotNull ItemStack stack) {
        // Necklaces are consumed through vault uses, never repaired.
        return false;
    }

    /**
     * Returns 0 for a stack failing the m_41619_ check or of another item, and 1 for any state but
     * IDENTIFIED. Otherwise it is the unspent share: with 4 uses and 1 used vault id, 1 - 1/4.0 =
     * 0.75.
     */
    public static float getUsePercentage(ItemStack input) {
        if (input.m_41619_()) return 0.0f;

        if (input.m_41720_() instanceof VaultNecklaceItem item) {
            AttributeGearData data = AttributeGearData.read(input);
            VaultGearState state;
            // Plain attribute data has no state field, so the STATE attribute is read instead and
            // a missing value counts as UNIDENTIFIED.
            if(data instanceof VaultGearData gearData) {
                state = gearData.getState();
            } else {
                state = data.getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED);
            }
            if ( state != VaultGearState.IDENTIFIED) return 1.0f;
            return 1.0f - (item.getUsedVaults(input).size()) / (float) (item.getUses(input));
        }

        return 0;
    }

    @Override
    public int m_142158_(ItemStack pStack) {
        // Reduces to 13 * percentage rounded: at 0.5 this is 13 - 0.5 * 13 = 6.5, rounded to 7,
        // and a fully spent necklace gives 0.
        return Math.round(13.0F - (1.0f - getUsePercentage(pStack)) * 13.0F);
    }

    @Override
    public int m_142159_(ItemStack pStack) {
        // Feeds a third of the use percentage as the first argument with both others fixed at 1,
        // so the first argument stays between 0 and about 0.333.
        return Mth.m_14169_(getUsePercentage(pStack) / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public boolean m_142522_(ItemStack pStack) {
        // With the SHOW_USES_AS_STACK_SIZE option on this override returns false regardless of
        // uses.
        if(ModOptions.SHOW_USES_AS_STACK_SIZE.getValue()) {
            return false;
        }
        // True only for an identified necklace that has spent at least one use, since an untouched
        // one gives exactly 1.0.
        return getState(pStack) == VaultGearState.IDENTIFIED && getUsePercentage(pStack) != 1.0F;
    }

    @Override
    public int getDefaultTooltipHideFlags(@NotNull ItemStack stack) {
        // Adds the MODIFIERS flag to the inherited hide flags, so that part of the default tooltip
        // stays hidden and the custom gear tooltip from createTooltip carries the stats.
        return super.getDefaultTooltipHideFlags(stack) | ItemStack.TooltipPart.MODIFIERS.m_41809_();
    }


    @Override
    public List<Component> getSlotsTooltip(List<Component> tooltips, ItemStack stack) {
        // Unidentified necklaces show no Curios slot lines.
        if(!isIdentified(stack)) {
            return Collections.emptyList();
        }

        return ICurioItem.super.getSlotsTooltip(tooltips, stack);
    }

    @Override
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // Attribute lines from Curios are always suppressed in favour of the gear tooltip.
        return Collections.emptyList();
    }

    @Override
    public int getUses(ItemStack stack) {
        // Stacks failing the m_41619_ check or of another item report 0 uses.
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            return data.getVaultUses();
        }

        return 0;
    }

    @Override
    public void addUses(ItemStack stack, int uses) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            // Adds to the stored total instead of replacing it, so a negative argument lowers it.
            data.setVaultUses(data.getVaultUses() + uses);
            data.write(stack);
        }
    }

    @Override
    public void setUses(ItemStack stack, int uses) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            data.setVaultUses(uses);
            data.write(stack);
        }
    }

    @Override
    public List<UUID> getUsedVaults(ItemStack stack) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            return data.getUsedVaults();
        }

        return Collections.emptyList();
    }

    @Override
    public List<UUID> getFreeUsedVaults(ItemStack stack) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            return data.getFreeVaultUses();
        }

        return Collections.emptyList();
    }

    @Override
    public void removeUsedVaults(ItemStack stack, int count) {
        // A count of zero or less does nothing.
        if (!stack.m_41619_() && count > 0 && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            List<UUID> usedVaults = data.getUsedVaults();

            // Drops ids from the end of the list, newest first, and stops early when it empties: 3
            // stored ids and a count of 5 remove just the 3.
            for(int i = 0; i < count && !usedVaults.isEmpty(); ++i) {
                usedVaults.remove(usedVaults.size() - 1);
            }

            data.write(stack);
        }
    }

    @Override
    public void addUsedVault(ItemStack stack, UUID vaultId) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            // Duplicates are not checked, so adding the same vault id twice counts as two used
            // vaults.
            data.getUsedVaults().add(vaultId);
            data.write(stack);
        }
    }

    @Override
    public void addFreeUsedVault(ItemStack stack, UUID vaultId) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof VaultNecklaceItem) {
            UsesGearData data = AttributeGearData.read(stack);
            // Free uses go to a separate list that getUsedVaults, and so the percentage and
            // tooltip count, never include.
            data.getFreeVaultUses().add(vaultId);
            data.write(stack);
        }
    }

    @Override
    public boolean isStackIdentified(ItemStack stack) {
        return isIdentified(stack);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        // For players, stats vanish when the m_41519_ check on the cooldown-style object from
        // m_36335_ holds for this item or when isUsable fails; other entities only need uses left.
        if(slotContext.entity() instanceof Player player) {
            if(player.m_36335_().m_41519_(stack.m_41720_())) {
                return ImmutableMultimap.of();
            } else if ( !isUsable(stack, player)) {
                return ImmutableMultimap.of();
            }
        } else if ( !VaultUsesHelper.hasUsesLeft(stack)) {
            return ImmutableMultimap.of();
        }

        // Even a usable necklace only yields modifiers when worn in SLOT.
        return SLOT.equals(slotContext.identifier()) ? VaultGearHelper.getModifiers(VaultGearData.read(stack)) : ImmutableMultimap.of();
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return VaultGearHelper.shouldPlayGearReequipAnimation(oldStack, newStack, slotChanged);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Copies the inherited name and restyles it with the fixed value 3536064 passed to
        // m_178520_.
        return super.m_7626_(stack).m_6881_().m_130948_(Style.f_131099_.m_178520_(3536064));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        if (getState(stack) == VaultGearState.IDENTIFIED) {
            int totalUses = this.getUses(stack);
            int used = this.getUsedVaults(stack).size();
            // Clamped at zero so more used vault ids than uses, for example 3 uses and 5 ids, show
            // 0 rather than -2.
            int remaining = Math.max(totalUses - used, 0);
            MutableComponent usesTxt = new TextComponent("Uses: ").m_7220_(new TextComponent((String.valueOf(remaining))));
            tooltip.add(usesTxt);
        }

        // The gear tooltip lines follow the uses line, and on unidentified stacks they are the
        // only lines added.
        tooltip.addAll(createTooltip(stack, GearTooltip.itemTooltip()));
    }

    @NotNull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        EquipmentSlot slot = Mob.m_147233_(heldStack);
        // The inherited right-click behaviour runs only when canEquip allows the slot from
        // m_147233_; otherwise a m_19100_ result with the held stack is passed on, and
        // VaultGearHelper.rightClick decides the final result.
        InteractionResultHolder<ItemStack> defaultAction = canEquip(heldStack, slot, player) ? super.m_7203_(level, player, hand) : InteractionResultHolder.m_19100_(heldStack);
        return VaultGearHelper.rightClick(level, player, hand, defaultAction);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        super.m_6883_(stack, level, entity, itemSlot, isSelected);
        // Gear ticking only runs for server players, not for other entities or on the client.
        if (entity instanceof ServerPlayer serverPlayer) {
            this.vaultGearTick(stack, serverPlayer);
        }
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        // Unidentified stacks return before the Curios onEquip as well, so that hook is skipped
        // for them.
        if(!isIdentified(stack)) return;

        // Equipping inside a vault with any RoyaleObjective records that vault as a free use,
        // which does not count against the uses left.
        if(slotContext.entity() instanceof Player player && ServerVaults.get(player.f_19853_).isPresent() &&
                !ServerVaults.get(player.f_19853_).get().get(Vault.OBJECTIVES).getAll(RoyaleObjective.class).isEmpty()) {
            addFreeUsedVault(stack, ServerVaults.get(player.f_19853_).get().get(Vault.ID));
        }

        ICurioItem.super.onEquip(slotContext, prevStack, stack);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Checks run cheapest first: identified state, then the slot id, then the wearer's vault
        // level.
        if (VaultGearData.read(stack).getState() != VaultGearState.IDENTIFIED) return false;
        if (!slotContext.identifier().equals(SLOT)) return false;

        // Only server players are level-checked; for other entities and client-side contexts the
        // level requirement is left to the inherited check.
        if (slotContext.entity() instanceof ServerPlayer player) {
            PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
            int level = stats.getVaultStats(player).getVaultLevel();
            // A player whose vault level is below the necklace's item level cannot wear it, for
            // example level 20 against an item level of 25.
            if (level < VaultGearData.read(stack).getItemLevel()) {
                return false;
            }
        }

        return ICurioItem.super.canEquip(slotContext, stack);
    }

    @Override
    public boolean isValidInput(ItemStack input) {
        // Any non-empty stack carrying attribute gear data is accepted, not just necklaces.
        return !input.m_41619_() && AttributeGearData.hasData(input);
    }

    @Override
    public VaultRecyclerConfig.RecyclerOutput getOutput(ItemStack input) {
        // Output depends only on this item's registry name, never on the stack's rolls or uses
        // left.
        return ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(this.getRegistryName());
    }

    @Override
    public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
        // A player inside any vault cannot take the necklace off until leaving it.
        if(slotContext.entity() instanceof Player player && ServerVaults.get(player.f_19853_).isPresent()) {
            return false;
        }
        return ICurioItem.super.canUnequip(slotContext, stack);
    }

    @Override
    public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        VaultGearData data = VaultGearData.read(stack);

        // The model is picked from the VAULT_NECKLACE config by the random source alone; the
        // stack, player and discovered models play no part.
        return ModConfigs.VAULT_NECKLACE.getRandomModel(random);
    }

    @Override
    public void addTooltipRarity(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state) {}

    @Override
    public void addTooltipCraftingPotential(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state) {}

    @Override
    public void addTooltipGearModel(VaultGearData data, ItemStack stack, List<Component> tooltip) {}

    @Override
    public @NotNull VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.NECKLACE;
    }

    @Override
    public @NotNull VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.NECKLACE;
    }

    @Override
    public boolean isIntendedSlot(ItemStack stack, String slot) {
        return SLOT.equals(slot);
    }

    /**
     * Static so other code can test a stack without an item instance; state comes from
     * VaultGearData when the data is of that type, else from the first STATE attribute, with a
     * missing value treated as UNIDENTIFIED.
     */
    public static boolean isIdentified(ItemStack stack) {
        AttributeGearData data = AttributeGearData.read(stack);
        if(data instanceof VaultGearData gearData) {
            return gearData.getState().equals(VaultGearState.IDENTIFIED);
        }
        return data.getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED).equals(VaultGearState.IDENTIFIED);
    }

    @Override
    public void addTooltipDurability(List<Component> tooltip, ItemStack stack) {}

    @Override
    public void addRepairTooltip(List<Component> tooltip, int usedRepairs, int totalRepairs) {}

    @Override
    public void m_6787_(@NotNull CreativeModeTab group, @NotNull NonNullList<ItemStack> items) {
        // When m_41389_ rejects the group, nothing is added.
        if (!m_41389_(group)) return;

        ItemStack stack = new ItemStack(this);
        VaultGearData data = VaultGearData.read(stack);
        // The creative entry starts unidentified, so it must be rolled before it can be equipped
        // or shows uses.
        data.setState(VaultGearState.UNIDENTIFIED);
        data.write(stack);
        items.add(stack);
    }

    @Override
    public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        VaultGearItem.super.tickFinishRoll(stack, player, identify);
        // Replaces, rather than adds to, the uses count with a fresh roll from the necklace
        // config, using a nano-time seeded random source.
        this.setUses(stack, ModConfigs.VAULT_NECKLACE.getUses(JavaRandom.ofNanoTime()));
    }

    @Override
    public void tickRoll(ItemStack stack, @Nullable Player player) {
        VaultGearItem.super.tickRoll(stack, player);

        // Data is re-read after the inherited roll so the suffix edits build on what that roll
        // wrote.
        VaultGearData data = VaultGearData.read(stack);

        // Remove all ability level suffixes
        removeAbilityLevelSuffixes(data);

        // Add a random ability level suffix
        getRandomAbilityLevelSuffix(stack, data).ifPresent(modifier -> {
            data.addModifier(VaultGearModifier.AffixType.SUFFIX, modifier);
        });

        // Write to the stack
        data.write(stack);
    }

    private static void removeAbilityLevelSuffixes(VaultGearData data) {
        // Iterates a copy so removals made inside the loop do not touch the list being walked.
        List<VaultGearModifier<?>> modifiers = new ArrayList<>(data.getModifiers(VaultGearModifier.AffixType.SUFFIX));

        for (VaultGearModifier<?> modifier : modifiers) {
            if (modifier.getAttribute().equals(ModGearAttributes.ABILITY_LEVEL)) {
                data.removeModifier(modifier);
            }
        }
    }

    private static Optional<VaultGearModifier<?>> getRandomAbilityLevelSuffix(ItemStack stack, VaultGearData data) {
        // Without a tier config for this stack no suffix is produced and tickRoll leaves the
        // suffixes cleared.
        VaultGearTierConfig cfg = VaultGearTierConfig.getConfig(stack).orElse(null);

        if (cfg == null) {
            return Optional.empty();
        }

        WeightedList<VaultGearTierConfig.ModifierOutcome<?>> outcomes = new WeightedList<>();

        // Only generic groups whose tier attribute is the ABILITY_LEVEL registry name are
        // considered, and of those only groups targeting the suffix slot.
        for (Tuple<VaultGearTierConfig.ModifierAffixTagGroup, VaultGearTierConfig.ModifierTierGroup> group : cfg.getGenericGroupsFulfilling(tierGroup ->
                tierGroup.getAttribute().equals(ModGearAttributes.ABILITY_LEVEL.getRegistryName())
        )) {
            if (group.m_14418_().getTargetAffixType() != VaultGearModifier.AffixType.SUFFIX) {
                continue;
            }

            // Tiers are filtered by the item level and a tier with weight zero or less is never
            // added, so it can never be chosen.
            for (VaultGearTierConfig.ModifierTier<?> tier : group.m_14419_().getModifiersForLevel(data.getItemLevel())) {
                if (tier.getWeight() > 0) {
                    outcomes.add(new VaultGearTierConfig.ModifierOutcome<>(tier, group.m_14419_()), tier.getWeight());
                }
            }
        }

        // The shared GearRollHelper.rand picks one weighted outcome and then rolls that tier's
        // value when building the modifier.
        return outcomes.getRandom(GearRollHelper.rand)
                .map(outcome -> outcome.makeModifier(GearRollHelper.rand));
    }

    @Override
    public VaultGearRarity getStaticRarity() {
        // Every necklace reports SCRAPPY rarity regardless of its rolls.
        return VaultGearRarity.SCRAPPY;
    }

    @Override
    public boolean canStoreRepairSlots(ItemStack stack) {
        return false;
    }

    @Override
    public boolean isUsable(ItemStack voidStone, Player player) {
        UsesGearData data = AttributeGearData.read(voidStone);

        // Unidentified stacks are never usable, ahead of any prestige power.
        if (data.getState() != VaultGearState.IDENTIFIED) {
            return false;
        }

        List<NoVaultUsesPrestigePower> powerList = PrestigeHelper.getPrestige(player).getAll(NoVaultUsesPrestigePower.class, Skill::isUnlocked);

        // An unlocked NoVaultUsesPrestigePower naming this item's registry id makes the necklace
        // usable with no uses left and outside any vault.
        if(powerList.stream().anyMatch(power -> power.getItemId().equals(voidStone.m_41720_().getRegistryName()))) {
            return true;
        }

        // Picks ClientVaults when f_46443_ is true and ServerVaults otherwise, so both sides judge
        // against the vault they know about.
        Vault vault = player.f_19853_.f_46443_ ? ClientVaults.getActive().orElse(null) : ServerVaults.get(player.f_19853_).orElse(null);

        if(vault == null) {
            // Outside a vault only the remaining uses matter; inside one the stack is judged for
            // that vault's id by VaultUsesHelper.isUsableInVault.
            return VaultUsesHelper.hasUsesLeft(voidStone);
        } else {
            return VaultUsesHelper.isUsableInVault(voidStone, vault.get(Vault.ID));
        }
    }

    public static Optional<ItemStack> getNecklace(LivingEntity entity) {
        // The m_5833_ check short-circuits to an empty result before any Curios lookup.
        if (entity.m_5833_()) {
            return Optional.empty();
        }

        return CuriosApi.getCuriosHelper()
                .getCuriosHandler(entity)
                .map(handler -> handler)
                .flatMap(handler -> handler.getStacksHandler(VaultNecklaceItem.SLOT))
                .map(handler -> {
                    // Returns the first slot holding exactly ModItems.VAULT_NECKLACE; returning
                    // null makes Optional.map yield empty when none is found.
                    for (int i = 0; i < handler.getSlots(); i++) {
                        ItemStack stack = handler.getStacks().getStackInSlot(i);

                        if (stack.m_41720_() == ModItems.VAULT_NECKLACE) {
                            return stack;
                        }
                    }

                    return null;
                }).map(stack -> {
                    VaultGearData data = VaultGearData.read(stack);

                    Vault vault = entity.f_19853_.f_46443_ ? ClientVaults.getActive().orElse(null) : ServerVaults.get(entity.f_19853_).orElse(null);

                    // A necklace usable in the current vault is returned at once, before the
                    // uses-left and level checks below.
                    if(vault != null && VaultUsesHelper.isUsableInVault(stack, vault.get(Vault.ID))){
                        return stack;
                    }

                    if(!VaultUsesHelper.hasUsesLeft(stack)) {
                        return null;
                    }

                    // Only players are level-checked here; other living entities just need uses
                    // left.
                    if(entity instanceof Player player && SidedHelper.getVaultLevel(player) < data.getItemLevel()) {
                        return null;
                    }

                    return stack;
                });
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        // Registers the base pendant model and then a front and back model per AbilityType, 1 + 2n
        // models for n ability types, with lower-cased type names in the paths.
        consumer.accept(new ModelResourceLocation("the_vault:gear/pendants/pendant", "inventory"));

        for(AbilityType type : AbilityType.values()) {
            consumer.accept(new ModelResourceLocation("the_vault:gear/pendants/pendant_" + type.name().toLowerCase() + "_front", "inventory"));
            consumer.accept(new ModelResourceLocation("the_vault:gear/pendants/pendant_" + type.name().toLowerCase() + "_back", "inventory"));
        }
    }

    @Override
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                // Every necklace stack is drawn by the single shared
                // VaultNecklaceItemRenderer.INSTANCE.
                return VaultNecklaceItemRenderer.INSTANCE;
            }
        });
    }
}
