// Stand-in for Minecraft 1.18.2: net.minecraft.commands.CommandSourceStack (only what the mod uses).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.stream.Collectors;

public class CommandSourceStack implements SharedSuggestionProvider {
    /** ERROR_NOT_PLAYER */
    public static final SimpleCommandExceptionType f_81286_ = new SimpleCommandExceptionType(new TranslatableComponent("permissions.requires.player"));
    /** ERROR_NOT_ENTITY */
    public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(new TranslatableComponent("permissions.requires.entity"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final boolean silent;
    @Nullable
    private final Entity entity;
    private final Vec2 rotation;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    protected CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level, int permissionLevel, String textName,
                                 Component displayName, MinecraftServer server, @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withPermission */
    public CommandSourceStack m_81325_(int level) {
        // Always builds a new stack; the game returns this stack when the level is unchanged.
        return new CommandSourceStack(this.source, this.worldPosition, this.rotation, this.level, level, this.textName, this.displayName, this.server, this.entity, this.silent);
    }

    /** getDisplayName */
    public Component m_81357_() {
        return this.displayName;
    }

    @Override
    public boolean m_6761_(int level) {
        return this.permissionLevel >= level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return this.worldPosition;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return this.level;
    }

    /** getEntity */
    @Nullable
    public Entity m_81373_() {
        return this.entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (this.entity instanceof ServerPlayer player) {
            return player;
        }
        throw f_81286_.create();
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return this.server;
    }

    /** sendSuccess: to this source, and to operators when asked to */
    public void m_81354_(Component message, boolean allowLogging) {
        if (this.source.m_6999_() && !this.silent) {
            this.source.m_6352_(message, net.minecraft.Util.f_137441_);
        }
        if (allowLogging && this.source.m_6102_() && !this.silent) {
            this.broadcastToAdmins(message);
        }
    }

    private void broadcastToAdmins(Component message) {
        // The game also styles this gray italic, honours the sendCommandFeedback game rule, and
        // logs it to the server console when logAdminCommands is on.
        Component wrapped = new TranslatableComponent("chat.type.admin", this.m_81357_(), message);
        if (this.server != null && this.server.m_6846_() != null) {
            for (ServerPlayer player : this.server.m_6846_().m_11314_()) {
                if (player != this.source && this.server.m_6846_().m_11303_(player.m_36316_())) {
                    player.m_6352_(wrapped, net.minecraft.Util.f_137441_);
                }
            }
        }
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        if (this.source.m_7028_() && !this.silent) {
            this.source.m_6352_(new net.minecraft.network.chat.TextComponent("").m_7220_(message).m_130940_(net.minecraft.ChatFormatting.RED), net.minecraft.Util.f_137441_);
        }
    }

    @Override
    public Collection<String> m_5982_() {
        return this.server.m_6846_().m_11314_().stream().map(p -> p.m_36316_().getName()).collect(Collectors.toList());
    }
}
