package selnenor.vault.core.vault.challenge.base;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.TypeSupplierAdapter;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.crystal.CrystalCavesChallengeManager;
import selnenor.vault.core.vault.challenge.curse.ChallengeCurse;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.vault.challenge.dragon.DragonChallengeManager;
import selnenor.vault.core.vault.challenge.elite.EliteChallengeManager;
import selnenor.vault.core.vault.challenge.horderush.HordeRushChallengeManager;
import selnenor.vault.core.vault.challenge.memory.MemoryRoomChallengeManager;
import selnenor.vault.core.vault.challenge.protect.ProtectVillagerChallengeManager;
import selnenor.vault.core.vault.challenge.raid.RaidChallengeManager;
import selnenor.vault.core.vault.challenge.temple.LegacyTempleChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleChallengeManager;
import selnenor.vault.core.vault.challenge.wildwest.WildWestChallengeManager;
import selnenor.vault.core.vault.challenge.xmark.XMarkChallengeManager;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldZonesData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one challenge room. The controller block entity creates it and ChallengeData keeps it:
 * onAttach when it is added (or loaded), onTick every server tick, onRemove when the room is done
 * with, onDetach when it is unloaded. The base keeps the room's identity (uuid, dimension,
 * controller pos), the players inside its zone (refreshPlayers), the curses laid on it, the world
 * zone that protects the room while it runs, and the complete/fail events. The whole manager is
 * written as NBT (the clients get a copy to draw the HUD).
 */
public abstract class ChallengeManager implements ISerializable<CompoundTag, JsonObject> {
    private static final int PROGRESS_BAR_WIDTH = 182;
    private static final int PROGRESS_BAR_HEIGHT = 5;

    public UUID uuid;
    protected ResourceKey<Level> dimension;
    public BlockPos pos;
    public final Set<UUID> players = new LinkedHashSet<>();
    protected final List<ChallengeCurse<?>> curses = new ArrayList<>();
    protected int zoneId = -1;
    private boolean deleted;
    @Nullable
    private ServerLevel attachedWorld;

    protected ChallengeManager() {
    }

