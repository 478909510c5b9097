package plus.sbs.DeshExpressPro;

/**
 * Immutable holder for one bank payment row; every value except status is kept as the text it was
 * built from.
 */
public class BankPaymentItem {

	private String amount;
	private String charge;
	private String details;
	private String note;
	private String updated;
	private String created;
	private String shortName;
	private int status;

	public BankPaymentItem(String amount, String charge, String details, String note, String updated, String created, String shortName, int status) {

		this.amount = amount;
		this.charge = charge;
		this.details = details;
		this.note = note;
		this.updated = updated;
		this.created = created;
		this.shortName = shortName;
		this.status = status;

	}

	public String getAmount() {
		return amount;
	}

	public String getCharge() {
		return charge;
	}

	public String getDetails() {
		return details;
	}

	public String getNote() {
		return note;
	}

	public String getUpdated() {
		return updated;
	}

	/**
	 * Returns the value passed as created; there is no separate submit-date field.
	 */
	public String getSubmitDate() {
		return created;
	}

	public String getShortName() {
		return shortName;
	}

	public int getStatus() {
		return status;
	}
}
