/**
 * Stand-in for the paid SMS service (billing), which is not rebuilt here. It sends nothing and
 * answers unpaid to every request. Only a test's own call may set paid; nothing in the program,
 * its start or its settings does.
 */
public class GameData {
	static boolean paid = false;

	/**
	 * code is the stage of the answer to unlock, or 300-302 to skip a mini-game. send says
	 * whether a real message would go out. Returns whether the request was paid.
	 */
	public boolean load(int code, boolean send) {
		return paid;
	}
}
