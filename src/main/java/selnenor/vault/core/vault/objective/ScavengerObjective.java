/*
 * Runs one scavenger hunt for the whole party as a vault objective. initServer rolls the goal list
 * once, then starts the item drops, the pickup handling and the altar hook. All three read or
 * change the same SHARED_GOALS list through the hunt helper. Until DELIVERED is set, tickServer
 * rescales each goal to the number of online runners; after that, ticking, activity and rendering
 * pass to the children. The helper gets a supplier that reads SHARED_GOALS when called, not a
 * fixed list.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.ScavengerAltarTileEntity;
import selnenor.vault.client.render.hud.ScavengerHuntHud;
import selnenor.vault.client.render.hud.module.vault.VaultObjectivesModule;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.scavenger.ScavengeTask;
import selnenor.vault.core.vault.objective.scavenger.ScavengerGoal;
import selnenor.vault.core.vault.objective.scavenger.ScavengerSharedHunt;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;
import java.util.UUID;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A scavenger hunt shared by the party: SHARED_GOALS are rolled from the scavenger pool when the
 * vault starts. Hunt items drop from chests, coin stacks, ores and mobs while a goal still wants
 * them, and a runner who picks one up hands it to the hunt. Once every goal is full, a runner
 * finishes the hunt at a scavenger altar (DELIVERED) and the children (crate, victory) take over.
 */
public class ScavengerObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("scavenger", Objective.class).with(Version.v1_0, ScavengerObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    public static final FieldKey<ResourceLocation> POOL = FieldKey.of("pool", ResourceLocation.class)
            .with(Version.v1_0, Adapters.IDENTIFIER, DISK.all())
            .register(FIELDS);
    public static final FieldKey<ScavengerGoal.ObjList> SHARED_GOALS = FieldKey.of("shared_goals", ScavengerGoal.ObjList.class)
            .with(Version.v1_0, CompoundAdapter.of(ScavengerGoal.ObjList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Void> DELIVERED = FieldKey.of("delivered", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * getOr gives an empty list while SHARED_GOALS is unset, which is the case before initServer
     * rolls the goals.
     */
    private final ScavengerSharedHunt hunt = new ScavengerSharedHunt(() -> this.getOr(SHARED_GOALS, new ScavengerGoal.ObjList()));

    protected ScavengerObjective() {
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * The vault's first scavenger objective, which holds the shared hunt.
     */
    public static Optional<ScavengerObjective> findSharedHunt(Vault vault) {
        // Empty when the vault has no objectives at all. Otherwise it is the first match in the
        // objective list's own order.
        return vault.has(Vault.OBJECTIVES) ? vault.get(Vault.OBJECTIVES).findFirst(ScavengerObjective.class) : Optional.empty();
    }

    public boolean isReadyToFinish() {
        return this.hunt.isReadyToFinish();
    }

    /**
     * The goals the player's HUD shows; the hunt is shared, so every runner sees the same ones.
     */
    public ScavengerGoal.ObjList getHudGoals(UUID playerId) {
        // The id is not used, so every player is handed the same stored list.
        return this.get(SHARED_GOALS);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Goals are rolled only when absent, so a vault that already holds goals, for example one
        // read from disk, keeps them. The roll uses the vault's level and a random built from its
        // seed, and falls back to the "default" pool id when POOL is unset.
        if (!this.has(SHARED_GOALS)) {
            ScavengerGoal.ObjList goals = new ScavengerGoal.ObjList();
            ResourceLocation pool = this.getOr(POOL, VaultMod.id("default"));
            goals.addAll(ModConfigs.SCAVENGER.generateGoals(pool, vault.get(Vault.LEVEL).get(), JavaRandom.ofInternal(vault.get(Vault.SEED))));
            this.set(SHARED_GOALS, goals);
        }

        // Drops stop after delivery and for any stack no goal still wants. The false flag puts
        // chest items into the loot rather than beside the chest.
        ScavengeTask.DropRule drops = new ScavengeTask.DropRule(stack -> !this.has(DELIVERED) && this.hunt.isStillWanted(stack), false);

        // Each configured task is started with this objective as its identifier, so its hooks are
        // registered under the objective.
        for (ScavengeTask task : ModConfigs.SCAVENGER.getTasks()) {
            task.initServer(world, vault, this, drops);
        }

        // collect changes a goal inside the stored list without calling set, so markDirty is
        // needed for the change to reach clients.
        ScavengerSharedHunt.absorbPickups(this, world, vault,
                stack -> ScavengerSharedHunt.isHuntItemOf(vault, stack) && this.hunt.isStillWanted(stack),
                (player, stack) -> {
                    this.hunt.collect(stack);
                    this.markDirty(SHARED_GOALS);
                });

        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.SCAVENGER_ALTAR).register(this, data -> {
            // The result is set before the checks, so any main- or off-hand use of an altar in
            // this world gets SUCCESS, even when the code returns early.
            data.setResult(InteractionResult.SUCCESS);

            // Only the main-hand event is handled, which keeps one click from running the hook
            // twice.
            if (data.getHand() != InteractionHand.MAIN_HAND || !(data.getPlayer() instanceof ServerPlayer player) || this.has(DELIVERED)) {
                return;
            }

            // Only listeners that are runners can finish the hunt.
            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
                return;
            }

            if (this.hunt.tryFinishAt(world, data.getPos(), player)) {
                // Once DELIVERED is set, drops stop, goal rescaling stops and the children take
                // over the HUD and ticking.
                this.set(DELIVERED);
                // The altar takes in the hunt's item and shows it shrinking away.
                if (world.m_7702_(data.getPos()) instanceof ScavengerAltarTileEntity altar) {
                    // Shows the first goal's shown entry, which is the entry collected last or
                    // else its first one. This needs at least one goal in the list.
                    altar.setHeldItem(this.get(SHARED_GOALS).get(0).getShownEntry().getStack());
                }
            }
        });

        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // After delivery the children tick through super. Before it, super is not called at all.
        if (this.has(DELIVERED)) {
            super.tickServer(world, vault);
            return;
        }

        // Math.max keeps the factor at 1.0 with no runners online. With three online it is 1 + 2/3
        // ≈ 1.67, so totals follow the party as runners join or leave.
        double partyFactor = ScavengeTask.partyAmountFactor(Math.max(1, vault.get(Vault.LISTENERS).countOnlineRunners()));
        this.ifPresent(SHARED_GOALS, goals -> goals.forEach(goal -> goal.tick(world, vault, partyFactor)));
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // A runner with a negative priority for this objective is given it.
        if (listener instanceof Runner && listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        // Runners reach the children's tickListener only after delivery.
        if (listener instanceof Runner && this.has(DELIVERED)) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Before delivery only this objective counts as active. After it, only the children's
        // answers count.
        if (!this.has(DELIVERED)) {
            return objective == this;
        }

        for (Objective child : this.get(CHILDREN)) {
            if (child.isActive(world, vault, objective)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // The hunt always renders until delivery; after that, super decides.
        return !this.has(DELIVERED) || super.shouldRender(vault, player);
    }

    /**
     * The hunt's goals, until the children take over.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        if (this.has(DELIVERED)) {
            return super.render(vault, matrixStack, window, partialTicks, player);
        }

        ScavengerGoal.ObjList goals = this.getHudGoals(player.m_142081_());
        if (goals != null) {
            ScavengerHuntHud.render(matrixStack, vault.get(Vault.ID), goals, this.isReadyToFinish(), VaultObjectivesModule.isScavengerSimplified(), partialTicks);
        }
        return true;
    }
}
