/*
 * Describes one balance card with nine string values, such as number, amount, cost, serial, PIN,
 * dates, status and POS id, stored as given and read back through matching getters.
 */
package plus.sbs.DeshExpressPro;

public class BalanceCard {

	private String number;
	private String amount;
	private String cost;
	private String serial;
	private String pin;
	private String createDate;
	private String useTime;
	private String status;
	private String posId;

	/**
	 * Arguments are stored without parsing or checks, so empty or null strings reach the getters
	 * unchanged, and amount and cost stay text.
	 */
	public BalanceCard(String number, String amount, String cost, String serial, String pin, String createDate, String useTime, String status, String posId) {

		this.number = number;
		this.amount = amount;
		this.cost = cost;
		this.serial = serial;
		this.pin = pin;
		this.createDate = createDate;
		this.useTime = useTime;
		this.status = status;
		this.posId = posId;

	}

	public String getNumber() {
		return number;
	}

	public String getAmount() {
		return amount;
	}

	public String getCost() {
		return cost;
	}

	public String getSerial() {
		return serial;
	}

	public String getPin() {
		return pin;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getUseTime() {
		return useTime;
	}

	public String getStatus() {
		return status;
	}

	public String getPosId() {
		return posId;
	}
}
