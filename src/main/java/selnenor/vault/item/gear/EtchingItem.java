/*
 * Defines the etching gear item. The static factories roll one implicit modifier from a config
 * entry's pools, filtered by greed tier. They write it into the stack's gear data along with the
 * etching id, greed tier, identified state and model id. The display name, tooltip and model
 * location all read that data back, and fall back to placeholders when the state, configs or id
 * are missing. Paths that may run before configs are initialized read a separate etchings config
 * and remove it from the registered configs. Inventory ticks hand the stack to EtchingMigration,
 * and new stacks are marked with the current layout for it.
 */
package selnenor.vault.item.gear;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.etching.EtchingMigration;
import selnenor.vault.gear.etching.EtchingRoll;
import selnenor.vault.gear.etching.EtchingTooltipLines;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.gear.tooltip.GearTooltipViewer;
import selnenor.vault.gear.tooltip.VaultGearTooltipItem;
import selnenor.vault.greed.house.HouseItems;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.BasicItem;
import selnenor.vault.item.render.core.ManualModelItem;
import selnenor.vault.item.render.core.ManualModelItemRenderer;
import selnenor.vault.item.render.glint.GlintConfiguration;
import selnenor.vault.item.render.glint.GlintHelper;
import selnenor.vault.item.render.glint.IGlintProvider;
import selnenor.vault.world.data.DiscoveredModelsData;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import org.jetbrains.annotations.NotNull;

/**
 * An etching item carrying its etching id, greed tier and rolled implicit modifier.
 */
public class EtchingItem extends BasicItem implements VaultGearItem, VaultGearTooltipItem, ManualModelItem, IGlintProvider {
    // Placeholder model for stacks without a valid etching, so getModelLocation never returns null.
    private static ModelResourceLocation MISSING_MODEL;

