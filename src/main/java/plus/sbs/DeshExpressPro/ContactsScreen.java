/*
 * Shows a contacts list: reads the saved brand name and address string from the "MyPref"
 * preferences, puts the brand in a text view, splits the addresses into one item each and lists
 * them vertically through a ContactAdapter. The activity's layout must be set before construction,
 * or the view lookups return null.
 */
package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsScreen {
    public Activity activity;
    private RecyclerView recyclerView;
    private TextView brandName;
    private ArrayList<TextItem> contacts;
    private ContactAdapter adapter;
    private String address = "";
    private String brand = "";

    private String addresses[];

    public ContactsScreen(Activity activity) {
        this.activity = activity;


        contacts = new ArrayList<>();

        // Missing keys fall back to empty strings, so the brand view is blank and the list still
        // gets built.
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        address = sharedPreferences.getString("KEY_address", "");
        brand = sharedPreferences.getString("KEY_server_brand", "");
        brandName = this.activity.findViewById(R.id.tv_contact_brand_name);
        brandName.setText(brand);

        // The separator is a regex, so "A /nrB" gives items "A" and "B"; an empty address still
        // yields one empty item.
        addresses = address.split(" /nr");
        for (int i=0; i<addresses.length; i++){
            contacts.add(new TextItem(addresses[i]));
        }



        recyclerView = this.activity.findViewById(R.id.recycler_view_contacts);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContactAdapter(contacts);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();


    }

}
