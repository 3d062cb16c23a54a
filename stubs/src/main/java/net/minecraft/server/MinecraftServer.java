// Stand-in for Minecraft 1.18.2: net.minecraft.server.MinecraftServer (only what the mod uses).
// A host creates it over a world folder; it holds the overworld, the player list and the command dispatcher,
// and advances with tickServer().
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.Util;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import javax.annotation.Nullable;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class MinecraftServer extends BlockableEventLoop<TickTask> implements CommandSource {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands;
    private final boolean dedicated;
    private final net.minecraft.world.level.storage.loot.LootTables lootTables = new net.minecraft.world.level.storage.loot.LootTables();
    private int tickCount;
    private volatile boolean running = true;
    private net.minecraft.server.packs.resources.ResourceManager resourceManager;

    public MinecraftServer(Path worldDir, boolean dedicated) {
        super("Server");
        this.worldDir = worldDir;
        this.dedicated = dedicated;
        this.playerList = new PlayerList(this, 8);
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        this.levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        this.resourceManager = new net.minecraft.server.packs.resources.FolderResourceManager(worldDir.resolve("datapacks"), "data");
        // The server's data, as the game loads it before starting: recipes, loot tables and item tags.
        this.m_129894_().load(this.resourceManager);
        this.lootTables.load(this.resourceManager);
        if (net.minecraftforge.registries.ForgeRegistries.ITEMS.tags() instanceof net.minecraftforge.registries.tags.TagManager<net.minecraft.world.item.Item> items) {
            items.load(this.resourceManager, "tags/items");
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TagsUpdatedEvent(net.minecraftforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        ForgeEventFactory.onWorldLoad(this.m_129783_());
    }

    /** Where a dimension keeps its files: the world folder for the overworld, dimensions/ns/path otherwise. */
    public Path dimensionPath(ResourceKey<Level> dimension) {
        if (dimension == Level.f_46428_) {
            return this.worldDir;
        }
        return this.worldDir.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }

    /** Adds (or returns) a level for a further dimension. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = this.levels.get(dimension);
        return level != null ? level : this.addLevel(new ServerLevel(this, dimension));
    }

    /** Adds a level made while running (as Forge mods do for dimensions of their own); a level already there for its dimension is kept and returned. */
    public ServerLevel addLevel(ServerLevel level) {
        ServerLevel existing = this.levels.putIfAbsent(level.m_46472_(), level);
        if (existing != null) {
            return existing;
        }
        ForgeEventFactory.onWorldLoad(level);
        return level;
    }

    /** Drops a level added while running; the overworld stays. */
    @Nullable
    public ServerLevel removeLevel(ResourceKey<Level> dimension) {
        ServerLevel removed = dimension == Level.f_46428_ ? null : this.levels.remove(dimension);
        if (removed != null) {
            ForgeEventFactory.onWorldUnload(removed);
        }
        return removed;
    }

    // ---- levels ----

    /** overworld */
    public ServerLevel m_129783_() {
        return this.levels.get(Level.f_46428_);
    }

    /** getLevel */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return this.levels.values();
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return this.m_129783_().m_46469_();
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return this.worldDir.resolve(resource.m_78187_()).normalize();
    }

    // ---- players, profiles, permissions ----

    /** getPlayerList */
    public PlayerList m_6846_() {
        return this.playerList;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return this.profileCache;
    }

    /** getProfilePermissions */
    public int m_129944_(GameProfile profile) {
        return this.playerList.m_11303_(profile) ? this.m_7022_() : 0;
    }

    /** getOperatorUserPermissionLevel */
    public int m_7022_() {
        return 4;
    }

    /** isSingleplayerOwner: only an integrated server has an owner, and the host's server is dedicated. */
    public boolean m_7779_(GameProfile profile) {
        return false;
    }

    /** isSingleplayer */
    public boolean m_129792_() {
        return !this.dedicated;
    }

    // ---- commands ----

    /** getCommands */
    public Commands m_129892_() {
        return this.commands;
    }

    @Override
    public void m_6352_(Component message, UUID sender) {
        System.out.println("[Server] " + message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return false;
    }

    // ---- ticking ----

    /** getResourceManager: the server's data packs (a folder pack the host may set) */
    public net.minecraft.server.packs.resources.ResourceManager m_177941_() {
        return this.resourceManager;
    }

    /** getRecipeManager: the recipes the server's levels share (the overworld's). */
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() {
        return this.m_129783_().m_7465_();
    }

    /** Host: the data pack folder the server reads (holds data/<namespace>/...). */
    public void setResourceManager(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** getTickCount */
    public int m_129921_() {
        return this.tickCount;
    }

    /** tickServer: one game tick; queued tasks that are due run first */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        ForgeEventFactory.onPreServerTick();
        this.tickCount++;
        this.m_18699_();
        this.m_5703_(hasTimeLeft);
        ForgeEventFactory.onPostServerTick();
    }

    /** tickChildren: every level ticks */
    public void m_5703_(BooleanSupplier hasTimeLeft) {
        // A copy, since a level may be added while the levels tick (a vault opening).
        for (ServerLevel level : new java.util.ArrayList<>(this.levels.values())) {
            ForgeEventFactory.onPreWorldTick(level);
            level.m_8793_(hasTimeLeft);
            ForgeEventFactory.onPostWorldTick(level);
        }
    }

    /** stopServer: the players leave, every level saves, and the levels unload (WorldEvent.Unload each). */
    public void m_7041_() {
        for (ServerPlayer player : new java.util.ArrayList<>(this.playerList.m_11314_())) {
            this.playerList.m_11286_(player);
        }
        for (ServerLevel level : this.levels.values()) {
            level.m_8643_(null, true, false);
        }
        for (ServerLevel level : this.levels.values()) {
            ForgeEventFactory.onWorldUnload(level);
        }
        this.running = false;
    }

    @Override
    protected TickTask m_6681_(Runnable runnable) {
        return new TickTask(this.tickCount, runnable);
    }

    @Override
    protected boolean m_6362_(TickTask task) {
        return task.m_136254_() <= this.tickCount;
    }

    /** Lets the calling thread own the server loop (the host's server thread). */
    public void claimThread() {
        this.setRunningThread(Thread.currentThread());
    }

    /** nextTickTime (the host tick clock) */
    public long getNextTickTime() {
        return Util.m_137550_();
    }

    /** getLootTables */
    public net.minecraft.world.level.storage.loot.LootTables m_129898_() {
        return this.lootTables;
    }
}
