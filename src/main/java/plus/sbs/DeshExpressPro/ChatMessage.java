/*
 * Represents one chat message as sender, time, text and a position string, set once and read
 * through getters.
 */
package plus.sbs.DeshExpressPro;

public class ChatMessage {

	private String sender;
	private String time;
	private String message;
	private String position;

	public ChatMessage(String sender, String time, String message, String position) {

		this.sender = sender;
		this.time = time;
		this.message = message;
		this.position = position;

	}

	public String getSender() {
		return sender;
	}

	public String getTime() {
		return time;
	}

	public String getMessage() {
		return message;
	}

	public String getPosition() {
		return position;
	}
}
