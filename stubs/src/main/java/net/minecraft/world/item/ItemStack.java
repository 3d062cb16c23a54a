// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.ItemStack (only what the mod uses).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.google.common.collect.Multimap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public final class ItemStack extends CapabilityProvider<ItemStack> implements net.minecraftforge.common.extensions.IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private int count;
    private int popTime;
    @Nullable
    private final Item item;
    @Nullable
    private CompoundTag tag;
    private boolean emptyCacheFlag;
    @Nullable
    private CompoundTag capNBT;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item, count, null);
    }

    public ItemStack(ItemLike item, int count, @Nullable CompoundTag capNBT) {
        super(ItemStack.class, true);
        this.capNBT = capNBT;
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
        if (this.item != null && this.item.isDamageable(this)) {
            this.m_41721_(this.m_41773_());
        }
        this.updateEmptyCacheFlag();
        this.forgeInit();
    }

    private ItemStack(CompoundTag tag) {
        super(ItemStack.class, true);
        this.capNBT = tag.m_128441_("ForgeCaps") ? tag.m_128469_("ForgeCaps") : null;
        this.item = Items.byName(tag.m_128461_("id"));
        this.count = tag.m_128445_("Count");
        if (tag.m_128425_("tag", 10)) {
            this.tag = tag.m_128469_("tag").m_6426_();
        }
        if (this.item != null && this.item.isDamageable(this)) {
            this.m_41721_(this.m_41773_());
        }
        this.updateEmptyCacheFlag();
        this.forgeInit();
    }

    private void forgeInit() {
        if (this.item != null) {
            this.gatherCapabilities(this.item.initCapabilities(this, this.capNBT));
            if (this.capNBT != null) {
                this.deserializeCaps(this.capNBT);
            }
        }
    }

    public static ItemStack m_41712_(CompoundTag tag) {
        try {
            return new ItemStack(tag);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    private void updateEmptyCacheFlag() {
        this.emptyCacheFlag = false;
        this.emptyCacheFlag = this.m_41619_();
    }

    public boolean m_41619_() {
        if (this == f_41583_) {
            return true;
        }
        if (this.item != null && this.item != Items.f_41852_) {
            return this.count <= 0;
        }
        return true;
    }

    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, this.count);
        ItemStack split = this.m_41777_();
        split.m_41764_(taken);
        this.m_41774_(taken);
        return split;
    }

    public Item m_41720_() {
        return this.emptyCacheFlag || this.item == null ? Items.f_41852_ : this.item;
    }

    public boolean m_150930_(Item item) {
        return this.m_41720_() == item;
    }

    public boolean m_204117_(TagKey<Item> tag) {
        return net.minecraftforge.registries.ForgeRegistries.ITEMS.tags() != null
                && net.minecraftforge.registries.ForgeRegistries.ITEMS.tags().getTag(tag).contains(this.m_41720_());
    }

    /**
     * Minecraft's useOn returns PASS for an adventure-mode player on a block the stack's
     * CanPlaceOn tag does not allow, awards the item-used stat on success and runs Forge's
     * placement hook on the server; this stub only forwards to the item.
     */
    public InteractionResult m_41661_(UseOnContext context) {
        return this.m_41720_().m_6225_(context);
    }

    public float m_41691_(BlockState state) {
        return this.m_41720_().m_8102_(this, state);
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return this.m_41720_().m_7203_(level, player, hand);
    }

    public ItemStack m_41671_(Level level, LivingEntity entity) {
        return this.m_41720_().m_5922_(this, level, entity);
    }

    public CompoundTag m_41739_(CompoundTag tag) {
        ResourceLocation id = this.m_41720_().getRegistryName();
        tag.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        tag.m_128344_("Count", (byte) this.count);
        if (this.tag != null) {
            tag.m_128365_("tag", this.tag.m_6426_());
        }
        CompoundTag caps = this.serializeCaps();
        if (caps != null && !caps.m_128456_()) {
            tag.m_128365_("ForgeCaps", caps);
        }
        return tag;
    }

    public CompoundTag serializeNBT() {
        return this.m_41739_(new CompoundTag());
    }

    public void deserializeNBT(CompoundTag nbt) {
        ItemStack read = m_41712_(nbt);
        this.m_41751_(read.m_41783_());
        if (read.capNBT != null) {
            this.deserializeCaps(read.capNBT);
        }
    }

    public int m_41741_() {
        return this.m_41720_().getItemStackLimit(this);
    }

    public boolean m_41753_() {
        return this.m_41741_() > 1 && (!this.m_41763_() || !this.m_41768_());
    }

    public boolean m_41763_() {
        // Minecraft also treats a stack whose tag has Unbreakable set to true as not damageable;
        // this stub ignores that tag, so such stacks still take damage here.
        return !this.emptyCacheFlag && this.m_41720_().isDamageable(this);
    }

    public boolean m_41768_() {
        return this.m_41763_() && this.m_41720_().isDamaged(this);
    }

    public int m_41773_() {
        return this.m_41720_().getDamage(this);
    }

    public void m_41721_(int damage) {
        this.m_41720_().setDamage(this, damage);
    }

    public int m_41776_() {
        return this.m_41720_().getMaxDamage(this);
    }

    /**
     * Minecraft's Unbreaking check lets armor take the damage 60 percent of the time whatever the
     * level, and it fires the durability-changed advancement trigger; here every item uses the
     * nextInt(level + 1) > 0 skip and player is unused. With Unbreaking III each point is skipped
     * with chance 3 in 4.
     */
    public boolean m_41629_(int amount, Random random, @Nullable ServerPlayer player) {
        if (!this.m_41763_()) {
            return false;
        }
        if (amount > 0) {
            int unbreaking = net.minecraft.world.item.enchantment.EnchantmentHelper.m_44843_(net.minecraft.world.item.enchantment.Enchantments.f_44986_, this);
            int ignored = 0;
            for (int i = 0; unbreaking > 0 && i < amount; ++i) {
                if (random.nextInt(unbreaking + 1) > 0) {
                    ++ignored;
                }
            }
            amount -= ignored;
            if (amount <= 0) {
                return false;
            }
        }
        int damage = this.m_41773_() + amount;
        this.m_41721_(damage);
        return damage >= this.m_41776_();
    }

    /**
     * On breaking, Minecraft also awards the player the item-broken stat; this stub does not.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (!entity.f_19853_.f_46443_ && (!(entity instanceof Player player) || !player.m_150110_().f_35937_)) {
            if (this.m_41763_()) {
                amount = this.m_41720_().damageItem(this, amount, entity, onBroken);
                if (this.m_41629_(amount, entity.m_21187_(), entity instanceof ServerPlayer sp ? sp : null)) {
                    onBroken.accept(entity);
                    this.m_41774_(1);
                    this.m_41721_(0);
                }
            }
        }
    }

    /**
     * Minecraft awards the item-used stat when the item's hook returns true; this stub drops that
     * result, as does mineBlock below.
     */
    public void m_41640_(LivingEntity target, Player attacker) {
        this.m_41720_().m_7579_(this, target, attacker);
    }

    public boolean m_150926_(net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player) {
        return this.m_41720_().m_142207_(this, slot, action, player);
    }

    public boolean m_150932_(ItemStack other, net.minecraft.world.inventory.Slot slot, net.minecraft.world.inventory.ClickAction action, Player player,
            net.minecraft.world.entity.SlotAccess access) {
        return this.m_41720_().m_142305_(this, other, slot, action, player, access);
    }

    /** mineBlock: the item's step for a block this stack broke. */
    public void m_41686_(Level level, BlockState state, net.minecraft.core.BlockPos pos, Player player) {
        this.m_41720_().m_6813_(this, level, state, pos, player);
    }

    public boolean m_41735_(BlockState state) {
        return this.m_41720_().isCorrectToolForDrops(this, state);
    }

    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return this.m_41720_().m_6880_(this, player, target, hand);
    }

    public ItemStack m_41777_() {
        if (this.m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(this.m_41720_(), this.count, this.serializeCaps());
        copy.m_41754_(this.m_41612_());
        if (this.tag != null) {
            copy.tag = this.tag.m_6426_();
        }
        return copy;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && tagsAndCapsMatch(a, b);
    }

    private static boolean tagsAndCapsMatch(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        if (a.m_41619_() || b.m_41619_()) {
            return false;
        }
        if (a.tag == null && b.tag != null) {
            return false;
        }
        return (a.tag == null || a.tag.equals(b.tag)) && a.areCapsCompatible(b);
    }

    public static boolean m_41658_(ItemStack a, ItemStack b) {
        return tagsAndCapsMatch(a, b);
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.count == b.count && a.m_41720_() == b.m_41720_() && tagsAndCapsMatch(a, b);
    }

    public static boolean m_41746_(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return !a.m_41619_() && !b.m_41619_() && a.m_41656_(b);
    }

    public boolean m_41656_(ItemStack other) {
        return !other.m_41619_() && this.m_150930_(other.m_41720_());
    }

    public String m_41778_() {
        return this.m_41720_().m_5671_(this);
    }

    @Override
    public String toString() {
        return this.count + " " + this.m_41720_();
    }

    /**
     * This calls the stored item directly rather than through the empty check, so a stack shrunk
     * to zero still runs its item's inventory tick; Minecraft goes through getItem, which yields
     * air for an empty stack.
     */
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (this.popTime > 0) {
            --this.popTime;
        }
        if (this.item != null) {
            this.item.m_6883_(this, level, entity, slot, selected);
        }
    }

    public void m_41731_(Level level, LivingEntity entity, int ticksLeft) {
        this.m_41720_().m_5551_(level, entity, this, ticksLeft);
    }

    /**
     * amount is ignored here; Minecraft adds it to the player's crafted-item stat before calling
     * the item's hook.
     */
    public void m_41678_(Level level, Player player, int amount) {
        this.m_41720_().m_7836_(this, level, player);
    }

    public int m_41779_() {
        return this.m_41720_().m_8105_(this);
    }

    public UseAnim m_41780_() {
        return this.m_41720_().m_6164_(this);
    }

    public void m_41674_(Level level, LivingEntity entity, int timeLeft) {
        this.m_41720_().m_5929_(this, level, entity, timeLeft);
    }

    // tags

    public boolean m_41782_() {
        return !this.emptyCacheFlag && this.tag != null && !this.tag.m_128456_();
    }

    @Nullable
    public CompoundTag m_41783_() {
        return this.tag;
    }

    public CompoundTag m_41784_() {
        if (this.tag == null) {
            this.m_41751_(new CompoundTag());
        }
        return this.tag;
    }

    public CompoundTag m_41698_(String key) {
        if (this.tag != null && this.tag.m_128425_(key, 10)) {
            return this.tag.m_128469_(key);
        }
        CompoundTag element = new CompoundTag();
        this.m_41700_(key, element);
        return element;
    }

    @Nullable
    public CompoundTag m_41737_(String key) {
        return this.tag != null && this.tag.m_128425_(key, 10) ? this.tag.m_128469_(key) : null;
    }

    public void m_41749_(String key) {
        if (this.tag != null && this.tag.m_128441_(key)) {
            this.tag.m_128473_(key);
            if (this.tag.m_128456_()) {
                this.tag = null;
            }
        }
    }

    public ListTag m_41785_() {
        return this.tag != null ? this.tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
        if (this.m_41720_().isDamageable(this)) {
            this.m_41721_(this.m_41773_());
        }
    }

    public void m_41700_(String key, Tag value) {
        this.m_41784_().m_128365_(key, value);
    }

    // names and tooltip

    public Component m_41786_() {
        CompoundTag display = this.m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (name != null) {
                return name;
            }
            display.m_128473_("Name");
        }
        return this.m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(@Nullable Component name) {
        CompoundTag display = this.m_41698_("display");
        if (name != null) {
            display.m_128359_("Name", Component.Serializer.m_130703_(name));
        } else {
            display.m_128473_("Name");
        }
        return this;
    }

    public void m_41787_() {
        CompoundTag display = this.m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) {
                this.m_41749_("display");
            }
        }
        if (this.tag != null && this.tag.m_128456_()) {
            this.tag = null;
        }
    }

    public boolean m_41788_() {
        CompoundTag display = this.m_41737_("display");
        return display != null && display.m_128425_("Name", 8);
    }

    /**
     * Minecraft's list also holds enchantment, dye, attribute, unbreakable and can-destroy or
     * can-place lines, plus id, durability and tag count in advanced mode, all subject to
     * HideFlags; this stub gives only the rarity-coloured name and the item's own lines.
     */
    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = new TextComponent("").m_7220_(this.m_41786_()).m_130940_(this.m_41791_().f_43022_);
        if (this.m_41788_()) {
            name.m_130940_(ChatFormatting.ITALIC);
        }
        lines.add(name);
        this.m_41720_().m_7373_(this, player == null ? null : player.f_19853_, lines, flag);
        return lines;
    }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> m_150921_() {
        return this.m_41720_().m_142422_(this);
    }

    public boolean m_41614_() {
        return this.m_41720_().m_41472_();
    }

    public boolean m_150947_() {
        return this.m_41720_().m_142522_(this);
    }

    public int m_150948_() {
        return this.m_41720_().m_142158_(this);
    }

    public int m_150949_() {
        return this.m_41720_().m_142159_(this);
    }

    public boolean m_41790_() {
        return this.m_41720_().isFoil(this);
    }

    public Rarity m_41791_() {
        return this.m_41720_().m_41460_(this);
    }

    public boolean m_41792_() {
        return this.m_41720_().isEnchantable(this) && !this.m_41793_();
    }

    public void m_41663_(Enchantment enchantment, int level) {
        this.m_41784_();
        if (!this.tag.m_128425_("Enchantments", 9)) {
            this.tag.m_128365_("Enchantments", new ListTag());
        }
        ListTag list = this.tag.m_128437_("Enchantments", 10);
        list.add(net.minecraft.world.item.enchantment.EnchantmentHelper.m_182443_(
                net.minecraft.world.item.enchantment.EnchantmentHelper.m_182432_(enchantment), (byte) level));
    }

    public boolean m_41793_() {
        return this.tag != null && this.tag.m_128425_("Enchantments", 9) && !this.tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /**
     * Minecraft first reads the stack's AttributeModifiers list tag, when present, instead of the
     * item's defaults, and Forge then lets an event change the result; this stub always asks the
     * item.
     */
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return this.m_41720_().getAttributeModifiers(slot, this);
    }

    // count

    public int m_41612_() {
        return this.popTime;
    }

    public void m_41754_(int popTime) {
        this.popTime = popTime;
    }

    public int m_41613_() {
        return this.emptyCacheFlag ? 0 : this.count;
    }

    public void m_41764_(int count) {
        this.count = count;
        this.updateEmptyCacheFlag();
    }

    public void m_41769_(int amount) {
        this.m_41764_(this.count + amount);
    }

    public void m_41774_(int amount) {
        this.m_41769_(-amount);
    }

    // Forge's IForgeItemStack

    @Nullable
    public EquipmentSlot getEquipmentSlot() {
        return this.m_41720_().getEquipmentSlot(this);
    }

    public int getEntityLifespan(Level level) {
        return this.m_41720_().getEntityLifespan(this, level);
    }

    public enum TooltipPart {
        ENCHANTMENTS,
        MODIFIERS,
        UNBREAKABLE,
        CAN_DESTROY,
        CAN_PLACE,
        ADDITIONAL,
        DYE;

        private final int mask = 1 << this.ordinal();

        public int m_41809_() {
            return this.mask;
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
