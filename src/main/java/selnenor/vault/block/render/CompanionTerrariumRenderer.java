package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionTerrariumTileEntity;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.render.SchematicStructurePreview;
import selnenor.vault.config.CompanionTerrariumConfig;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.CompanionItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Renderer for the Companion Terrarium block.
 * Renders the interior and the pets walking on its floor.
 * If a schematic template is assigned, uses the actual structure preview.
 * If no template, uses a 5x5 grass block floor as the interior base.
 */
public class CompanionTerrariumRenderer implements BlockEntityRenderer<CompanionTerrariumTileEntity> {

    // Base pet scale (0.2x original size)
    private static final float PET_SCALE = 0.2f;

    // Floor level in block coordinates (pets walk here)
    // Block edge at y=0.0625 (1/16)
    private static final float FLOOR_Y = 0.0625f;

    // Interior size constant
    private static final int FALLBACK_FLOOR_SIZE = 5;
    /**
     * 5 blocks × 0.175 = 0.875, the same 14/16 interior width the structure path scales to, so
     * both floors fill the glass equally.
     */
    private static final float FALLBACK_SCALE = 0.175f;

    // Packed light for interior rendering - use high fixed light so grass looks bright
    // Block light 2, sky light 15
    private static final int INTERIOR_LIGHT = LightTexture.m_109885_(2, 15);

    /**
     * Font is looked up once when the renderer is built and reused for every name tag.
     */
    private final Font font;

    public CompanionTerrariumRenderer(BlockEntityRendererProvider.Context context) {
        this.font = Minecraft.m_91087_().f_91062_;
    }

    @Override
    public void m_6922_(CompanionTerrariumTileEntity tile, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Get theme config
        var themeEntry = Optional.ofNullable(ModConfigs.COMPANION_TERRARIUM)
                .flatMap(cfg -> cfg.getTheme(tile.getThemeId()));
        ResourceLocation templateId = themeEntry.map(CompanionTerrariumConfig.ThemeEntry::getTemplate).orElse(null);
        int walkHeight = themeEntry.map(CompanionTerrariumConfig.ThemeEntry::getWalkHeight).orElse(0);
        // With no theme found, the defaults are no template (grass fallback), walk height 0 and a
        // 45 degree sun angle.
        int sunAngleDegrees = themeEntry.map(e -> (int) e.getSunAngle()).orElse(45);

        // Get the structure preview if template is assigned
        Optional<SchematicStructurePreview> preview = templateId != null
                ? SchematicStructurePreview.get(templateId)
                : Optional.empty();

        // Get facing direction from block state
        Direction facing = (Direction) tile.m_58900_().m_61143_((Property) FacedBlock.FACING);

        // Opens the facing-rotated pose; the pop after the pets closes it, so name tags are drawn
        // in the unrotated pose.
        poseStack.m_85836_();

        // Apply rotation based on facing direction
        applyFacingRotation(poseStack, facing);

        // Render the interior structure or fallback floor, and get the floor Y (top surface where pets walk)
        float floorTopY;
        // An absent or empty preview both fall back to the grass floor.
        if (preview.isPresent() && !preview.get().isEmpty()) {
            renderStructureInterior(preview.get(), poseStack, buffer, packedOverlay, sunAngleDegrees);
            // Pets walk on top of the walk height layer
            float scale = (float) (0.875 / preview.get().getLargestDimension());
            // Must use the same scale as renderStructureInterior or pets float or sink. The
            // structure is shifted down by its bottom Y, so that is subtracted here. Example:
            // largest dimension 7 gives scale 0.125; walk height 2 with bottom 0 gives 0.0625 + 3
            // × 0.125 = 0.4375.
            floorTopY = FLOOR_Y + (float) ((walkHeight + 1 - preview.get().getBounds().f_82289_) * scale);

            // Initialize pet movements with walkable data if needed
            initializePetMovements(tile, preview.get(), walkHeight);
        } else {
            // Fallback to grass block floor, pets walk on top of it
            renderFallbackFloor(poseStack, buffer, packedOverlay);
            floorTopY = FLOOR_Y + FALLBACK_SCALE; // one scaled grass block above the floor offset
        }

        // Renders the pet entities
        this.renderCompanions(tile, partialTicks, poseStack, buffer, floorTopY);

        poseStack.m_85849_(); // Pop for facing rotation

        // Render name tags when holding Shift while looking at the block
        renderNameTags(tile, poseStack, buffer, packedLight, floorTopY, facing);
    }

