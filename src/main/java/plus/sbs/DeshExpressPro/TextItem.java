/*
 * Wraps a single string value, set only at construction and read back unchanged.
 */
package plus.sbs.DeshExpressPro;

public class TextItem {

	private String value;

	public TextItem(String value) {

		this.value = value;

	}

	public String getValue() {
		return value;
	}
}
