/*
 * Defines the greed trinket, a wearable item that carries two trinket effects stored as gear
 * attributes on the stack. Stacks are built either directly through the create methods or by
 * rolling: tickRoll picks two distinct weighted effects, and tickFinishRoll sets the use count and
 * the identified state. Each path writes the attributes and then caches a sorted model id in the
 * stack tag, which the client-side getModelLocation reads first. Once identified and worn in the
 * red trinket slot, the curio callbacks forward worn, equip and unequip events to every stored
 * effect.
 */
package selnenor.vault.item.gear;

import selnenor.vault.VaultMod;
import selnenor.vault.config.TrinketConfig;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.trinket.TrinketEffect;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.render.core.ManualModelItem;
import selnenor.vault.item.render.core.ManualModelItemRenderer;
import selnenor.vault.util.MiscUtils;
import selnenor.vault.world.data.DiscoveredTrinketsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.IItemRenderProperties;

import top.theillusivec4.curios.api.SlotContext;

public class GreedTrinketItem extends TrinketItem implements ManualModelItem {
    /**
     * Slot identifier checked when equipping, ticking and rolling, so only effects meant for this
     * slot can be rolled and the item only works there.
     */
    private static final String RED_TRINKET_SLOT = "red_trinket";
    /**
     * Tag key holding the "first_second" model suffix, so rendering does not have to re-read the
     * gear attributes on each call.
     */
    private static final String MODEL_CACHE_TAG = "greedModelId";
    /**
     * Built lazily on the first client lookup and then shared by every unidentified stack.
     */
    private static ModelResourceLocation UNIDENTIFIED_MODEL;

    public GreedTrinketItem(ResourceLocation id) {
        super(id);
    }

