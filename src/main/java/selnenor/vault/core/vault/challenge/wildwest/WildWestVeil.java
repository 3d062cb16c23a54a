/*
 * Describes a circular arena boundary with a radius, curtain height and damage limits, a drop
 * radius and three packed int values, and turns it into a BossArena around a controller position
 * and into ArenaCurtainRule.Limits. writeNbt and readNbt store and restore all eight components by
 * name.
 */
package selnenor.vault.core.vault.challenge.wildwest;

import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;
import selnenor.vault.entity.boss.fight.ArenaCurtainRule;
import selnenor.vault.entity.boss.fight.BossArena;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record WildWestVeil(float radius, float heightAboveFloor, float heightSeconds, float damagePercentOfMaxHealthPerSecond, int dropRadius, int bottomRgb, int topRgb, int rimRgb) {
    public BossArena arena(BlockPos controller) {
        // Two controller coordinates are offset by 0.5 to centre the arena on the block; the third
        // is passed unchanged.
        return new BossArena(controller.m_123341_() + 0.5, controller.m_123343_() + 0.5, controller.m_123342_(), this.radius);
    }

    public ArenaCurtainRule.Limits limits() {
        // Only the three curtain fields feed the limits; radius, drop radius and the packed values
        // are not part of them.
        return new ArenaCurtainRule.Limits(this.heightAboveFloor, this.heightSeconds, this.damagePercentOfMaxHealthPerSecond);
    }

    public CompoundTag writeNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128350_("radius", this.radius);
        nbt.m_128350_("heightAboveFloor", this.heightAboveFloor);
        nbt.m_128350_("heightSeconds", this.heightSeconds);
        nbt.m_128350_("damagePercentOfMaxHealthPerSecond", this.damagePercentOfMaxHealthPerSecond);
        // The first four components are stored as floats and the last four as ints, which readNbt
        // mirrors with matching accessors.
        nbt.m_128405_("dropRadius", this.dropRadius);
        nbt.m_128405_("bottomRgb", this.bottomRgb);
        nbt.m_128405_("topRgb", this.topRgb);
        nbt.m_128405_("rimRgb", this.rimRgb);
        return nbt;
    }

    public static WildWestVeil readNbt(CompoundTag nbt) {
        // All eight keys are checked before any is read, under this tag's label.
        ChallengeConfigNbt.requireNumbers(
            nbt, "wild west veil", "radius", "heightAboveFloor", "heightSeconds", "damagePercentOfMaxHealthPerSecond",
            "dropRadius", "bottomRgb", "topRgb", "rimRgb"
        );

        return new WildWestVeil(
            nbt.m_128457_("radius"),
            nbt.m_128457_("heightAboveFloor"),
            nbt.m_128457_("heightSeconds"),
            nbt.m_128457_("damagePercentOfMaxHealthPerSecond"),
            nbt.m_128451_("dropRadius"),
            nbt.m_128451_("bottomRgb"),
            nbt.m_128451_("topRgb"),
            nbt.m_128451_("rimRgb")
        );
    }
}
