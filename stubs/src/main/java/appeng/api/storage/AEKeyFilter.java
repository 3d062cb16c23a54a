// Stand-in for Applied Energistics 2: appeng.api.storage.AEKeyFilter (only the type is named by the mod).
package appeng.api.storage;

public interface AEKeyFilter {
}
