/*
 * Holds one offer with country, operator, offer text, amount and discount as strings.
 */
package plus.sbs.DeshExpressPro;

public class OfferItem {

	private String country;
	private String operator;
	private String offer;
	private String amount;
	private String discount;

	public OfferItem(String country, String operator, String offer, String amount, String discount) {

		this.country = country;
		this.operator = operator;
		this.offer = offer;
		this.amount = amount;
		this.discount = discount;

	}

	public String getOffer() {
		return offer;
	}

	/**
	 * Returns the operator field, not country.
	 */
	public String getCountryName() {
		return operator;
	}

	/**
	 * Returns the country field.
	 */
	public String getCountryCode() {
		return country;
	}

	public String getAmount() {
		return amount;
	}

	public String getDiscount() {
		return discount;
	}
}
