package plus.sbs.DeshExpressPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launch step that seeds shared preferences from resources, then hands over to MainActivity.
 */
public class FakeActivity extends AppCompatActivity {

    public static String country, dialCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The URL is written only when none is stored, so a saved URL survives restarts. The other
        // keys are overwritten from resources on every launch.
        if (sharedPref.getString("KEY_url", null) == null) {
            editor.putString("KEY_url", "http://" + getString(R.string.app_domain) + "/sbs_andro");
        }
        editor.putString("KEY_brand", getString(R.string.app_name));
        editor.putString("KEY_server_brand", getString(R.string.server_brand));
        editor.putString("KEY_address", getString(R.string.address));
        editor.putString("KEY_currency", getString(R.string.currency));
        editor.apply();

        country = getString(R.string.country);
        dialCode = getString(R.string.dial_code);

        // finish() removes this screen, so Back from MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
