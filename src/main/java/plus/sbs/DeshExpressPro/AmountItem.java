/*
 * Pairs an amount with an offer text, both kept as strings and only read back.
 */
package plus.sbs.DeshExpressPro;

public class AmountItem {

	private String amount;
	private String offer;

	public AmountItem(String amount, String offer) {

		this.amount = amount;
		this.offer = offer;

	}

	public String getAmount() {
		return amount;
	}

	public String getOffer() {
		return offer;
	}
}
