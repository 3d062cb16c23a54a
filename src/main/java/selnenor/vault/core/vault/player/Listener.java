package selnenor.vault.core.vault.player;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.EntityState;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.Objective;
import selnenor.vault.core.vault.objective.Objectives;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A player that follows a vault: a runner taking part, or anyone else watching it. It remembers
 * where the player came from (JOIN_STATE), the objectives it follows in priority order and the
 * compass target the player picked.
 */
public class Listener extends DataObject<Listener> implements ISupplierKey<Listener> {
    public static final SupplierKey<Listener> KEY = SupplierKey.of("listener", Listener.class)
            .with(Version.v1_0, (Supplier<Listener>) Listener::new);

    public static final FieldRegistry FIELDS = new FieldRegistry();

    public static final FieldKey<UUID> ID = FieldKey.of("id", UUID.class)
            .with(Version.v1_0, Adapters.UUID, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Where the player stood when joining; only the server needs it.
     */
    public static final FieldKey<EntityState> JOIN_STATE = FieldKey.of("join_state", EntityState.class)
            .with(Version.v1_0, CompoundAdapter.of(EntityState::new), DISK.all())
            .register(FIELDS);
    /**
     * Ids of the objectives this listener follows, first one first.
     */
    public static final FieldKey<Objective.IdList> OBJECTIVES = FieldKey.of("objectives", Objective.IdList.class)
            .with(Version.v1_0, CompoundAdapter.of(Objective.IdList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<BlockPos> COMPASS_TARGET = FieldKey.of("compass_target", BlockPos.class)
            .with(Version.v1_0, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public Listener() {
        this.set(OBJECTIVES, new Objective.IdList());
    }

    @Override
    public SupplierKey<Listener> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public UUID getId() {
        return this.get(ID);
    }

    /**
     * The player while logged in on this server.
     */
    public Optional<ServerPlayer> getPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server == null || this.get(ID) == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(server.m_6846_().m_11259_(this.get(ID)));
    }

    public boolean isOnline() {
        return this.getPlayer().isPresent();
    }

    /**
     * Follows the objective after the ones already followed; an objective already followed keeps
     * its place.
     */
    public void addObjective(Vault vault, Objective objective) {
        int id = objective.getId();

        if (!this.get(OBJECTIVES).contains(id)) {
            this.get(OBJECTIVES).add(id);
            this.markDirty(OBJECTIVES);
        }
    }

    /** Whether the listener already follows the objective. */
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        return this.get(OBJECTIVES).contains(objective.getId());
    }

    /**
     * The objective's place among the followed ones (0 is the first), or -1 when not followed.
     */
    public int getPriority(Objective objective) {
        return this.get(OBJECTIVES).indexOf(objective.getId());
    }

    /**
     * Called once when the listener is added to the vault: remembers where the player came from,
     * unless the one adding it already did.
     */
    public void join(VirtualWorld world, Vault vault) {
        if (!this.has(JOIN_STATE)) {
            this.getPlayer().ifPresent(player -> this.set(JOIN_STATE, new EntityState(player)));
        }
    }

    /**
     * Called once when the listener is taken off the vault: a player still standing in the
     * vault's world is sent back where they came from (to the world spawn when that is unknown).
     */
    public void leave(VirtualWorld world, Vault vault) {
        this.getPlayer().filter(player -> player.f_19853_ == world && player.m_6084_()).ifPresent(player -> {
            EntityState state = this.get(JOIN_STATE);

            if (state != null && state.getLevel(player.m_20194_()) != null) {
                state.teleport(player);
            } else {
                ServerLevel overworld = player.m_20194_().m_129783_();
                BlockPos spawn = overworld.m_8900_();
                new EntityState(overworld, spawn, player.m_146908_(), player.m_146909_()).teleport(player);
            }
        });
    }

    /**
     * Each server tick (the objectives act on listeners in their own tick), the tick event is
     * fired for this listener.
     */
    public void tickServer(VirtualWorld world, Vault vault) {
        CommonEvents.LISTENER_TICK.invoke(world, vault, this);
    }

    public void releaseServer() {
        CommonEvents.release(this);
    }

    /**
     * Draws the first followed objective that wants to be drawn.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean renderObjectives(Vault vault, PoseStack poseStack, Window window, float partialTicks, Player player) {
        Objectives objectives = vault.get(Vault.OBJECTIVES);

        if (objectives == null) {
            return false;
        }

        for (int id : this.get(OBJECTIVES)) {
            Optional<Objective> objective = objectives.get(id);

            if (objective.isPresent() && objective.get().shouldRender(vault, player)
                    && objective.get().render(vault, poseStack, window, partialTicks, player)) {
                return true;
            }
        }

        return false;
    }
}
