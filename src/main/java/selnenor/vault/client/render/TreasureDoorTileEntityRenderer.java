/*
 * Draws the name of a treasure door's type as flat text on the door. The render method checks in
 * order that this is the upper half, that the client option allows it, that the player is within
 * seven blocks and that a ray from the player reaches the door. It then turns the pose to the
 * door's facing, places and scales the text, and draws it centred at full brightness. Helpers do
 * the ray test, the facing rotation and the respelling of two names.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;

import selnenor.vault.block.TreasureDoorBlock;
import selnenor.vault.block.entity.TreasureDoorTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModOptions;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TreasureDoorTileEntityRenderer implements BlockEntityRenderer<TreasureDoorTileEntity> {
    private final Font fontRenderer;
    /**
     * Each font unit becomes 0.0125 of a block, so a name 40 units wide spans half a block.
     */
    private static final float TEXT_SCALE = 0.0125f;
    /**
     * Distance the text is pushed along the door's local z axis after the facing rotation.
     */
    private static final float Z_OFFSET = 0.22f;
    /**
     * Opaque light grey, since Color.getRGB packs an alpha of 255 into the top byte.
     */
    private static final int TEXT_COLOR = new Color(230, 230, 230).getRGB();
    /**
     * Seven blocks, squared to 49 so the check needs no square root. A player 8 blocks away gives
     * 64 and is skipped.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = 7 * 7; // Compared against squared distance

    public TreasureDoorTileEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.fontRenderer = context.m_173586_();
    }

    @Override
    public void m_6922_(TreasureDoorTileEntity doorEntity, float partialTick, PoseStack matrixStack,
                        MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Only the upper half draws, so a two-block door shows one label. Nothing is drawn while
        // the boolean property f_52727_ is set.
        if (doorEntity.m_58900_().m_61143_(TreasureDoorBlock.f_52730_) != DoubleBlockHalf.UPPER ||
                doorEntity.m_58900_().m_61143_(TreasureDoorBlock.f_52727_)) return;

        Minecraft minecraft = Minecraft.m_91087_();

        // Without a loaded level or a local player there is nothing to measure distance or line of
        // sight against.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        if (!ModOptions.SHOW_TREASURE_DOOR_NAMES.getValue()) {
            return;
        }

        Player player = minecraft.f_91074_;
        BlockPos blockPos = doorEntity.m_58899_();
        Vec3 playerPos = player.m_20299_(partialTick);
        Vec3 blockCenter = Vec3.m_82512_(blockPos);

        double distanceSq = playerPos.m_82557_(blockCenter);
        if (distanceSq > MAX_RENDER_DISTANCE_SQ) {
            return;
        }

        if (!hasLineOfSight(minecraft, playerPos, blockCenter)) {
            return;
        }

        matrixStack.m_85836_();
        applyFacingRotation(matrixStack, doorEntity.m_58900_().m_61143_(TreasureDoorBlock.f_52726_));
        // In the rotated frame, 0.5 centres the text across the door, 0.76 raises it within the
        // upper block and Z_OFFSET moves it along local z.
        matrixStack.m_85837_(0.5, 0.76, Z_OFFSET);
        matrixStack.m_85841_(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE); // Negative Y for right-side up

        String doorType = doorEntity.m_58900_().m_61143_(TreasureDoorBlock.TYPE).toString();
        doorType = formatDoorTypeName(doorType);

        FormattedCharSequence formattedText = FormattedCharSequence.m_13714_(doorType, net.minecraft.network.chat.Style.f_131099_);
        // Drawing at x = -textWidth / 2 centres the string on the translated point, e.g. a width
        // of 40 starts it at -20.
        float textWidth = fontRenderer.m_92724_(formattedText);

        // A fixed packed light is used instead of packedLight, so the label looks equally bright
        // in dark and lit places.
        int brightness = 0xF000F0;

        Matrix4f matrix4f = matrixStack.m_85850_().m_85861_();
        fontRenderer.m_92733_(formattedText,
                -textWidth / 2f,
                0.0f,
                TEXT_COLOR,
                false,
                matrix4f,
                buffer,
                true,
                0,
                brightness);

        matrixStack.m_85849_();
    }

    /**
     * Casts a collider-only ray that ignores fluids, from the player position to the door. The
     * door counts as visible if the ray hits nothing or its first hit is the door's own block.
     * Returns false when no level is loaded or when the target block is not a treasure door.
     */
    private boolean hasLineOfSight(Minecraft minecraft, Vec3 playerPos, Vec3 targetPos) {
        if (minecraft.f_91073_ == null) return false;

        // The target block must be a treasure door
        if (!minecraft.f_91073_.m_8055_(new BlockPos(targetPos)).m_60713_(ModBlocks.TREASURE_DOOR)) {
            return false;
        }

        // Get the door's facing direction
        Direction doorFacing = minecraft.f_91073_.m_8055_(new BlockPos(targetPos))
                .m_61143_(TreasureDoorBlock.f_52726_);

        // Offset the target position slightly opposite to the door's facing
        Vec3 adjustedTarget = offsetPositionByDirection(targetPos, doorFacing.m_122424_(), 0.1);

        // The ray's end point is moved 0.1 against the door's facing. The hit test below still
        // compares against the unshifted block position.
        ClipContext clipContext = new ClipContext(
                playerPos,
                adjustedTarget,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.f_91074_
        );

        BlockHitResult result = minecraft.f_91073_.m_45547_(clipContext);

        // A hit on any other block, such as a wall in between, counts as blocked.
        return result.m_6662_() == HitResult.Type.MISS ||
                result.m_82425_().equals(new BlockPos(targetPos));
    }

    /**
     * Moves pos by offset times each axis of the direction's unit step. For example, EAST with 0.1
     * adds 0.1 to x only.
     */
    private Vec3 offsetPositionByDirection(Vec3 pos, Direction direction, double offset) {
        return pos.m_82520_(
                direction.m_122429_() * offset,
                direction.m_122430_() * offset,
                direction.m_122431_() * offset
        );
    }

    /**
     * Respells two type names for display. Every other name is returned unchanged.
     */
    private String formatDoorTypeName(String doorType) {
        if ("PETZANITE".equals(doorType)) return "PETEZANITE";
        if ("XENIUM".equals(doorType)) return "XEENIUM";
        return doorType;
    }

    /**
     * Turns the pose about y by the facing angle in degrees, then shifts it by a block in the
     * turned frame so the 0..1 block area lands back in place. For NORTH, the 180° turn maps the
     * cube to -1..0, and the (-1, 0, -1) shift in the turned frame moves it by +1 in world x and
     * z. SOUTH and any other value keep the pose unchanged.
     */
    private void applyFacingRotation(PoseStack matrixStack, Direction facing) {
        switch(facing) {
            case NORTH:
                matrixStack.m_85845_(new Quaternion(0, 180, 0, true));
                matrixStack.m_85837_(-1, 0, -1);
                break;
            case EAST:
                matrixStack.m_85845_(new Quaternion(0, 90, 0, true));
                matrixStack.m_85837_(-1, 0, 0);
                break;
            case WEST:
                matrixStack.m_85845_(new Quaternion(0, -90, 0, true));
                matrixStack.m_85837_(0, 0, -1);
                break;
            case SOUTH:
            default:
                // No rotation needed
                break;
        }
    }

    // Never render off screen
    @Override
    public boolean m_5932_(TreasureDoorTileEntity doorEntity) {
        return false;
    }
}
