/**
 * This entry point does nothing, although minetra is listed in DataBase.getDbList().
 */
public class minetra {
	public static void main(String[] args) {
	}
}
