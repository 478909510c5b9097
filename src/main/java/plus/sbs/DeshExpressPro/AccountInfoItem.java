/*
 * Carries one bank account's name, number and bank as plain strings, assigned in the constructor
 * and exposed through read-only getters.
 */
package plus.sbs.DeshExpressPro;

public class AccountInfoItem {

	private String accountName;
	private String accountNumber;
	private String bankName;

	public AccountInfoItem(String accountName, String accountNumber, String bankName) {

		this.accountName = accountName;
		this.accountNumber = accountNumber;
		this.bankName = bankName;

	}

	public String getAccountName() {
		return accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getBankName() {
		return bankName;
	}
}
