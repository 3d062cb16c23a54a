/*
 * Draws a frozen look on a living entity that passes the m_21023_ check for GLACIAL_SHATTER and
 * fails the m_21224_ check. It stacks copies of the default state of Blocks.f_50126_ into a column
 * turned by the entity's f_20883_, then draws a camera-facing textured quad just above the column
 * or the entity, whichever is taller. Each part sits in its own m_85836_/m_85849_ bracket on the
 * shared poseStack, so the caller's pose is unchanged afterwards. The caller supplies the camera
 * orientation that turns the quad toward the viewer.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.model.data.EmptyModelData;

public class GlacialShatterIndicatorRenderer {
   public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, Quaternion cameraOrientation) {
      if (entity instanceof LivingEntity) {
         LivingEntity livingEntity = (LivingEntity)entity;
         if (livingEntity.m_21023_(ModEffects.GLACIAL_SHATTER)) {
            if (livingEntity.m_21224_()) {
               return;
            }

            poseStack.m_85836_();
            poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-livingEntity.f_20883_));
            // The -0.5 offsets on x and z center the unit block on the entity's axis, and the 0.1
            // lifts it slightly off the ground.
            poseStack.m_85837_(-0.5, 0.10000000149011612, -0.5);
            Minecraft.m_91087_()
               .m_91289_()
               .renderSingleBlock(Blocks.f_50126_.m_49966_(), poseStack, bufferSource, 15728880, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
            // Counts the blocks drawn so far; the block drawn above is the first.
            float height = 1.0F;

            // Stack blocks up to the entity's height, capped at a few blocks
            while (height + 0.5F < entity.m_20206_()) {
               poseStack.m_85837_(0.0, 1.0, 0.0);
               Minecraft.m_91087_()
                  .m_91289_()
                  .renderSingleBlock(Blocks.f_50126_.m_49966_(), poseStack, bufferSource, 15728880, OverlayTexture.f_118083_, EmptyModelData.INSTANCE);
               height++;
               // The break fires once height reaches 7, so a tall entity gets at most seven
               // blocks.
               if (height > 6.0F) {
                  break;
               }
            }

            poseStack.m_85849_();
            poseStack.m_85836_();
            // The quad rides 0.5 above the taller of the column and the entity; in the 1.8 example
            // the column height 2 wins, giving 2.5.
            if (height > entity.m_20206_()) {
               poseStack.m_85837_(0.0, height + 0.5, 0.0);
            } else {
               poseStack.m_85837_(0.0, entity.m_20206_() + 0.5, 0.0);
            }

            // Camera-facing indicator quad above the entity
            poseStack.m_85845_(cameraOrientation);
            // The 0.025 scale maps the ±10 vertex coordinates to ±0.25, a half-block square.
            poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
            VertexConsumer buffer = bufferSource.m_6299_(ModRenderTypes.GLACIAL_SHATTER_INDICATOR);
            Matrix4f matrix = poseStack.m_85850_().m_85861_();
            int combinedLight = 15728880;
            float size = 10.0F;
            // Four white, fully opaque corners go in order around the square, each with the
            // matching texture corner from 0 to 1.
            buffer.m_85982_(matrix, -size, -size, 0.01F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(combinedLight).m_5752_();
            buffer.m_85982_(matrix, -size, size, 0.01F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(combinedLight).m_5752_();
            buffer.m_85982_(matrix, size, size, 0.01F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(combinedLight).m_5752_();
            buffer.m_85982_(matrix, size, -size, 0.01F).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(combinedLight).m_5752_();
            poseStack.m_85849_();
         }
      }
   }
}
