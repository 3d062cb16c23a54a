/*
 * Builds a goat brain that rams players. makeBrain registers four activities on the brain it is
 * given, makes the one from initCoreActivity the core set and the ram activity the default, and
 * returns that same brain. updateActivity then offers ram, long jump and idle to the brain in that
 * priority order. Ram targeting filters through isPlayerTargetable, which rejects every
 * non-player.
 */
package selnenor.vault.entity.ai;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.mojang.datafixers.util.Pair;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.AnimalPanic;
import net.minecraft.world.entity.ai.behavior.DoNothing;
import net.minecraft.world.entity.ai.behavior.LongJumpMidJump;
import net.minecraft.world.entity.ai.behavior.LongJumpToRandomPos;
import net.minecraft.world.entity.ai.behavior.LookAtTargetSink;
import net.minecraft.world.entity.ai.behavior.MoveToTargetSink;
import net.minecraft.world.entity.ai.behavior.PrepareRamNearestTarget;
import net.minecraft.world.entity.ai.behavior.RamTarget;
import net.minecraft.world.entity.ai.behavior.RandomStroll;
import net.minecraft.world.entity.ai.behavior.RunOne;
import net.minecraft.world.entity.ai.behavior.RunSometimes;
import net.minecraft.world.entity.ai.behavior.SetEntityLookTarget;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetFromLookTarget;
import net.minecraft.world.entity.ai.behavior.Swim;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

public class AggressiveGoatAi {
    /**
     * A range from 0 to 0 always yields 0, so jumps and rams built with it never wait between
     * uses.
     */
    private static final UniformInt NO_COOLDOWN = UniformInt.m_146622_(0, 0);
    /**
     * Shared by the prepare and execute ram behaviours so both accept the same targets: within 32
     * blocks and passing isPlayerTargetable.
     */
    private static final TargetingConditions PLAYER_RAM_TARGET = TargetingConditions.m_148352_().m_26883_(32.0D).m_26888_(AggressiveGoatAi::isPlayerTargetable);

    private AggressiveGoatAi() {}

    public static Brain<?> makeBrain(Brain<Goat> brain) {
        initCoreActivity(brain);
        initIdleActivity(brain);
        initLongJumpActivity(brain);
        initRamActivity(brain);
        // The default is the ram activity registered just above, and m_21962_ runs only after that
        // default has been set.
        brain.m_21930_(ImmutableSet.of(Activity.f_37978_));
        brain.m_21944_(Activity.f_150240_);
        brain.m_21962_();
        return brain;
    }

    private static void initCoreActivity(Brain<Goat> brain) {
        brain.m_21891_(Activity.f_37978_, 0, ImmutableList.of(new Swim(0.8F), new AnimalPanic(2.0F), new LookAtTargetSink(45, 90), new MoveToTargetSink()));
    }

    private static void initIdleActivity(Brain<Goat> brain) {
        // Idle runs only while both listed memories are absent. At priority 0 it looks at a player
        // within 12 blocks, at random intervals of 20 to 40 ticks. At priority 1 RunOne picks by
        // weight 2:2:1, so strolling and walking toward the look target each win 2 times in 5, and
        // standing still for 20 to 40 ticks wins 1 time in 5.
        brain.m_21903_(Activity.f_37979_, ImmutableList.of(Pair.of(0, new RunSometimes(new SetEntityLookTarget((entity) -> entity instanceof Player, 12.0F), UniformInt.m_146622_(20, 40))), Pair.of(1, new RunOne(ImmutableList.of(Pair.of(new RandomStroll(1.2F), 2), Pair.of(new SetWalkTargetFromLookTarget(1.25F, 3), 2), Pair.of(new DoNothing(20, 40), 1))))), ImmutableSet.of(Pair.of(MemoryModuleType.f_148203_, MemoryStatus.VALUE_ABSENT), Pair.of(MemoryModuleType.f_148200_, MemoryStatus.VALUE_ABSENT)));
    }

    private static void initLongJumpActivity(Brain<Goat> brain) {
        // Needs four memories absent. Ram also requires f_148196_ and f_26375_ to be absent. The
        // mid-jump behaviour outranks starting a new jump.
        brain.m_21903_(Activity.f_150239_, ImmutableList.of(Pair.of(0, new LongJumpMidJump(NO_COOLDOWN, SoundEvents.f_144151_)), Pair.of(1, new LongJumpToRandomPos<Goat>(NO_COOLDOWN, 5, 5, 1.5F, (goat) -> {
            return goat.m_149397_() ? SoundEvents.f_144147_ : SoundEvents.f_144167_;
        }))), ImmutableSet.of(Pair.of(MemoryModuleType.f_148196_, MemoryStatus.VALUE_ABSENT), Pair.of(MemoryModuleType.f_26375_, MemoryStatus.VALUE_ABSENT), Pair.of(MemoryModuleType.f_26370_, MemoryStatus.VALUE_ABSENT), Pair.of(MemoryModuleType.f_148199_, MemoryStatus.VALUE_ABSENT)));
    }

    private static void initRamActivity(Brain<Goat> brain) {
        // Ram with no cooldown and speed 3.0; knockback is 1.0 when m_6162_ holds and 2.5
        // otherwise.
        brain.m_21903_(Activity.f_150240_, ImmutableList.of(Pair.of(0, new RamTarget<Goat>((goat) -> {
            return NO_COOLDOWN;
        }, PLAYER_RAM_TARGET, 3.0F, (goat) -> {
            return goat.m_6162_() ? 1.0D : 2.5D;
        }, (goat) -> {
            return goat.m_149397_() ? SoundEvents.f_144150_ : SoundEvents.f_144170_;
        })), Pair.of(1, new PrepareRamNearestTarget<Goat>((goat) -> {
            return 0;
        }, 4, 7, 1.35F, PLAYER_RAM_TARGET, 20, (goat) -> {
            return goat.m_149397_() ? SoundEvents.f_144149_ : SoundEvents.f_144169_;
        }))), ImmutableSet.of(Pair.of(MemoryModuleType.f_148196_, MemoryStatus.VALUE_ABSENT), Pair.of(MemoryModuleType.f_26375_, MemoryStatus.VALUE_ABSENT)));
    }

    public static void updateActivity(Goat goat) {
        // Earlier entries take precedence, so ram beats long jump and long jump beats idle, each
        // only when its memory requirements hold.
        goat.m_6274_().m_21926_(ImmutableList.of(Activity.f_150240_, Activity.f_150239_, Activity.f_37979_));
    }

    public static Ingredient getTemptations() {
        return Ingredient.m_43929_(Items.f_42405_);
    }

    /**
     * A player qualifies only if m_6084_ holds and the level's m_6857_ accepts the player's
     * bounding box through m_61935_.
     */
    private static boolean isPlayerTargetable(Entity entity) {
        if (entity instanceof Player) {
            Player player =(Player)entity;
            return player.m_6084_() && player.f_19853_.m_6857_().m_61935_(player.m_142469_());
        } else {
            return false;
        }
    }
}
