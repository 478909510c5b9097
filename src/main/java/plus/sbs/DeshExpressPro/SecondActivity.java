package plus.sbs.DeshExpressPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Dashboard after login: a 3-column grid of services from the local database, a fixed menu grid,
 * toolbar options and a one-time display of stored notices.
 */
public class SecondActivity extends AppCompatActivity {

    private String userKey;
    /**
     * Parallel lists: index i in services, serviceTypes, countryIds and categoryIds is the same
     * database row and the same grid position.
     */
    private ArrayList<RechargeItem> services = new ArrayList<>();
    private ArrayList<String> serviceTypes = new ArrayList<>(), countryIds = new ArrayList<>(), categoryIds = new ArrayList<>();
    private ArrayList<TextValue> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        TabHost tabHost = findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Services");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Services");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        tabHost.addTab(spec);

        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        userKey = getIntent().getStringExtra("KEY_userKey");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(prefs.getString("KEY_brand", null));
        setSupportActionBar(toolbar);
        ImageView imageView = toolbar.findViewById(R.id.image_view_secure);
        imageView.setImageResource(prefs.getInt("KEY_lock", 0) == 1 ? R.drawable.secure : R.drawable.no_security);

        //service tiles of the logged-in user
        Cursor cursor = new SbsDatabaseHelper(this).queryAllServices();
        while (cursor.moveToNext()) {
            // services.size() before the add is this row's index, 0 for the first. Column 1 is
            // read both as an int here and as the service type string.
            services.add(new RechargeItem(cursor.getString(0), services.size(), cursor.getInt(1)));
            serviceTypes.add(cursor.getString(1));
            countryIds.add(cursor.getString(3));
            categoryIds.add(cursor.getString(4));
        }
        cursor.close();

        RecyclerView serviceView = findViewById(R.id.recycler_view_services);
        serviceView.setLayoutManager(new GridLayoutManager(this, 3));
        serviceView.setAdapter(new ServiceTileAdapter(this, services));
        serviceView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openService(position);
            }
        }));

        // These titles are also the keys openMenu compares. Renaming one here without changing
        // openMenu makes its tap do nothing.
        for (String title : new String[]{"History", "Resellers", "Find Distributor", "Balance Card", "Add Balance"}) {
            menuItems.add(new TextValue(title));
        }
        GridView menuView = findViewById(R.id.gridView_menu);
        menuView.setAdapter(new DashboardMenuAdapter(this, R.layout.item_grid_menu, menuItems));
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenu(menuItems.get(position).getValue());
            }
        });

        new HistoryReportGrid(this, userKey);
        new ReportLoader(this, userKey);

        //the notices of this login, shown once
        if (prefs.getInt("dialog_notice", 0) == 1) {
            // Cleared first with a synchronous commit, so the notices show once each time the flag
            // is set to 1.
            prefs.edit().putInt("dialog_notice", 0).commit();
            NotificationHelper notificationHelper = new NotificationHelper(this);
            Cursor notices = new SbsDatabaseHelper(this).queryNotices();
            while (notices.moveToNext()) {
                // Every notification gets the same total from getCount().
                notificationHelper.showNotification(notices.getInt(0), notices.getCount(), notices.getString(2), notices.getString(3), userKey);
            }
            notices.close();
        }
    }

    /**
     * The category id picks the screen; 5, 7 and unknown ids open nothing. A non-numeric category
     * or service type makes parseInt throw.
     */
    private void openService(int position) {
        Class<?> screen;
        switch (Integer.parseInt(categoryIds.get(position))) {
            case 1: screen = NewRequestSmsActivity.class; break;
            case 2: screen = NewRequestFlActivity2.class; break;
            case 3: screen = NewRequestForPackActivity_10.class; break;
            case 4: screen = NewRequestCardActivity3.class; break;
            case 6: screen = NewRequestMBankingActivity0.class; break;
            case 8: screen = NewRequestBillPayActivity0.class; break;
            default: return;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("KEY_userKey", userKey);
        // The service type goes as an int here and as a string in KEY_opId.
        intent.putExtra("KEY_serviceId", Integer.parseInt(serviceTypes.get(position)));
        intent.putExtra("KEY_serviceName", services.get(position).getLabel());
        intent.putExtra("KEY_countryId", countryIds.get(position));
        // A name is sent only for country id "-2"; any other id sends null.
        intent.putExtra("KEY_countryName", countryIds.get(position).equals("-2") ? getString(R.string.country) : null);
        intent.putExtra("KEY_opId", serviceTypes.get(position));
        intent.putExtra("KEY_opName", services.get(position).getLabel());
        intent.putExtra("KEY_number", "");
        intent.putExtra("KEY_amount", "");
        intent.putExtra("KEY_providerId", "no");
        intent.putExtra("KEY_providerName", "no");
        startActivity(intent);
    }

    /**
     * Exact title match. Resellers goes through ReportLoader and returns before the userKey extra
     * below.
     */
    private void openMenu(String title) {
        Intent intent;
        if (title.equals("History")) {
            intent = new Intent(this, HistoryFlexiActivity.class);
            // Empty number, date range and service filters.
            intent.putExtra("KEY_number", "");
            intent.putExtra("KEY_from", "");
            intent.putExtra("KEY_to", "");
            intent.putExtra("KEY_service", "");
        } else if (title.equals("Resellers")) {
            ReportLoader.openResellerReport(this, userKey);
            return;
        } else if (title.equals("Find Distributor")) {
            intent = new Intent(this, FindDistributorsActivity_Afer_Login.class);
        } else if (title.equals("Balance Card")) {
            intent = new Intent(this, BalanceCardActivity.class);
        } else if (title.equals("Add Balance")) {
            intent = new Intent(this, AddBalanceActivity.class);
        } else {
            return;
        }
        intent.putExtra("KEY_userKey", userKey);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_second, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu entry opens its screen with only userKey. Other ids go to the superclass.
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.action_profile: screen = ProfileActivity.class; break;
            case R.id.action_password: screen = PasswordActivity.class; break;
            case R.id.action_pin: screen = PinActivity.class; break;
            case R.id.action_access_logs: screen = AccessLogsActivity.class; break;
            case R.id.action_payment_request: screen = AccountInfoActivity.class; break;
            case R.id.action_complains: screen = ComplainActivity.class; break;
            case R.id.action_notices: screen = AllNoticeActivity.class; break;
            case R.id.action_offers: screen = OffersViewActivity.class; break;
            case R.id.action_my_rates: screen = MyRateActivity.class; break;
            case R.id.action_printer: screen = PrinterActivity.class; break;
            default: return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("KEY_userKey", userKey);
        startActivity(intent);
        return true;
    }
}
