/*
 * Holds a display label and an integer service type for a recharge option; both are set in the
 * constructor and read through getters.
 */
package plus.sbs.DeshExpressPro;

public class RechargeItem {

    private String label;
    private int serviceType;

    public RechargeItem(String label, int id, int serviceType) {

        this.label = label;
        this.serviceType = serviceType;

    }

    public int getServiceType() {
        return serviceType;
    }

    public String getLabel() {
        return label;
    }

}
