package valvadex.agent;

import valvadex.util.SysJMX;

public class SecurityMaster {
	private static SecurityMaster instance;

	/**
	 * The agent's name: key oname, else the host name.
	 */
	public String ONAME = Configure.getInstance().getValue("oname", SysJMX.getHostName());

	public static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}
}