    protected ChallengeManager(UUID uuid, ResourceKey<Level> dimension, BlockPos pos) {
        this.uuid = uuid;
        this.dimension = dimension;
        this.pos = pos;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public ResourceKey<Level> getDimension() {
        return this.dimension;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public Set<UUID> getPlayers() {
        return this.players;
    }

    public List<ChallengeCurse<?>> getCurses() {
        return this.curses;
    }

    /**
     * The room's bounds, relative to the controller.
     */
    public abstract BlockCuboid getZone();

    public void setZone(BlockCuboid zone) {
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Lays a copy of the curse on the room, rolled for the vault level (the config's curse is
     * shared by every room and stays as authored).
     */
    public void addCurse(ChallengeCurse<?> authored, RandomSource random, int vaultLevel) {
        ChallengeCurse<?> curse = Adapters.CHALLENGE_CURSE.writeJson(authored).flatMap(Adapters.CHALLENGE_CURSE::readJson).orElseThrow();
        curse.onPopulate(random, vaultLevel);
        this.curses.add(curse);

        if (this.attachedWorld != null) {
            curse.onAttach(this.attachedWorld, this);
        }
    }

    public void onAttach(ServerLevel world) {
        this.attachedWorld = world;
        this.curses.forEach(curse -> curse.onAttach(world, this));
    }

    public void onDetach() {
        if (this.attachedWorld != null) {
            ServerLevel world = this.attachedWorld;
            this.curses.forEach(curse -> curse.onDetach(world, this));
        }

        this.attachedWorld = null;
        CommonEvents.release(this);
    }

    public void onTick(ServerLevel world) {
        this.curses.forEach(curse -> curse.onTick(world, this));
    }

    /**
     * The room is done with: its zone is lifted, its players leave it and it is marked deleted, so
     * ChallengeData drops it.
     */
    public void onRemove(MinecraftServer server) {
        this.unregisterZone(server);

        for (UUID id : new ArrayList<>(this.players)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);

            if (player != null) {
                this.removePlayer(player);
            }
        }

        this.setDeleted(true);
        this.onDetach();
    }

    /**
     * A click on the controller: the player joins the room, and a ready (IDLE) controller wakes
     * (GENERATING, then ACTIVE), which lets the room start.
     */
    public void onClick(ServerLevel world, Player player) {
        this.addPlayer(player);
        ChallengeControllerBlockEntity<?> controller = this.getController(world.m_142572_());

        if (controller != null && controller.getState() == ChallengeControllerBlockEntity.State.IDLE) {
            controller.setState(ChallengeControllerBlockEntity.State.GENERATING);
        }
    }

    /**
     * A sneaking click on the controller; true when the room used it.
     */
    public boolean onControllerSneakUse(ServerLevel world, ServerPlayer player) {
        return false;
    }

    /**
     * Whether the room may start: its controller is active and someone is inside.
     */
    public boolean canStartChallenge(ServerLevel world) {
        ChallengeControllerBlockEntity<?> controller = this.getController(world.m_142572_());
        return controller != null && controller.getState() == ChallengeControllerBlockEntity.State.ACTIVE && !this.players.isEmpty();
    }

    /**
     * Whether the room is running for anyone (server side).
     */
    public boolean isActive() {
        return !this.deleted && !this.players.isEmpty();
    }

    /**
     * Whether the local player is in the room (client side).
     */
    public boolean isActiveClient() {
        if (this.deleted) {
            return false;
        }

        Player player = Minecraft.m_91087_().f_91074_;
        return player != null && this.players.contains(player.m_142081_());
    }

    /**
     * Whether the vault objective HUD stays visible while the room's HUD is shown.
     */
    public boolean shouldRenderObjectives() {
        return true;
    }

    /**
     * Draws the room's HUD; the base draws the curses laid on the room.
     */
    @OnlyIn(Dist.CLIENT)
    public void onRender(ChallengeRenderContext context) {
        this.curses.forEach(curse -> curse.onRender(context));
    }

    public boolean hasPlayer(Player player) {
        return this.players.contains(player.m_142081_());
    }

    /**
     * Adds the player to the room; false when already in it.
     */
    public boolean addPlayer(Player player) {
        if (!this.players.add(player.m_142081_())) {
            return false;
        }

        if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_19853_ instanceof ServerLevel world) {
            this.curses.forEach(curse -> curse.onPlayerEnter(world, this, serverPlayer));
        }

        return true;
    }

    /**
     * Takes the player out of the room; false when not in it.
     */
    public boolean removePlayer(Player player) {
        if (!this.players.remove(player.m_142081_())) {
            return false;
        }

        if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_19853_ instanceof ServerLevel world) {
            this.curses.forEach(curse -> curse.onPlayerLeave(world, this, serverPlayer));
        }

        return true;
    }

    /**
     * Players standing in the room's zone join it; players who left the zone (or the world, or
     * died) leave it. Without a zone the player list is left as it is.
     */
    public void refreshPlayers(ServerLevel world) {
        BlockCuboid zone = this.getZone();

        if (zone == null) {
            return;
        }

        BlockCuboid worldZone = zone.offset(this.pos);
        Set<UUID> inside = new LinkedHashSet<>();

        for (ServerPlayer player : world.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && worldZone.contains(player.m_142538_())) {
                inside.add(player.m_142081_());
                this.addPlayer(player);
            }
        }

