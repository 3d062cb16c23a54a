package selnenor.vault.core.world.roll;

public abstract class FloatRoll {
}
