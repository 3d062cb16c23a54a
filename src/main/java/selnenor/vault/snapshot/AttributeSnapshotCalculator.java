package selnenor.vault.snapshot;

import selnenor.vault.client.data.ClientExpertiseData;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.client.data.ClientTalentData;
import selnenor.vault.core.vault.modifier.modifier.VaultGearAttributeModifier;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.drip.DripPower;
import selnenor.vault.gear.item.CuriosGearItem;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.charm.GreedyCharmPower;
import selnenor.vault.greed.tree.GreedTreeEffects;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.gear.IVaultUsesItem;
import selnenor.vault.item.gear.VaultCharmItem;
import selnenor.vault.item.gear.VaultUsesHelper;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.talent.GearAttributeSkill;
import selnenor.vault.util.SidedHelper;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerPrestigePowersData;
import selnenor.vault.world.data.PlayerTalentsData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Builds an {@link AttributeSnapshot} from what a living entity has on: its equipment, its curios and, for a player
 * on the server, its skill trees, its greedy charm and the modifiers of the vault it is in (on the client, the local
 * player's synced trees and vault modifiers).
 */
public final class AttributeSnapshotCalculator {

    private AttributeSnapshotCalculator() {
    }

    public static AttributeSnapshot calculate(LivingEntity entity) {
        AttributeSnapshot snapshot = new AttributeSnapshot();
        // Entities without a vault level wear anything they have on.
        int level = entity instanceof Player player ? SidedHelper.getVaultLevel(player) : Integer.MAX_VALUE;

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            addWornGearValues(snapshot, slot, entity.m_6844_(slot), level);
        }

        IntegrationCurios.getCuriosItemStacks(entity).forEach((identifier, stacks) -> stacks.forEach(
                tuple -> addCurioValues(snapshot, entity, identifier, tuple.m_14418_(), tuple.m_14419_(), level)
        ));

        if (entity instanceof ServerPlayer player) {
            addSkillValues(snapshot, SkillContext.of(player), SkillContext.ofPrestige(player),
                    PlayerTalentsData.get(player.m_183503_()).getTalents(player),
                    PlayerExpertisesData.get(player.m_183503_()).getExpertises(player),
                    PlayerPrestigePowersData.get(player.m_183503_()).getPowers(player),
                    PlayerGreedTreeData.get(player.m_183503_()).getGreedTree(player));
            GreedyCharmPower.recordWorn(player, snapshot);
            VaultGearAttributeModifier.applySnapshotModifiers(player, snapshot);
        } else if (entity.f_19853_.f_46443_ && entity instanceof LocalPlayer player) {
            // The client player's stats screen reads his trees and his vault's modifiers as the server last sent them.
            addSkillValues(snapshot, SkillContext.ofClient(), SkillContext.ofPrestigeClient(), ClientTalentData.getTree(),
                    ClientExpertiseData.getExpertises(), ClientPrestigePowersData.getTree(), ClientGreedTreeData.getTree());
            VaultGearAttributeModifier.applyClientSnapshotModifiers(player, snapshot);
        }

        return snapshot;
    }

    /**
     * Adds what the stack gives when worn in the slot by a player of that level: nothing for gear made for another
     * slot, unidentified or broken gear, or gear above the level.
     */
    public static void addWornGearValues(AttributeSnapshot snapshot, EquipmentSlot slot, ItemStack stack, int playerLevel) {
        if (stack.m_41619_()) {
            return;
        }

        if (stack.m_41720_() instanceof VaultGearItem gearItem) {
            if (!gearItem.isIntendedForSlot(stack, slot) || gearItem.isBroken(stack) || !isWearable(stack, playerLevel)) {
                return;
            }
        }

        addStackValues(snapshot, StatSource.ofEquipment(slot), stack, 1.0F);
        DripPower.recordEquipped(snapshot, stack);
    }

    private static void addCurioValues(AttributeSnapshot snapshot, LivingEntity entity, String identifier, ItemStack stack, int index, int playerLevel) {
        if (stack.m_41720_() instanceof CuriosGearItem curiosItem && !curiosItem.isIntendedSlot(stack, identifier)) {
            return;
        }

        if (stack.m_41720_() instanceof VaultGearItem && !isWearable(stack, playerLevel)) {
            return;
        }

        // Items with limited uses count only while usable; the client cannot tell, so it counts them.
        if (stack.m_41720_() instanceof IVaultUsesItem && entity instanceof ServerPlayer player && !VaultUsesHelper.isUsable(stack, player)) {
            return;
        }

        addStackValues(snapshot, StatSource.ofCurio(identifier, index), stack, VaultCharmItem.getLiveScale(stack, entity));
    }

    private static boolean isWearable(ItemStack stack, int playerLevel) {
        VaultGearData data = VaultGearData.read(stack);
        return data.getState() == VaultGearState.IDENTIFIED && data.getItemLevel() <= playerLevel;
    }

    /** A god charm's modifiers count scaled to the wearer's current reputation with its god. */
    private static void addStackValues(AttributeSnapshot snapshot, String source, ItemStack stack, float scale) {
        if (!AttributeGearData.hasData(stack)) {
            return;
        }

        AttributeGearData data = AttributeGearData.read(stack);
        if (data instanceof VaultGearData gearData) {
            gearData.getAllAttributes().forEach(instance -> snapshot.addAttributeInstance(source,
                    scale != 1.0F && instance instanceof VaultGearModifier<?> modifier ? VaultCharmItem.scaleModifier(modifier, scale) : instance));
        } else {
            data.getAttributes().forEach(instance -> snapshot.addAttributeInstance(source, instance));
        }
    }

    private static void addSkillValues(AttributeSnapshot snapshot, SkillContext context, SkillContext prestigeContext,
                                       Skill talents, Skill expertises, Skill powers, GreedTree greedTree) {
        addTreeValues(snapshot, StatSource.TALENTS, talents, context);
        addTreeValues(snapshot, StatSource.EXPERTISES, expertises, context);
        addTreeValues(snapshot, StatSource.PRESTIGE, powers, prestigeContext);
        GreedTreeEffects.forEachLearnedAttribute(greedTree, instance -> snapshot.addAttributeInstance(StatSource.GREED_NODES, instance));
    }

    private static void addTreeValues(AttributeSnapshot snapshot, String source, Skill tree, SkillContext context) {
        tree.iterate(GearAttributeSkill.class, skill -> skill.getGearAttributes(context)
                .forEach(instance -> snapshot.addAttributeInstance(source, instance)));
    }
}
