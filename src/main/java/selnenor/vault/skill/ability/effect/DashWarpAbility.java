/*
 * Moves a server-side player in one step. A ray runs from start along the player's direction,
 * scaled by BASE_DISTANCE plus the extra radius, and the player is placed where the ray ends or
 * just short of the block it struck. The player's rotation is kept, and the cooldown starts at
 * once. The nested renderer draws the warp arrow with the shared tipped-arrow texture.
 */
package selnenor.vault.skill.ability.effect;

import selnenor.vault.skill.base.SkillContext;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A dash that warps: the player is moved at once along their look, as far as the dash reaches or
 * up to the first block in the way.
 */
public class DashWarpAbility extends DashAbility {

    /**
     * This is the reach before the extra radius is added. With an extra radius of 2, the direction
     * is scaled by 8.0.
     */
    private static final double BASE_DISTANCE = 6.0;

    public DashWarpAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, int extraRadius) {
        super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, extraRadius);
    }

    public DashWarpAbility() {
    }

    @Override
    protected ActionResult doAction(SkillContext context) {
        // Only a ServerPlayer source warps; any other source yields fail.
        return context.getSource().as(ServerPlayer.class).map(player -> {
            Vec3 start = player.m_146892_();
            Vec3 end = start.m_82549_(player.m_20154_().m_82490_(BASE_DISTANCE + this.getExtraRadius()));
            // COLLIDER with Fluid.NONE stops the ray on block collision shapes and lets it pass
            // through fluids, so a warp can cross water.
            BlockHitResult hit = player.f_19853_.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // On a miss the full reach is used. On a hit, the point is pulled back by half the
            // direction vector so the player is not placed on the struck face itself.
            Vec3 target = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_().m_82546_(player.m_20154_().m_82490_(0.5));
            // The ray started at start while the teleport takes the player's base position, so the
            // point is lowered by m_20192_ on y. Without this, the player would land that much too
            // high.
            Vec3 feet = target.m_82492_(0.0, player.m_20192_(), 0.0);
            // The player's own two rotation values are passed, so the facing is unchanged by the
            // warp.
            player.m_8999_((ServerLevel) player.f_19853_, feet.f_82479_, feet.f_82480_, feet.f_82481_, player.m_146908_(), player.m_146909_());
            player.f_19789_ = 0.0F;
            return ActionResult.successCooldownImmediate();
        }).orElse(ActionResult.fail());
    }

    /**
     * The warp arrow looks like a plain arrow.
     */
    public static class WarpArrowRenderer extends ArrowRenderer<Arrow> {
        public WarpArrowRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(Arrow entity) {
            // The renderer reuses the texture that TippableArrowRenderer holds, so it needs none
            // of its own.
            return TippableArrowRenderer.f_116133_;
        }
    }
}
