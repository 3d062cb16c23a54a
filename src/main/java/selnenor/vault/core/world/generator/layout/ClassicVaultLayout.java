package selnenor.vault.core.world.generator.layout;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.vault.RegistryKeyAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.ObjectiveTemplateEvent;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.world.generator.theme.ClassicVaultTheme;
import selnenor.vault.core.world.generator.theme.Theme;
import selnenor.vault.core.world.processor.Palette;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.JigsawTemplate;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.context.TemplatePoolContext;
import selnenor.vault.core.world.template.data.TemplateEntry;
import selnenor.vault.core.world.template.data.TemplatePool;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * A grid of rooms joined by tunnels. Each piece is drawn from the layout's start, room or tunnel
 * pool, or, when the layout names none, from the pools of the vault's theme. A piece is placed at
 * its region's corner with its pool entry's palettes, turned to face the vault's way (starts) or
 * along its axis (tunnels), or at random (rooms).
 */
public abstract class ClassicVaultLayout extends VaultGridLayout {

    public static final FieldRegistry FIELDS = VaultGridLayout.FIELDS.merge(new FieldRegistry());

    public static final FieldKey<TemplatePoolKey> START_POOL = FieldKey.of("start_pool", TemplatePoolKey.class)
            .with(Version.v1_0, RegistryKeyAdapter.of(() -> VaultRegistry.TEMPLATE_POOL), DISK.all())
            .register(FIELDS);

    public static final FieldKey<TemplatePoolKey> ROOM_POOL = FieldKey.of("room_pool", TemplatePoolKey.class)
            .with(Version.v1_0, RegistryKeyAdapter.of(() -> VaultRegistry.TEMPLATE_POOL), DISK.all())
            .register(FIELDS);

    public static final FieldKey<TemplatePoolKey> TUNNEL_POOL = FieldKey.of("tunnel_pool", TemplatePoolKey.class)
            .with(Version.v1_0, RegistryKeyAdapter.of(() -> VaultRegistry.TEMPLATE_POOL), DISK.all())
            .register(FIELDS);

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    /**
     * The pool the piece is drawn from: the layout's own, else the theme's; null for no piece or
     * no pool.
     */
    @Nullable
    public TemplatePool getTemplatePool(PieceType type, Vault vault, RegionPos region, RandomSource random) {
        Version version = vault.get(Vault.VERSION);
        FieldKey<TemplatePoolKey> field = switch (type) {
            case START -> START_POOL;
            case ROOM -> ROOM_POOL;
            case TUNNEL_X, TUNNEL_Z -> TUNNEL_POOL;
            default -> null;
        };

        if (field == null) {
            return null;
        }

        if (this.has(field) && this.get(field) != null) {
            return this.get(field).get(version);
        }

        return this.getTheme(vault).map(theme -> switch (type) {
            case START -> theme.getStarts();
            case ROOM -> theme.getRooms();
            default -> theme.getTunnels();
        }).map(key -> key.get(version)).orElse(null);
    }

    protected Optional<ClassicVaultTheme> getTheme(Vault vault) {
        if (!vault.has(Vault.WORLD) || !vault.get(Vault.WORLD).has(WorldManager.THEME)) {
            return Optional.empty();
        }

        ThemeKey key = VaultRegistry.THEME.getKey(vault.get(Vault.WORLD).get(WorldManager.THEME));
        Theme theme = key == null ? null : key.get(vault.get(Vault.VERSION));
        return theme instanceof ClassicVaultTheme classic ? Optional.of(classic) : Optional.empty();
    }

    @Override
    public Template getTemplate(PieceType type, Vault vault, RegionPos region, RandomSource random, PlacementSettings settings) {
        TemplatePool pool = this.getTemplatePool(type, vault, region, random);
        Version version = vault.get(Vault.VERSION);

        return switch (type) {
            case START -> this.getStart(pool, vault, version, region, random, vault.get(Vault.WORLD).get(WorldManager.FACING), settings);
            case ROOM -> this.getRoom(pool, vault, version, region, random, settings);
            case TUNNEL_X -> this.getTunnel(pool, vault, version, region, random, Direction.Axis.X, settings);
            case TUNNEL_Z -> this.getTunnel(pool, vault, version, region, random, Direction.Axis.Z, settings);
            default -> EmptyTemplate.INSTANCE;
        };
    }

    @Override
    public Template getStart(@Nullable TemplatePool pool, Vault vault, Version version, RegionPos region, RandomSource random, Direction facing, PlacementSettings settings) {
        Rotation rotation = switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };

        return this.build(pool, vault, version, region, random, PieceType.START, rotation, false);
    }

    @Override
    public Template getRoom(@Nullable TemplatePool pool, Vault vault, Version version, RegionPos region, RandomSource random, PlacementSettings settings) {
        Rotation rotation = Rotation.values()[random.nextInt(Rotation.values().length)];
        return this.build(pool, vault, version, region, random, PieceType.ROOM, rotation, true);
    }

    @Override
    public Template getTunnel(@Nullable TemplatePool pool, Vault vault, Version version, RegionPos region, RandomSource random, Direction.Axis axis, PlacementSettings settings) {
        PieceType type = axis == Direction.Axis.X ? PieceType.TUNNEL_X : PieceType.TUNNEL_Z;
        return this.build(pool, vault, version, region, random, type, axis == Direction.Axis.X ? Rotation.NONE : Rotation.CLOCKWISE_90, false);
    }

    /**
     * Draws an entry from the pool and joins its template with what places it. Rooms may also get
     * the objective piece, with the chance ObjectivePieceGenerationEvent gives, which objectives
     * supply through ObjectiveTemplateEvent.
     */
    protected Template build(@Nullable TemplatePool pool, Vault vault, Version version, RegionPos region, RandomSource random,
                             PieceType type, Rotation rotation, boolean objective) {
        if (pool == null) {
            return EmptyTemplate.INSTANCE;
        }

        TemplatePoolContext context = TemplatePoolContext.of(vault).setRegion(region).setPieceType(type).setPool(pool);

        if (pool.getKey() != null) {
            context.setKey(pool.getKey());
        }

        Optional<TemplateEntry> entry = pool.getRandomFlattened(version, random, context);

        if (entry.isEmpty() || entry.get().getTemplate() == null) {
            return EmptyTemplate.INSTANCE;
        }

        TemplateKey templateKey = entry.get().getTemplate();
        Template template = templateKey.get(version);

        if (template == null) {
            return EmptyTemplate.INSTANCE;
        }

        List<PaletteKey> palettes = new ArrayList<>();
        entry.get().getPalettes().forEach(palettes::add);
        for (String tag : entry.get().getThemePaletteTags()) {
            ResourceLocation themePalette = this.getTheme(vault).flatMap(theme -> theme.getPaletteTag(tag, random)).orElse(null);

            if (themePalette != null) {
                PaletteKey key = VaultRegistry.PALETTE.getKey(themePalette);

                if (key != null) {
                    palettes.add(key);
                }
            }
        }

        BlockPos origin = region.toBlockPos();
        // Odd sizes turn about the middle block, even ones about the middle corner, so the piece
        // stays inside its region either way.
        boolean centered = region.getSizeX() % 2 == 1;
        int pivotX = centered ? (region.getSizeX() - 1) / 2 : region.getSizeX() / 2;
        int pivotZ = centered ? (region.getSizeZ() - 1) / 2 : region.getSizeZ() / 2;

        JigsawTemplate jigsaw = JigsawTemplate.of(template, List.of(), settings -> {
            for (PaletteKey key : palettes) {
                Palette palette = key.get(version);

                if (palette != null) {
                    palette.getTileProcessors().forEach(settings::addProcessor);
                    palette.getDecorators().forEach(settings::addDecorator);
                }
            }

            // Turned and moved into its region ahead of the processors the vault's events added, which
            // read the tiles where they are placed.
            settings.addProcessorAtBeginning(TileProcessor.translate(origin));

            if (rotation != Rotation.NONE) {
                settings.addProcessorAtBeginning(TileProcessor.rotate(rotation, new BlockPos(pivotX, 0, pivotZ), centered));
            }
        });

        // The vault's objectives may change the layout's chance of the piece (0 when the layout sets none).
        if (objective && random.nextFloat() < CommonEvents.OBJECTIVE_PIECE_GENERATION
                .invoke(vault, Optional.of(region), this.getOr(OBJECTIVE_PROBABILITY, 0.0F)).getProbability()) {
            JigsawTemplate piece = JigsawTemplate.of(EmptyTemplate.INSTANCE, List.of(), settings -> { });
            ObjectiveTemplateEvent.Data data = ObjectiveTemplateEvent.getInstance().invoke(new ObjectiveTemplateEvent.Data(piece, vault, random, region));

            if (data.getTemplate() != null && data.getTemplate().getRoot() != EmptyTemplate.INSTANCE) {
                jigsaw.getChildren().add(data.getTemplate());
            }
        }

        return jigsaw;
    }

    /**
     * The piece at a region for grid positions whose rooms the layout decides: rooms on the grid
     * points (the start at the origin), tunnels between two neighbouring rooms, nothing elsewhere.
     */
    protected PieceType gridType(RegionPos region, int unit, RoomTest rooms) {
        int x = region.m_123341_();
        int z = region.m_123343_();
        boolean onX = Math.floorMod(x, unit) == 0;
        boolean onZ = Math.floorMod(z, unit) == 0;

        if (onX && onZ) {
            int gx = Math.floorDiv(x, unit);
            int gz = Math.floorDiv(z, unit);

            if (gx == 0 && gz == 0) {
                return PieceType.START;
            }

            return rooms.isRoom(gx, gz) ? PieceType.ROOM : PieceType.NONE;
        }

        if (onZ) {
            int gz = Math.floorDiv(z, unit);
            int gx = Math.floorDiv(x, unit);
            return rooms.isTunnel(gx, gz, gx + 1, gz) ? PieceType.TUNNEL_X : PieceType.NONE;
        }

        if (onX) {
            int gx = Math.floorDiv(x, unit);
            int gz = Math.floorDiv(z, unit);
            return rooms.isTunnel(gx, gz, gx, gz + 1) ? PieceType.TUNNEL_Z : PieceType.NONE;
        }

        return PieceType.NONE;
    }

    /**
     * Which grid points hold rooms (the origin always holds the start) and which neighbouring
     * pairs are joined.
     */
    protected interface RoomTest {
        boolean isRoom(int gx, int gz);

        default boolean isTunnel(int ax, int az, int bx, int bz) {
            return (this.isRoom(ax, az) || (ax == 0 && az == 0)) && (this.isRoom(bx, bz) || (bx == 0 && bz == 0));
        }
    }
}