    public EtchingItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.GEAR_GROUP).m_41487_(1));
    }

    /**
     * Creates an etching item stack for the specified etching and modifier pool.
     *
     * @param etchingId  The etching config id (e.g. {@code etching_execute}).
     * @param entry      The etching config entry.
     * @param random     Random instance used to roll the implicit modifier.
     * @param greedTier  The greed tier used for implicit modifier selection.
     * @return The created etching item stack.
     */
    public static Optional<ItemStack> create(ResourceLocation etchingId, VaultEtchingConfig.EtchingEntry entry, Random random, int greedTier) {
        // Defaults to RollMode.RANDOM. Callers that need another way of choosing the value use the
        // five-argument overload.
        return create(etchingId, entry, random, greedTier, EtchingTierConfig.RollMode.RANDOM);
    }

    /**
     * Creates an etching item stack for the specified etching and modifier pool, respecting the
     * {@link EtchingTierConfig.RollMode} when rolling the modifier value.
     */
    public static Optional<ItemStack> create(ResourceLocation etchingId, VaultEtchingConfig.EtchingEntry entry, Random random, int greedTier, EtchingTierConfig.RollMode rollMode) {
        EtchingTierConfig.EtchingAttributeGroup attributePool = entry.getAttributes();
        // A missing or empty attribute pool yields no stack, rather than an etching without a
        // modifier.
        if (attributePool == null || attributePool.isEmpty()) return Optional.empty();

        // Modifier outcomes per group, after greed-tier filtering
        WeightedList<EtchingTierConfig.EtchingModifierOutcome<?>> outcomes = new WeightedList<>();
        attributePool.forEach(group -> {
            // Groups with an empty modifier group are skipped. Every remaining modifier for the
            // greed tier is added with its own weight, so across all groups a weight-3 modifier is
            // picked three times as often as a weight-1 one.
            if (group.getModifierGroup().isEmpty()) return;
            group.getModifiersForGreedTier(greedTier).forEach(
                    modifier -> outcomes.add(new EtchingTierConfig.EtchingModifierOutcome<>(modifier, group),
                            modifier.getWeight()));
        });

        // One Random both picks the outcome and rolls its value, so a seeded Random repeats both
        // choices.
        Optional<VaultGearModifier<?>> modifierOptional = outcomes.getRandom(random)
                .map(modifierOutcome -> modifierOutcome.makeModifier(rollMode, random));
        // If every group was filtered out for this greed tier, the weighted list is empty and no
        // stack is made.
        if (modifierOptional.isEmpty()) return Optional.empty();
        return Optional.of(create(etchingId, modifierOptional.get(), greedTier));
    }

    /**
     * Builds an etching item stack from an already-rolled modifier, for the given etching and
     * greed tier, and marks the stack with the current layout.
     *
     * @param etchingId the etching id.
     * @param modifier  the already-rolled modifier; the etching item stores it as an implicit modifier.
     * @param greedTier greed tier baked into the stack.
     * @return the configured etching item stack.
     */
    public static ItemStack create(ResourceLocation etchingId, VaultGearModifier<?> modifier, int greedTier) {
        ItemStack stack = new ItemStack(ModItems.ETCHING);
        VaultGearData data = VaultGearData.read(stack);

        data.addModifier(
                VaultGearModifier.AffixType.IMPLICIT,
                EtchingRoll.copyWithValue(modifier, modifier.getValue())
        );

        data.createOrReplaceAttributeValue(
                ModGearAttributes.ETCHING,
                etchingId
        );

        data.createOrReplaceAttributeValue(
                ModGearAttributes.GREED_TIER,
                greedTier
        );

        data.setState(VaultGearState.IDENTIFIED);

        // The model id strips the etching_ prefix from the id path, so etching_execute maps to
        // gear/etching/execute. loadModels and getModelLocation build the same path, so registered
        // and requested models match.
        data.createOrReplaceAttributeValue(
                ModGearAttributes.GEAR_MODEL,
                VaultMod.id("gear/etching/" + etchingId.m_135815_().replace("etching_", ""))
        );

        // The attributes above are set on the read data and are stored on the stack only once
        // written here.
        data.write(stack);

        // A freshly-created etching already uses the current layout, so mark it as such for EtchingMigration.
        EtchingMigration.markCurrentLayout(stack);

        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        VaultGearData data = VaultGearData.read(stack);
        // Unidentified stacks get a gray placeholder name before any config lookup.
        if (data.getState() != VaultGearState.IDENTIFIED) {
            return new TextComponent("Unidentified Etching").m_130948_(
                    Style.f_131099_.m_131140_(ChatFormatting.GRAY)
            );
        }
        // Without loaded configs the etching name cannot be looked up, so the inherited name is
        // used.
        if (!ModConfigs.isInitialized()) {
            return super.m_7626_(stack);
        }
        ResourceLocation etchingId = data.getAttributes(ModGearAttributes.ETCHING)
                .findFirst()
                .map(VaultGearAttributeInstance::getValue)
                .orElse(null);
        if (etchingId != null) {
            VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(etchingId);
            if (entry != null) {
                return new TextComponent("Etching: ")
                        .m_7220_(
                                new TextComponent(entry.getName())
                                        .m_130948_(Style.f_131099_.m_178520_(EtchingRoll.nameColorsOf(stack).baseRgb()))
                        );
            }
        }
        // An id missing from the stack, or absent from the config, also falls back to the
        // inherited name.
        return super.m_7626_(stack);
    }

    /**
     * Resolves the etching config entry for an etching item stack, or empty if the stack is not an
     * identified etching, the configs are not loaded, or its etching id is not present in the config.
     *
     * @param stack The etching item stack.
     * @return The matching etching config entry, or empty if not resolvable.
     */
    public static Optional<VaultEtchingConfig.EtchingEntry> findEtchingEntry(ItemStack stack) {
        VaultGearData data = VaultGearData.read(stack);
        if (data.getState() != VaultGearState.IDENTIFIED || !ModConfigs.isInitialized()) return Optional.empty();
        // When the config lookup returns null for an unknown id, Optional.map turns the result
        // into empty.
        return data.getFirstValue(ModGearAttributes.ETCHING)
                .map(ModConfigs.ETCHINGS::getEtchingConfig);
    }

    @Override
    public void addTooltipItemLevel(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state, GearTooltipViewer viewer) {
        // Shows the etching tier in place of the item level line.
        tooltip.add(tierLine(data));
    }

    /**
     * The tier line built from the stack's greed tier.
     */
    private static Component tierLine(VaultGearData data) {
        // A stack without a greed tier shows tier 0.
        return EtchingTooltipLines.tier(data.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);
        VaultGearData data = VaultGearData.read(stack);
        // Unidentified stacks, or stacks seen while configs are not loaded, add nothing beyond the
        // inherited lines.
        if (data.getState() != VaultGearState.IDENTIFIED || !ModConfigs.isInitialized()) return;

        // There are three outcomes. No etching id gives a gray notice, and an id the config does
        // not know gives a red one. Only a resolved entry gets the full tier, description and
        // gear-type block.
        if (data.getFirstValue(ModGearAttributes.ETCHING).isEmpty()) {
            tooltip.add(new TextComponent("No Etching Applied").m_130940_(ChatFormatting.GRAY));
            return;
        }

        Optional<VaultEtchingConfig.EtchingEntry> entry = findEtchingEntry(stack);
        if (entry.isEmpty()) {
            tooltip.add(new TextComponent("Unknown Etching").m_130940_(ChatFormatting.RED));
            return;
        }

        tooltip.add(tierLine(data));
        tooltip.add(TextComponent.f_131282_);
        tooltip.addAll(EtchingTooltipLines.description(entry.get(), stack, Screen.m_96638_()));

        tooltip.add(TextComponent.f_131282_);
        tooltip.add(new TextComponent("Goes on: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(new TextComponent(describeGearTypes(entry.get())).m_130940_(ChatFormatting.WHITE)));

        tooltip.add(new TextComponent("Apply at the Etching Table").m_130940_(ChatFormatting.DARK_GRAY));
        // House-item provenance (bought at the Etching Table / rerolled at Mr Greedy). An
        // unmarked etching emits no line.
        if (HouseItems.isBoughtEtching(stack)) {
            tooltip.add(new TextComponent("Bought at the Etching Table").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The reroll count picks singular or plural wording: 1 gives "Rerolled 1 time" and 3 gives
        // "Rerolled 3 times". A count of zero or less adds no line.
        int rerolls = HouseItems.rerollsOf(stack);
        if (rerolls > 0) {
            tooltip.add(new TextComponent("Rerolled " + rerolls + (rerolls == 1 ? " time" : " times") + " at Mr Greedy").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Human description of which gear types an etching may be applied to, resolved from its
     * type groups against the etchings config.
     */
    private static String describeGearTypes(VaultEtchingConfig.EtchingEntry entry) {
        // An entry with no type groups is unrestricted and reads "Any gear".
        if (entry.getTypeGroups().isEmpty()) {
            return "Any gear";
        }
        // Each group expands to its gear types through the etchings config. Duplicates from
        // overlapping groups are dropped before joining, so a type found in two groups is listed
        // once.
        return entry.getTypeGroups().stream()
                .flatMap(group -> ModConfigs.ETCHINGS.getGroup(group).stream())
                .map(VaultGearType::getDisplayName)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    @Override
    public void m_6787_(CreativeModeTab tab, NonNullList<ItemStack> items) {
        super.m_6787_(tab, items);

        final VaultEtchingConfig etchingsConfig;
        // When ModConfigs is not initialized, this uses a separately read etchings config instead.
        // That config is removed from ModConfigs.CONFIGS right after reading, as loadModels does.
        if (ModConfigs.isInitialized()) {
            etchingsConfig = ModConfigs.ETCHINGS;
        } else {
            etchingsConfig = (VaultEtchingConfig) new VaultEtchingConfig().readConfig();
            ModConfigs.CONFIGS.remove(etchingsConfig);
        }

        if (this.m_41389_(tab)) {
            etchingsConfig.getEtchingIds().forEach(etchingId -> {
                VaultEtchingConfig.EtchingEntry entry = etchingsConfig.getEtchingConfig(etchingId);
                if (entry == null) return;

                // Each configured etching gets a fresh unseeded roll at greed tier 1. Entries with
                // no usable modifier for that tier are left out.
                create(etchingId, entry, new Random(), 1).ifPresent(items::add);
            });
        }
    }

    @Override
    @NotNull
    public VaultGearClassification getClassification(ItemStack stack) {
        return VaultGearClassification.ETCHING;
    }

    @Override
    @NotNull
    public VaultGearType getGearType(ItemStack stack) {
        return VaultGearType.ETCHING;
    }

    @Override
    public @Nullable ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) {
        // No random model is picked; the model comes from the etching id stored in the gear data.
        return null;
    }

    @Override
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        // Reads the etchings config into a local instance and removes it from the registered
        // configs, so ModConfigs.ETCHINGS is left untouched.
        VaultEtchingConfig config = (VaultEtchingConfig) new VaultEtchingConfig().readConfig();
        ModConfigs.CONFIGS.remove(config);

        // One inventory model is registered per configured etching, using the same prefix-stripped
        // path that create stores.
        for (Map.Entry<ResourceLocation, VaultEtchingConfig.EtchingEntry> entry : config.ETCHINGS.entrySet()) {
            String itemLocation = VaultMod.sId("gear/etching/" + entry.getKey().m_135815_().replace("etching_", ""));
            consumer.accept(new ModelResourceLocation(itemLocation + "#inventory"));
        }
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public ModelResourceLocation getModelLocation(ItemStack stack) {
        if (MISSING_MODEL == null) {
            MISSING_MODEL = new ModelResourceLocation("minecraft:item/missing");
        }
        VaultGearData data = VaultGearData.read(stack);
        if (data.getFirstValue(ModGearAttributes.ETCHING).isEmpty()) {
            return MISSING_MODEL;
        }
        ResourceLocation etching = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        if (etching == null) {
            return MISSING_MODEL;
        }
        // This path must match the names registered in loadModels, so etching_execute resolves to
        // gear/etching/execute#inventory.
        String location = VaultMod.sId("gear/etching/" + etching.m_135815_().replace("etching_", ""));
        return new ModelResourceLocation(location + "#inventory");
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (level.m_5776_()) return;
        // Migration is tried on every inventory tick that passes the level check above, and create
        // marks new stacks with the current layout for it.
        EtchingMigration.migrateIfNeeded(stack);
    }

    @Override
    public boolean m_5812_(ItemStack pStack) {
        return super.m_5812_(pStack);
    }

    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                // The item is drawn by the shared ManualModelItemRenderer instance instead of the
                // default item renderer.
                return ManualModelItemRenderer.INSTANCE;
            }
        });
    }

    @Override
    public @Nullable GlintConfiguration getGlintConfiguration(ItemStack stack) {
        // Every etching uses the same animated glint, whatever its stack data.
        return GlintHelper.ETCHING_ANIMATED;
    }

    @Override
    public boolean hasCustomGlint(ItemStack stack) {
        return true;
    }
}
