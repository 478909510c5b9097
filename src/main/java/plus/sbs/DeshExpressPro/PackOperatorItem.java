/*
 * Pairs an operator id with its name, both kept as strings.
 */
package plus.sbs.DeshExpressPro;

public class PackOperatorItem {

	private String id;
	private String name;

	public PackOperatorItem(String id, String name) {

		this.id = id;
		this.name = name;

	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
