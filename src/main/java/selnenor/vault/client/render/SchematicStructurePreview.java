/*
 * Builds and draws a static 3D preview of a template's blocks. The static get loads each id once:
 * the template's tiles are filtered into a map keyed by packed position, blocks with at least one
 * open side are kept for drawing, and per-column overhead counts and a flood-filled block-light
 * map are worked out ahead of time. The render overloads bake the kept blocks into one
 * VertexBuffer, shading each face either by height or by a sun direction with ray-marched shadows.
 * That buffer is reused until the light, overlay or sun angle changes. The class also outlines the
 * bounds and lists the columns with a block at a given height and nothing above it.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.model.data.EmptyModelData;

public class SchematicStructurePreview {

    /**
     * Empty results are cached too, so an id that fails to load is not retried on later calls to
     * get.
     */
    private static final Map<ResourceLocation, Optional<SchematicStructurePreview>> CACHE = new ConcurrentHashMap<>();

    /**
     * Lowest face shade: used for faces turned away from the sun or shadowed, and for the bottom
     * layer under height shading.
     */
    private static final float SHADOW_SHADE = 0.5F;
    /**
     * Scales the dot product between face and sun direction, so a face pointing straight at the
     * sun reaches 0.5 + 0.5 = 1.0.
     */
    private static final float SUN_CONTRIBUTION = 0.5F;
    /**
     * Any negative angle turns sun shading off, because buildBuffer tests sunAngleDegrees >= 0.
     */
    private static final int NO_SUN = -1;

    @Getter
    private final List<BlockData> blocks;
    @Getter
    private final double largestDimension;
    @Getter
    private final AABB bounds;

    /**
     * renderInternal keeps at most one entry here, closing the old buffer before building a new
     * one.
     */
    private final Map<BufferCacheKey, VertexBuffer> cachedBuffers = new HashMap<>();
    /**
     * Holds every block that passed the filter in fromTemplate, including hidden ones, so that
     * shadow rays, light spread and walkable checks still see fully enclosed blocks.
     */
    private final Map<Long, RawBlock> allBlocks;
    /**
     * Block light level per packed position, spread from emitting blocks; positions that are
     * absent count as level 0 in buildBuffer.
     */
    private final Map<Long, Integer> blockLightMap;

    private SchematicStructurePreview(List<BlockData> blocks, double largestDimension, AABB bounds,
                                      Map<Long, RawBlock> allBlocks, Map<Long, Integer> blockLightMap) {
        this.blocks = blocks;
        this.largestDimension = largestDimension;
        this.bounds = bounds;
        this.allBlocks = allBlocks;
        this.blockLightMap = blockLightMap;
    }

    public static Optional<SchematicStructurePreview> get(ResourceLocation id) {
        // computeIfAbsent runs load at most once per id, even when several threads ask at the same
        // time.
        return CACHE.computeIfAbsent(id, SchematicStructurePreview::load);
    }

    private static Optional<SchematicStructurePreview> load(ResourceLocation id) {
        TemplateKey key = VaultRegistry.TEMPLATE.getKey(id);
        if (key == null) {
            VaultMod.LOGGER.debug("Schematic Terminal: Unknown template {}", id);
            return Optional.empty();
        }

        Template template = key.get(Version.latest());
        if (template == null) {
            VaultMod.LOGGER.debug("Schematic Terminal: Template {} has no latest version", id);
            return Optional.empty();
        }

        // fromTemplate reports "nothing renderable" as null and an unreadable structure as a
        // RuntimeException; both end up as Optional.empty.
        SchematicStructurePreview preview;
        try {
            preview = fromTemplate(template);
        } catch (RuntimeException structureFileUnreadable) {
            VaultMod.LOGGER.debug("Schematic Terminal: Template {} structure file can't be read", id, structureFileUnreadable);
            return Optional.empty();
        }

        if (preview == null) {
            VaultMod.LOGGER.debug("Schematic Terminal: Template {} has no renderable blocks", id);
            return Optional.empty();
        }

        return Optional.of(preview);
    }

    private static SchematicStructurePreview fromTemplate(Template template) {
        Map<Long, RawBlock> blocksByPosition = new HashMap<>();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // Tiles without a position, tiles that are not whole states, and states that fail the
        // m_60795_ test or have an INVISIBLE render shape are skipped. A later tile at the same
        // position replaces the earlier one in the map.
        var iterator = template.getTiles(Template.ALL_TILES, PlacementSettings.EMPTY);
        while (iterator.hasNext()) {
            PartialTile tile = iterator.next();
            if (tile.getPos() == null) continue;

            var stateOptional = tile.getState().asWhole();
            if (stateOptional.isEmpty()) continue;

            BlockState state = stateOptional.get();
            if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) {
                continue;
            }

            int x = tile.getPos().m_123341_();
            int y = tile.getPos().m_123342_();
            int z = tile.getPos().m_123343_();

            blocksByPosition.put(packPosition(x, y, z), new RawBlock(state, x, y, z));

            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        if (blocksByPosition.isEmpty()) {
            return null;
        }

        // Extents count whole blocks, so x from 2 to 5 gives width 4.
        double width = maxX - minX + 1;
        double height = maxY - minY + 1;
        double depth = maxZ - minZ + 1;

        // Only blocks with at least one non-occluded neighbour are rendered
        List<BlockData> renderBlocks = new ArrayList<>();
        // Hidden blocks are left out of the render list but stay in blocksByPosition for shading
        // and light.
        for (RawBlock block : blocksByPosition.values()) {
            if (isExposedBlock(block, blocksByPosition)) {
                int skyAccess = computeSkyAccess(block, blocksByPosition, maxY);
                renderBlocks.add(new BlockData(block.state, block.x, block.y, block.z, skyAccess));
            }
        }

        // largestDimension is the longest of the three extents, e.g. 4×7×3 gives 7; the guard
        // keeps it at least 1.
        double largestDimension = Math.max(width, Math.max(height, depth));
        if (largestDimension <= 0) {
            largestDimension = 1;
        }

        // The maximum corner is one past the last block, so the box wraps full block cubes and its
        // maximum values act as exclusive limits in the loops below.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);

        Map<Long, Integer> blockLightMap = computeBlockLightMap(blocksByPosition, bounds);

        return new SchematicStructurePreview(Collections.unmodifiableList(renderBlocks), largestDimension, bounds,
                blocksByPosition, blockLightMap);
    }

    /**
     * True when any of the six neighbours is missing or is not occluding; a block boxed in on all
     * sides gives false.
     */
    private static boolean isExposedBlock(RawBlock block, Map<Long, RawBlock> blocksByPosition) {
        int x = block.x;
        int y = block.y;
        int z = block.z;

        return !isOccludingBlock(blocksByPosition.get(packPosition(x + 1, y, z)))
                || !isOccludingBlock(blocksByPosition.get(packPosition(x - 1, y, z)))
                || !isOccludingBlock(blocksByPosition.get(packPosition(x, y + 1, z)))
                || !isOccludingBlock(blocksByPosition.get(packPosition(x, y - 1, z)))
                || !isOccludingBlock(blocksByPosition.get(packPosition(x, y, z + 1)))
                || !isOccludingBlock(blocksByPosition.get(packPosition(x, y, z - 1)));
    }

    /**
     * A missing position never occludes, so structure edges always count as open.
     */
    private static boolean isOccludingBlock(RawBlock block) {
        if (block == null) return false;
        return block.state.m_60815_();
    }

    // Counts the occluding blocks stacked above this block within the structure
    private static int computeSkyAccess(RawBlock block, Map<Long, RawBlock> blocksByPosition, int maxY) {
        int occludingBlocksAbove = 0;
        // Blocks above do not have to be touching: a gap between two occluding blocks still counts
        // as two. The result later takes 3 sky levels each in computePerBlockLight.
        for (int y = block.y + 1; y <= maxY; y++) {
            RawBlock above = blocksByPosition.get(packPosition(block.x, y, block.z));
            if (above != null && above.state.m_60815_()) {
                occludingBlocksAbove++;
            }
        }
        return occludingBlocksAbove;
    }

    // Flood-fills emitted block light inside the bounds, losing one level per step
    private static Map<Long, Integer> computeBlockLightMap(Map<Long, RawBlock> allBlocks, AABB bounds) {
        Map<Long, Integer> lightMap = new HashMap<>();
        Queue<long[]> queue = new ArrayDeque<>();

        // Each block with a positive m_60791_ value seeds the queue with its own level. A queue
        // entry holds x, y, z and the light level.
        for (RawBlock block : allBlocks.values()) {
            int emission = block.state.m_60791_();
            if (emission > 0) {
                long key = packPosition(block.x, block.y, block.z);
                lightMap.put(key, emission);
                queue.add(new long[] { block.x, block.y, block.z, emission });
            }
        }

        int[][] dirs = { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } };
        while (!queue.isEmpty()) {
            long[] current = queue.poll();
            int cx = (int) current[0];
            int cy = (int) current[1];
            int cz = (int) current[2];
            int currentLight = (int) current[3];

            for (int[] dir : dirs) {
                int nx = cx + dir[0];
                int ny = cy + dir[1];
                int nz = cz + dir[2];
                int newLight = currentLight - 1;

                // Light drops one level per step, so a source at level 3 lights its neighbour at
                // 2, the next cell at 1, and stops there.
                if (newLight <= 0) continue;
                if (nx < bounds.f_82288_ || nx >= bounds.f_82291_
                        || ny < bounds.f_82289_ || ny >= bounds.f_82292_
                        || nz < bounds.f_82290_ || nz >= bounds.f_82293_) continue;

                long neighborKey = packPosition(nx, ny, nz);
                Integer existing = lightMap.get(neighborKey);
                // A cell is only overwritten and re-queued when a brighter level reaches it. This
                // ends the fill, because each cell can only go up and levels are capped by the
                // source.
                if (existing != null && existing >= newLight) continue;

                RawBlock neighbor = allBlocks.get(neighborKey);

                // Occluding neighbours are given a level too, so their own faces are lit, but the
                // fill does not pass through them.
                lightMap.put(neighborKey, newLight);

                if (neighbor == null || !neighbor.state.m_60815_()) {
                    queue.add(new long[] { nx, ny, nz, newLight });
                }
            }
        }

        return lightMap;
    }

    // Packs x (22 bits), y (20 bits) and z (22 bits) into one long key
    private static long packPosition(int x, int y, int z) {
        // x and z keep their low 22 bits and y its low 20, so (1, 2, 3) packs to 1 | 2<<22 |
        // 3<<42. Coordinates are distinct only within those bit ranges.
        return ((long) (x & 0x3FFFFF))| ((long) (y & 0xFFFFF) << 22) | ((long) (z & 0x3FFFFF) << 42);
    }

    /**
     * Full opacity with height shading.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        render(poseStack, buffer, light, overlay, 1.0F);
    }

    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, float alpha) {
        renderInternal(poseStack, buffer, light, overlay, alpha, NO_SUN);
    }

    /**
     * Sun angle in degrees: 0 lights along +Z, 90 lights from straight above.
     */
    public void render(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay, int sunAngleDegrees) {
        renderInternal(poseStack, buffer, light, overlay, 1.0F, sunAngleDegrees);
    }

    private void renderInternal(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                                float alpha, int sunAngleDegrees) {
        // Nothing is built or drawn for an empty preview.
        if (blocks.isEmpty()) return;

        BufferCacheKey cacheKey = new BufferCacheKey(light, overlay, sunAngleDegrees);
        // Only the buffer for the latest light, overlay and sun angle combination is kept and
        // reused. Older buffers are closed when a new combination is built.
        VertexBuffer vertexBuffer = cachedBuffers.get(cacheKey);
        if (vertexBuffer == null) {
            cachedBuffers.values().forEach(VertexBuffer::close);
            cachedBuffers.clear();
            vertexBuffer = buildBuffer(light, overlay, sunAngleDegrees);
            cachedBuffers.put(cacheKey, vertexBuffer);
        }

        RenderType renderType = RenderType.m_110466_();

        // The colour is set to (1, 1, 1, alpha) only for this draw and set back to (1, 1, 1, 1)
        // right after it.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
        renderType.m_110185_();

        vertexBuffer.m_85921_();
        // The pose stack's current matrix is passed in so the baked block positions follow the
        // caller's transform.
        vertexBuffer.m_166867_(poseStack.m_85850_().m_85861_(), RenderSystem.m_157192_(), RenderSystem.m_157196_());
        VertexBuffer.m_85931_();

        renderType.m_110188_();

        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69458_(true);
        RenderSystem.m_69461_();
        RenderSystem.m_69453_();
    }

    public void renderBounds(PoseStack poseStack, MultiBufferSource buffer, int color) {
        // color is read as 0xRRGGBB, so 0xFF8000 gives red 1.0, green about 0.502 and blue 0; any
        // alpha bits are ignored and the line alpha is fixed at 1.
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;

        LevelRenderer.m_109621_(
                poseStack,
                buffer.m_6299_(RenderType.m_110504_()),
                bounds.f_82288_, bounds.f_82289_, bounds.f_82290_,
                bounds.f_82291_, bounds.f_82292_, bounds.f_82293_,
                red, green, blue, 1.0F,
                red, green, blue
        );
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /**
     * walkHeight is an absolute y. Each {x, z} pair returned is a column whose block at walkHeight
     * passes the negated m_60795_ test and whose position above is empty or passes m_60795_. The
     * loops use the bounds' maxima as exclusive limits.
     */
    public List<int[]> computeWalkablePositions(int walkHeight) {
        List<int[]> walkable = new ArrayList<>();
        int minX = (int) bounds.f_82288_;
        int maxX = (int) bounds.f_82291_;
        int minZ = (int) bounds.f_82290_;
        int maxZ = (int) bounds.f_82293_;

        for (int x = minX; x < maxX; x++) {
            for (int z = minZ; z < maxZ; z++) {
                RawBlock ground = allBlocks.get(packPosition(x, walkHeight, z));
                RawBlock above = allBlocks.get(packPosition(x, walkHeight + 1, z));

                boolean hasGround = ground != null && !ground.state.m_60795_();
                boolean headClear = above == null || above.state.m_60795_();

                if (hasGround && headClear) {
                    walkable.add(new int[] { x, z });
                }
            }
        }
        return walkable;
    }

    private VertexBuffer buildBuffer(int light, int overlay, int sunAngleDegrees) {
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RenderType renderType = RenderType.m_110466_();
        BufferBuilder builder = new BufferBuilder(renderType.m_110507_());
        // The builder uses the render type's vertex format, so every block, whatever its own
        // layer, lands in this single buffer.
        builder.m_166779_(renderType.m_173186_(), renderType.m_110508_());

        PoseStack stack = new PoseStack();

        double sunDirX = 0, sunDirY = 0, sunDirZ = 0;
        // Sun direction lies in the Y–Z plane: sin gives height and cos gives the +Z part, so 45°
        // gives about (0, 0.707, 0.707).
        boolean useSunShadows = sunAngleDegrees >= 0;
        if (useSunShadows) {
            double sunAngleRad = Math.toRadians(sunAngleDegrees);
            sunDirX = 0;
            sunDirY = Math.sin(sunAngleRad);
            sunDirZ = Math.cos(sunAngleRad);
        }

        for (BlockData block : blocks) {
            long blockKey = packPosition((int) block.x, (int) block.y, (int) block.z);
            int emittedLight = blockLightMap.getOrDefault(blockKey, 0);
            // Combines the caller's light with this block's overhead count and the flood-filled
            // emitted light at its position.
            int perBlockLight = computePerBlockLight(light, block.skyAccess, emittedLight);

            float[] faceShades;
            if (useSunShadows) {
                faceShades = computeFaceShades(block, sunDirX, sunDirY, sunDirZ);
            } else {
                float uniformShade = computeHeightShade(block);
                faceShades = new float[] { uniformShade, uniformShade, uniformShade,
                        uniformShade, uniformShade, uniformShade };
            }

            // Copy that can be captured by the lambda, since faceShades is assigned in two
            // branches and so is not effectively final.
            float[] shades = faceShades;
            // The requested render type is ignored and every type is routed into the same shaded
            // wrapper around builder.
            MultiBufferSource shadedSource = (type) -> new ShadedVertexConsumer(builder, shades);

            // Push and pop around each block so the translation does not add up across blocks.
            stack.m_85836_();
            stack.m_85837_(block.x, block.y, block.z);

            // A block that throws while rendering is skipped and the rest still bake.
            try {
                dispatcher.renderSingleBlock(block.state, stack, shadedSource, perBlockLight,
                        overlay, EmptyModelData.INSTANCE);
            } catch (Exception e) {
                // blocks that fail to render are left out of the preview
            }

            stack.m_85849_();
        }

        builder.m_85721_();

        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.m_85925_(builder);
        return vertexBuffer;
    }

    private float computeHeightShade(BlockData block) {
        // Example: bounds y 0 to 5 give height 5, so a block at y 0 gets 0.5 and one at y 4 gets
        // 0.5 + 0.5 × 4/4 = 1.0. A structure one block tall gets a flat 0.85.
        double structureHeight = bounds.f_82292_ - bounds.f_82289_;
        if (structureHeight <= 1) return 0.85F;
        double normalizedY = (block.y - bounds.f_82289_) / (structureHeight - 1);
        return (float) (SHADOW_SHADE + (1.0F - SHADOW_SHADE) * normalizedY);
    }

    /**
     * Shades are indexed by Direction ordinal, the same index ShadedVertexConsumer reads from the
     * quad's direction. With the sun at 90°, an unshadowed top face gets 1.0 and the side faces
     * get the 0.5 floor.
     */
    private float[] computeFaceShades(BlockData block, double sunDirX, double sunDirY, double sunDirZ) {
        float[] shades = new float[6];
        int bx = (int) block.x;
        int by = (int) block.y;
        int bz = (int) block.z;

        for (Direction dir : Direction.values()) {
            double dotProduct = dir.m_122429_() * sunDirX + dir.m_122430_() * sunDirY + dir.m_122431_() * sunDirZ;

            if (dotProduct <= 0) {
                shades[dir.ordinal()] = SHADOW_SHADE;
            } else {
                boolean shadowed = isFaceShadowed(bx, by, bz, dir, sunDirX, sunDirY, sunDirZ);
                if (shadowed) {
                    shades[dir.ordinal()] = SHADOW_SHADE;
                } else {
                    shades[dir.ordinal()] = SHADOW_SHADE + SUN_CONTRIBUTION * (float) dotProduct;
                }
            }
        }
        return shades;
    }

    // Marches a ray from the face towards the sun and reports whether an occluding block is hit
    private boolean isFaceShadowed(int blockX, int blockY, int blockZ,
                                   Direction face, double sunDirX, double sunDirY, double sunDirZ) {
        // The ray starts just past the face centre (0.51) so the block it comes from does not
        // block it.
        double rayX = blockX + 0.5 + face.m_122429_() * 0.51;
        double rayY = blockY + 0.5 + face.m_122430_() * 0.51;
        double rayZ = blockZ + 0.5 + face.m_122431_() * 0.51;

        double absDirX = Math.abs(sunDirX);
        double absDirY = Math.abs(sunDirY);
        double absDirZ = Math.abs(sunDirZ);
        double maxComponent = Math.max(absDirX, Math.max(absDirY, absDirZ));

        // Guards a near-zero direction, which would give an endless step size.
        if (maxComponent < 0.001) return false;

        // Scales the step so its largest axis moves half a block, which keeps the march from
        // skipping any cell along that axis.
        double stepScale = 0.5 / maxComponent;
        double stepX = sunDirX * stepScale;
        double stepY = sunDirY * stepScale;
        double stepZ = sunDirZ * stepScale;

        double structureDiag = Math.sqrt(
                (bounds.f_82291_ - bounds.f_82288_) * (bounds.f_82291_ - bounds.f_82288_) +
                        (bounds.f_82292_ - bounds.f_82289_) * (bounds.f_82292_ - bounds.f_82289_) +
                        (bounds.f_82293_ - bounds.f_82290_) * (bounds.f_82293_ - bounds.f_82290_));
        // Enough half-block steps to cross the box diagonally; a 4×4×4 box gives a diagonal of
        // about 6.93 and 14 steps.
        int maxSteps = (int) (structureDiag / 0.5) + 1;

        for (int step = 0; step < maxSteps; step++) {
            rayX += stepX;
            rayY += stepY;
            rayZ += stepZ;

            int checkX = (int) Math.floor(rayX);
            int checkY = (int) Math.floor(rayY);
            int checkZ = (int) Math.floor(rayZ);

            if (checkX < bounds.f_82288_ || checkX >= bounds.f_82291_ ||
                    checkY < bounds.f_82289_ || checkY >= bounds.f_82292_ ||
                    checkZ < bounds.f_82290_ || checkZ >= bounds.f_82293_) {
                // Leaving the bounds means nothing in the structure blocks the sun.
                return false;
            }

            RawBlock occluder = allBlocks.get(packPosition(checkX, checkY, checkZ));
            if (occluder != null && occluder.state.m_60815_()) {
                return true;
            }
        }

        return false;
    }

    private static int computePerBlockLight(int baseLight, int skyAccess, int emittedBlockLight) {
        // Sky light is read from bits 20–23 and block light from bits 4–7 of the packed value.
        int baseSkyLight = (baseLight >> 20) & 0xF;
        int baseBlockLight = (baseLight >> 4) & 0xF;

        // Each occluding block overhead takes 3 sky levels, with a floor of 2: sky 15 with two
        // blocks above gives 9, and with five blocks above gives 2.
        int adjustedSkyLight = Math.max(2, baseSkyLight - skyAccess * 3);
        int adjustedBlockLight = Math.max(baseBlockLight, emittedBlockLight);
        return LightTexture.m_109885_(adjustedBlockLight, adjustedSkyLight);
    }

    // Darkens vertex colours according to the shade of the face being emitted
    private static class ShadedVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float[] faceShades;
        /**
         * Starts at 1.0 so colours sent before any quad pass through unchanged.
         */
        private float currentShade;

        ShadedVertexConsumer(VertexConsumer delegate, float[] faceShades) {
            this.delegate = delegate;
            this.faceShades = faceShades;
            this.currentShade = 1.0F;
        }

        @Override
        public void m_85995_(PoseStack.Pose pose, BakedQuad bakedQuad, float[] colorMuls,
                             float red, float green, float blue, int[] combinedLights,
                             int combinedOverlay, boolean mulColor) {
            // The shade is picked from the quad's direction before the default method sends the
            // vertices. Those vertices come back through this wrapper, so m_6122_ applies the
            // shade.
            currentShade = faceShades[bakedQuad.m_111306_().ordinal()];
            VertexConsumer.super.m_85995_(pose, bakedQuad, colorMuls, red, green, blue,
                    combinedLights, combinedOverlay, mulColor);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Example: r = 200 with shade 0.5 becomes 100; the result is capped at 255 and alpha
            // is left as it is.
            delegate.m_6122_(Math.min(255, (int) (r * currentShade)),
                    Math.min(255, (int) (g * currentShade)),
                    Math.min(255, (int) (b * currentShade)), a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_142461_(int r, int g, int b, int a) {
            delegate.m_142461_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Block with integer coordinates as it appears in the template; it is used as the value in the
     * position maps.
     */
    private record RawBlock(BlockState state, int x, int y, int z) {
    }

    /**
     * Block kept for drawing, with the count of occluding blocks above it in its column.
     */
    public record BlockData(BlockState state, double x, double y, double z, int skyAccess) {
    }

    /**
     * Record equality over the three values decides whether the cached buffer can be reused.
     */
    private record BufferCacheKey(int light, int overlay, int sunAngleDegrees) {
    }
}
