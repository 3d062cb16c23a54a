/*
 * Marks runners as finished when they use a lodestone while an elixir bar in the vault is full,
 * and from then on passes only those runners on to the child objectives. The block-use hook set up
 * in initServer is the only thing that writes FINISHED. tickListener and shouldRender both read
 * FINISHED, so children tick and draw per runner, not for the whole vault.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.UUIDList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModBlocks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/**
 * Follows the elixir bar: once the vault's elixir is full, a runner who uses a lodestone has
 * finished (FINISHED) and the children (crate, victory) take over for them.
 */
public class LodestoneObjective extends Objective {
    /**
     * Binds the "lodestone" type to its constructor for version 1.0, so a saved objective of this
     * type is rebuilt as this class.
     */
    public static final SupplierKey<Objective> KEY = SupplierKey.of("lodestone", Objective.class).with(Version.v1_0, LodestoneObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Runner ids that have finished. The list is written to disk and sent to clients, so
     * shouldRender works on the client.
     */
    public static final FieldKey<UUIDList> FINISHED = FieldKey.of("finished", UUIDList.class)
            .with(Version.v1_0, CompoundAdapter.of(UUIDList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected LodestoneObjective() {
        // Starts with an empty list, so hasFinished and the use hook can read FINISHED at once.
        this.set(FINISHED, UUIDList.create());
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public static Optional<LodestoneObjective> find(Vault vault) {
        // Empty when the vault has no objectives; otherwise the first match in the tree, with
        // parents before their children.
        return vault.has(Vault.OBJECTIVES) ? vault.get(Vault.OBJECTIVES).findFirst(LodestoneObjective.class) : Optional.empty();
    }

    /**
     * Whether the vault's elixir bar is full; a vault without one has nothing to fill.
     */
    public static boolean isElixirFilled(Vault vault) {
        // A single full elixir objective is enough; with none at all the result is false.
        return vault.has(Vault.OBJECTIVES) && vault.get(Vault.OBJECTIVES).getAll(ElixirObjective.class).stream().anyMatch(ElixirObjective::isFilled);
    }

    public boolean hasFinished(UUID playerId) {
        return this.get(FINISHED).contains(playerId);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Registered under this objective, so releaseServer drops the hook along with the
        // objective.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.LODESTONE).register(this, data -> {
            // Set before any check, so every lodestone use in this world returns SUCCESS, even one
            // that is then refused or ignored.
            data.setResult(InteractionResult.SUCCESS);

            if (data.getHand() != InteractionHand.MAIN_HAND || !(data.getPlayer() instanceof ServerPlayer player)) {
                return;
            }

            // Non-runners stop here. A runner already in FINISHED also stops, so repeated uses
            // never add duplicate ids.
            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner) || this.hasFinished(player.m_142081_())) {
                return;
            }

            if (!isElixirFilled(vault)) {
                player.m_6352_(new TextComponent("Fill the Elixir bar first"), Util.f_137441_);
                return;
            }

            // From the next listener tick on, tickListener hands this runner to the children.
            this.get(FINISHED).add(player.m_142081_());
        });

        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        if (listener instanceof Runner && this.hasFinished(listener.getId())) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Always active for itself; children count only through the base walk.
        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        return this.hasFinished(player.m_142081_()) && super.shouldRender(vault, player);
    }
}
