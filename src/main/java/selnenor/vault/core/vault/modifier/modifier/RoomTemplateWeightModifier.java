/*
 * Makes rooms whose templates are in a configured set more likely by rebuilding a room's template
 * pool with those entries' weights multiplied. When the layout asks for a room template and none
 * is set yet, the listener finds the room's pool according to the layout type. copyPool and
 * copyTree hand each level to copyChildren, which recurses through nested pools and weighted
 * trees, flattens template leaves and scales target weights. A CopyResult flag reports whether any
 * weight changed, and only then does the layout pick a room from the copy. Properties turns the
 * configured id list into a lookup set on first use.
 */
package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.util.WeightedTree;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.generator.layout.ArchitectVaultLayout;
import selnenor.vault.core.world.generator.layout.ClassicVaultLayout;
import selnenor.vault.core.world.generator.layout.DIYVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.data.TemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

public class RoomTemplateWeightModifier extends VaultModifier<RoomTemplateWeightModifier.Properties>
{
    public RoomTemplateWeightModifier(ResourceLocation id, Properties properties, Display display)
    {
        super(id, properties, display);
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context)
    {
        // The listener is registered under the context UUID. Every early return below leaves the
        // event's template unset, so this modifier has no effect on that room.
        CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(context.getUUID(), data -> {
            if (data.getVault() != vault)
            {
                return;
            }
            if (data.getPieceType() != VaultLayout.PieceType.ROOM)
            {
                return;
            }
            // A template already chosen by an earlier listener is never replaced.
            if (data.getTemplate() != null)
            {
                return;
            }
            double multiplier = this.properties.getWeightMultiplier();
            // A multiplier of exactly 1 would change no weight, and zero or negative values are
            // skipped rather than applied. For example, 2.0 turns a target weight of 10 into 20.
            if (multiplier <= 0.0 || multiplier == 1.0)
            {
                return;
            }
            Set<ResourceLocation> targets = this.properties.getTemplateIds();
            if (targets.isEmpty())
            {
                return;
            }
            TemplatePool pool = this.resolvePool(data.getLayout(), vault, data.getRegion(), data.getRandom());
            if (pool == null)
            {
                return;
            }
            // A null result means no target template was found anywhere in the pool. In that case
            // the room is not redrawn.
            @Nullable TemplatePool boosted = this.copyWithBoost(pool, multiplier, targets, vault.get(Vault.VERSION), data.getRandom());
            if (boosted == null)
            {
                return;
            }

            // The room is drawn from the boosted copy with the event's own random source and
            // settings, and the source pool is only read.
            Template template = data.getLayout().getRoom(boosted, vault, vault.get(Vault.VERSION), data.getRegion(), data.getRandom(), data.getSettings());
            if (template == EmptyTemplate.INSTANCE)
            {
                return;
            }

            data.setTemplate(template);
            VaultMod.LOGGER.info("Adjusted template ({}) for room {}: {}", targets, data.getRegion(), boosted.getKey().getId());
        });
    }

