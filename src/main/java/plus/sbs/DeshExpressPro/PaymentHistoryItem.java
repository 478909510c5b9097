/*
 * Holds one payment history row, recording who it was added to, amount, balance, time, note and
 * type, as strings set only in the constructor.
 */
package plus.sbs.DeshExpressPro;

public class PaymentHistoryItem {

	private String addedTo;
	private String amount;
	private String balance;
	private String time;
	private String note;
	private String type;

	/**
	 * Stored without parsing or checks, so empty values pass through unchanged.
	 */
	public PaymentHistoryItem(String addedTo, String amount, String balance, String time, String note, String type) {

		this.addedTo = addedTo;
		this.amount = amount;
		this.balance = balance;
		this.time = time;
		this.note = note;
		this.type = type;

	}

	public String getAddedTo() {
		return addedTo;
	}

	public String getAmount() {
		return amount;
	}

	public String getBalance() {
		return balance;
	}

	public String getTime() {
		return time;
	}

	public String getNote() {
		return note;
	}

	public String getType() {
		return type;
	}
}
