package selnenor.vault.world.data;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.UpdateChallengeDataMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps every running challenge room manager, by uuid. A manager is attached to its level when
 * added (or, after a load, on its first tick) and ticked every server tick; when its controller
 * block is gone the room is torn down (onRemove), and a manager that reports itself deleted is
 * dropped. All managers are detached when the server stops. Clients get a copy of every manager,
 * read back through Adapters.CHALLENGE_MANAGER into CLIENT, to draw the rooms' HUD and floors.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ChallengeData extends SavedData {
    protected static final String DATA_NAME = "the_vault_Challenges";
    private static final int SYNC_INTERVAL_TICKS = 5;

    /** The client's copies of the running managers, replaced on every sync. */
    public static final List<ChallengeManager> CLIENT = new ArrayList<>();

    private final Map<UUID, ChallengeManager> managers = new LinkedHashMap<>();
    private final Set<UUID> attached = new HashSet<>();
    private int syncTimer;

    public boolean contains(UUID uuid) {
        return this.managers.containsKey(uuid);
    }

    public void add(ServerLevel world, ChallengeManager manager) {
        this.managers.put(manager.getUuid(), manager);
        manager.onAttach(world);
        this.attached.add(manager.getUuid());
        this.m_77762_();
        this.sync(world.m_142572_());
    }

    public Optional<ChallengeManager> get(UUID uuid) {
        return Optional.ofNullable(this.managers.get(uuid));
    }

    public <T extends ChallengeManager> Optional<T> get(UUID uuid, Class<T> type) {
        return this.get(uuid).filter(type::isInstance).map(type::cast);
    }

    private void tick(MinecraftServer server) {
        boolean removed = false;
        Iterator<ChallengeManager> iterator = this.managers.values().iterator();

        while (iterator.hasNext()) {
            ChallengeManager manager = iterator.next();
            ServerLevel world = manager.getDimension() == null ? null : server.m_129880_(manager.getDimension());

            if (world != null && !manager.isDeleted()) {
                if (this.attached.add(manager.getUuid())) {
                    manager.onAttach(world);
                }

                // The controller block was broken or replaced: the room is torn down.
                if (world.m_46749_(manager.getPos()) && !(world.m_7702_(manager.getPos()) instanceof ChallengeControllerBlockEntity<?>)) {
                    manager.onRemove(server);
                    // Dropped even when a room's own onRemove does not mark it deleted.
                    manager.setDeleted(true);
                } else {
                    manager.onTick(world);
                }
            }

            if (manager.isDeleted()) {
                if (this.attached.remove(manager.getUuid())) {
                    manager.onDetach();
                }
                iterator.remove();
                removed = true;
            }
        }

        if (!this.managers.isEmpty()) {
            this.m_77762_();
        }

        if (removed || ++this.syncTimer >= SYNC_INTERVAL_TICKS) {
            this.syncTimer = 0;
            this.sync(server);
        }
    }

    private CompoundTag writeManagers() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        this.managers.values().forEach(manager -> Adapters.CHALLENGE_MANAGER.writeNbt(manager).ifPresent(list::add));
        tag.m_128365_("managers", list);
        return tag;
    }

    private void sync(MinecraftServer server) {
        CompoundTag tag = this.writeManagers();
        server.m_6846_().m_11314_().forEach(player -> ModNetwork.sendTo(new UpdateChallengeDataMessage(tag), player));
    }

    /** Replaces the client's copies with the managers in a synced tag. */
    public static void receiveClient(CompoundTag tag) {
        CLIENT.clear();
        for (Tag entry : tag.m_128437_("managers", 10)) {
            Adapters.CHALLENGE_MANAGER.readNbt(entry).ifPresent(CLIENT::add);
        }
    }

    /** False while the local player is in a room whose HUD hides the vault objectives. */
    public static boolean shouldRenderObjectives() {
        for (ChallengeManager manager : CLIENT) {
            if (manager.isActiveClient() && !manager.shouldRenderObjectives()) {
                return false;
            }
        }
        return true;
    }

    private void detachAll() {
        for (ChallengeManager manager : this.managers.values()) {
            if (this.attached.remove(manager.getUuid())) {
                manager.onDetach();
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("managers", this.writeManagers().m_128437_("managers", 10));
        return tag;
    }

    private static ChallengeData load(CompoundTag tag) {
        ChallengeData data = new ChallengeData();
        for (Tag entry : tag.m_128437_("managers", 10)) {
            Adapters.CHALLENGE_MANAGER.readNbt(entry).ifPresent(manager -> {
                if (!manager.isDeleted()) {
                    data.managers.put(manager.getUuid(), manager);
                }
            });
        }
        return data;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (event.phase == TickEvent.Phase.END && server != null) {
            get(server).tick(server);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            ModNetwork.sendTo(new UpdateChallengeDataMessage(get(player.f_8924_).writeManagers()), player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        get(event.getServer()).detachAll();
    }

    public static ChallengeData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ChallengeData::load, ChallengeData::new, DATA_NAME);
    }
}
