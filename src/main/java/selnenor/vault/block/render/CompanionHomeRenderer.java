/*
 * Draws a companion's pet standing in its home block, scaled by companion level and turned to the
 * block's facing, plus a floating name tag and modifier badge while the player's hit result is on
 * that block. The tile supplies both the companion stack and the pet entity, and nothing is drawn
 * when either is missing. The pet's rotation fields are zeroed for the draw and put back
 * afterward, so the entity keeps its own state between frames. A separate routine labels the
 * companion Retired, Ready or Resting from its hearts and cooldown.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.base.FacedBlock;
import selnenor.vault.block.entity.CompanionHomeTileEntity;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.core.vault.modifier.VaultModifierStack;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.overlay.ModifiersRenderer;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.util.Alignment;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class CompanionHomeRenderer implements BlockEntityRenderer<CompanionHomeTileEntity> {

    private final EntityRenderDispatcher dispatcher;
    private final Font font;

    public CompanionHomeRenderer(BlockEntityRendererProvider.Context context) {
        this.dispatcher = Minecraft.m_91087_().m_91290_();
        this.font = Minecraft.m_91087_().f_91062_;
    }

    @Override
    public void m_6922_(CompanionHomeTileEntity tile, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ItemStack companion = tile.getCompanion();

        if (companion.m_41619_())
            return;

        PetEntity pet = tile.getRenderPet();

        // A non-empty stack with no pet from the tile still draws nothing.
        if (pet != null) {
            this.renderPet(pet, tile, partialTicks, poseStack, buffer, packedLight);
            this.renderNameTag(pet, tile, poseStack, buffer, packedLight);
        }
    }

    private void renderPet(PetEntity pet, CompanionHomeTileEntity tile, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        pet.f_19794_ = true;

        poseStack.m_85836_();

        poseStack.m_85837_(0.5, 0.4, 0.5); // Put position at the center of the block, and elevate it by 0.4

        Direction facing = tile.m_58900_().m_61143_(FacedBlock.FACING);

        // NORTH maps to 0, SOUTH to 180, EAST to 270 and WEST to 90; vertical facings fall back to
        // 0.
        float rotation = switch (facing) {
            case NORTH -> 0F;
            case SOUTH -> 180F;
            case EAST -> 270F;
            case WEST -> 90F;
            default -> 0F;
        };

        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(rotation));

        // Current and previous values are saved and zeroed together, so the pose is fixed to the
        // block's frame whatever the pet was doing.
        float yBodyRot = pet.f_20883_;
        float yBodyRotO = pet.f_20884_;
        float yRot = pet.m_146908_();
        float yRotO = pet.f_19859_;
        float xRot = pet.m_146909_();
        float xRotO = pet.f_19860_;
        float yHeadRotO = pet.f_20886_;
        float yHeadRot = pet.f_20885_;

        // Reset rotation while rendering
        pet.f_20883_ = 0F;
        pet.f_20884_ = 0F;
        pet.m_146922_(0F);
        pet.f_19859_ = 0F;
        pet.m_146926_(0F);
        pet.f_19860_ = 0F;
        pet.f_20885_ = 0F;
        pet.f_20886_ = 0F;

        int level = CompanionItem.getCompanionLevel(tile.getCompanion());
        String type = CompanionItem.getPetType(tile.getCompanion());
        // Size grows 5% per level above 1: level 1 stays at 1.0 and level 5 draws at 1.2. A null
        // type, or giant or eternal matched case-insensitively, keeps normal size.
        if (type != null && !type.equalsIgnoreCase("giant") && !type.equalsIgnoreCase("eternal")) {
            float levelScale = 1f + (level - 1) * 0.05f;
            poseStack.m_85841_(levelScale, levelScale, levelScale);
        }

        // Drawn at the pose origin with zero yaw and partial tick, so placement and facing come
        // only from the pose set up above.
        this.dispatcher.m_114384_(pet, 0D, 0D, 0D, 0F, 0F, poseStack, buffer, packedLight);

        // Every saved value is restored before the pose is popped, so drawing leaves the entity
        // unchanged.
        pet.f_20883_ = yBodyRot;
        pet.f_20884_ = yBodyRotO;
        pet.m_146922_(yRot);
        pet.f_19859_ = yRotO;
        pet.m_146926_(xRot);
        pet.f_19860_ = xRotO;
        pet.f_20886_ = yHeadRotO;
        pet.f_20885_ = yHeadRot;

        poseStack.m_85849_();
    }

    private void renderCooldownDisplay(ItemStack companion, CompanionHomeTileEntity tile, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!(companion.m_41720_() instanceof CompanionItem))
            return;

        int currentCooldown = CompanionItem.getCurrentCooldown(companion);

        List<Component> text;

        // No hearts wins over cooldown and shows Retired; otherwise a cooldown of zero or less
        // shows Ready!, and anything else shows Resting above a time built from the cooldown times
        // 20, so 30 becomes 600.
        if (CompanionItem.getCompanionHearts(companion) <= 0) {
            text = List.of(new TextComponent("Retired").m_130940_(ChatFormatting.WHITE));
        } else if (currentCooldown <= 0) {
            text = List.of(new TextComponent("Ready!").m_130940_(ChatFormatting.GREEN));
        } else {
            text = List.of(
                    new TextComponent("Resting").m_130940_(ChatFormatting.WHITE),
                    new TextComponent(UIHelper.formatTimeString(currentCooldown * 20L)).m_130940_(ChatFormatting.WHITE)
            );
        }

        Direction facing = tile.m_58900_().m_61143_(FacedBlock.FACING);

        poseStack.m_85836_();

        poseStack.m_85837_(0.5, 0.36, 0.5); // Put position at near the bottom of the block, and center it

        float rotation = switch (facing) {
            case NORTH -> 0F;
            case SOUTH -> 180F;
            case EAST -> 270F;
            case WEST -> 90F;
            default -> 0F;
        };

        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(rotation));
        // After the turn, 0.51 forward puts the text just past the block face; the negative Y
        // scale keeps text upright and 0.01 shrinks font pixels.
        poseStack.m_85837_(0, -0.05, 0.51); // Move to the front of the block
        poseStack.m_85841_(0.01f, -0.01f, 0.01f);

        // Each line is centered inside the widest one: for widths 60 and 40 the block starts at
        // -30 and the shorter line shifts by 10. Lines stack by the font's line height.
        float maxWidth = text.stream().mapToInt(font::m_92852_).max().orElse(0);

        float offset = -maxWidth / 2f;

        for (int i = 0; i < text.size(); i++) {
            Component line = text.get(i);
            float lineOffset = (maxWidth - font.m_92852_(line)) / 2f;
            font.m_92763_(poseStack, line, offset + lineOffset, i * font.f_92710_, 0xFF3E3E3E);
        }

        poseStack.m_85849_();
    }

    private void renderNameTag(PetEntity pet, CompanionHomeTileEntity tile, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Returns when the pet's m_8077_ check fails; the tag also requires the client's hit
        // result to be a block hit at this tile's position.
        if (!pet.m_8077_()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        if (!(mc.f_91077_ instanceof BlockHitResult result))
            return;

        if (!result.m_82425_().equals(tile.m_58899_()))
            return;

        poseStack.m_85836_();

        poseStack.m_85837_(0.5, 0.6 + pet.m_20206_(), 0.5); // 0.6 above the pet's height
        // Turns the pose to the camera's orientation so the tag faces the viewer from any angle.
        poseStack.m_85845_(mc.m_91290_().m_114470_());
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(180.0F)); // Invert rotation after we rotated the matrix to camera view

        poseStack.m_85841_(0.01f, 0.01f, 0.01f); // Scale down

        Component displayName = pet.m_5446_();

        // Starting at minus half the width centers the name over the pet.
        float width = font.m_92852_(displayName);

        font.m_92841_(
                displayName,
                -(width / 2F),
                0,
                0xFFFFFF,
                false,
                poseStack.m_85850_().m_85861_(),
                buffer,
                /*see through blocks? */false,
                0,
                packedLight
        );

        // The companion's temporal modifier id is looked up in the registry; an id with no entry
        // yields an empty Optional and no badge.
        Optional<VaultModifierStack> inhibitedModifier = CompanionItem.getTemporalModifier(tile.getCompanion())
                .map(VaultModifierRegistry::getOpt)
                .map(modifier -> modifier.map(VaultModifierStack::of).orElse(null));

        inhibitedModifier.ifPresent(stack -> {
                    RenderSystem.m_69482_();
                    poseStack.m_85836_();
                    Minecraft.m_91087_();
                    poseStack.m_85837_((double) (width / 2F) - 8.0D, 0.0D, 0.0D);
                    poseStack.m_85849_();
                    poseStack.m_85836_();
                    // The badge is drawn in the same scaled, camera-facing frame as the name, at a
                    // fixed offset of -49, -20.
                    poseStack.m_85837_(-49, -20, 0f);
                    ModifiersRenderer.renderVaultModifiersWithDepth(List.of(stack), poseStack, 1f, Alignment.createDefault());
                    poseStack.m_85849_();
                }
        );


        // Pops the pose pushed for the tag, undoing the camera turn and the scale.
        poseStack.m_85849_();
    }
}