    /**
     * Returns an empty list for an empty stack or a different item. Otherwise it collects the
     * trinket effect attributes in stored order, and callers rely on that order: the first two
     * give the model id, and the first gives the name colour.
     */
    public static List<TrinketEffect<?>> getAllTrinkets(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof GreedTrinketItem)) {
            return List.of();
        }

        List<TrinketEffect<?>> effects = new ArrayList<>();
        AttributeGearData data = AttributeGearData.read(stack);
        for (VaultGearAttributeInstance<?> instance : data.getAttributes()) {
            if (instance.getAttribute().equals(ModGearAttributes.TRINKET_EFFECT)) {
                effects.add((TrinketEffect<?>) instance.getValue());
            }
        }

        return effects;
    }

    /**
     * Same as the base version, plus a fixed use count set after the attributes are written.
     */
    public static ItemStack createGreedTrinket(TrinketEffect<?> first, TrinketEffect<?> second, int uses) {
        ItemStack stack = createBaseGreedTrinket(first, second);
        VaultUsesHelper.setUses(stack, uses);
        return stack;
    }

    /**
     * Marks the stack identified and stores both effects without rolling, so no weights, config
     * uses or discovery tracking are involved.
     */
    public static ItemStack createBaseGreedTrinket(TrinketEffect<?> first, TrinketEffect<?> second) {
        ItemStack stack = new ItemStack(ModItems.GREED_TRINKET);
        AttributeGearData data = AttributeGearData.read(stack);
        data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.IDENTIFIED);
        data.addAttribute(new VaultGearAttributeInstance<TrinketEffect<?>>(ModGearAttributes.TRINKET_EFFECT, first));
        data.addAttribute(new VaultGearAttributeInstance<TrinketEffect<?>>(ModGearAttributes.TRINKET_EFFECT, second));
        data.write(stack);
        cacheModelId(stack);
        return stack;
    }

    /**
     * Needs at least two effects with registry names, otherwise no tag is written. The two paths
     * are sorted so that effects a and b give "a_b" in either order, letting each pair share one
     * model.
     */
    private static void cacheModelId(ItemStack stack) {
        List<TrinketEffect<?>> effects = getAllTrinkets(stack);
        if (effects.size() < 2) {
            return;
        }

        ResourceLocation firstId = effects.get(0).getRegistryName();
        ResourceLocation secondId = effects.get(1).getRegistryName();
        if (firstId == null || secondId == null) {
            return;
        }

        String firstName = firstId.m_135815_();
        String secondName = secondId.m_135815_();
        if (firstName.compareTo(secondName) > 0) {
            String temp = firstName;
            firstName = secondName;
            secondName = temp;
        }

        stack.m_41784_().m_128359_(MODEL_CACHE_TAG, firstName + "_" + secondName);
    }

    @Override
    public void m_6787_(CreativeModeTab group, NonNullList<ItemStack> items) {
        // Adds a single unrolled stack, and only when the tab check passes.
        if (!m_41389_(group)) {
            return;
        }
        items.add(new ItemStack(this));
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Unidentified stacks show a fixed literal name in a fixed colour.
        if (!isIdentified(stack)) {
            return new TextComponent("Greed Trinket")
                    .m_130948_(Style.f_131099_.m_178520_(16004495));
        }

        List<TrinketEffect<?>> effects = getAllTrinkets(stack);
        if (effects.isEmpty()) {
            return new TextComponent("Greed Trinket");
        }

        TrinketConfig.Trinket firstConfig = effects.get(0).getTrinketConfig();
        if (firstConfig == null) {
            return new TextComponent("Greed Trinket");
        }

        // A lone effect, or a second effect without a config, gives just the first name. Two
        // configured effects give "First + Second", each in its own colour with a gray separator.
        TrinketConfig.Trinket secondConfig = effects.size() == 1 ? null : effects.get(1).getTrinketConfig();
        if (secondConfig == null) {
            return new TextComponent(firstConfig.getName())
                    .m_130948_(Style.f_131099_.m_131148_(firstConfig.getComponentColor()));
        }

        MutableComponent name = new TextComponent(firstConfig.getName())
                .m_130948_(Style.f_131099_.m_131148_(firstConfig.getComponentColor()));
        name.m_7220_(new TextComponent(" + ").m_130940_(ChatFormatting.GRAY));
        name.m_7220_(new TextComponent(secondConfig.getName())
                .m_130948_(Style.f_131099_.m_131148_(secondConfig.getComponentColor())));
        return name;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        // Unidentified stacks get no extra tooltip lines.
        if (!isIdentified(stack)) {
            return;
        }

        int totalUses = VaultUsesHelper.getUses(stack);
        int used = VaultUsesHelper.getUsedVaults(stack).size();
        // Clamped so the count never shows negative; for example, 5 uses with 7 recorded vaults
        // shows 0.
        int remaining = Math.max(totalUses - used, 0);
        MutableComponent usesTxt = new TextComponent("Uses: ").m_7220_(new TextComponent(String.valueOf(remaining)));
        tooltip.add(usesTxt);

        AttributeGearData data = AttributeGearData.read(stack);
        data.getFirstValue(ModGearAttributes.CRAFTED_BY).ifPresent(crafter -> {
            tooltip.add(new TextComponent("Crafted by: ")
                    .m_7220_(new TextComponent(crafter)
                            .m_6270_(Style.f_131099_.m_178520_(16770048))));
        });

        List<TrinketEffect<?>> effects = getAllTrinkets(stack);
        // Each configured effect adds its description text split into gray lines, and effects
        // without a config are skipped silently.
        for (TrinketEffect<?> effect : effects) {
            TrinketConfig.Trinket cfg = effect.getTrinketConfig();
            if (cfg == null) {
                continue;
            }

            for (TextComponent cmp : MiscUtils.splitDescriptionText(cfg.getEffectText())) {
                tooltip.add(cmp.m_130940_(ChatFormatting.GRAY));
            }
        }

        // A blank line, then the curios slot label and the red trinket slot name.
        tooltip.add(TextComponent.f_131282_);
        MutableComponent slotsTooltip = new TranslatableComponent("curios.slot")
                .m_130946_(": ")
                .m_130940_(ChatFormatting.GOLD);
        MutableComponent type = new TranslatableComponent("curios.identifier." + "red_trinket");
        type = type.m_130940_(ChatFormatting.YELLOW);
        slotsTooltip.m_7220_(type);
        tooltip.add(slotsTooltip);
    }

    @Override
    public void tickRoll(ItemStack stack, @Nullable Player player) {
        AttributeGearData data = AttributeGearData.read(stack);
        // Removes trinket effect attributes until the removal returns null, which clears every
        // previous roll before new effects are added.
        while (data.removeAttribute(ModGearAttributes.TRINKET_EFFECT) != null) {}

        BiFunction<TrinketEffect<?>, Integer, Integer> weightAdjustFn;
        if (player instanceof ServerPlayer sPlayer) {
            // Once a server player has discovered every trinket, the weights stay unchanged.
            // Otherwise, known trinkets are scaled down so that undiscovered ones come up more
            // often.
            DiscoveredTrinketsData trinketData = DiscoveredTrinketsData.get(sPlayer.m_183503_().m_142572_());
            if (trinketData.discoveredAllTrinkets(sPlayer)) {
                weightAdjustFn = (trinket, weight) -> weight;
            } else {
                // Already discovered trinkets roll at a sixth of their weight
                weightAdjustFn = (trinket, weight) -> {
                    if (trinketData.hasDiscovered(sPlayer, trinket)) {
                        // The reduced weight is turned back into an int by Mth; the plain weight
                        // is returned for undiscovered trinkets.
                        return Mth.m_14167_(weight * (1 / 6F));
                    }
                    return weight;
                };
            }
        } else {
            // Players that are not server players, and a null player, get the unchanged weights.
            weightAdjustFn = (trinket, weight) -> weight;
        }

        TrinketEffect<?> firstEffect = getRandomRedTrinket(weightAdjustFn, null);
        // Excluding the first pick keeps the two effects different. If only one red trinket
        // qualifies, the second pick is null and the stack ends up with one effect.
        TrinketEffect<?> secondEffect = getRandomRedTrinket(weightAdjustFn, firstEffect);
        if (firstEffect != null) {
            data.addAttribute(new VaultGearAttributeInstance<TrinketEffect<?>>(ModGearAttributes.TRINKET_EFFECT, firstEffect));
        }
        if (secondEffect != null) {
            data.addAttribute(new VaultGearAttributeInstance<TrinketEffect<?>>(ModGearAttributes.TRINKET_EFFECT, secondEffect));
        }
        data.write(stack);
        cacheModelId(stack);
    }

    /**
     * Builds a weighted list from every configured trinket key that has a registered effect, is
     * not the excluded effect and uses the red trinket slot. Returns null when nothing qualifies.
     */
    @Nullable
    private static TrinketEffect<?> getRandomRedTrinket(BiFunction<TrinketEffect<?>, Integer, Integer> weightAdjustFn, @Nullable TrinketEffect<?> exclude) {
        WeightedList<TrinketEffect<?>> list = new WeightedList<>();
        ModConfigs.TRINKET.TRINKETS.forEach((key, config) -> {
            TrinketEffect<?> trinketEffect = TrinketEffectRegistry.getEffect(key);
            if (trinketEffect == null) {
                return;
            }

            if (trinketEffect.equals(exclude)) {
                return;
            }

            TrinketEffect.Config effectConfig = trinketEffect.getConfig();
            if (effectConfig != null && RED_TRINKET_SLOT.equals(effectConfig.getCuriosSlot())) {
                list.add(trinketEffect, weightAdjustFn.apply(trinketEffect, config.getWeight()));
            }
        });
        // An empty list, for example when no config entry targets the red slot, yields null and
        // not an exception.
        return list.getRandom().orElse(null);
    }

    @Override
    public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        AttributeGearData data = AttributeGearData.read(stack);
        // Reads the effects that tickRoll wrote, so it has to run after rolling to find anything.
        List<TrinketEffect<?>> effects = getAllTrinkets(stack);
        if (!effects.isEmpty()) {
            // Uses are set to the smallest random roll among configured effects. For example,
            // rolls of 8 and 3 give 3 uses. If no effect has a config, the sentinel stays and the
            // existing uses are left alone.
            int minUses = Integer.MAX_VALUE;
            for (TrinketEffect<?> effect : effects) {
                TrinketConfig.Trinket cfg = effect.getTrinketConfig();
                if (cfg == null) {
                    continue;
                }

                minUses = Math.min(minUses, cfg.getRandomUses());
            }

            if (minUses != Integer.MAX_VALUE) {
                VaultUsesHelper.setUses(stack, minUses);
            }

            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.IDENTIFIED);
        } else {
            // With no rolled effects the stack goes back to unidentified, so canEquip and the name
            // and tooltip treat it as unrolled.
            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, VaultGearState.UNIDENTIFIED);
        }

        data.write(stack);
        // The cache is refreshed only when effects exist, so a stale tag from an earlier roll
        // could remain on an empty result.
        if (!effects.isEmpty()) {
            cacheModelId(stack);
        }

        // Discovery is recorded and broadcast only when identification is requested and the holder
        // is a server player.
        if (player instanceof ServerPlayer sPlayer && identify) {
            DiscoveredTrinketsData trinketData = DiscoveredTrinketsData.get(sPlayer.m_183503_().m_142572_());
            trinketData.discoverTrinketAndBroadcast(stack, sPlayer);
        }
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        if (!isIdentified(stack)) {
            return;
        }

        // Worn in any other slot by a player, the stack is copied into the player's inventory and
        // its count is set to zero. The empty check below then stops effects from ticking for it.
        if (!RED_TRINKET_SLOT.equals(slotContext.identifier()) && slotContext.entity() instanceof Player player) {
            if (!player.m_183503_().f_46443_) {
                player.m_150109_().m_150079_(stack.m_41777_());
                stack.m_41764_(0);
            }
        }

        if (stack.m_41619_()) {
            return;
        }

        // Passes the wearer and the stack to each stored effect on every curio tick.
        getAllTrinkets(stack).forEach(trinketEffect -> trinketEffect.onWornTick(slotContext.entity(), stack));
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        if (!isIdentified(stack)) {
            return;
        }

        // Equip and unequip forward to every stored effect, but only for identified stacks, so
        // unrolled trinkets trigger nothing.
        getAllTrinkets(stack).forEach(trinketEffect -> trinketEffect.onEquip(slotContext.entity(), stack));
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        if (!isIdentified(stack)) {
            return;
        }

        getAllTrinkets(stack).forEach(trinketEffect -> trinketEffect.onUnEquip(slotContext.entity(), stack));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Equipping needs both an identified stack and the red trinket slot.
        if (!isIdentified(stack)) {
            return false;
        }

        if (!RED_TRINKET_SLOT.equals(slotContext.identifier())) {
            return false;
        }

        return true;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public ModelResourceLocation getModelLocation(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Type 8 is the tag's string type. When the cached id is present it is used directly,
        // giving a path of the form trinket/greed/<suffix>#inventory.
        if (tag != null && tag.m_128425_(MODEL_CACHE_TAG, 8)) {
            return new ModelResourceLocation(VaultMod.sId("trinket/greed/" + tag.m_128461_(MODEL_CACHE_TAG)) + "#inventory");
        }

        if (!isIdentified(stack)) {
            // The unidentified check comes after the cache lookup, so a cached tag takes priority
            // over the state.
            if (UNIDENTIFIED_MODEL == null) {
                UNIDENTIFIED_MODEL = new ModelResourceLocation(VaultMod.sId("trinket/greed/unidentified") + "#inventory");
            }
            return UNIDENTIFIED_MODEL;
        }

        List<TrinketEffect<?>> effects = getAllTrinkets(stack);
        // With fewer than two effects, or a missing registry name, null is returned and no model
        // is picked.
        if (effects.size() < 2) {
            return null;
        }

        ResourceLocation firstId = effects.get(0).getRegistryName();
        ResourceLocation secondId = effects.get(1).getRegistryName();
        if (firstId == null || secondId == null) {
            return null;
        }
        String first = firstId.m_135815_();
        String second = secondId.m_135815_();
        // This repeats the sorting in cacheModelId, so stacks that were written without the cache
        // tag resolve to the same "a_b" model.
        if (first.compareTo(second) > 0) {
            String temp = first;
            first = second;
            second = temp;
        }

        return new ModelResourceLocation(VaultMod.sId("trinket/greed/" + first + "_" + second) + "#inventory");
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void loadModels(Consumer<ModelResourceLocation> consumer) {
        try {
            // Lists every .json under the greed model folder and keeps only the_vault namespace.
            // For example, models/item/trinket/greed/a_b.json becomes the_vault:trinket/greed/a_b,
            // which is then registered with the inventory variant.
            ResourceManager resourceManager = Minecraft.m_91087_().m_91098_();
            String targetPath = "models/item/trinket/greed";
            Set<String> loaded = new HashSet<>();

            resourceManager.m_6540_(targetPath, path -> path.endsWith(".json"))
                    .stream()
                    .filter(rl -> "the_vault".equals(rl.m_135827_()))
                    .map(rl -> {
                        String path = rl.m_135815_();
                        if (!path.startsWith("models/item/")) {
                            return null;
                        }

                        String modelPath = path.substring("models/item/".length()).replace(".json", "");
                        return ResourceLocation.fromNamespaceAndPath(rl.m_135827_(), modelPath);
                    })
                    .filter(id -> id != null && loaded.add(id.toString()))
                    .forEach(id -> consumer.accept(new ModelResourceLocation(id + "#inventory")));
        } catch (Exception e) {
            // Any failure while listing is logged, and loading continues without these models.
            VaultMod.LOGGER.error("Error loading greed trinket models", e);
        }
    }

    /**
     * Points rendering at the shared manual model renderer, which makes getModelLocation the
     * source of the model for each stack.
     */
    public void initializeClient(Consumer<IItemRenderProperties> consumer) {
        consumer.accept(new IItemRenderProperties() {
            @Override
            public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
                return ManualModelItemRenderer.INSTANCE;
            }
        });
    }
}
