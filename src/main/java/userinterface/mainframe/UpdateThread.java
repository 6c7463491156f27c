/*
 * Asks the main frame to check for updates. It passes the host and port parsed from a "host;port"
 * proxy string, or null and -1 when there is no proxy, and any exception is swallowed.
 */
package userinterface.mainframe;

public class UpdateThread implements Runnable {
	private MainFrame mainFrame;
	
	public UpdateThread(MainFrame mf) {
		mainFrame = mf;
	}
	
	@Override
	public void run() {
		try {
			String sProxy = mainFrame.getProxy();
			if(sProxy == null)
				mainFrame.checkForUpdates(null, -1, false);
			else {
				String[] splitted = sProxy.split(";");
				mainFrame.checkForUpdates(splitted[0], Integer.parseInt(splitted[1]), false);
			}
		}
		catch(Exception e) {}
	}
}
