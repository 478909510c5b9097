package plus.sbs.DeshExpressPro;

/**
 * Holder for one package. Amount, offer and cost stay strings.
 */
public class PackageItem {

	private String amount;
	private String offer;
	private String cost;

	public PackageItem(String amount, String offer, String cost) {

		this.amount = amount;
		this.offer = offer;
		this.cost = cost;

	}

	public String getAmount() {
		return amount;
	}

	public String getOffer() {
		return offer;
	}

	public String getCost() {
		return cost;
	}
}
