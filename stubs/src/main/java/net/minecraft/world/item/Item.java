// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.Item (only what the mod uses).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Item extends ForgeRegistryEntry<Item> implements ItemLike {
    public static final Map<Block, Item> f_41373_ = new HashMap<>();
    protected static final java.util.UUID f_41374_ = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final java.util.UUID f_41375_ = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    @Nullable
    protected final CreativeModeTab f_41377_;
    private final Rarity rarity;
    private final int maxStackSize;
    private final int maxDamage;
    private final boolean isFireResistant;
    @Nullable
    private final Item craftingRemainingItem;
    @Nullable
    private String descriptionId;
    @Nullable
    private final FoodProperties foodProperties;
    private final boolean canRepair;

    public Item(Properties properties) {
        this.f_41377_ = properties.category;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.maxDamage = properties.maxDamage;
        this.maxStackSize = properties.maxStackSize;
        this.foodProperties = properties.foodProperties;
        this.isFireResistant = properties.isFireResistant;
        this.canRepair = properties.canRepair;
    }

    public static Item m_41439_(Block block) {
        return f_41373_.getOrDefault(block, Items.f_41852_);
    }

    /**
     * Minecraft returns the item's numeric id from its registry; this stub counts the item's place
     * in the iteration order of Forge's item registry and gives 0 for an item it does not find.
     */
    public static int m_41393_(@Nullable Item item) {
        if (item == null) {
            return 0;
        }
        int id = 0;
        for (Item known : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
            if (known == item) {
                return id;
            }
            ++id;
        }
        return 0;
    }

    /**
     * The reverse lookup also walks the Forge registry by iteration order instead of Minecraft's
     * id table, so a negative id or one past the end gives air.
     */
    public static Item m_41445_(int id) {
        int index = 0;
        for (Item known : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
            if (index++ == id) {
                return known;
            }
        }
        return Items.f_41852_;
    }

    protected static net.minecraft.world.phys.BlockHitResult m_41435_(Level level, Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 eye = player.m_146892_();
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(5.0D));
        return level.m_45547_(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return 0;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    // behaviour the mod overrides

    public void m_5551_(Level level, LivingEntity entity, ItemStack stack, int ticksLeft) {
    }

    public boolean m_142095_() {
        return true;
    }

    public float m_8102_(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (this.m_41472_()) {
            if (player.m_36391_(this.m_41473_().m_38747_())) {
                player.m_6672_(hand);
                return InteractionResultHolder.m_19096_(stack);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Minecraft hands an edible stack to the entity's eat step, which also plays the eating sound,
     * applies the food's effects, awards stats and shrinks the stack for non-player entities too;
     * this stub only feeds a player and shrinks a non-creative player's stack.
     */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (this.m_41472_() && entity instanceof Player player) {
            player.m_36324_().m_38712_(this, stack);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        return stack;
    }

    public void m_5929_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void m_7836_(ItemStack stack, Level level, Player player) {
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public Optional<TooltipComponent> m_142422_(ItemStack stack) {
        return Optional.empty();
    }

    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - (float) stack.m_41773_() * 13.0F / (float) this.getMaxDamage(stack));
    }

    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, ((float) this.getMaxDamage(stack) - (float) stack.m_41773_()) / (float) this.getMaxDamage(stack));
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    public boolean m_142207_(ItemStack stack, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player) {
        return false;
    }

    public boolean m_142305_(ItemStack stack, ItemStack other, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player,
            net.minecraft.world.entity.SlotAccess access) {
        return false;
    }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        return false;
    }

    public boolean m_8096_(BlockState state) {
        return false;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Minecraft gives the generic drinking sound here; this stub gives null.
     */
    public net.minecraft.sounds.SoundEvent m_6023_() {
        return null;
    }

    /**
     * Minecraft gives the generic eating sound here; this stub gives null.
     */
    public net.minecraft.sounds.SoundEvent m_6061_() {
        return null;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return this.m_41472_() ? UseAnim.EAT : UseAnim.NONE;
    }

    public int m_8105_(ItemStack stack) {
        if (this.m_41472_()) {
            return this.m_41473_().m_38748_() ? 16 : 32;
        }
        return 0;
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return this.rarity;
        }
        switch (this.rarity) {
            case COMMON:
            case UNCOMMON:
                return Rarity.RARE;
            case RARE:
                return Rarity.EPIC;
            default:
                return this.rarity;
        }
    }

    public boolean m_8120_(ItemStack stack) {
        return this.getItemStackLimit(stack) == 1 && this.m_41465_();
    }

    public int m_6473_() {
        return 0;
    }

    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    public void m_6787_(CreativeModeTab tab, NonNullList<ItemStack> items) {
        if (this.m_41389_(tab)) {
            items.add(new ItemStack(this));
        }
    }

    protected boolean m_41389_(CreativeModeTab tab) {
        // Forge also lists the item in every tab named by getCreativeTabs; this stub checks only
        // the item's own tab and the search tab, so an override of getCreativeTabs adds no tab
        // here.
        CreativeModeTab own = this.m_41471_();
        return own != null && (tab == CreativeModeTab.f_40754_ || tab == own);
    }

    @Nullable
    public final CreativeModeTab m_41471_() {
        return this.f_41377_;
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    public boolean m_41386_(net.minecraft.world.damagesource.DamageSource source) {
        return !this.isFireResistant || !source.m_19384_();
    }

    // names

    protected String m_41467_() {
        if (this.descriptionId == null) {
            ResourceLocation id = this.getRegistryName();
            this.descriptionId = id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    public String m_5524_() {
        return this.m_41467_();
    }

    public String m_5671_(ItemStack stack) {
        return this.m_5524_();
    }

    public Component m_41466_() {
        return new TranslatableComponent(this.m_5524_());
    }

    public Component m_7626_(ItemStack stack) {
        return new TranslatableComponent(this.m_5671_(stack));
    }

    @Override
    public String toString() {
        ResourceLocation id = this.getRegistryName();
        return id == null ? "unregistered_item" : id.m_135815_();
    }

    // properties

    public final int m_41459_() {
        return this.maxStackSize;
    }

    public final int m_41462_() {
        return this.maxDamage;
    }

    public boolean m_41465_() {
        return this.maxDamage > 0;
    }

    @Nullable
    public final Item m_41469_() {
        return this.craftingRemainingItem;
    }

    public boolean m_41470_() {
        return this.craftingRemainingItem != null;
    }

    public boolean m_41472_() {
        return this.foodProperties != null;
    }

    @Nullable
    public FoodProperties m_41473_() {
        return this.foodProperties;
    }

    public boolean m_41475_() {
        return this.isFireResistant;
    }

    // Forge's IForgeItem

    public int getItemStackLimit(ItemStack stack) {
        return this.m_41459_();
    }

    public int getMaxDamage(ItemStack stack) {
        return this.m_41462_();
    }

    public boolean isDamageable(ItemStack stack) {
        return this.m_41465_();
    }

    public boolean isDamaged(ItemStack stack) {
        return stack.m_41773_() > 0;
    }

    public int getDamage(ItemStack stack) {
        return !stack.m_41782_() ? 0 : stack.m_41783_().m_128451_("Damage");
    }

    public void setDamage(ItemStack stack, int damage) {
        stack.m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    public boolean isRepairable(ItemStack stack) {
        return this.canRepair && this.m_41465_();
    }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        return amount;
    }

    @Nullable
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return this.m_7167_(slot);
    }

    /** Forge: whether the stack may go into the armor slot; by default only into the slot it belongs to. */
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) {
        return net.minecraft.world.entity.Mob.m_147233_(stack) == armorType;
    }

    /** Forge: a tick of gliding with the stack as wings; items that aren't wings can't keep an entity flying. */
    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) {
        return false;
    }

    /** Forge: called every tick while the item is being used. */
    public void onUsingTick(ItemStack stack, LivingEntity player, int count) {
    }

    /** Forge: the creative tabs the item is listed in. */
    public java.util.Collection<CreativeModeTab> getCreativeTabs() {
        // Forge's default is a one-element list holding the item's tab even when that tab is null;
        // this stub returns an empty list when there is no tab.
        return this.f_41377_ == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(this.f_41377_);
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return false;
    }

    public int getEntityLifespan(ItemStack stack, Level level) {
        return 6000;
    }

    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment.f_44672_.m_7454_(stack.m_41720_());
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return true;
    }

    public boolean isEnchantable(ItemStack stack) {
        return this.m_8120_(stack);
    }

    @Nullable
    public CompoundTag getShareTag(ItemStack stack) {
        return stack.m_41783_();
    }

    public void readShareTag(ItemStack stack, @Nullable CompoundTag tag) {
        stack.m_41751_(tag);
    }

    public boolean isFoil(ItemStack stack) {
        return this.m_5812_(stack);
    }

    @Nullable
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return null;
    }

    public void initializeClient(Consumer<net.minecraftforge.client.IItemRenderProperties> consumer) {
    }

    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    public boolean hasContainerItem(ItemStack stack) {
        return this.m_41470_();
    }

    public ItemStack getContainerItem(ItemStack stack) {
        return this.m_41470_() ? new ItemStack(this.m_41469_()) : ItemStack.f_41583_;
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return this.m_8096_(state);
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable
        Item craftingRemainingItem;
        @Nullable
        CreativeModeTab category;
        Rarity rarity = Rarity.COMMON;
        @Nullable
        FoodProperties foodProperties;
        boolean isFireResistant;
        private boolean canRepair = true;

        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }

        public Properties m_41487_(int maxStackSize) {
            if (this.maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties m_41499_(int maxDamage) {
            return this.maxDamage == 0 ? this.m_41503_(maxDamage) : this;
        }

        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41495_(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties m_41491_(CreativeModeTab tab) {
            this.category = tab;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.isFireResistant = true;
            return this;
        }

        public Properties setNoRepair() {
            this.canRepair = false;
            return this;
        }
    }
}
