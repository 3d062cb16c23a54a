package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.data.key.registry.ISupplierKey;
import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The base of every vault objective. An objective is a data object of its own type (getKey, so it
 * can be written as that type and recreated) and may chain child objectives (add), which take
 * over once it allows them: the base lifecycle hands every call on to the children, and a
 * subclass decides when to call it. ID is given by Objectives, so listeners can name the
 * objectives they show by number.
 */
public abstract class Objective extends DataObject<Objective> implements ISupplierKey<Objective> {
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<Integer> ID = FieldKey.of("id", Integer.class)
            .with(Version.v1_0, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ObjList> CHILDREN = FieldKey.of("children", ObjList.class)
            .with(Version.v1_0, CompoundAdapter.of(ObjList::new), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    protected Objective() {
        this.set(CHILDREN, new ObjList());
    }

    @Override
    public abstract SupplierKey<Objective> getKey();

    /**
     * Chains a child objective and returns this one, so crystals can build a tree in one
     * expression.
     */
    public Objective add(Objective child) {
        this.get(CHILDREN).add(child);
        return this;
    }

    /**
     * The id given by Objectives, or -1 before it has one.
     */
    public int getId() {
        return this.getOr(ID, -1);
    }

    public void initServer(VirtualWorld world, Vault vault) {
        for (Objective child : this.get(CHILDREN)) {
            child.initServer(world, vault);
        }
    }

    public void tickServer(VirtualWorld world, Vault vault) {
        for (Objective child : this.get(CHILDREN)) {
            child.tickServer(world, vault);
        }
    }

    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        for (Objective child : this.get(CHILDREN)) {
            child.tickListener(world, vault, listener);
        }
    }

    /**
     * Unhooks the events this objective (and its children) registered under itself.
     */
    public void releaseServer() {
        for (Objective child : this.get(CHILDREN)) {
            child.releaseServer();
        }

        CommonEvents.release(this);
    }

    @OnlyIn(Dist.CLIENT)
    public void initClient(Vault vault) {
        for (Objective child : this.get(CHILDREN)) {
            child.initClient(vault);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void tickClient(Vault vault) {
        for (Objective child : this.get(CHILDREN)) {
            child.tickClient(vault);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public void releaseClient() {
        for (Objective child : this.get(CHILDREN)) {
            child.releaseClient();
        }

        ClientEvents.release(this);
    }

    /**
     * Registers the room template this objective places, as looked up for its type.
     */
    public void registerObjectiveTemplate(VirtualWorld world, Vault vault) {
        ObjectiveTemplateRegistration.registerObjectiveTemplate(this, world, vault);
    }

    /**
     * Whether the given objective (this one or one of its children) is the one in play. By
     * default the objective is in play for itself and hands the question on to its children.
     */
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        if (objective == this) {
            return true;
        }

        for (Objective child : this.get(CHILDREN)) {
            if (child.isActive(world, vault, objective)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the objective's HUD and returns whether anything was drawn. By default the children
     * draw.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        boolean rendered = false;

        for (Objective child : this.get(CHILDREN)) {
            rendered |= child.render(vault, matrixStack, window, partialTicks, player);
        }

        return rendered;
    }

    /**
     * Whether the HUD picks this objective for the player. By default when a child would be
     * picked.
     */
    public boolean shouldRender(Vault vault, Player player) {
        for (Objective child : this.get(CHILDREN)) {
            if (child.shouldRender(vault, player)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Child objectives, each written as its type followed by its fields.
     */
    public static class ObjList extends DataList<ObjList, Objective> {
        public ObjList() {
            super(new ArrayList<>(), VaultRegistry.Keyed.of(() -> VaultRegistry.OBJECTIVE));
        }
    }

    /**
     * Objective ids, as a listener keeps the objectives it shows.
     */
    public static class IdList extends DataList<IdList, Integer> {
        public IdList() {
            super(new ArrayList<>(), Adapters.INT_SEGMENTED_7);
        }
    }
}
