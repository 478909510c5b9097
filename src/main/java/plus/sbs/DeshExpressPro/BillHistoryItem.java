/*
 * Holds one bill-payment history row as sixteen strings and one integer status, all stored
 * unchanged by the constructor. Several getters expose a field under a different name, so a
 * maintainer must follow the field, not the getter name, when mapping values.
 */
package plus.sbs.DeshExpressPro;

public class BillHistoryItem {

	private String id;
	private String sender;
	private String senderName;
	private String optName;
	private String amount;
	private String myCost;
	private String bal;
	private String refId;
	private String time;
	private String receiver;
	private String acTitle;
	private String acArea;
	private String refNumber;
	private String lastUpdate;
	private String ip;
	/**
	 * The only numeric field, so status is the only value that can be compared without parsing.
	 */
	private int status;
	private String service;

	public BillHistoryItem(String id, String sender, String senderName, String optName, String amount, String myCost, String bal, String refId, String time, String receiver, String acTitle, String acArea, String refNumber, String lastUpdate, String ip, int status, String service) {

		this.id = id;
		this.sender = sender;
		this.senderName = senderName;
		this.optName = optName;
		this.amount = amount;
		this.myCost = myCost;
		this.bal = bal;
		this.refId = refId;
		this.time = time;
		this.receiver = receiver;
		this.acTitle = acTitle;
		this.acArea = acArea;
		this.refNumber = refNumber;
		this.lastUpdate = lastUpdate;
		this.ip = ip;
		this.status = status;
		this.service = service;

	}

	/**
	 * Returns the id field, not refId.
	 */
	public String getReferId() {
		return id;
	}

	/**
	 * Returns the sender field; the sender's display name comes from getSender.
	 */
	public String getPosId() {
		return sender;
	}

	/**
	 * Returns senderName, not the sender field.
	 */
	public String getSender() {
		return senderName;
	}

	/**
	 * Returns optName.
	 */
	public String getProviderName() {
		return optName;
	}

	public String getAmount() {
		return amount;
	}

	/**
	 * Returns myCost.
	 */
	public String getCost() {
		return myCost;
	}

	public String getBalance() {
		return bal;
	}

	/**
	 * Returns refId, which is a separate value from the id given by getReferId.
	 */
	public String getTrxId() {
		return refId;
	}

	public String getRequestTime() {
		return time;
	}

	/**
	 * Returns the receiver field.
	 */
	public String getAccountId() {
		return receiver;
	}

	/**
	 * Returns acTitle.
	 */
	public String getAccountName() {
		return acTitle;
	}

	public String getArea() {
		return acArea;
	}

	/**
	 * Returns refNumber.
	 */
	public String getBillNo() {
		return refNumber;
	}

	public String getUpdateTime() {
		return lastUpdate;
	}

	public String getIpAddress() {
		return ip;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns the service field, so the image name equals whatever service string was passed last
	 * to the constructor.
	 */
	public String getImageName() {
		return service;
	}
}
