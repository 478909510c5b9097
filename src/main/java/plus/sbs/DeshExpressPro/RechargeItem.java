package plus.sbs.DeshExpressPro;

public class RechargeItem {

    private String label;
    private int amount;

    public RechargeItem(String label, int id, int amount) {

        this.label = label;
        this.amount = amount;

    }

    public int getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

}
