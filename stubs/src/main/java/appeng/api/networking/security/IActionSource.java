// Stand-in for Applied Energistics 2: appeng.api.networking.security.IActionSource (only the type is named by the mod).
package appeng.api.networking.security;

public interface IActionSource {
}
