/*
 * Ties a user name to the session it was created in; getElement looks the user's element up in the
 * database's user list on each call.
 */
package minetra.engine;

/**
 * The session bound representation of an X-Hive/DB user.
 */
public final class UserImpl extends AbstractUser {
	private final BaseSession session;
	private final String name;
	
	public UserImpl(BaseSession session, String user) {
		this.session = session;
		this.name = user;
	}

	@Override
	public BaseSession getSession() {
		return session;
	}

	public String getName() {
		return name;
	}

	@Override
	public ElementNode getElement() {
		return ((UserList) session.getDatabase().getUserList()).findUserElement(name);
	}

	public boolean isAdministrator() {
		// The administrator name is read from configuration on every call; a null name is never
		// the administrator.
		final String adminName = DatabaseConfig.getString("com.minetra.core.administrator");
		return name != null && name.equals(adminName);
	}
}
