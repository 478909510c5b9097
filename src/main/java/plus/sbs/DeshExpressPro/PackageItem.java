package plus.sbs.DeshExpressPro;

public class PackageItem {

	private String amount;
	private String offer;
	private String currency;

	public PackageItem(String amount, String offer, String currency) {

		this.amount = amount;
		this.offer = offer;
		this.currency = currency;

	}

	public String getAmount() {
		return amount;
	}

	public String getOffer() {
		return offer;
	}

	public String getCurrency() {
		return currency;
	}
}
