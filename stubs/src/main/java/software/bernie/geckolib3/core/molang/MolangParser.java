// Stand-in for GeckoLib 3: software.bernie.geckolib3.core.molang.MolangParser (only the type is named by the mod).
package software.bernie.geckolib3.core.molang;

public class MolangParser {
}
