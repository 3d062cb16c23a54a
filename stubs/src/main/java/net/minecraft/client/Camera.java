// Stand-in for Minecraft 1.18.2: net.minecraft.client.Camera (only what the mod uses).
package net.minecraft.client;

import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float f_90557_;
    private float f_90558_;
    private final Quaternion rotation = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
    private boolean detached;

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.m_90572_(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        // Eye height is read directly, not blended between ticks as Minecraft does.
        this.m_90584_(net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) + entity.m_20192_(),
                net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()));
        // Minecraft also repositions the camera for sleeping entities; this stub does not.
        if (detached) {
            if (thirdPersonReverse) {
                this.m_90572_(this.f_90558_ + 180.0F, -this.f_90557_);
            }
            this.m_90568_(-this.m_90566_(4.0D), 0.0D, 0.0D);
        }
    }

    protected void m_90568_(double distanceOffset, double verticalOffset, double horizontalOffset) {
        Vector3f forward = this.m_90596_();
        this.m_90584_(this.position.f_82479_ + forward.m_122239_() * -distanceOffset,
                this.position.f_82480_ + verticalOffset,
                this.position.f_82481_ + forward.m_122269_() * -distanceOffset);
    }

    /**
     * Minecraft pulls this distance in when blocks obstruct the view; here it comes back
     * unchanged.
     */
    protected double m_90566_(double startingDistance) {
        return startingDistance;
    }

    protected void m_90572_(float yRot, float xRot) {
        this.f_90557_ = xRot;
        this.f_90558_ = yRot;
        Quaternion q = Vector3f.f_122225_.m_122240_(-yRot);
        q.m_80148_(Vector3f.f_122223_.m_122240_(xRot));
        this.rotation.m_80143_(q.m_80140_(), q.m_80150_(), q.m_80153_(), q.m_80156_());
    }

    protected void m_90584_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /**
     * Never gives POWDER_SNOW; Minecraft also checks powder snow and tests lava at the near-plane
     * corners.
     */
    public FogType m_167685_() {
        if (!this.initialized || this.level == null) {
            return FogType.NONE;
        }
        BlockPos pos = new BlockPos(this.position);
        FluidState fluid = this.level.m_6425_(pos);
        if (fluid.m_205070_(FluidTags.f_13131_) && this.position.f_82480_ < pos.m_123342_() + fluid.m_76155_(this.level, pos)) {
            return FogType.WATER;
        }
        if (fluid.m_205070_(FluidTags.f_13132_) && this.position.f_82480_ < pos.m_123342_() + fluid.m_76155_(this.level, pos)) {
            return FogType.LAVA;
        }
        return FogType.NONE;
    }

    public Vec3 m_90583_() {
        return this.position;
    }

    public float m_90589_() {
        return this.f_90557_;
    }

    public float m_90590_() {
        return this.f_90558_;
    }

    public Quaternion m_90591_() {
        return this.rotation;
    }

    public Vector3f m_90596_() {
        float yaw = this.f_90558_ * ((float) Math.PI / 180.0F);
        float pitch = this.f_90557_ * ((float) Math.PI / 180.0F);
        float cos = (float) Math.cos(pitch);
        return new Vector3f((float) (-Math.sin(yaw) * cos), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * cos));
    }
}