        for (UUID id : new ArrayList<>(this.players)) {
            if (!inside.contains(id)) {
                ServerPlayer player = world.m_142572_().m_6846_().m_11259_(id);

                if (player != null) {
                    this.removePlayer(player);
                } else {
                    this.players.remove(id);
                }
            }
        }
    }

    /**
     * The room's players who are online, in any world.
     */
    public List<ServerPlayer> getOnlinePlayers(ServerLevel world) {
        return this.players.stream()
                .map(id -> world.m_142572_().m_6846_().m_11259_(id))
                .filter(player -> player != null)
                .collect(Collectors.toList());
    }

    /**
     * The highest vault level among the room's online players, 0 with none.
     */
    public int getHighestVaultLevel(ServerLevel world) {
        int highest = 0;

        for (ServerPlayer player : this.getOnlinePlayers(world)) {
            highest = Math.max(highest, PlayerVaultStatsData.get(world).getVaultStats(player).getVaultLevel());
        }

        return highest;
    }

    /**
     * The vault's level when the room is in a vault, otherwise the highest level of its players.
     */
    public int getVaultLevel(ServerLevel world) {
        return VaultUtils.getVault(world).map(vault -> vault.get(Vault.LEVEL).get()).orElseGet(() -> this.getHighestVaultLevel(world));
    }

    @Nullable
    public BlockEntity getBlockEntity(MinecraftServer server) {
        ServerLevel world = server.m_129880_(this.dimension);
        return world == null ? null : world.m_7702_(this.pos);
    }

    @Nullable
    public ChallengeControllerBlockEntity<?> getController(MinecraftServer server) {
        return this.getBlockEntity(server) instanceof ChallengeControllerBlockEntity<?> controller ? controller : null;
    }

    public void setControllerState(ServerLevel world, ChallengeControllerBlockEntity.State state) {
        ChallengeControllerBlockEntity<?> controller = this.getController(world.m_142572_());

        if (controller != null) {
            controller.setState(state);
        }
    }

    /**
     * Shows a line on the controller's card for the ticks.
     */
    public void showPillarCue(ServerLevel world, Component line, int ticks) {
        ChallengeControllerBlockEntity<?> controller = this.getController(world.m_142572_());

        if (controller != null) {
            controller.showCue(line, ticks);
        }
    }

    /**
     * Protects the room's blocks while it runs: its zone (in world coordinates) becomes a world
     * zone that cannot be modified. Done once.
     */
    public void registerZone(ServerLevel world) {
        BlockCuboid zone = this.getZone();

        if (this.zoneId >= 0 || zone == null) {
            return;
        }

        this.zoneId = WorldZonesData.get(world.m_142572_())
                .getOrCreate(world.m_46472_())
                .add(new WorldZone().add(zone.offset(this.pos)).setModify(false));
    }

    public void unregisterZone(MinecraftServer server) {
        if (this.zoneId < 0) {
            return;
        }

        int id = this.zoneId;
        WorldZonesData.get(server).find(this.dimension).ifPresent(zones -> zones.remove(id));
        this.zoneId = -1;
    }

    public Optional<WorldZone> getWorldZone(MinecraftServer server) {
        if (this.zoneId < 0) {
            return Optional.empty();
        }

        int id = this.zoneId;
        return WorldZonesData.get(server).find(this.dimension).flatMap(zones -> zones.get(id));
    }

    public void invokeCompletionEvent(ServerLevel world) {
        BlockCuboid zone = this.getZone();
        ServerVaults.get(world).ifPresent(vault -> CommonEvents.CHALLENGE_ROOM_COMPLETE.invoke(vault, world, this.players, this,
                this.pos, zone == null ? null : zone.offset(this.pos)));
    }

    public void invokeFailEvent(ServerLevel world) {
        BlockCuboid zone = this.getZone();
        ServerVaults.get(world).ifPresent(vault -> CommonEvents.CHALLENGE_ROOM_FAIL.invoke(vault, world, this.players, this,
                this.pos, zone == null ? null : zone.offset(this.pos)));
    }

    /**
     * Rolls the scheduled actions into the live list: each is copied (the scheduled ones stay as
     * authored), populated, expanded for the vault level and merged with alike ones. The players
     * already in the room get the new actions. The scheduled list is emptied.
     */
    public void computeActions(List<ChallengeAction<?>> scheduled, List<ChallengeAction<?>> target, ServerLevel world) {
        if (scheduled.isEmpty()) {
            return;
        }

        RandomSource random = JavaRandom.ofInternal(world.m_5822_().nextLong());
        int vaultLevel = this.getVaultLevel(world);
        List<ChallengeAction<?>> rolled = ChallengeAction.merge(scheduled.stream()
                .map(ChallengeAction::copy)
                .peek(action -> action.onPopulate(random))
                .flatMap(action -> action.flatten(random, vaultLevel))
                .peek(action -> action.onPopulate(random))
                .collect(Collectors.toList()));
        List<ChallengeAction<?>> before = new ArrayList<>(target);
        ChallengeAction.merge(target, rolled);
        scheduled.clear();

        for (ChallengeAction<?> action : target) {
            if (before.contains(action)) {
                continue;
            }

            for (ServerPlayer player : this.getOnlinePlayers(world)) {
                action.onAddPlayer(player);
            }
        }
    }

    protected void writeActionsNbt(CompoundTag nbt, String key, List<ChallengeAction<?>> actions) {
        ListTag list = new ListTag();

        for (ChallengeAction<?> action : actions) {
            Adapters.CHALLENGE_ACTION.writeNbt(action).ifPresent(list::add);
        }

        nbt.m_128365_(key, list);
    }

    protected void readActionsNbt(CompoundTag nbt, String key, List<ChallengeAction<?>> actions) {
        actions.clear();

        if (nbt.m_128423_(key) instanceof ListTag list) {
            for (Tag tag : list) {
                Adapters.CHALLENGE_ACTION.readNbt(tag).ifPresent(actions::add);
            }
        }
    }

    /**
     * Draws a bar at the top of the screen, filled to the progress (0 to 1) from the lower half of
     * the texture, with an optional line above it.
     */
    @OnlyIn(Dist.CLIENT)
    protected void renderProgressBar(ChallengeRenderContext context, ResourceLocation texture, double progress, @Nullable Component text) {
        PoseStack poseStack = context.getMatrices();
        int x = (context.getWidth() - PROGRESS_BAR_WIDTH) / 2;
        int y = 12;
        int filled = (int) Math.round(PROGRESS_BAR_WIDTH * Math.max(0.0D, Math.min(1.0D, progress)));

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, texture);
        GuiComponent.m_93133_(poseStack, x, y, 0, 0, PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT, 256, 256);
        GuiComponent.m_93133_(poseStack, x, y, 0, PROGRESS_BAR_HEIGHT, filled, PROGRESS_BAR_HEIGHT, 256, 256);

        if (text != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            int width = minecraft.f_91062_.m_92852_(text);
            minecraft.f_91062_.m_92763_(poseStack, text, (context.getWidth() - width) / 2.0F, y - 10, 0xFFFFFF);
        }
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        CompoundTag nbt = new CompoundTag();
        Adapters.UUID.writeNbt(this.uuid).ifPresent(tag -> nbt.m_128365_("uuid", tag));

        if (this.dimension != null) {
            nbt.m_128359_("dimension", this.dimension.m_135782_().toString());
        }

        Adapters.BLOCK_POS.writeNbt(this.pos).ifPresent(tag -> nbt.m_128365_("pos", tag));
        ListTag players = new ListTag();
        this.players.forEach(id -> Adapters.UUID.writeNbt(id).ifPresent(players::add));
        nbt.m_128365_("players", players);
        ListTag curses = new ListTag();
        this.curses.forEach(curse -> Adapters.CHALLENGE_CURSE.writeNbt(curse).ifPresent(curses::add));
        nbt.m_128365_("curses", curses);
        nbt.m_128405_("zoneId", this.zoneId);
        nbt.m_128379_("deleted", this.deleted);
        return Optional.of(nbt);
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        this.uuid = Adapters.UUID.readNbt(nbt.m_128423_("uuid")).orElse(this.uuid);

        if (nbt.m_128441_("dimension")) {
            this.dimension = ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation(nbt.m_128461_("dimension")));
        }

        this.pos = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("pos")).orElse(this.pos);
        this.players.clear();

        if (nbt.m_128423_("players") instanceof ListTag players) {
            players.forEach(tag -> Adapters.UUID.readNbt(tag).ifPresent(this.players::add));
        }

        this.curses.clear();

        if (nbt.m_128423_("curses") instanceof ListTag curses) {
            curses.forEach(tag -> Adapters.CHALLENGE_CURSE.readNbt(tag).ifPresent(this.curses::add));
        }

        this.zoneId = nbt.m_128441_("zoneId") ? nbt.m_128451_("zoneId") : -1;
        this.deleted = nbt.m_128471_("deleted");
    }

    /**
     * Picks the manager type by the "type" key; getType names a manager's type, as challenge
     * tasks match it.
     */
    public static class Adapter extends TypeSupplierAdapter<ChallengeManager> {
        public Adapter() {
            super("type", true);
            this.register("crystal_caves", CrystalCavesChallengeManager.class, CrystalCavesChallengeManager::new);
            this.register("dragon", DragonChallengeManager.class, DragonChallengeManager::new);
            this.register("elite", EliteChallengeManager.class, EliteChallengeManager::new);
            this.register("horde_rush", HordeRushChallengeManager.class, HordeRushChallengeManager::new);
            this.register("memory", MemoryRoomChallengeManager.class, MemoryRoomChallengeManager::new);
            this.register("protect_villager", ProtectVillagerChallengeManager.class, ProtectVillagerChallengeManager::new);
            this.register("raid", RaidChallengeManager.class, RaidChallengeManager::new);
            this.register("legacy_temple", LegacyTempleChallengeManager.class, LegacyTempleChallengeManager::new);
            this.register("temple", TempleChallengeManager.class, TempleChallengeManager::new);
            this.register("wild_west", WildWestChallengeManager.class, WildWestChallengeManager::new);
            this.register("x_mark", XMarkChallengeManager.class, XMarkChallengeManager::new);
        }
    }
}