    // Applies rotation to make terrarium face the correct direction
    private void applyFacingRotation(PoseStack poseStack, Direction facing) {
        // Rotate around the vertical axis through the block center
        poseStack.m_85837_(0.5, 0, 0.5);

        // Any facing not listed below renders unrotated, the same as NORTH.
        float rotationY = getFacingRotationDegrees(facing);

        // Turning after moving to the block center and moving back afterwards makes the turn pivot
        // on the center, not on a corner.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(rotationY));
        poseStack.m_85837_(-0.5, 0, -0.5);
    }

    // Returns Y rotation degrees for the given facing direction
    private float getFacingRotationDegrees(Direction facing) {
        return switch (facing) {
            case NORTH-> 0;
            case SOUTH-> 180;
            case EAST-> 270;
            case WEST-> 90;
            default-> 0;
        };
    }

    // Renders the actual structure from the loaded schematic preview
    // Scaled to fill the terrarium interior and positioned so lowest block starts right above floor
    private void renderStructureInterior(SchematicStructurePreview preview, PoseStack poseStack,
            MultiBufferSource buffer, int packedOverlay, int sunAngleDegrees) {
        poseStack.m_85836_();

        // Scale the structure to fit the terrarium interior
        // Use largest dimension to prevent clipping through glass
        double largestDimension = preview.getLargestDimension();
        // One uniform scale from the largest axis keeps the structure's proportions while its
        // widest side fits.
        float scale = (float) (0.875 / largestDimension); // 0.875 = 14/16 (terrarium interior width)

        // Position so lowest block starts right above floor
        float floorY = 0.0625f; // Floor is 1/16 from bottom

        // This offset is applied before scaling, so it is in block units; the offset below is in
        // structure units.
        poseStack.m_85837_(0.5, floorY, 0.5);

        // Scale
        poseStack.m_85841_(scale, scale, scale);

        // Center the structure horizontally, but keep it sitting on the floor
        AABB bounds = preview.getBounds();
        double centerX = (bounds.f_82288_ + bounds.f_82291_) / 2;
        double centerZ = (bounds.f_82290_ + bounds.f_82293_) / 2;
        double bottomY = bounds.f_82289_;
        // X and Z are centered on the origin, but Y is shifted by the bottom only, so the lowest
        // block rests on the floor instead of being centered vertically.
        poseStack.m_85837_(-centerX, -bottomY, -centerZ);

        // Render the structure
        preview.render(poseStack, buffer, INTERIOR_LIGHT, packedOverlay, sunAngleDegrees);

        poseStack.m_85849_();
    }

    // Initializes pet movements with walkable position data if any need initialization
    private void initializePetMovements(CompanionTerrariumTileEntity tile, SchematicStructurePreview preview,
            int walkHeight) {
        // Check if any movement needs initialization (quick exit to avoid expensive recomputation)
        boolean anyNeedsInit = false;
        // Four pet slots are assumed here and in every other loop of this class; all must change
        // together.
        for (int i = 0; i < 4; i++) {
            if (tile.getPetMovement(i).needsInitialization(tile.getThemeId())) {
                anyNeedsInit = true;
                break;
            }
        }
        if (!anyNeedsInit) {
            return;
        }

        // Compute walkable positions once and share with all pets
        List<int[]> walkablePositions = preview.computeWalkablePositions(walkHeight);
        AABB bounds = preview.getBounds();

        for (int i = 0; i < 4; i++) {
            CompanionTerrariumTileEntity.TerrariumPetMovement movement = tile.getPetMovement(i);
            // Re-checked per pet so pets that are already set up keep their existing data.
            if (movement.needsInitialization(tile.getThemeId())) {
                movement.initializeWalkableData(walkablePositions,
                        bounds.f_82288_, bounds.f_82291_,
                        bounds.f_82290_, bounds.f_82293_,
                        preview.getLargestDimension(),
                        tile.getThemeId());
            }
        }
    }

    // Renders a 5x5 grass block floor using game's block model for correct lighting
    private void renderFallbackFloor(PoseStack poseStack, MultiBufferSource buffer, int packedOverlay) {
        BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();

        poseStack.m_85836_();

        // Match structure rendering: start at floor level, scale to fit terrarium
        poseStack.m_85837_(0.5, FLOOR_Y, 0.5);
        poseStack.m_85841_(FALLBACK_SCALE, FALLBACK_SCALE, FALLBACK_SCALE);
        // Shifts by 2.5 scaled blocks to center the 5-wide grid on the block center; 2.0 keeps the
        // division in floating point, since 5 / 2 would give 2 and leave the grid half a block
        // off.
        poseStack.m_85837_(-FALLBACK_FLOOR_SIZE / 2.0, 0, -FALLBACK_FLOOR_SIZE / 2.0);

        // Use fixed light instead of world light so grass looks bright
        int light = INTERIOR_LIGHT;

        for (int x = 0; x < FALLBACK_FLOOR_SIZE; x++) {
            for (int z = 0; z < FALLBACK_FLOOR_SIZE; z++) {
                // Each cell gets its own push and pop so the x and z offsets don't pile up across
                // the loop.
                poseStack.m_85836_();
                poseStack.m_85837_(x, 0, z);
                blockRenderer.renderSingleBlock(Blocks.f_50440_.m_49966_(), poseStack, buffer, light, packedOverlay,
                        EmptyModelData.INSTANCE);
                poseStack.m_85849_();
            }
        }

        poseStack.m_85849_();
    }

