/*
 * Wraps the title of one report tile.
 */
package plus.sbs.DeshExpressPro;

public class ReportItem {
    private String title;

    public ReportItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