    /**
     * Returns the room pool that this region would use for the layout type. Classic layouts are
     * asked directly. DIY and architect layouts map the region to a spiral position in their room
     * list. Any other layout gives null, which skips the boost.
     */
    private @Nullable TemplatePool resolvePool(VaultGridLayout layout, Vault vault, RegionPos region, RandomSource random)
    {
        if (layout instanceof ClassicVaultLayout classic)
        {
            return classic.getTemplatePool(VaultLayout.PieceType.ROOM, vault, region, random);
        }
        else if (layout instanceof DIYVaultLayout diy)
        {
            // Region coordinates are divided by tunnel span + 1 to get grid cells. For example,
            // with span 3 a coordinate of 8 becomes cell 2. Integer division truncates toward
            // zero, so -3 also becomes cell 0.
            int unit = (diy.get(DIYVaultLayout.TUNNEL_SPAN) + 1);
            int index = diy.getSpiralIndex(
                region.m_123341_() / unit,
                region.m_123343_() / unit,
                vault.get(Vault.WORLD).get(WorldManager.FACING),
                Rotation.CLOCKWISE_90
            ) - 1;
            // getSpiralIndex is reduced by 1, so a spiral result of 0 gives -1 and has no matching
            // room entry.
            if (index < 0)
            {
                return null;
            }
            List<TemplatePoolKey> entries = diy.get(DIYVaultLayout.ROOM_ENTRIES).flatten(diy);
            if (entries.isEmpty())
            {
                return null;
            }
            // Shuffling with a Random seeded by the vault seed gives the same order for the same
            // seed and the same flattened list. This lets a spiral index pick a consistent pool.
            Collections.shuffle(entries, new Random(vault.get(Vault.SEED)));
            if (index >= entries.size())
            {
                return null;
            }
            TemplatePoolKey key = entries.get(index);
            return key == null ? null : key.get(vault.get(Vault.VERSION));
        }
        else if (layout instanceof ArchitectVaultLayout architect)
        {
            // Same cell and spiral mapping as the DIY branch, using the architect layout's own
            // span and room entries.
            int unit = architect.get(ArchitectVaultLayout.TUNNEL_SPAN) + 1;
            int index = architect.getSpiralIndex(
                region.m_123341_() / unit,
                region.m_123343_() / unit,
                vault.get(Vault.WORLD).get(WorldManager.FACING),
                Rotation.CLOCKWISE_90
            ) - 1;
            if (index < 0)
            {
                return null;
            }
            List<TemplatePoolKey> entries = architect.get(ArchitectVaultLayout.ROOM_ENTRIES).flatten(architect);
            if (entries.isEmpty())
            {
                return null;
            }
            Collections.shuffle(entries, new Random(vault.get(Vault.SEED)));
            if (index >= entries.size())
            {
                return null;
            }
            TemplatePoolKey key = entries.get(index);
            return key == null ? null : key.get(vault.get(Vault.VERSION));
        }
        return null;
    }

    /**
     * Discards the copy unless at least one weight actually changed.
     */
    private @Nullable TemplatePool copyWithBoost(TemplatePool source, double multiplier, Set<ResourceLocation> targets, Version version, RandomSource random)
    {
        CopyResult<TemplatePool> result = copyPool(source, multiplier, targets, version, random);
        return result.boosted ? result.value : null;
    }

    private CopyResult<TemplatePool> copyPool(TemplatePool source, double multiplier, Set<ResourceLocation> targets, Version version, RandomSource random)
    {
        TemplatePool copy = new TemplatePool();
        // The copy keeps the source key, so the log message reports the original pool's id.
        copy.setKey(source.getKey());
        boolean boosted = copyChildren(copy.getChildren(), source.getChildren(), multiplier, targets, version, random);
        return new CopyResult<>(copy, boosted);
    }

    private CopyResult<WeightedTree<TemplateEntry>> copyTree(WeightedTree<TemplateEntry> source, double multiplier, Set<ResourceLocation> targets, Version version, RandomSource random)
    {
        WeightedTree<TemplateEntry> copy = new WeightedTree<>();
        boolean boosted = copyChildren(copy.getChildren(), source.getChildren(), multiplier, targets, version, random);
        return new CopyResult<>(copy, boosted);
    }