    // Renders all the companion pets
    private void renderCompanions(CompanionTerrariumTileEntity tile, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, float floorTopY) {
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();

        // Turned off only for the pet loop and turned back on right after it.
        dispatcher.m_114468_(false);

        for (int i = 0; i < 4; i++) {
            PetEntity pet = tile.getRenderPet(i);
            // Empty slots have no render pet and are skipped.
            if (pet == null) continue;

            CompanionTerrariumTileEntity.TerrariumPetMovement movement = tile.getPetMovement(i);
            renderSinglePet(pet, tile.getCompanion(i), movement, partialTicks, poseStack, buffer, dispatcher, floorTopY);
        }

        // Restore settings
        dispatcher.m_114468_(true);
    }

    // Renders a single pet entity through the entity render dispatcher
    private void renderSinglePet(PetEntity pet, ItemStack companionStack,
            CompanionTerrariumTileEntity.TerrariumPetMovement movement, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffer, EntityRenderDispatcher dispatcher, float floorTopY) {
        // Positions are in the terrarium's local block space, so the facing rotation already
        // applied moves them along with the interior.
        float posX = movement.getInterpolatedX(partialTicks);
        float posZ = movement.getInterpolatedZ(partialTicks);

        poseStack.m_85836_();

        // Move to pet position with floor at the right Y
        poseStack.m_85837_(posX, floorTopY, posZ);

        // Giant and eternal pets are drawn smaller
        float scale = PET_SCALE;
        // The pet type may be null; the comparison ignores case. Giant or eternal pets end up at
        // 0.2 × 0.6 = 0.12.
        String petType = CompanionItem.getPetType(companionStack);
        if (petType != null && (petType.equalsIgnoreCase("giant")
                || petType.equalsIgnoreCase("eternal"))) {
            scale *= 0.60f; // 60% of normal size
        }
        poseStack.m_85841_(scale, scale, scale);

        // Save pet's original rotation and animation state
        float origYBodyRot = pet.f_20883_;
        float origYBodyRotO = pet.f_20884_;
        float origYRot = pet.m_146908_();
        float origXRot = pet.m_146909_();
        float origXRotO = pet.f_19860_;
        float origYHeadRotO = pet.f_20886_;
        float origYHeadRot = pet.f_20885_;
        // Limb swing: f_20924_ is speed, f_20923_ is previous speed, f_20925_ is position
        float origLimbSwingAmount = pet.f_20924_;
        float origLimbSwingAmountO = pet.f_20923_;
        float origLimbSwingRot = pet.f_20925_;

        // Set pet rotation
        float bodyRot = movement.getBodyRotation();
        pet.f_20883_ = bodyRot;
        // The current and previous values are set to the same angle so interpolation with
        // partialTicks has nothing to blend between.
        pet.f_20884_ = bodyRot;
        pet.m_146922_(bodyRot);
        pet.m_146926_(0);
        pet.f_19860_ = 0;
        pet.f_20885_ = bodyRot;
        pet.f_20886_ = bodyRot;

        // Sleep, walk, or idle
        if (movement.isSleeping()) {
            pet.setSleeping(true);
            pet.f_20924_ = 0;
            pet.f_20923_ = 0;
        } else if (movement.isWalking()) {
            pet.setSleeping(false);
            // Current and previous swing speed are equal, so the leg swing stays at a steady pace
            // while walking.
            pet.f_20924_ = 0.6f;
            pet.f_20923_ = 0.6f;
        } else {
            pet.setSleeping(false);
            pet.f_20924_ = 0;
            pet.f_20923_ = 0;
        }
        pet.f_20925_ = movement.getAnimationPosition();
        pet.f_19794_ = true;

        // Render at origin (transform already applied via poseStack)
        // with the fixed interior light
        dispatcher.m_114384_(pet, 0, 0, 0, 0, partialTicks, poseStack, buffer, INTERIOR_LIGHT);

        // Restore pet rotation state
        pet.f_20883_ = origYBodyRot;
        pet.f_20884_ = origYBodyRotO;
        pet.m_146922_(origYRot);
        pet.m_146926_(origXRot);
        pet.f_19860_ = origXRotO;
        pet.f_20886_ = origYHeadRotO;
        pet.f_20885_ = origYHeadRot;
        pet.f_20924_ = origLimbSwingAmount;
        pet.f_20923_ = origLimbSwingAmountO;
        pet.f_20925_ = origLimbSwingRot;

        poseStack.m_85849_();
    }

