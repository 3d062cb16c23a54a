package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.LayoutTemplateGenerationEvent;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A grid layout of starts, rooms and tunnels. The piece of each region is worked out once and
 * kept while the vault runs; the template of a region may be chosen by a LAYOUT_TEMPLATE_GENERATION
 * listener, otherwise by the layout.
 */
public abstract class VaultGridLayout extends GridLayout {

    public static final FieldRegistry FIELDS = new FieldRegistry();

    /**
     * The chance that a room also holds the piece of the vault's objective.
     */
    public static final FieldKey<Float> OBJECTIVE_PROBABILITY = FieldKey.of("objective_probability", Float.class)
            .with(Version.v1_0, Adapters.FLOAT, DISK.all())
            .register(FIELDS);

    /**
     * A flag of the layout's settings, carried over when the layout is replaced by another.
     */
    public static final FieldKey<Void> FILL_AIR = FieldKey.of("fill_air", Void.class)
            .with(Version.v1_0, Adapters.ofVoid(), DISK.all())
            .register(FIELDS);

    private final Map<Long, PieceType> pieceTypes = new ConcurrentHashMap<>();

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * Starts using the layout in the vault's world: pieces are worked out afresh.
     */
    public void initServer(VirtualWorld world, Vault vault, GridGenerator generator) {
        this.pieceTypes.clear();
    }

    public void releaseServer() {
        this.pieceTypes.clear();
    }

    @Override
    public PieceType getType(Vault vault, RegionPos region) {
        long key = ((long) region.m_123341_() << 32) ^ (region.m_123343_() & 0xFFFFFFFFL);
        return this.pieceTypes.computeIfAbsent(key, k -> this.computeType(vault, region));
    }

    /**
     * The piece of the region, worked out from the layout's shape.
     */
    protected abstract PieceType computeType(Vault vault, RegionPos region);

    public abstract Template getTemplate(PieceType type, Vault vault, RegionPos region, RandomSource random, PlacementSettings settings);

    public abstract Template getStart(selnenor.vault.core.world.template.data.TemplatePool pool, Vault vault, Version version, RegionPos region,
                                      RandomSource random, net.minecraft.core.Direction facing, PlacementSettings settings);

    public abstract Template getRoom(selnenor.vault.core.world.template.data.TemplatePool pool, Vault vault, Version version, RegionPos region,
                                     RandomSource random, PlacementSettings settings);

    public abstract Template getTunnel(selnenor.vault.core.world.template.data.TemplatePool pool, Vault vault, Version version, RegionPos region,
                                       RandomSource random, net.minecraft.core.Direction.Axis axis, PlacementSettings settings);

    @Override
    public Template getAt(Vault vault, RegionPos region, RandomSource random, PlacementSettings settings) {
        PieceType type = this.getType(vault, region);
        LayoutTemplateGenerationEvent.Data data = CommonEvents.LAYOUT_TEMPLATE_GENERATION.invoke(vault, this, region, random, settings, type, null);

        if (data.getTemplate() != null) {
            return data.getTemplate();
        }

        return type == PieceType.NONE ? EmptyTemplate.INSTANCE : this.getTemplate(type, vault, region, random, settings);
    }
}
