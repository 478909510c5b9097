package plus.sbs.DeshExpressPro;

/**
 * Immutable holder for one complaint message; status is a raw int.
 */
public class Complain {

	private String id;
	private String subject;
	private String message;
	private String time;
	private String sender;
	private int status;

	public Complain(String id, String subject, String message, String time, String sender, int status) {

		this.id = id;
		this.subject = subject;
		this.message = message;
		this.time = time;
		this.sender = sender;
		this.status = status;

	}

	public String getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getTime() {
		return time;
	}

	public String getSender() {
		return sender;
	}

	public int getStatus() {
		return status;
	}
}
