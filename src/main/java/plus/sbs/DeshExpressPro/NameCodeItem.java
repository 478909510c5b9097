/*
 * Holds a code and name pair, set only in the constructor, which takes the code first.
 */
package plus.sbs.DeshExpressPro;

public class NameCodeItem {

	private String code;
	private String name;

	public NameCodeItem(String code, String name) {

		this.code = code;
		this.name = name;

	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
