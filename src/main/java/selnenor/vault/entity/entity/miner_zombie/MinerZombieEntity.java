package selnenor.vault.entity.entity.miner_zombie;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A zombie miner with a pickaxe in hand and a candle on its helmet (the tiers draw the flame). It
 * does not burn in daylight and does not convert underwater.
 */
public abstract class MinerZombieEntity extends Zombie {

    public MinerZombieEntity(EntityType<? extends Zombie> type, Level world) {
        super(type, world);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
        return result;
    }

    @Override
    protected boolean m_5884_() {
        return false;
    }

    @Override
    protected void m_7595_() {
    }
}
