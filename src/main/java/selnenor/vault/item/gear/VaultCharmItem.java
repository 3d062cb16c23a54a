/*
 * Defines the god charm worn in the Curios vault_charm slot: it tracks how many vaults the charm
 * can still be used in, scales its rolled modifiers by the wearer's current reputation with the
 * charm's god, and shows both in its tooltip and usage bar. findWornCharm locates the worn charm,
 * and getCharm, getWornCharmStack and reapplyWornAttributeModifiers build on it. Usability is
 * decided by VaultUsesHelper against the vault that activeVaultOf picks for the entity's side.
 * getAttributeModifiers gives Curios the gear data's modifiers multiplied by getLiveScale.
 * Unidentified charms cannot be equipped, and curioTick, onEquip and onUnequip return early for
 * them.
 */
package selnenor.vault.item.gear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.data.ClientStatisticsData;
import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.config.VaultRecyclerConfig;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.GodCharmRollHelper;
import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearHelper;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.attribute.custom.RandomGodVaultModifierAttribute;
import selnenor.vault.gear.attribute.custom.effect.EffectAvoidanceListGearAttribute;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.identify.GearIdentify;
import selnenor.vault.gear.item.CuriosGearItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.init.ModOptions;
import selnenor.vault.item.BasicItem;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.NoVaultUsesPrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.ServerVaults;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class VaultCharmItem extends BasicItem implements VaultGearItem, CuriosGearItem, ICurioItem, IVaultUsesItem {

    /**
     * Curios slot identifier used for lookups, for equip checks and as the seed of the per-slot
     * modifier UUID in reapplyWornAttributeModifiers.
     */
    public static final String SLOT = "vault_charm";
    /**
     * Formats seconds with at most two decimals and no trailing zeros, so 2.5 prints as "2.5" and
     * 3.0 as "3".
     */
    private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat("0.##");
    /**
     * NBT key holding the UUID string of the last vault a temporal effect fired in; only one vault
     * is kept, since markTemporalUsed overwrites it.
     */
    private static final String LAST_TEMPORAL_VAULT_TAG = "lastTemporalVault";
    /**
     * NBT key for the god reputation stored on the charm, the baseline that getLiveScale divides
     * by.
     */
    private static final String GOD_REPUTATION_TAG = "godReputation";

    public VaultCharmItem(ResourceLocation id) {
        super(id, new Item.Properties().m_41491_(ModItems.GEAR_GROUP).m_41487_(1));
    }

    /**
     * Fraction of uses left, from 1 (unused or still unidentified) down to 0; stacks that fail the
     * first guard or hold another item give 0. With 2 of 5 uses spent, this is 1 - 2/5 = 0.6.
     * Feeds the item bar width, its colour and its visibility.
     */
    public static float getUsePercentage(ItemStack input) {
        if (input.m_41619_() || !(input.m_41720_() instanceof VaultCharmItem))
            return 0;

        if (!isIdentified(input)) {
            return 1;
        }

        return 1 - ((float) VaultUsesHelper.getUsedVaults(input).size() / (float) VaultUsesHelper.getUses(input));
    }

    /**
     * Accepts greedy charms as well, so findWornCharm and getCharm also return them, while most
     * other helpers here only handle VaultCharmItem.
     */
    public static boolean isCharm(ItemStack stack) {
        return stack.m_41720_() instanceof VaultCharmItem || stack.m_41720_() instanceof GreedyCharmItem;
    }

    /**
     * A charm worn in the {@code vault_charm} Curios slot, with its slot index and the stacks-handler
     * render flag for that slot.
     */
    public record WornCharm(ItemStack stack, int slot, boolean rendered) {}

    /** The first charm worn in the entity's {@code vault_charm} slots. */
    public static Optional<WornCharm> findWornCharm(LivingEntity entity) {
        // The Curios handler, the vault_charm stacks handler and a charm in a slot may each be
        // absent, and any of these gaps ends in an empty Optional.
        return CuriosApi.getCuriosHelper().getCuriosHandler(entity).resolve()
            .flatMap(handler -> handler.getStacksHandler(SLOT))
            .flatMap(stacks -> {
                // Scans slots in index order and stops at the first charm, so with several charm
                // slots a later charm is never reported.
                for (int slot = 0; slot < stacks.getSlots(); slot++) {
                    ItemStack stack = stacks.getStacks().getStackInSlot(slot);
                    if (!isCharm(stack)) continue;
                    // Slots without a render entry count as rendered.
                    boolean rendered = slot >= stacks.getRenders().size() || stacks.getRenders().get(slot);
                    return Optional.of(new WornCharm(stack, slot, rendered));
                }
                return Optional.empty();
            });
    }

    /** The charm worn in any of the player's {@code vault_charm} slots, or {@link ItemStack#f_41583_}. */
    public static ItemStack getWornCharmStack(LivingEntity entity) {
        return findWornCharm(entity).map(WornCharm::stack).orElse(ItemStack.f_41583_);
    }

    /** The worn charm, if the entity's level allows it and it can still be used here. */
    public static Optional<ItemStack> getCharm(LivingEntity entity) {
        // Entities that pass this first guard get no charm at all, even when one is worn.
        if (entity.m_5833_()) {
            return Optional.empty();
        }

        return findWornCharm(entity).map(WornCharm::stack)
            .filter(charm -> {
                // Only for VaultCharmItem worn by a player: a player whose vault level is below
                // the charm's item level cannot use it, while greedy charms skip this check.
                if (charm.m_41720_() instanceof VaultCharmItem && entity instanceof Player player && SidedHelper.getVaultLevel(player) < VaultGearData.read(charm).getItemLevel()) {
                    return false;
                }

                // Inside a vault, a charm already counted for this vault stays usable; otherwise,
                // or when not in a vault, it falls through to the plain uses-left test.
                Vault vault = activeVaultOf(entity);
                if (vault != null) {
                    if (VaultUsesHelper.isUsableInVault(charm, vault.get(Vault.ID))) {
                        return true;
                    }
                }

                return VaultUsesHelper.hasUsesLeft(charm);
            });
    }

    @Override
    public boolean isUsable(ItemStack charmStack, Player player) {
        return isIdentified(charmStack) && isCharmUsable(charmStack, player);
    }

    /**
     * Whether the player can use the charm right now: always with the immortal charms prestige power,
     * otherwise by its uses or its use in the current vault. Does not check identification.
     */
    public static boolean isCharmUsable(ItemStack charmStack, Player player) {
        // The immortal charms power bypasses all use counting, so a charm with no uses left still
        // counts as usable.
        if (hasImmortalCharms(PrestigeHelper.getPrestige(player))) {
            return true;
        }

        Vault vault = activeVaultOf(player);
        if (vault == null) {
            return VaultUsesHelper.hasUsesLeft(charmStack);
        }

        return VaultUsesHelper.isUsableInVault(charmStack, vault.get(Vault.ID));
    }

    /**
     * The active vault the entity is in, resolved for the entity's logical side: the client vault on
     * the client, the server-side vault otherwise. Returns {@code null} when the entity is not in a vault.
     */
    @Nullable
    private static Vault activeVaultOf(LivingEntity entity) {
        // Reads the client vault cache or the server vault registry depending on the side flag of
        // the entity's level, so the same check works in tooltips and on the server.
        return entity.f_19853_.f_46443_
            ? ClientVaults.getActive().orElse(null)
            : ServerVaults.get(entity.f_19853_).orElse(null);
    }

    /**
     * A NoVaultUsesPrestigePower counts as immortal charms only when its item id equals the
     * registry name of ModItems.VAULT_GOD_CHARM.
     */
    public static boolean isImmortalCharmsPower(NoVaultUsesPrestigePower power) {
        return ModItems.VAULT_GOD_CHARM.getRegistryName().equals(power.getItemId());
    }

    public static boolean hasImmortalCharms(PrestigeTree prestige) {
        // Only unlocked powers are considered; one matching power is enough.
        return prestige.getAll(NoVaultUsesPrestigePower.class, Skill::isUnlocked)
                .stream()
                .anyMatch(VaultCharmItem::isImmortalCharmsPower);
    }

    /**
     * Whether the entity is allowed to put a charm into the {@code vault_charm} slot here. Players
     * cannot do so inside a vault level, except in a royale vault.
     */
    public static boolean canEquipCharmHere(LivingEntity entity) {
        // Non-players can always equip. A player in a vault level can equip only when the server
        // vault there is a royale vault.
        return !(entity instanceof Player player
                && VaultUtils.isVaultLevel(player.f_19853_)
                && !VaultUtils.isRoyaleVault(ServerVaults.get(player.f_19853_).orElse(null)));
    }

    /**
     * Whether the entity is allowed to remove a charm from the {@code vault_charm} slot here. Players
     * cannot do so while in an active vault.
     */
    public static boolean canUnequipCharmHere(LivingEntity entity) {
        // Any server vault in the player's level blocks removal, royale vaults included, so a
        // charm equipped in a royale vault stays on until the player leaves.
        return !(entity instanceof Player player
                && ServerVaults.get(player.f_19853_).isPresent());
    }

    /** Scale from the god reputation stored on the charm to the given current reputation. */
    public static float getLiveScale(ItemStack stack, int currentGodReputation) {
        // Adds one to both sides so zero reputation still scales. With 9 stored and 19 current,
        // this gives (1 + 19) / (1 + 9) = 2.0, doubling every modifier. The stored value is read
        // through getGodReputation, which caps it at 50.
        return (1.0F + currentGodReputation) / (1.0F + getGodReputation(stack));
    }

    /**
     * Scale for the wearer's current reputation with the charm's god. Returns 1.0 when the charm has
     * no god, the wearer is not a player, or no reputation is known.
     */
    public static float getLiveScale(ItemStack stack, LivingEntity wearer) {
        Optional<VaultGod> god = getGod(stack);
        if (god.isEmpty() || !(wearer instanceof Player player)) return 1.0F;

        // On either side, SidedHelper decides where reputation comes from; an unknown reputation
        // leaves the modifiers unscaled.
        OptionalInt reputation = SidedHelper.getGodReputation(player, god.get());
        return reputation.isPresent() ? getLiveScale(stack, reputation.getAsInt()) : 1.0F;
    }

    /** Copies a charm modifier with its value scaled, keeping tier, group, identifier and categories. */
    @SuppressWarnings("unchecked")
    public static VaultGearModifier<?> scaleModifier(VaultGearModifier<?> modifier, float scale) {
        // The casts turn the wildcard types into Object so that scaleValue accepts the modifier;
        // the attribute decides how its own value type is scaled.
        VaultGearAttribute<Object> attribute = (VaultGearAttribute<Object>) modifier.getAttribute();
        VaultGearModifier<?> scaledModifier = attribute.scaleValue((VaultGearModifier<Object>) modifier, scale);
        // scaleValue gives back a modifier carrying only the scaled value, so tier, group,
        // identifier and categories are copied over for displays and lookups that read them.
        scaledModifier.setRolledTier(modifier.getRolledTier());
        scaledModifier.setModifierGroup(modifier.getModifierGroup());
        scaledModifier.setModifierIdentifier(modifier.getModifierIdentifier());
        modifier.getCategories().forEach(scaledModifier::addCategory);
        return scaledModifier;
    }

    /** Re-adds the worn charm's Curios attribute modifiers to the player as transient modifiers. */
    public static void reapplyWornAttributeModifiers(ServerPlayer player) {
        // Greedy charms are found by findWornCharm but are filtered out here, so only
        // VaultCharmItem modifiers are reapplied.
        findWornCharm(player)
            .filter(worn -> worn.stack().m_41720_() instanceof VaultCharmItem)
            .ifPresent(worn -> {
                SlotContext context = new SlotContext(SLOT, player, worn.slot(), false, worn.rendered());
                // A name-based UUID from the slot id and index, for example from "vault_charm0",
                // gives the same UUID on every call for that slot, so repeated calls reuse one
                // identity per slot.
                UUID uuid = UUID.nameUUIDFromBytes((SLOT + worn.slot()).getBytes(StandardCharsets.UTF_8));
                // getAttributeModifiers on this class supplies the modifier map, already filtered
                // by cooldown and usability and scaled by reputation.
                player.m_21204_().m_22178_(
                    CuriosApi.getCuriosHelper().getAttributeModifiers(context, uuid, worn.stack())
                );
            });
    }

    /**
     * Resource path of the worn charm's particle. Charms without a god, stacks holding another
     * item and stacks failing the first guard share "particle/charm"; god charms get
     * "particle/charm/" plus the god's m_7912_ string and the lower-cased rarity name.
     */
    public static String getParticleLoc(ItemStack stack) {
        if(stack.m_41619_() || !(stack.m_41720_() instanceof VaultCharmItem)) {
            return "particle/charm";
        }
        VaultGearData data = VaultGearData.read(stack);
        VaultGod god = data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD).orElse(null);
        if(god == null) {
            return "particle/charm";
        }
        return "particle/charm/" + god.m_7912_() + "/" + data.getRarity().name().toLowerCase();
    }

    @Override
    public int m_142158_(ItemStack pStack) {
        // Bar width on a 0 to 13 scale: at 0.6 uses left, this is round(13 - 0.4 * 13) =
        // round(7.8) = 8.
        return Math.round(13 - (1 - getUsePercentage(pStack)) * 13);
    }

    @Override
    public int m_142159_(ItemStack pStack) {
        // The first argument is the use fraction divided by 3 and floored at 0, so 0.6 gives 0.2;
        // the other two are fixed at 1.
        return Mth.m_14169_(Math.max(0.0F, getUsePercentage(pStack) / 3), 1, 1);
    }

    @Override
    public boolean m_142522_(ItemStack pStack) {
        // When the option shows uses as stack size, the bar is hidden entirely.
        if (ModOptions.SHOW_USES_AS_STACK_SIZE.getValue()) return false;

        // The bar appears only on identified charms that have spent at least one use.
        return isIdentified(pStack) && getUsePercentage(pStack) != 1;
    }

    public static boolean hasUsedTemporalIn(ItemStack stack, UUID vaultId) {
        // Reading goes through m_41784_, the same call markTemporalUsed writes with.
        final CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(LAST_TEMPORAL_VAULT_TAG)) return false;

        // A stored string that is not a valid UUID throws IllegalArgumentException inside
        // UUID.fromString, which is treated as not used; a null vaultId never matches.
        try {
            final UUID lastVault = UUID.fromString(tag.m_128461_(LAST_TEMPORAL_VAULT_TAG));
            return vaultId != null && vaultId.equals(lastVault);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * vaultId must be non-null because toString is called on it; the new id replaces any earlier
     * one.
     */
    public static void markTemporalUsed(ItemStack stack, UUID vaultId) {
        stack.m_41784_().m_128359_(LAST_TEMPORAL_VAULT_TAG, vaultId.toString());
    }

    public static boolean isIdentified(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof VaultCharmItem))
            return false;

        // Identification state comes from the attribute gear data stored on the stack.
        VaultGearData data = AttributeGearData.read(stack);
        return data.getState() == VaultGearState.IDENTIFIED;
    }

    public static int getGodReputation(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof VaultCharmItem))
            return 0;

        CompoundTag tag = stack.m_41783_();
        // A stack without a tag reads as 0; reads are capped at 50 while setGodReputation stores
        // any value, so a stored 70 reads back as 50.
        return tag == null ? 0 : Math.min(tag.m_128451_(GOD_REPUTATION_TAG), 50);
    }

    public static void setGodReputation(ItemStack stack, int reputation) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof VaultCharmItem))
            return;

        // Stacks that fail the guard are silently left unchanged.
        stack.m_41784_().m_128405_(GOD_REPUTATION_TAG, reputation);
    }

    public static Optional<VaultGod> getGod(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof VaultCharmItem))
            return Optional.empty();

        VaultGearData data = VaultGearData.read(stack);
        // The god is the first CHARM_VAULT_GOD attribute value in the gear data; charms without
        // one return empty.
        return data.getFirstValue(ModGearAttributes.CHARM_VAULT_GOD);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Identified god charms use a per-god translation key, the base key from m_5671_ plus "."
        // plus the god's m_7912_ string; all other charms fall through to VaultGearHelper's
        // naming.
        if (getState(stack) == VaultGearState.IDENTIFIED) {
            VaultGod god = getGod(stack).orElse(null);
            if (god != null) {
                TranslatableComponent name = new TranslatableComponent(super.m_5671_(stack) + "." + god.m_7912_());
                ColorBlindMode mode = ModOptions.COLOR_BLIND_MODE.getValue();
                // In colour-blind mode the god colour is replaced by the rarity colour, and the
                // rarity name is prefixed so rarity does not depend on colour alone.
                if (mode != ColorBlindMode.NONE) {
                    VaultGearData data = VaultGearData.read(stack);
                    VaultGearRarity rarity = data.getRarity();
                    Style colorblindStyle = Style.f_131099_.m_131148_(rarity.getColor());
                    return rarity.getDisplayName().m_6881_().m_130946_(" ").m_7220_(name.m_130948_(colorblindStyle));
                }
                return name.m_130948_(Style.f_131099_.m_131140_(god.getChatColor()));
            }
        }
        return VaultGearHelper.getDisplayName(stack, super.m_7626_(stack));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        // The parent use action runs first in every case, and its result is returned when
        // identification does not happen.
        InteractionResultHolder<ItemStack> defaultAction = super.m_7203_(world, player, hand);

        // Identification is attempted only when world.m_5776_() is false; on success the current
        // stack in that hand is returned through m_19100_.
        if (!world.m_5776_()) {
            if (GearIdentify.identifyInHand(player, hand)) {
                return InteractionResultHolder.m_19100_(player.m_21120_(hand));
            }
        }

        return defaultAction;
    }

    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int itemSlot, boolean isSelected) {
        super.m_6883_(stack, world, entity, itemSlot, isSelected);

        // Gear ticking runs only for server players, so other holders and the client side never
        // advance rolls.
        if (entity instanceof ServerPlayer serverPlayer) {
            vaultGearTick(stack, serverPlayer);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        boolean shiftDown = Screen.m_96638_();
        VaultGearData data = VaultGearData.read(stack);
        VaultGearState state = data.getState();
        // The uses line is hidden when the client's prestige tree has immortal charms, since uses
        // are not consumed then.
        if (state == VaultGearState.IDENTIFIED && !VaultCharmItem.hasImmortalCharms(ClientPrestigePowersData.getTree())) {
            tooltip.add(usesLine(stack, shiftDown));
        }
        Optional<VaultGod> god = VaultCharmItem.getGod(stack);
        god.ifPresent(vaultGod -> tooltip.add(
            new TextComponent("Vault God: ").m_7220_(new TextComponent(vaultGod.getName()).m_130948_(Style.f_131099_.m_131140_(vaultGod.getChatColor())))
        ));
        // Unidentified charms always show their roll pool; identified charms show rarity only
        // while shift is held.
        if (shiftDown || state == VaultGearState.UNIDENTIFIED) {
            this.addTooltipRarity(data, stack, tooltip, state);
        }
        if (state == VaultGearState.IDENTIFIED && god.isPresent()) {
            // Reputation comes from client statistics, so tooltip values follow the viewing
            // player's reputation, not the one stored on the charm.
            int reputation = ClientStatisticsData.getReputation(god.get());
            // Prefix values are shown scaled to the current reputation.
            if (!data.getModifiers(VaultGearModifier.AffixType.PREFIX).isEmpty()) {
                this.addPrefixLines(data, stack, god.get(), getLiveScale(stack, reputation), tooltip, shiftDown);
            }
            // The displayed maximum of 50 matches the cap that getGodReputation applies to the
            // stored value.
            tooltip.add(
                new TextComponent(god.get().getName() + " reputation: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(new TextComponent(String.valueOf(reputation)).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(new TextComponent(" / 50").m_130940_(ChatFormatting.GRAY))
            );
        }
    }

    /**
     * Remaining uses are clamped at 0. With 3 of 5 spent, the line reads "Uses: 2", and with shift
     * held "Uses: 2 / 5".
     */
    public static Component usesLine(ItemStack stack, boolean shiftDown) {
        int totalUses = VaultUsesHelper.getUses(stack);
        int remaining = Math.max(totalUses - VaultUsesHelper.getUsedVaults(stack).size(), 0);
        MutableComponent usesText = new TextComponent("Uses: ")
            .m_130940_(ChatFormatting.GRAY)
            .m_7220_(new TextComponent(String.valueOf(remaining)).m_130940_(ChatFormatting.WHITE));
        if (shiftDown) {
            usesText.m_7220_(new TextComponent(" / ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(new TextComponent(String.valueOf(totalUses)).m_130940_(ChatFormatting.WHITE));
        }
        return usesText;
    }

    private void addPrefixLines(VaultGearData data, ItemStack stack, VaultGod god, float liveScale, List<Component> tooltip, boolean shiftDown) {
        VaultGearModifier.AffixType type = VaultGearModifier.AffixType.PREFIX;
        List<VaultGearModifier<?>> prefixes = data.getModifiers(type);
        if (shiftDown) {
            tooltip.add(new TextComponent(type.getPlural() + ":").m_130940_(ChatFormatting.GRAY));
        }
        // Each prefix is shown with its value scaled, while the per-reputation text is computed
        // from the unscaled modifier.
        for (VaultGearModifier<?> modifier : prefixes) {
            scaleModifier(modifier, liveScale).getDisplay(data, type, stack, shiftDown).ifPresent(display -> {
                if (shiftDown) {
                    perReputationText(stack, god, modifier).ifPresent(text ->
                        display.m_7220_(new TextComponent(" " + text).m_130940_(ChatFormatting.GRAY)));
                }
                tooltip.add(display);
            });
        }
        if (shiftDown) {
            // Empty slots are the PREFIXES attribute count minus the prefixes present; a missing
            // count reads as 0, and a negative difference adds no lines.
            int emptyAffixes = data.getFirstValue(ModGearAttributes.PREFIXES).orElse(0) - prefixes.size();
            for (int i = 0; i < emptyAffixes; i++) {
                tooltip.add(addTooltipEmptyAffixes(type));
            }
        }
    }

    /**
     * Builds the shift-held suffix showing how much of a roll comes from each point of stored
     * reputation, plus the tier's min-max range when the tier config gives two different bounds.
     */
    private static Optional<String> perReputationText(ItemStack stack, VaultGod god, VaultGearModifier<?> modifier) {
        // Splits the rolled value across the stored reputation plus one: a 0.12 roll on a charm
        // storing reputation 5 gives 0.12 / 6 = 0.02, shown as "2.0% per reputation".
        float perReputationShare = 1.0F / (getGodReputation(stack) + 1.0F);
        Optional<Float> roll = displayNumberOf(modifier.getValue()).map(value -> value * perReputationShare);
        if (roll.isEmpty()) return Optional.empty();

        // With no charm config loaded, the tier config is null and the range part is left out.
        Object tierConfig = ModConfigs.VAULT_CHARM == null ? null : ModConfigs.VAULT_CHARM.getTierConfig(god, modifier);
        Optional<Float> min = tierBound(modifier.getAttribute(), tierConfig, false);
        Optional<Float> max = tierBound(modifier.getAttribute(), tierConfig, true);
        boolean range = min.isPresent() && max.isPresent() && !min.get().equals(max.get());
        // Temporal modifiers are shown in seconds rather than as a percentage.
        if (modifier.getValue() instanceof RandomGodVaultModifierAttribute) {
            return Optional.of(SECONDS_FORMAT.format(roll.get())
                + "s per reputation"
                + (range ? " (" + SECONDS_FORMAT.format(min.get()) + "-" + SECONDS_FORMAT.format(max.get()) + "s)" : ""));
        }
        // Percent decimals follow the tier's float step when it has one; otherwise one decimal is
        // used.
        int decimals = tierConfig instanceof FloatAttributeGenerator.Range floatRange
            ? percentDecimalsOfStep(floatRange.getStep()) : 1;
        return Optional.of(formatPercent(roll.get(), decimals)
            + "% per reputation"
            + (range ? " (" + formatPercent(min.get(), decimals) + "-" + formatPercent(max.get(), decimals) + "%)" : ""));
    }

    /**
     * Converts a modifier value to a float for display: plain numbers as is, effect avoidance by
     * its chance, temporal modifiers by ticks divided by 20 to give seconds. Any other type yields
     * empty, and no per-reputation text is shown.
     */
    private static Optional<Float> displayNumberOf(Object value) {
        if (value instanceof Number number) return Optional.of(number.floatValue());
        if (value instanceof EffectAvoidanceListGearAttribute avoidance) return Optional.of(avoidance.getChance());
        if (value instanceof RandomGodVaultModifierAttribute temporal) return Optional.of(temporal.getTime() / 20.0F);
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private static <T, C> Optional<Float> tierBound(VaultGearAttribute<T> attribute,
                                                    @Nullable Object tierConfig,
                                                    boolean maximum) {
        // The generator is cast to the config type of the tier; the isInstance check below rejects
        // a tier config of another class before it is used.
        ConfigurableAttributeGenerator<T, C> generator =
            (ConfigurableAttributeGenerator<T, C>) attribute.getGenerator();
        if (generator == null || tierConfig == null
            || !generator.getConfigurationObjectClass().isInstance(tierConfig)) {
            return Optional.empty();
        }

        // The single tier config is wrapped in a list because the generator computes bounds over a
        // list of configurations.
        List<C> configurations = List.of((C) tierConfig);
        Optional<T> bound = maximum
            ? generator.getMaximumValue(configurations) : generator.getMinimumValue(configurations);
        return bound.flatMap(VaultCharmItem::displayNumberOf);
    }

    /**
     * Picks the decimals needed to show one step as a percentage. Step 0.001 is 0.1%, so
     * -log10(0.1) = 1 gives one decimal; step 0.01 is 1% and gives 0; step 0.0005 is 0.05%, so
     * ceil(1.301) = 2. The 0.0001 offset keeps float error near exact powers of ten from adding a
     * digit, and steps of 0 or less fall back to 1.
     */
    private static int percentDecimalsOfStep(float step) {
        if (step <= 0.0F) return 1;
        return Math.max(0, (int) Math.ceil(-Math.log10(step * 100.0D) - 0.0001D));
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the client locale is; 0.02 with
     * one decimal prints "2.0".
     */
    private static String formatPercent(float share, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", share * 100.0F);
    }

    @Override
    public Component addTooltipEmptyAffixes(VaultGearModifier.AffixType type) {
        return new TextComponent("- Empty " + type.getSingular() + " -").m_130940_(ChatFormatting.DARK_GRAY);
    }

    @Override
    public void addTooltipRarity(VaultGearData data, ItemStack stack, List<Component> tooltip, VaultGearState state) {
        // Nothing is added before configs are loaded, since the roll pool lookup needs ModConfigs.
        if(data == null || !ModConfigs.isInitialized())
            return;
        switch (state) {
            case UNIDENTIFIED -> {
                // The roll pool is looked up from the GEAR_ROLL_TYPE attribute, and the pool's own
                // colour is applied to its name.
                data.getFirstValue(ModGearAttributes.GEAR_ROLL_TYPE)
                    .flatMap(ModConfigs.VAULT_GEAR_TYPE_CONFIG::getRollPool)
                    .ifPresent(pool -> {
                        tooltip.add(new TextComponent("Roll: ").m_7220_(new TextComponent(pool.getName()).m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(pool.getColor())))));
                    });
            }
            case IDENTIFIED -> {
                MutableComponent rarityText = new TextComponent("Rarity: ")
                    .m_7220_(data.getRarity().getDisplayName());
                tooltip.add(rarityText);
            }
        }
    }

    @Override public void tickRoll(ItemStack stack, @Nullable Player player) {
        GodCharmRollHelper.tickGearRoll(stack, player);
    }

    @Override public void discover(ItemStack stack, ServerPlayer player) {}

    @Override public void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        // The identified state is written to the stack before initializeGodCharm is called, so the
        // stack it receives already carries that state.
        VaultGearData data = VaultGearData.read(stack);
        data.setState(VaultGearState.IDENTIFIED);
        data.write(stack);
        GodCharmRollHelper.initializeGodCharm(stack, player);
    }

    @Override @NotNull public VaultGearClassification getClassification(ItemStack stack) { return VaultGearClassification.CHARM; }

    @Override @NotNull public VaultGearType getGearType(ItemStack stack) { return VaultGearType.CHARM; }

    @Override @Nullable public ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData) { return null; }

    @Override public Optional<UUID> getUuid(ItemStack stack) { return VaultGearData.readUUID(stack); }

    /**
     * Any non-empty stack carrying gear data counts as recycler input, whatever its item.
     */
    @Override public boolean isValidInput(ItemStack input) { return !input.m_41619_() && VaultGearData.hasData(input); }

    @Override public VaultRecyclerConfig.RecyclerOutput getOutput(ItemStack input) { return ModConfigs.VAULT_RECYCLER.getRecyclingOutputOrDefault(input.m_41720_()); }

    /**
     * Same formula as getUsePercentage, but this guard does not check the item type.
     */
    @Override public float getResultPercentage(ItemStack input) {
        if (input.m_41619_()) return 0;

        if (!isIdentified(input)) {
            return 1;
        }

        return 1 - ((float) VaultUsesHelper.getUsedVaults(input).size() / (float) VaultUsesHelper.getUses(input));
    }

    @Override
    public boolean isIntendedSlot(ItemStack stack, String slot) {
        return SLOT.equals(slot);
    }

    // No modifiers while the charm is on cooldown or cannot be used by the wearer.
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext context, UUID uuid, ItemStack stack) {
        if (context.entity() instanceof Player player) {
            // Items on cooldown for the player contribute nothing until the cooldown ends.
            if (player.m_36335_().m_41519_(stack.m_41720_())) {
                return ImmutableMultimap.of();
            }

            // For players, isUsable combines identification with the use and vault checks.
            if (!isUsable(stack, player)) {
                return ImmutableMultimap.of();
            }
        } else if (!VaultUsesHelper.hasUsesLeft(stack)) {
            return ImmutableMultimap.of();
        }

        // Only the charm slot provides modifiers, scaled to the wearer's current reputation.
        if (!SLOT.equals(context.identifier())) {
            return ImmutableMultimap.of();
        }

        // Modifiers come from the stack's gear data and are scaled by the wearer's live reputation
        // ratio.
        return scaleAmounts(VaultGearHelper.getModifiers(VaultGearData.read(stack)), getLiveScale(stack, context.entity()));
    }

    private static Multimap<Attribute, AttributeModifier> scaleAmounts(Multimap<Attribute, AttributeModifier> modifiers, float scale) {
        // At a scale of exactly 1.0 the original map is returned, saving the rebuild.
        if (scale == 1.0F) {
            return modifiers;
        }

        final ImmutableMultimap.Builder<Attribute, AttributeModifier> scaled = ImmutableMultimap.builder();
        // Each modifier is rebuilt with its amount multiplied and its other three fields kept, so
        // a 0.1 amount at scale 2.0 becomes 0.2 under the same identity and operation.
        modifiers.forEach((attribute, modifier) -> scaled.put(attribute, new AttributeModifier(
            modifier.m_22209_(),
            modifier.m_22214_(),
            modifier.m_22218_() * scale,
            modifier.m_22217_()
        )));
        return scaled.build();
    }

    @Override
    public void curioTick(final SlotContext slotContext, final ItemStack stack) {
        if (!isIdentified(stack)) return;

        ICurioItem.super.curioTick(slotContext, stack);
    }

    @Override
    public void onEquip(final SlotContext slotContext, final ItemStack prevStack, final ItemStack stack) {
        if (!isIdentified(stack)) return;

        // In a royale vault the charm records that vault as a free use.
        if (slotContext.entity() instanceof Player player && ServerVaults.get(player.f_19853_).isPresent() && VaultUtils.isRoyaleVault(ServerVaults.get(player.f_19853_).orElse(null))) {
            VaultUsesHelper.addFreeUsedVault(stack, ServerVaults.get(player.f_19853_).get().get(Vault.ID));
        }
        ICurioItem.super.onEquip(slotContext, prevStack, stack);
    }

    @Override
    public void onEquipFromUse(final SlotContext slotContext, final ItemStack stack) {
        ICurioItem.super.onEquipFromUse(slotContext, stack);
    }

    @Override
    public boolean canEquip(final SlotContext slotContext, final ItemStack stack) {
        // The location check runs first, so even identified charms are refused inside a non-royale
        // vault level.
        if (!canEquipCharmHere(slotContext.entity())) return false;

        // Only identified charms, only in a visible charm slot.
        if (isIdentified(stack) && SLOT.equals(slotContext.identifier())) {
            // When a Curios slot helper exists, the vault_charm slot type must be present and
            // visible; a missing slot type counts as not visible.
            if (CuriosApi.getSlotHelper() != null && !CuriosApi.getSlotHelper().getSlotType(SLOT).map(ISlotType::isVisible).orElse(false)) {
                return false;
            }

            return ICurioItem.super.canEquip(slotContext, stack);
        }

        return false;
    }

    @Override
    public void onUnequip(final SlotContext slotContext, final ItemStack newStack, final ItemStack stack) {
        if (!isIdentified(stack)) return;

        ICurioItem.super.onUnequip(slotContext, newStack, stack);
    }

    @Override
    public boolean canUnequip(final SlotContext slotContext, final ItemStack stack) {
        // Both the location rule and the Curios default must allow removal.
        return canUnequipCharmHere(slotContext.entity()) && ICurioItem.super.canUnequip(slotContext, stack);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // The decision is delegated to the shared gear helper so that charms follow the same rule
        // as other vault gear.
        return VaultGearHelper.shouldPlayGearReequipAnimation(oldStack, newStack, slotChanged);
    }

    @Override
    public void addTooltipDurability(List<Component> tooltip, ItemStack stack) {
        // @no-op
    }

    @Override
    public void addTooltipGearModel(VaultGearData data, ItemStack stack, List<Component> tooltip) {
        // @no-op
    }

    @Override
    public void addRepairTooltip(List<Component> tooltip, int usedRepairs, int totalRepairs) {
        // @no-op
    }

    // Disabling slot attribute tooltips
    public List<Component> getAttributesTooltip(List<Component> tooltips, ItemStack stack) {
        // The tooltips passed in are ignored and an empty list is returned, so no slot attribute
        // lines are shown.
        return Collections.emptyList();
    }

    @Override
    public boolean isStackIdentified(ItemStack stack) {
        // Routes the gear interface check to the static identification test, which also returns
        // false for stacks holding another item.
        return isIdentified(stack);
    }
}
