/*
 * Adds two pieces of per-entity state to every Entity, a modifier immunity predicate and a texture
 * override, and carries them through NBT save and load. It also hands dimension changes to the
 * destination server's executor when its check fails, and stops LabElite entities from being
 * pushed.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.modifier.spi.predicate.IModifierImmunity;
import selnenor.vault.core.vault.modifier.spi.predicate.ModifierPredicate;
import selnenor.vault.entity.TextureOverrideHolder;
import selnenor.vault.entity.entity.elite.fight.LabElite;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.ITeleporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntity implements IModifierImmunity, TextureOverrideHolder {

    /**
     * Null by default, and also after loading a tag without a modifierImmunity entry.
     */
    @Unique
    private ModifierPredicate modifierImmunity;

    /**
     * Null means no override; it is saved as a string under VaultTextureOverride only when set.
     */
    @Unique
    private ResourceLocation textureOverride;

    @Override
    public ModifierPredicate getImmunity() {
        return this.modifierImmunity;
    }

    @Override
    public void setImmunity(ModifierPredicate immunity) {
        this.modifierImmunity = immunity;
    }

    /**
     * The lambda in the injector below calls this two-argument method, so a deferred call
     * re-enters the whole method, including that injection.
     */
    @Shadow
    @Nullable
    public abstract Entity changeDimension(ServerLevel destination, ITeleporter teleporter);

    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), remap = false,
            cancellable = true)
    public void changeDimension(ServerLevel destination, ITeleporter teleporter, CallbackInfoReturnable<Entity> ci) {
        // When the check on m_142572_() is false, the call is queued with execute and this one
        // returns null at once. The caller then gets null rather than the moved entity, and the
        // queued call runs the check again.
        if (!destination.m_142572_().m_18695_()) {
            destination.m_142572_().execute(() -> this.changeDimension(destination, teleporter));
            ci.setReturnValue(null);
        }
    }

    @Inject(at = @At("HEAD"), method = "push(DDD)V", cancellable = true)
    private void keepLabElitesInPlace(@SuppressWarnings("unused") double x, @SuppressWarnings("unused") double y, @SuppressWarnings("unused") double z, CallbackInfo ci) {
        // Cancels push for any LabElite, whatever the force.
        if (this instanceof LabElite) ci.cancel();
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    public void writeNbt(CompoundTag nbt, CallbackInfoReturnable<CompoundTag> ci) {
        // Added after vanilla has written its own data into nbt; the key is written only when the
        // adapter yields a tag.
        Adapters.MODIFIER_PREDICATE.writeNbt(this.modifierImmunity).ifPresent(tag -> nbt.m_128365_("modifierImmunity", tag));
        if (textureOverride != null) {
            nbt.m_128359_("VaultTextureOverride", textureOverride.toString());
        }
    }

    @Inject(method = "load", at = @At("RETURN"))
    public void readNbt(CompoundTag nbt, CallbackInfo ci) {
        this.modifierImmunity = Adapters.MODIFIER_PREDICATE.readNbt(nbt.m_128423_("modifierImmunity")).orElse(null);
        // The event fires after the immunity is restored but before the texture override is, so
        // listeners see the new immunity and the old override.
        CommonEvents.ENTITY_READ.invoke((Entity)(Object) this, nbt);
        // 8 is the string tag type
        if (nbt.m_128425_("VaultTextureOverride", 8)) {
            this.textureOverride = ResourceLocation.m_135820_(nbt.m_128461_("VaultTextureOverride"));
        } else {
            // Cleared when the tag holds no string entry, so a reload never keeps an override from
            // before.
            this.textureOverride = null;
        }
    }

    @Override
    @Nullable
    public ResourceLocation getTextureOverride() {
        return this.textureOverride;
    }

    @Override
    public void setTextureOverride(@Nullable ResourceLocation texture) {
        this.textureOverride = texture;
    }
}
