/*
 * Gson target whose dylanVIP string list convertData parses into UUIDs.
 */
package selnenor.vault.www.vip;

import java.util.List;
import java.util.UUID;

public class VIPResponse {

	private List<String> dylanVIP;
	
	public List<UUID> convertData() {
		return this.dylanVIP.stream().map(UUID::fromString).toList();
	}
	
}
