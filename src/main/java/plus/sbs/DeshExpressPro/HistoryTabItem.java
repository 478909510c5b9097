/*
 * Wraps a single title string for a history tab entry.
 */
package plus.sbs.DeshExpressPro;

public class HistoryTabItem {

	private String title;

	public HistoryTabItem(String title) {

		this.title = title;

	}

	public String getTitle() {
		return title;
	}
}
