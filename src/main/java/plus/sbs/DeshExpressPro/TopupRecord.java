/*
 * Holds one top-up entry: the constructor fills every field once, and the getters only read them
 * back, with no setters and no validation.
 */
package plus.sbs.DeshExpressPro;

public class TopupRecord {

    private int id, quantity;
    /**
     * Amount and expiry are kept as raw strings, and nothing here parses or checks them.
     */
    private String title, serial, amount, pin, expiry;

    /**
     * Pin comes before amount here. All five are Strings, so swapping them compiles silently.
     */
    public TopupRecord(String title, String serial, String pin, String amount, String expiry, int id, int quantity) {

        this.title = title;
        this.serial = serial;
        this.pin = pin;
        this.amount = amount;
        this.expiry = expiry;
        this.id = id;
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPin() {
        return pin;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }

    public int getId() {
        return id;
    }

    public String getSerial() {
        return serial;
    }

}
