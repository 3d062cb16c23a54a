/*
 * Gson target for one companion leader entry in the downloaded list.
 */
package selnenor.vault.www.companions;

public class CompanionLeaderResponse {

	public String name;
	public String uuid;
	public int level;
	public float xp;

}