    // Renders floating name tags above each pet when holding Shift
    private void renderNameTags(CompanionTerrariumTileEntity tile, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight, float floorTopY, Direction facing) {
        Minecraft mc = Minecraft.m_91087_();

        // The cheapest check runs first, so most frames leave before any hit test.
        if (!Screen.m_96638_()) {
            return; // Exit if shift isn't being held
        }

        // The pattern match also rejects a null hit result.
        if (!(mc.f_91077_ instanceof BlockHitResult blockHit)) {
            return; // Exit if the player is not looking at a block
        }

        if (!blockHit.m_82425_().equals(tile.m_58899_())) {
            return; // Exit if the player is not looking at this tile entity
        }

        for (int i = 0; i < 4; i++) {
            ItemStack companion = tile.getCompanion(i);
            if (companion.m_41619_() || !(companion.m_41720_() instanceof CompanionItem)) {
                continue;
            }

            String petName = CompanionItem.getPetName(companion);
            if (petName == null || petName.isEmpty()) {
                continue;
            }

            int level = CompanionItem.getCompanionLevel(companion);
            int cooldown = CompanionItem.getCurrentCooldown(companion);
            // Zero or fewer hearts means retired, and that overrides any cooldown display.
            boolean isRetired = CompanionItem.getCompanionHearts(companion) <= 0;

            String playerText;
            int playerTextColor;

            if (isRetired) {
                playerText = "Retired";
                playerTextColor = 0xFFAA0000;
            } else {
                if (cooldown <= 0) {
                    playerText = "Ready";
                    playerTextColor = 0xFF55AA55;
                } else {
                    // The cooldown times 20 gives ticks, e.g. 90 gives 1800; the long literal
                    // keeps the multiplication in long.
                    long tick = cooldown * 20L;
                    playerText = UIHelper.formatTimeString(tick);
                    playerTextColor = 0xFFAA5500;
                }
            }

            MutableComponent nameTag = new TextComponent(level + " ")
                    .m_130948_(Style.f_131099_.m_178520_(0xAAAAAA))
                    .m_7220_(new TextComponent(petName + " ")
                            .m_130948_(Style.f_131099_.m_178520_(0xFFFFFF)))
                    .m_7220_(new TextComponent(playerText)
                            .m_130948_(Style.f_131099_.m_178520_(playerTextColor)));

            CompanionTerrariumTileEntity.TerrariumPetMovement movement = tile.getPetMovement(i);
            // The client's partial tick is used because none is passed into this method.
            float posX = movement.getInterpolatedX(mc.m_91296_());
            float posZ = movement.getInterpolatedZ(mc.m_91296_());

            // The pose here is unrotated, so positions are turned by hand; rotatePosition must
            // stay in step with getFacingRotationDegrees.
            float[] rotatedPos = rotatePosition(posX, posZ, facing);

            poseStack.m_85836_();
            // Tags sit at a fixed height above the floor surface whatever the pet's size.
            poseStack.m_85837_(rotatedPos[0], floorTopY + 0.12f + 0.05f, rotatedPos[1]);
            poseStack.m_85845_(mc.m_91290_().m_114470_());
            poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180f)); // Flip the rotation
            // The small scale turns font pixels into a fraction of a block.
            poseStack.m_85841_(0.005f, 0.005f, 0.005f);

            // A negative half width centers the text on the pet.
            float textWidth = font.m_92852_(nameTag);
            font.m_92841_(nameTag, -textWidth / 2f, 0f, 0xFFFFFF, false,
                    poseStack.m_85850_().m_85861_(), buffer, false, 0x40000000, packedLight);

            poseStack.m_85849_();
        }
    }

    // Rotates pet position to match terrarium rotation
    private float[] rotatePosition(float x, float z, Direction facing) {
        // Translate to center, rotate, then translate back
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float dx = x - centerX;
        float dz = z - centerZ;

        // SOUTH mirrors both offsets about the center; EAST and WEST swap the axes with opposite
        // signs. NORTH and any other facing pass through unchanged.
        return switch (facing) {
            case SOUTH -> new float[] { centerX - dx, centerZ - dz };
            case EAST -> new float[] { centerX - dz, centerZ + dx };
            case WEST -> new float[] { centerX + dz, centerZ - dx };
            default -> new float[] { x, z };
        };
    }
}
