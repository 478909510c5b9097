/*
 * Describes one prepaid card purchase with fourteen string values, such as operator, money values,
 * reference id, times, IP, POS id, sender, PIN, expiry, use and image name. The constructor stores
 * them in its parameter order and each getter returns the field of the same name.
 */
package plus.sbs.DeshExpressPro;

public class PrepaidCard {

	private String operator;
	private String amount;
	private String cost;
	private String balance;
	private String referId;
	private String updateTime;
	private String buyDate;
	private String ip;
	private String posId;
	private String sender;
	private String pin;
	private String exDate;
	private String use;
	private String imageName;

	/**
	 * Fourteen positional strings of the same type, so swapping two arguments compiles without
	 * error; callers must follow this exact order.
	 */
	public PrepaidCard(String operator, String amount, String cost, String balance, String referId, String updateTime, String buyDate, String ip, String posId, String sender, String pin, String exDate, String use, String imageName) {

		this.operator = operator;
		this.amount = amount;
		this.cost = cost;
		this.balance = balance;
		this.referId = referId;
		this.updateTime = updateTime;
		this.buyDate = buyDate;
		this.ip = ip;
		this.posId = posId;
		this.sender = sender;
		this.pin = pin;
		this.exDate = exDate;
		this.use = use;
		this.imageName = imageName;

	}

	public String getOperator() {
		return operator;
	}

	public String getAmount() {
		return amount;
	}

	public String getCost() {
		return cost;
	}

	public String getBalance() {
		return balance;
	}

	public String getReferId() {
		return referId;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getBuyDate() {
		return buyDate;
	}

	public String getIp() {
		return ip;
	}

	public String getPosId() {
		return posId;
	}

	public String getSender() {
		return sender;
	}

	public String getPin() {
		return pin;
	}

	public String getExDate() {
		return exDate;
	}

	/**
	 * Returns use as raw text; nothing here interprets it as a flag.
	 */
	public String getUse() {
		return use;
	}

	public String getImageName() {
		return imageName;
	}
}