    /**
     * Puts every source branch into target under its weight. Nested pools and trees are copied
     * recursively, template leaves are flattened and reweighted, and any other branch object is
     * put unchanged. Returns true if a weight changed at any depth.
     */
    @SuppressWarnings("unchecked")
    private boolean copyChildren(WeightedList<Object> target, WeightedList<Object> source, double multiplier, Set<ResourceLocation> targets, Version version, RandomSource random)
    {
        boolean boosted = false;
        for (Map.Entry<Object, Double> entry : source.entrySet())
        {
            Object branch = entry.getKey();
            double weight = entry.getValue();
            Object branchCopy = branch;
            boolean childBoosted = false;
            double newWeight = weight;

            if (branch instanceof TemplatePool pool)
            {
                CopyResult<TemplatePool> poolCopy = copyPool(pool, multiplier, targets, version, random);
                branchCopy = poolCopy.value;
                childBoosted |= poolCopy.boosted;
            }
            else if (branch instanceof WeightedTree<?> tree)
            {
                @SuppressWarnings("unchecked")
                WeightedTree<TemplateEntry> castTree = (WeightedTree<TemplateEntry>) tree;
                CopyResult<WeightedTree<TemplateEntry>> treeCopy = copyTree(castTree, multiplier, targets, version, random);
                branchCopy = treeCopy.value;
                childBoosted |= treeCopy.boosted;
            }
            else if (branch instanceof TemplateEntry templateEntry)
            {
                // Leaves are stored in flattened form, using the vault version and the event's
                // random source passed down through the recursion.
                TemplateEntry flattened = flattenEntry(templateEntry, version, random);
                if (flattened == null)
                {
                    // Entries that cannot be flattened are left out of the copy.
                    continue;
                }

                branchCopy = flattened;
                double adjustedWeight = adjustWeight(flattened, weight, multiplier, targets);
                // Exact comparison matters here. A target with weight 0 stays at 0 after
                // multiplying, so it does not count as boosted.
                if (Double.compare(adjustedWeight, weight) != 0)
                {
                    childBoosted = true;
                }
                newWeight = adjustedWeight;
            }

            target.put(branchCopy, newWeight);
            boosted |= childBoosted;
        }
        return boosted;
    }

    /**
     * Returns null when the entry or its copy is null, or when flattening throws
     * UnsupportedOperationException. copyChildren then drops that leaf. Otherwise it returns
     * whatever flatten gives.
     */
    private @Nullable TemplateEntry flattenEntry(TemplateEntry entry, Version version, RandomSource random)
    {
        if (entry == null)
        {
            return null;
        }

        try
        {
            TemplateEntry copy = entry.copy();
            if (copy == null)
            {
                return null;
            }
            return copy.flatten(version, random);
        }
        catch (UnsupportedOperationException ex)
        {
            VaultMod.LOGGER.debug("RoomChanceModifier {} could not flatten template entry: {}", this.getId(), entry);
            return null;
        }
    }

    /**
     * Only a TemplateEntry whose template id is non-null and listed in targets is scaled. For
     * example, weight 5 with multiplier 3 gives 15. Every other branch keeps its weight.
     */
    private double adjustWeight(Object branch, double weight, double multiplier, Set<ResourceLocation> targets)
    {
        if (branch instanceof TemplateEntry entry)
        {
            ResourceLocation id = entry.getTemplate().getId();
            if (id != null && targets.contains(id))
            {
                return weight * multiplier;
            }
        }
        return weight;
    }

    /**
     * Carries a copied node together with whether anything beneath it was reweighted, so the
     * recursion can return both.
     */
    private static final class CopyResult<T>
    {
        private final T value;
        private final boolean boosted;

        private CopyResult(T value, boolean boosted)
        {
            this.value = value;
            this.boosted = boosted;
        }
    }

    public static class Properties
    {
        @Expose
        private final List<ResourceLocation> templates;
        @Expose
        private final double weightMultiplier;

        /**
         * Derived from templates at runtime and not part of the exposed data.
         */
        private transient Set<ResourceLocation> templateIds;

        public Properties(List<ResourceLocation> templates, double weightMultiplier)
        {
            this.templates = templates;
            this.weightMultiplier = weightMultiplier;
        }

        public List<ResourceLocation> getTemplates()
        {
            return this.templates;
        }

        public double getWeightMultiplier()
        {
            return this.weightMultiplier;
        }

        /**
         * The first call builds an unmodifiable set with null ids and duplicates removed. Later
         * calls return that cached set, so changes to the list afterwards are not seen. An empty
         * result turns the modifier off for every room.
         */
        public Set<ResourceLocation> getTemplateIds()
        {
            if (this.templateIds == null)
            {
                Set<ResourceLocation> set = new HashSet<>();
                for (ResourceLocation id : this.templates)
                {
                    if (id != null)
                    {
                        set.add(id);
                    }
                }
                this.templateIds = Collections.unmodifiableSet(set);
            }
            return this.templateIds;
        }
    }
}
