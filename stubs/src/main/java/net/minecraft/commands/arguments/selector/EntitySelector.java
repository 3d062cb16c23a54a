// Stand-in for Minecraft 1.18.2: net.minecraft.commands.arguments.selector.EntitySelector (only what the mod uses):
// a player name, a UUID, or @s / @p / @a / @r / @e.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EntitySelector {
    private final String text;
    private final int maxResults;
    private final boolean playersOnly;

    public EntitySelector(String text, int maxResults, boolean playersOnly) {
        this.text = text;
        this.maxResults = maxResults;
        this.playersOnly = playersOnly;
    }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (this.text.startsWith("@") && !source.m_6761_(2)) {
            throw EntityArgument.f_91439_.create();
        }
    }

    /** findEntities */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        this.checkPermissions(source);
        if (!this.playersOnly && this.text.equals("@e")) {
            // Takes every entity of the source's own level, dead ones included; Minecraft's @e
            // keeps only living entities and searches all of the server's levels.
            return new ArrayList<>(source.m_81372_().entities());
        }
        return this.m_121166_(source);
    }

    /** findSingleEntity */
    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> list = this.m_121160_(source);
        if (list.isEmpty()) {
            throw EntityArgument.f_91436_.create();
        }
        if (list.size() > 1) {
            throw EntityArgument.f_91434_.create();
        }
        return list.get(0);
    }

    /** findSinglePlayer */
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        this.checkPermissions(source);
        List<ServerPlayer> list = this.m_121166_(source);
        if (list.size() != 1) {
            throw EntityArgument.f_91438_.create();
        }
        return list.get(0);
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        this.checkPermissions(source);
        List<ServerPlayer> online = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        List<ServerPlayer> result = new ArrayList<>();
        switch (this.text) {
            case "@s" -> {
                if (source.m_81373_() instanceof ServerPlayer self) {
                    result.add(self);
                }
            }
            case "@p" -> online.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_()))).ifPresent(result::add);
            case "@r" -> {
                if (!online.isEmpty()) {
                    result.add(online.get(source.m_81372_().f_46441_.nextInt(online.size())));
                }
            }
            case "@a", "@e" -> result.addAll(online);
            default -> {
                // A name is tried before a UUID here; Minecraft reads any text that parses as a
                // UUID as a UUID, never as a player name.
                ServerPlayer byName = source.m_81377_().m_6846_().m_11255_(this.text);
                if (byName != null) {
                    result.add(byName);
                } else {
                    try {
                        ServerPlayer byId = source.m_81377_().m_6846_().m_11259_(UUID.fromString(this.text));
                        if (byId != null) {
                            result.add(byId);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        if (this.maxResults < result.size()) {
            return new ArrayList<>(result.subList(0, this.maxResults));
        }
        return result.isEmpty() ? Collections.emptyList() : result;
    }
}
