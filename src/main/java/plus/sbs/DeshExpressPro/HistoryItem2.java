/*
 * Stores one service history record with nineteen strings and two integers, all assigned once in
 * the constructor and read through getters with the same names. It covers the sent number, money
 * values, transaction and reference ids, service, vendor, sender, timing, IP and country and
 * operator data.
 */
package plus.sbs.DeshExpressPro;

public class HistoryItem2 {

	private String number, amount, cost, balance, transactionId, serviceName, time, serviceType, vendorName, senderName;
	private String updateTime, ipAddress, requestTime, referenceId, categoryId, countryId, countryName, operatorId, operatorName;
	/**
	 * status and serviceId are the only numeric fields, and everything else, including amount,
	 * cost and balance, stays text.
	 */
	private int status, serviceId;

	/**
	 * The parameter order differs from the field declaration order. The ints status and serviceId
	 * come right after transactionId, so callers must pass arguments in this order, not in field
	 * order.
	 */
	public HistoryItem2(String number, String amount, String cost, String balance, String transactionId, int status,
						int serviceId, String serviceName, String time, String serviceType, String vendorName,
						String senderName, String updateTime, String ipAddress, String requestTime, String referenceId,
						String categoryId, String countryId, String countryName, String operatorId, String operatorName) {

		this.number = number;
		this.amount = amount;
		this.cost = cost;
		this.balance = balance;
		this.transactionId = transactionId;
		this.status = status;
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.time = time;
		this.serviceType = serviceType;
		this.vendorName = vendorName;
		this.senderName = senderName;
		this.updateTime = updateTime;
		this.ipAddress = ipAddress;
		// requestTime is kept apart from time and updateTime, so three separate timestamps can be
		// held.
		this.requestTime = requestTime;
		this.referenceId = referenceId;
		// categoryId, countryId and operatorId are held as strings even though serviceId is an
		// int.
		this.categoryId = categoryId;
		this.countryId = countryId;
		this.countryName = countryName;
		this.operatorId = operatorId;
		this.operatorName = operatorName;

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

	public String getBalance() {
		return balance;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public int getStatus() {
		return status;
	}

	public int getServiceId() {
		return serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getTime() {
		return time;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getVendorName() {
		return vendorName;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCountryId() {
		return countryId;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public String getOperatorName() {
		return operatorName;
	}
}
