/*
 * Puts a pet to sleep after it stays still for delay consecutive tick calls and wakes it as soon
 * as it moves, by comparing its position with the one stored on the previous call. apply seeds
 * that position, and stayAwake pushes the idle counter below zero to put sleep off.
 */
package selnenor.vault.entity.entity.pet.trait;

import selnenor.vault.entity.entity.PetEntity;

import net.minecraft.nbt.CompoundTag;

public class SleepPetTrait implements IPetTrait {

    public static final String TYPE = "sleep_action";
    public static final int DEFAULT_DELAY = 100;

    private int delay = DEFAULT_DELAY;
    private int idleTicks;
    private double lastX;
    private double lastY;
    private double lastZ;

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag nbt = new CompoundTag();

        nbt.m_128405_("Delay", this.delay);
        nbt.m_128405_("IdleTicks", this.idleTicks);
        nbt.m_128347_("LastX", this.lastX);
        nbt.m_128347_("LastY", this.lastY);
        nbt.m_128347_("LastZ", this.lastZ);

        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt, PetEntity pet) {
        this.delay = nbt.m_128441_("Delay") ? nbt.m_128451_("Delay") : DEFAULT_DELAY;
        this.idleTicks = nbt.m_128451_("IdleTicks");
        // When a position key is missing, it falls back to the pet's current m_20185_, m_20186_ or
        // m_20189_ value, so the first tick sees no difference on that axis.
        this.lastX = nbt.m_128441_("LastX") ? nbt.m_128459_("LastX") : pet.m_20185_();
        this.lastY = nbt.m_128441_("LastY") ? nbt.m_128459_("LastY") : pet.m_20186_();
        this.lastZ = nbt.m_128441_("LastZ") ? nbt.m_128459_("LastZ") : pet.m_20189_();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void apply(PetEntity pet) {
        this.lastX = pet.m_20185_();
        this.lastY = pet.m_20186_();
        this.lastZ = pet.m_20189_();
    }

    /**
     * Example: stayAwake(60) with the default delay of 100 sets idleTicks to -60, so 160 still
     * calls pass before sleep.
     */
    public void stayAwake(int extraTicks) {
        this.idleTicks = -extraTicks;
    }

    @Override
    public void tick(PetEntity pet) {
        // A dancing pet skips the whole check, including the position update, so any net movement
        // during the dance counts on the first call after it.
        if (pet.isDancing()) return;

        double dx = pet.m_20185_() - this.lastX;
        double dy = pet.m_20186_() - this.lastY;
        double dz = pet.m_20189_() - this.lastZ;
        // Squared distance moved since the last tick, ignoring tiny jitter
        boolean moving = dx * dx + dy * dy + dz * dz > 0.0001;

        // The stored position is replaced on every call, so a pet that drifts 0.01 or less per
        // call, the square root of the 0.0001 threshold, still counts as idle.
        this.lastX = pet.m_20185_();
        this.lastY = pet.m_20186_();
        this.lastZ = pet.m_20189_();

        if (moving) {
            this.idleTicks = 0;

            if (pet.m_5803_()) {
                pet.setSleeping(false);
            }
        } else {
            if (!pet.m_5803_()) {
                this.idleTicks++;

                if (this.idleTicks >= this.delay) {
                    pet.setSleeping(true);
                }
            }
        }
    }
}
