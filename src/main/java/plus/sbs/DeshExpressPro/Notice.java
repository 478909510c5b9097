package plus.sbs.DeshExpressPro;

/**
 * Holder for one notice. Id and status are kept as strings, and no field changes after
 * construction.
 */
public class Notice {

	private String time;
	private String subject;
	private String message;
	private String noticeId;
	private String status;

	public Notice(String time, String subject, String message, String noticeId, String status) {

		this.time = time;
		this.subject = subject;
		this.message = message;
		this.noticeId = noticeId;
		this.status = status;

	}

	public String getTime() {
		return time;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getNoticeId() {
		return noticeId;
	}

	public String getStatus() {
		return status;
	}
}
