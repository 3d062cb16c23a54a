// Stand-in for Minecraft 1.18.2: net.minecraft.server.level.ServerPlayer (only what the mod uses; an opened menu's
// changes, and its closing, reach the joined client's copy of it).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    /** connection and level, as some callers name them (kept equal to f_8906_ and f_19853_) */
    public ServerGamePacketListenerImpl connection;
    public net.minecraft.world.level.Level level;
    private final net.minecraft.stats.ServerStatsCounter stats;
    private net.minecraft.world.entity.Entity camera;
    private boolean changingDimension;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_8900_(), level.m_8901_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
        this.connection = this.f_8906_;
        this.level = level;
        this.stats = new net.minecraft.stats.ServerStatsCounter(server, null);
    }

    private int containerCounter;

    /** openMenu: closes the open menu, builds the provider's menu with the next window id, opens it on the joined client and fires PlayerContainerEvent.Open. */
    @Override
    public java.util.OptionalInt m_5893_(@javax.annotation.Nullable net.minecraft.world.MenuProvider provider) {
        if (provider == null) {
            return java.util.OptionalInt.empty();
        }
        if (this.f_36096_ != this.f_36095_) {
            this.m_6915_();
        }
        this.containerCounter = this.containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(this.containerCounter, this.m_150109_(), this);
        if (menu == null) {
            return java.util.OptionalInt.empty();
        }
        // The open-screen packet: this player's joined client builds its copy of the menu and the type's screen.
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client != null && client.m_142081_().equals(this.m_142081_())) {
            net.minecraftforge.network.PlayMessages.OpenContainer.handle(new net.minecraftforge.network.PlayMessages.OpenContainer(menu, provider.m_5446_(),
                    new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer())));
        }
        this.m_143399_(menu);
        this.f_36096_ = menu;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Open(this, menu));
        return java.util.OptionalInt.of(this.containerCounter);
    }

    /**
     * containerSynchronizer: what an opened menu sends this player's client (its contents, then each changed slot,
     * carried stack and data value); the joined client applies it to its copy of the menu with the same window id.
     */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data) {
            List<ItemStack> copies = items.stream().map(ItemStack::m_41777_).toList();
            ServerPlayer.this.toClient(menu, client -> {
                client.m_182410_(menu.m_182424_(), copies, carried.m_41777_());
                for (int i = 0; i < data.length; i++) {
                    client.m_7511_(i, data[i]);
                }
            });
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            ServerPlayer.this.toClient(menu, client -> client.m_182406_(slot, menu.m_182424_(), stack.m_41777_()));
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
            ServerPlayer.this.toClient(menu, client -> client.m_142503_(carried.m_41777_()));
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int dataSlot, int value) {
            ServerPlayer.this.toClient(menu, client -> client.m_7511_(dataSlot, value));
        }
    };

    private void toClient(AbstractContainerMenu menu, Consumer<AbstractContainerMenu> apply) {
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client == null || !client.m_142081_().equals(this.m_142081_()) || client.f_36096_.f_38840_ != menu.f_38840_) {
            return;
        }
        try {
            net.minecraftforge.fml.util.thread.EffectiveSide.runAs(net.minecraftforge.fml.LogicalSide.CLIENT, () -> apply.accept(client.f_36096_));
        } catch (RuntimeException e) {
            NetworkEvent.Context.report(NetworkDirection.PLAY_TO_CLIENT, e);
        }
    }

    // closeContainer: the client is told to close the menu too, and its screen closes.
    @Override
    public void m_6915_() {
        AbstractContainerMenu menu = this.f_36096_;
        super.m_6915_();
        if (menu != this.f_36095_) {
            this.toClient(menu, client -> {
                Minecraft.m_91087_().f_91074_.m_6915_();
                Minecraft.m_91087_().m_91152_(null);
            });
        }
    }

    /** initMenu: the opened menu syncs with this player's client. */
    public void m_143399_(AbstractContainerMenu menu) {
        menu.m_150416_(this.containerSynchronizer);
    }

    /** getLevel */
    @Override
    public ServerLevel m_183503_() {
        return (ServerLevel) this.f_19853_;
    }

    @Override
    public MinecraftServer m_20194_() {
        return this.f_8924_;
    }

    @Override
    public boolean m_5833_() {
        return this.f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return this.f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /** Forge's refreshTabListName: resends the player's tab-list name to clients; no client is connected here */
    public void refreshTabListName() {
    }

    /** playNotifySound: a sound only this player hears; nothing plays here */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** hasPermissions: the operator level the server grants this profile */
    public boolean m_20310_(int level) {
        return this.f_8924_.m_129944_(this.m_36316_()) >= level;
    }

    /** getStats */
    public net.minecraft.stats.ServerStatsCounter m_8951_() {
        return this.stats;
    }

    /** awardStat */
    public void m_36246_(net.minecraft.stats.Stat<?> stat) {
        this.stats.m_13023_(this, stat, 1);
    }

    /** setCamera: the entity this player's view follows (itself when null) */
    public void m_9213_(@javax.annotation.Nullable net.minecraft.world.entity.Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    /** getChatVisibility */
    public net.minecraft.world.entity.player.ChatVisiblity m_9241_() {
        return net.minecraft.world.entity.player.ChatVisiblity.FULL;
    }

    /** isChangingDimension */
    public boolean m_8958_() {
        return this.changingDimension;
    }

    /** onUpdateAbilities: would send the abilities to the client; none here */
    public void m_6885_() {
    }

    /** getLevel, as some callers name it */
    public ServerLevel getLevel() {
        return this.m_183503_();
    }

    /** getServer, as some callers name it */
    public MinecraftServer getServer() {
        return this.f_8924_;
    }

    /** getUUID, as some callers name it */
    public UUID getUUID() {
        return this.m_142081_();
    }

    /** getScoreboardName, as some callers name it */
    public String getScoreboardName() {
        return this.m_36316_().getName();
    }

    /** getRandom, as some callers name it */
    public java.util.Random getRandom() {
        return this.m_21187_();
    }

    /** getX, getY, getZ, as some callers name them */
    public double getX() {
        return this.m_20185_();
    }

    public double getY() {
        return this.m_20186_();
    }

    public double getZ() {
        return this.m_20189_();
    }

    /** setGameMode: the joined client's player list learns the new mode, as the player info packet tells it */
    public boolean m_143403_(GameType type) {
        if (!this.f_8941_.m_143473_(type)) {
            return false;
        }
        if (Minecraft.m_91087_().m_91403_() != null) {
            Minecraft.m_91087_().m_91403_().m_104949_(this.m_142081_());
        }
        return true;
    }

    private int lastSentExp = -99999999;

    // doTick's part: changed experience goes to this player's joined client, as the set experience packet, and his
    // changed synced attributes (base and modifiers), as the update attributes packet.
    @Override
    public void m_8119_() {
        super.m_8119_();
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (this.f_36079_ != this.lastSentExp && client != null && client.m_142081_().equals(this.m_142081_())) {
            this.lastSentExp = this.f_36079_;
            client.m_108644_(this.f_36080_, this.f_36079_, this.f_36078_);
        }
        for (net.minecraft.world.entity.ai.attributes.AttributeInstance changed : this.m_21204_().m_22145_()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance seen = client != null && client.m_142081_().equals(this.m_142081_()) ? client.m_21204_().m_22146_(changed.m_22099_()) : null;
            if (seen != null) {
                seen.m_22100_(changed.m_22115_());
                seen.m_22132_();
                changed.m_22122_().forEach(seen::m_22118_);
            }
        }
        this.m_21204_().m_22145_().clear();
    }

    /** giveExperienceLevels: the levels are sent on the next tick */
    @Override
    public void m_6756_(int levels) {
        super.m_6756_(levels);
        this.lastSentExp = -1;
    }

    /** restoreFrom: a respawned player keeps the dead one's game mode; Forge's PlayerEvent.Clone follows */
    public void m_9015_(ServerPlayer that, boolean keepEverything) {
        this.f_8941_.m_143473_(that.f_8941_.m_9290_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** teleportTo(ServerLevel, x, y, z, yRot, xRot) */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != this.f_19853_) {
            if (net.minecraftforge.event.ForgeEventFactory.onTravelToDimension(this, level.m_46472_())) {
                return;
            }
            this.changingDimension = true;
            ServerLevel old = this.m_183503_();
            old.forgetEntity(this);
            this.f_19853_ = level;
            this.level = level;
            this.f_8941_.m_9260_(level);
            this.m_7678_(x, y, z, yRot, xRot);
            level.m_7967_(this);
            if (net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT) {
                // The respawn packet: this player's joined client gets a level of the new dimension.
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
                if (minecraft.f_91074_ != null && minecraft.f_91074_.m_142081_().equals(this.m_142081_())) {
                    minecraft.f_91073_ = new net.minecraft.client.multiplayer.ClientLevel(minecraft.f_91074_.f_108617_, level.m_46472_(), level.m_6042_());
                    minecraft.f_91073_.m_7967_(minecraft.f_91074_);
                }
            }
            this.changingDimension = false;
            net.minecraftforge.event.ForgeEventFactory.firePlayerChangedDimensionEvent(this, old.m_46472_(), level.m_46472_());
            return;
        }
        this.m_7678_(x, y, z, yRot, xRot);
    }

    /** createCommandSourceStack */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, this.m_20182_(), new Vec2(this.m_146909_(), this.m_146908_()), this.m_183503_(),
                this.f_8924_.m_129944_(this.m_36316_()), this.m_7755_().getString(), this.m_5446_(), this.f_8924_, this);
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
        return true;
    }

    @Override
    public void m_6352_(Component message, UUID sender) {
        super.m_6352_(message, sender);
    }
}
