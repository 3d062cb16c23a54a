/*
 * Classifies entities into configured groups, each holding an id, a display name, an icon, a
 * colour and display flags. A group's id is itself parsed by EntityPredicate.of into the test that
 * decides membership. The parsed test is cached on first use. getGroup(Entity) wraps the entity in
 * one LiveEntityView and returns the first group in list order whose predicate accepts it.
 * isInGroup and showsHealthbar both rest on that first match. getGroup(String) and getGroupIds
 * work from ids alone.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.core.world.data.entity.LiveEntityView;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.entity.PartialEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityGroupDefinitionsConfig extends Config {
    @Expose
    public List<EntityGroupDefinition> groups;

    @Override
    public String getName() {
        return "entity_group_definitions";
    }

    @Override
    protected void reset() {
        // The single default group uses "@the_vault:horde" both as its id and as the predicate
        // text; it is shown in red with a healthbar.
        this.groups = new ArrayList<>();

        this.groups.add(new EntityGroupDefinition(
                "@the_vault:horde",
                "Hordes",
                VaultMod.id("gui/mob_groups/horde.png"),
                TextColor.m_131266_(0xFF0000),
                true
        ));
    }

    public List<EntityGroupDefinition> getGroups() {
        return groups;
    }

    public boolean isInGroup(Entity entity) {
        return getGroup(entity).isPresent();
    }

    /**
     * An entity in no group yields false; when groups overlap, only the first matching group's
     * showHealthbar counts.
     */
    public boolean showsHealthbar(Entity entity) {
        return getGroup(entity).map(group -> group.showHealthbar).orElse(false);
    }

    /**
     * One view is built and reused for every group test, and list order decides which group wins
     * when several match.
     */
    public Optional<EntityGroupDefinition> getGroup(Entity entity) {
        LiveEntityView view = new LiveEntityView(entity);

        for (EntityGroupDefinition entry : groups) {
            if (entry.isInGroup(view)) {
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    /**
     * Compares ids with equals, so case matters and a null groupId matches nothing.
     */
    public Optional<EntityGroupDefinition> getGroup(String groupId) {
        for (EntityGroupDefinition entry : groups) {
            if (entry.id.equals(groupId)) {
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    public List<String> getGroupIds() {
        return groups.stream().map(EntityGroupDefinition::getId).toList();
    }

    /**
     * Non-static inner class, so each instance carries a reference to its enclosing config;
     * stackValue and hideWhenEmpty are set only by loaded data and otherwise stay 0 and false.
     */
    public class EntityGroupDefinition {
        @Expose
        public String id;
        @Expose
        public String displayName;
        @Expose
        public ResourceLocation icon;
        @Expose
        public TextColor color;
        @Expose
        public boolean showHealthbar;
        @Expose
        public int stackValue;
        @Expose
        public boolean hideWhenEmpty;
        private volatile EntityPredicate parsedPredicate;

        public EntityGroupDefinition(String id, String displayName, ResourceLocation icon, TextColor color, boolean showHealthbar) {
            this.id = id;
            this.displayName = displayName;
            this.icon = icon;
            this.color = color;
            this.showHealthbar = showHealthbar;
        }

        /**
         * An id that EntityPredicate.of cannot parse becomes EntityPredicate.FALSE, so the group
         * matches nothing instead of throwing; once set, the cache is not rebuilt if id changes
         * later.
         */
        private EntityPredicate getPredicate() {
            if (this.parsedPredicate == null) {
                this.parsedPredicate = EntityPredicate.of(this.id, true).orElse(EntityPredicate.FALSE);
            }

            return this.parsedPredicate;
        }

        public boolean isInGroup(Vec3 pos, BlockPos blockPos, PartialCompoundNbt nbt) {
            return getPredicate().test(pos, blockPos, nbt);
        }

        public boolean isInGroup(Entity entity) {
            return isInGroup(new LiveEntityView(entity));
        }

        public boolean isInGroup(LiveEntityView entity) {
            return getPredicate().test(entity);
        }

        /**
         * Forwards the partial entity's position, block position and NBT to the three-argument
         * overload, which tests them without a live entity.
         */
        public boolean isInGroup(PartialEntity entity) {
            return isInGroup(entity.getPos(), entity.getBlockPos(), entity.getNbt());
        }

        public String getDisplayName() {
            return displayName;
        }

        public ResourceLocation getIcon() {
            return icon;
        }

        public String getId() {
            return id;
        }

        public TextColor getColor() {
            return color;
        }

        public int getStackValue() {
            return stackValue;
        }
    }
}
