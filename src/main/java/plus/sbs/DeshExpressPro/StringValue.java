/*
 * Holds one string set at construction and returns it unchanged.
 */
package plus.sbs.DeshExpressPro;

public class StringValue {
	private String value;
	
	public StringValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
