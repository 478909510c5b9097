/*
 * Holds one access-log entry as four strings that are set once in the constructor and only read
 * afterwards through getters.
 */
package plus.sbs.DeshExpressPro;

public class AccessLogItem {

	private String ip;
	private String date;
	private String event;
	private String log;

	public AccessLogItem(String ip, String date, String event, String log) {

		this.ip = ip;
		this.date = date;
		this.event = event;
		this.log = log;

	}

	public String getIp() {
		return ip;
	}

	/**
	 * Returns the date field, so callers asking for a time get whatever string was passed as date.
	 */
	public String getTime() {
		return date;
	}

	public String getEvent() {
		return event;
	}

	/**
	 * Returns the log field passed last to the constructor.
	 */
	public String getActivity() {
		return log;
	}
}
