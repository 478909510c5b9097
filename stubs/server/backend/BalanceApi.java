// Stand-in for the app's backend (the real server can't be had): balance cards (issue and redeem), the
// company bank accounts and bank payment requests.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BalanceApi {
    private BalanceApi() {
    }

    static void register(Backend b) {
        b.on("/balance_add", 0, BalanceApi::redeemCard);
        b.on("/balanceCard_add", 0, BalanceApi::issueCard);
        b.on("/getAccounts", 0, BalanceApi::accounts);
        b.on("/add_bankpment", 0, BalanceApi::bankPayment);
    }

    /** KEY_CARDPIN: adds an unused balance card (not one of the user's own) to the balance. */
    static Object redeemCard(Call c) throws JSONException {
        String pin = c.need("KEY_CARDPIN", "Card PIN");
        JSONObject card = c.find("balance_cards", "pin", pin);
        if (card == null) throw Call.refuse("Invalid card PIN.");
        if (card.getInt("status") != 0) throw Call.refuse("This card is already used.");
        if (card.getInt("user_id") == c.uid()) throw Call.refuse("You can't add your own balance card.");
        double amount = card.getDouble("amount");
        c.setBalance(c.user, c.balance() + amount);
        card.put("status", 1).put("used_by", c.uid()).put("use_time", Call.now());
        c.add("payments", new JSONObject().put("from_user_id", card.getInt("user_id")).put("to_user_id", c.uid())
                .put("amount", amount).put("balance", c.balance()).put("type", "transfer")
                .put("note", "Balance card " + card.getString("serial")).put("time", Call.now()));
        return Call.ok(Call.money(amount) + " added to your balance. New balance " + Call.money(c.balance()) + ".");
    }

    /** KEY_NUMBER, KEY_AMOUNT, KEY_USERPIN: sells a balance card for a mobile number; the PIN is made here. */
    static Object issueCard(Call c) throws JSONException {
        String number = c.need("KEY_NUMBER", "Mobile number");
        if (!Call.isDigits(number) || number.length() != 11) throw Call.refuse("Mobile number must be 11 digits.");
        int amount = c.integer("KEY_AMOUNT", "amount");
        int min = c.settings().optInt("balance_card_min", 50), max = c.settings().optInt("balance_card_max", 10000);
        if (amount < min || amount > max) throw Call.refuse("Amount must be between " + min + " and " + max + ".");
        c.checkPin("KEY_USERPIN", true);
        double cost = amount;
        double balance = RequestApi.debit(c, cost);
        String pin;
        do {
            pin = Call.digits(12);
        } while (c.find("balance_cards", "pin", pin) != null);
        JSONObject card = c.add("balance_cards", new JSONObject().put("user_id", c.uid()).put("number", number)
                .put("amount", amount).put("cost", cost).put("pin", pin).put("created", Call.now()).put("status", 0)
                .put("used_by", 0).put("use_time", ""));
        card.put("serial", String.format("BC%06d", card.getInt("id")));
        return Call.ok("Balance card " + card.getString("serial") + " of " + amount + " for " + number + ": PIN " + pin
                + ". Balance " + Call.money(balance) + ".");
    }

    static Object accounts(Call c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.list("bank_accounts")) {
            out.put(new JSONObject().put("id", a.optString("id")).put("acc_name", a.optString("acc_name"))
                    .put("acc_number", a.optString("acc_number")).put("bank_name", a.optString("bank_name"))
                    .put("short_name", a.optString("short_name")));
        }
        if (out.length() == 0) throw Call.refuse("No bank account found.");
        return Call.ok().put("account", out);
    }

    /** KEY_ACCID, KEY_AMOUNT, KEY_DETAILS: a deposit the user made to a company account, pending until checked. */
    static Object bankPayment(Call c) throws JSONException {
        JSONObject account = c.byId("bank_accounts", c.s("KEY_ACCID"));
        if (account == null) throw Call.refuse("Choose a bank account.");
        int amount = c.integer("KEY_AMOUNT", "amount");
        int min = c.settings().optInt("bank_payment_min", 100);
        if (amount < min) throw Call.refuse("Amount must be at least " + min + ".");
        String details = c.need("KEY_DETAILS", "Details");
        c.add("bank_payments", new JSONObject().put("user_id", c.uid()).put("account_id", account.getInt("id"))
                .put("amount", amount).put("charge", 0).put("details", details).put("note", "").put("status", 0)
                .put("created", Call.now()).put("updated", Call.now()));
        return Call.ok("Payment request of " + amount + " to " + account.optString("bank_name") + " sent. It will be added after checking.");
    }
}
