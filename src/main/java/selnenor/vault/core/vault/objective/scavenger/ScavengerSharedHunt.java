/*
 * Holds the rules shared by scavenger hunts: matching stacks against open goals, crediting them,
 * deciding whether a hunt can finish, and the feedback on finishing. Goals come from a supplier
 * read on every call, so the instance always sees the current list rather than a snapshot. Static
 * helpers register a pickup listener that routes a runner's hunt items into a callback instead of
 * the inventory. Other static helpers read and write the NBT tags that tie a stack to a vault id
 * and a hunt id.
 */
package selnenor.vault.core.vault.objective.scavenger;

import selnenor.vault.block.entity.ScavengerAltarTileEntity;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.ObjectiveFinishRefusal;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.BasicScavengerItem;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Shared scavenger hunt rules: goal matching, completion checks, the shortfall message
 * ({@link #tryFinishAt}), finish feedback and hunt item pickup and ownership.
 */
public final class ScavengerSharedHunt {

    /** Hunt id reported for stacks that carry no hunt marker. */
    public static final String NO_HUNT_ID = "";

    /** NBT key holding the id of the vault the item was generated for. */
    private static final String VAULT_ID_TAG = "VaultId";
    /** NBT key holding the hunt id of the item. */
    private static final String HUNT_ID_TAG = "HuntId";

    /**
     * Read on every call and never cached, so goals replaced elsewhere take effect immediately.
     */
    private final Supplier<List<ScavengerGoal>> goals;

    public ScavengerSharedHunt(Supplier<List<ScavengerGoal>> goals) {
        this.goals = goals;
    }

    /** Whether {@code goals} can still accept items matching this stack. */
    public boolean isStillWanted(ItemStack stack) {
        for (ScavengerGoal goal : this.goals.get()) {
            // Completed goals are skipped, so a finished goal no longer makes matching stacks
            // wanted.
            if (!goal.isCompleted() && goal.matches(stack)) {
                return true;
            }
        }
        return false;
    }

    /** Credits one stack into the first open goal that accepts it. */
    public void collect(ItemStack stack) {
        for (ScavengerGoal goal : this.goals.get()) {
            // The first open matching goal takes the credit; with two open goals matching, the
            // later one gets nothing.
            if (!goal.isCompleted() && goal.matches(stack)) {
                // The whole stack count goes to this one goal; nothing is split across goals.
                goal.add(stack.m_41613_());
                return;
            }
        }
    }

    /** Whether every goal is fully collected. */
    public boolean isReadyToFinish() {
        return isComplete(this.goals.get());
    }

    /** Units still missing across every goal (for shortfall messages). */
    public int countMissingItems() {
        // Goals needing 3 and 1 more give 4, reported as "Still missing 4 items".
        return this.goals.get().stream().mapToInt(ScavengerGoal::remaining).sum();
    }

    /**
     * On success plays the completion feedback at {@code pos}; on shortfall sends the missing-items
     * message. Returns whether the hunt can finish.
     */
    public boolean tryFinishAt(Level level, BlockPos pos, ServerPlayer player) {
        if (!isReadyToFinish()) {
            int missing = countMissingItems();
            // The count picks the wording: exactly 1 gives "item", any other count gives "items".
            ObjectiveFinishRefusal.refuse(level, pos, player, "Still missing " + missing + (missing == 1 ? " item" : " items"));
            return false;
        }
        playFinish(level, pos);
        return true;
    }

    /** Completion feedback: two sounds and the consume particles at {@code pos}. */
    public static void playFinish(Level level, BlockPos pos) {
        level.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.m_5594_(null, pos, SoundEvents.f_12275_, SoundSource.BLOCKS, 0.7F, 1.4F);
        ScavengerAltarTileEntity.sendConsumeParticles(level, pos);
    }

    /** Pure: every goal present and fully collected. */
    public static boolean isComplete(List<ScavengerGoal> goals) {
        // An empty goal list is never complete, so a hunt without goals cannot finish.
        return !goals.isEmpty() && goals.stream().allMatch(ScavengerGoal::isCompleted);
    }

    /**
     * When a runner in {@code world} picks up a stack accepted by {@code isHuntItem}, the stack is
     * passed to {@code collect} and the item entity is consumed instead of entering the inventory.
     * Non-runners pick items up normally.
     */
    public static void absorbPickups(Object owner,
                                     VirtualWorld world,
                                     Vault vault,
                                     Predicate<ItemStack> isHuntItem,
                                     BiConsumer<ServerPlayer, ItemStack> collect) {
        CommonEvents.PLAYER_ENTITY_PICKUP.register(owner, EventPriority.HIGHEST, event -> {
            // Only server-side players in this world are handled; all other pickups pass through
            // untouched.
            if (!(event.getPlayer() instanceof ServerPlayer player) || player.f_19853_ != world) {
                return;
            }
            // Players not registered as Runner listeners of this vault, including unknown ones,
            // pick items up normally.
            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
                return;
            }
            ItemEntity itemEntity = event.getItem();
            ItemStack stack = itemEntity.m_32055_();
            if (!isHuntItem.test(stack)) {
                return;
            }
            // The callback gets the stack before it is emptied, and the pickup call below still
            // uses its real count.
            collect.accept(player, stack);
            player.m_7938_(itemEntity, stack.m_41613_());
            // The stack is emptied and the entity removed so the item cannot be collected a second
            // time.
            itemEntity.m_32045_(ItemStack.f_41583_);
            itemEntity.m_146870_();
            // Cancelling stops the normal pickup, so the stack never reaches the inventory.
            event.setCanceled(true);
        });
    }

    /** Whether {@code stack} is a scavenger item generated for {@code vault}. */
    public static boolean isHuntItemOf(Vault vault, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Both the item type and the stored vault id must match; a stack with no tag fails.
        return stack.m_41720_() instanceof BasicScavengerItem
                && tag != null && tag.m_128461_(VAULT_ID_TAG).equals(vault.get(Vault.ID).toString());
    }

    /** The hunt marker stored on {@code stack}, or {@link #NO_HUNT_ID} if it has no tag. */
    public static String huntIdOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? NO_HUNT_ID : tag.m_128461_(HUNT_ID_TAG);
    }

    /** Writes the hunt marker onto the stack. {@link #NO_HUNT_ID} leaves the stack untouched. */
    static ItemStack markHunt(ItemStack stack, String huntId) {
        if (!huntId.isEmpty()) {
            // Creates the tag when the stack has none, then stores the hunt id.
            stack.m_41784_().m_128359_(HUNT_ID_TAG, huntId);
        }
        return stack;
    }
}
