/*
 * Sets the objective-room probability for this vault's piece generation. When a runner uses a grid
 * gateway block with the main hand, their id is added to PASSED and the use is reported as
 * successful. PASSED gates the rest: only passed runners reach the children's listener ticks, and
 * only passed players render. Both event handlers are registered in initServer, before the room
 * template and the superclass init.
 */
package selnenor.vault.core.vault.objective;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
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

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/**
 * Places grid gateways in objective rooms (each room rolls OBJECTIVE_PROBABILITY) once its parent
 * lets it run. A runner who uses a gateway passes through: from then on the children (crate,
 * victory) take over for that runner.
 */
public class GridGatewayObjective extends Objective {
    public static final SupplierKey<Objective> KEY = SupplierKey.of("grid_gateway", Objective.class).with(Version.v1_0, GridGatewayObjective::new);
    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());
    /**
     * Not set by the protected constructor. If absent it reads as 0.0 during generation, so of()
     * is the way to give rooms a chance.
     */
    public static final FieldKey<Float> OBJECTIVE_PROBABILITY = FieldKey.of("objective_probability", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);
    /**
     * Also sent to clients, so hasPassed and shouldRender work on the client side.
     */
    public static final FieldKey<UUIDList> PASSED = FieldKey.of("passed", UUIDList.class)
            .with(Version.v1_0, CompoundAdapter.of(UUIDList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected GridGatewayObjective() {
        this.set(PASSED, UUIDList.create());
    }

    public static GridGatewayObjective of(float objectiveProbability) {
        GridGatewayObjective objective = new GridGatewayObjective();
        objective.set(OBJECTIVE_PROBABILITY, objectiveProbability);
        return objective;
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public boolean hasPassed(Player player) {
        return this.get(PASSED).contains(player.m_142081_());
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        CommonEvents.OBJECTIVE_PIECE_GENERATION.register(this, data -> {
            // The event is global; the vault check keeps other vaults' generation unchanged.
            if (data.getVault() == vault) {
                data.setProbability(this.getOr(OBJECTIVE_PROBABILITY, 0.0F));
            }
        });

        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GRID_GATEWAY).register(this, data -> {
            // Off-hand uses and players that are not ServerPlayer are ignored.
            if (data.getHand() != InteractionHand.MAIN_HAND || !(data.getPlayer() instanceof ServerPlayer player)) {
                return;
            }

            if (!(vault.get(Vault.LISTENERS).get(player.m_142081_()) instanceof Runner)) {
                return;
            }

            // Only runners get a result set; for anyone else the result is left untouched.
            data.setResult(InteractionResult.SUCCESS);

            // The contains check keeps PASSED free of duplicates when a runner uses a gateway
            // again.
            if (!this.get(PASSED).contains(player.m_142081_())) {
                this.get(PASSED).add(player.m_142081_());
            }
        });

        this.registerObjectiveTemplate(world, vault);
        super.initServer(world, vault);
    }

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // Non-runners and runners who have not passed get no child listener ticks.
        if (listener instanceof Runner && this.get(PASSED).contains(listener.getId())) {
            super.tickListener(world, vault, listener);
        }
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Unlike the elixir and chaos objectives, this one is active together with its children
        // from the start.
        return objective == this || super.isActive(world, vault, objective);
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // Both conditions must hold, so a player who has not passed sees nothing even if children
        // would draw.
        return this.hasPassed(player) && super.shouldRender(vault, player);
    }
}
