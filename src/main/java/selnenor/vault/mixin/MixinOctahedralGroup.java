package selnenor.vault.mixin;

import com.google.common.collect.Maps;
import com.mojang.math.OctahedralGroup;
import com.mojang.math.SymmetricGroup3;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({OctahedralGroup.class})
public abstract class MixinOctahedralGroup {
   @Shadow
   @Nullable
   private Map<Direction, Direction> f_56475_;
   @Shadow
   @Final
   private SymmetricGroup3 f_56480_;

   @Shadow
   public abstract boolean m_56526_(Direction.Axis axis);

   @Inject(
      method = {"rotate(Lnet/minecraft/core/Direction;)Lnet/minecraft/core/Direction;"},
      at = {@At("HEAD")},
      remap = true,
      cancellable = true
   )
   private void fixRotateMultithreaded(Direction direction, CallbackInfoReturnable<Direction> cir) {
      // Double-checked lazy build. The map is filled completely in a local and only then stored in
      // f_56475_ behind an unmodifiable wrapper, whose final field makes the filled entries
      // visible to later callers that reuse it without taking the lock.
      Map<Direction, Direction> map = this.f_56475_;
      if (map == null) {
         // Build the rotation map under a lock so concurrent callers never see a partially filled map
         synchronized(this) {
            map = this.f_56475_;
            if (map == null) {
               map = Maps.newEnumMap(Direction.class);
               Direction.Axis[] axes = Direction.Axis.values();

               for(Direction dir : Direction.values()) {
                  Direction.Axis axis = dir.m_122434_();
                  Direction.AxisDirection axisDirection = dir.m_122421_();
                  // The new axis comes from mapping the axis ordinal through f_56480_. The axis
                  // direction is replaced by m_122541_ when m_56526_ holds for the new axis.
                  Direction.Axis newAxis = axes[this.f_56480_.m_109180_(axis.ordinal())];
                  Direction.AxisDirection newAxisDirection = this.m_56526_(newAxis) ? axisDirection.m_122541_() : axisDirection;
                  Direction rotatedDirection = Direction.m_122387_(newAxis, newAxisDirection);
                  map.put(dir, rotatedDirection);
               }

               this.f_56475_ = Collections.unmodifiableMap(map);
            }
         }
      }

      // Vanilla rotate is always cancelled. The map has an entry for every Direction value.
      cir.setReturnValue(map.get(direction));
   }
}
