/*
 * Holds one balance history entry with who added it, amount, resulting balance, time, note and
 * type, all as unparsed strings stored once and only read back.
 */
package plus.sbs.DeshExpressPro;

public class HistoryItem {

    private String addedBy;
    private String payAmount;
    private String payBalance;
    private String payTime;
    private String payNote;
    private String type;

    /**
     * Values are stored without checks, so amount and balance stay text and any parsing is up to
     * the caller.
     */
    public HistoryItem(String addedBy, String payAmount, String payBalance, String payTime, String payNote, String type) {

        this.addedBy = addedBy;
        this.payAmount = payAmount;
        this.payBalance = payBalance;
        this.payTime = payTime;
        this.payNote = payNote;
        this.type = type;

    }

    public String getAddedBy() {
        return addedBy;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getPayBalance() {
        return payBalance;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getPayNote() {
        return payNote;
    }

    public String getType() {
        return type;
    }
}
