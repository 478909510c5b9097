/*
 * Wraps one string, set once in the constructor and read through the getter.
 */
package plus.sbs.DeshExpressPro;

public class TextValue {
    private String value;


    public TextValue(String value) {
        this.value = value;

    }

    public String getValue() {
        return value;
    }
}
