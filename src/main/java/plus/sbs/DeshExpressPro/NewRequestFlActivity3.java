/*
 * Lets a user pick an amount or package for a chosen service, country and operator, enter a
 * destination number, see the computed cost and send an encrypted request to the server. onCreate
 * reads the user from shared preferences and the service context from the launching intent, then
 * loadAmountList fetches the amount lists and fills up to three inner tabs of grids. Tapping a
 * tile opens a number dialog whose Ok button runs submitAmountSelection or submitPackageSelection;
 * these validate input against limits stored in SbsDatabaseHelper, match a number prefix, price
 * the request from the local rate table and open a confirm dialog. Confirming leads, directly or
 * through a PIN dialog, to sendRequest, whose success handler updates the saved-number history and
 * returns to SecondActivity. Most steps pass data through fields rather than parameters, so each
 * dialog must set them before the next step reads them.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.ArrayUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that hosts two outer tabs, one named after the service from the intent and one for
 * reports. It implements OnItemSelectedListener only so it can be registered on the mode spinner;
 * the spinner's selection is read later by position, not in the callbacks.
 */
public class NewRequestFlActivity3 extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    //Preference and intent keys
    private String KEY_userId="KEY_id";
    private String KEY_userName="KEY_userName";
    private String KEY_userLevel="KEY_type";
    private String KEY_deviceId="KEY_deviceId";
    private String KEY_brand="KEY_brand";
    private String KEY_balance="KEY_balance";
    private String KEY_url="KEY_url";
    private String KEY_lock="KEY_lock";
    private String KEY_currency="KEY_currency";
    /**
     * KEY_userKey is both read from the launching intent and passed back to SecondActivity when
     * leaving; the keys below it name the remaining extras read from that intent.
     */
    private String KEY_userKey="KEY_userKey";
    private String KEY_serviceId="KEY_serviceId";
    private String KEY_serviceName="KEY_serviceName";
    private String KEY_countryId="KEY_countryId";
    private String KEY_countryName="KEY_countryName";
    private String KEY_operatorCode="KEY_operatorCode";
    private String KEY_operatorName="KEY_operatorName";
    private String KEY_pId="KEY_pId";

    //Http Protocol
    private String KEY_USERID="KEY_USERID";
    private String KEY_NAME="KEY_USERNAME";
    private String KEY_USERLEVEL="KEY_USERLEVEL";
    /**
     * KEY_KEY, KEY_DEVICE and KEY_DATA become the plain POST form fields in getParams; the other
     * protocol keys only label entries of the map that is encrypted into KEY_DATA.
     */
    private String KEY_KEY="KEY_USERKEY";
    private String KEY_DEVICE="KEY_DEVICE";
    private String KEY_DATA="KEY_DATA";
    private String KEY_SERVICEID="KEY_SERVICE";
    private String KEY_NUMBER="KEY_NUMBER";
    private String KEY_AMOUNT="KEY_AMOUNT";
    private String KEY_TYPE="KEY_TYPE";
    private String KEY_COUNTRY="KEY_COUNTRY";
    private String KEY_OPERATOR="KEY_OPERATOR";
    private String KEY_PIN="KEY_PIN";
    private String KEY_NID="KEY_NID";
    private String KEY_NID_NAME="KEY_SENDER";

    /**
     * Country id from the intent; the value "-2" switches pricing to prefix matching against the
     * typed number, and any other value uses the fixed prefix "-1" in the rate lookup.
     */
    private String countryId="";
    /**
     * Extra fields collected by the PIN dialogs. They start empty, are overwritten only for the
     * fields that dialog shows, and sendRequest sends all of them, so one that was not asked for
     * goes out with its current value.
     */
    private String pin="",nationalId="",senderName="",amount="";
    /**
     * discountPercent holds the tapped special or package tile's p_disc text, parsed as a
     * percentage when pricing; formattedCost is the discounted cost that showPackageConfirmDialog
     * shows.
     */
    private String discountPercent="",formattedCost="";
    /**
     * typeCode is the chosen mode id as text; it is sent as KEY_TYPE and used in the prefix and
     * rate queries, while typeLabel is the mode name shown on the confirm dialogs.
     */
    private String number="",typeLabel="",typeCode="";
    /**
     * Requirement flags from queryRequirementsByType; a value of 1 means that extra input is
     * wanted, and any flag equal to 1 routes confirmation through a PIN dialog.
     */
    private int pinRequired,vIdRequired,senderNameRequired;
    /**
     * Cost of the last priced recharge, kept unformatted until showConfirmDialog prints it.
     */
    private double finalCost;

    /**
     * matchedPrefix is the prefix argument of queryRateDetails: the longest stored prefix shorter
     * than the number when countryId is "-2", otherwise "-1"; it stays cleared when nothing
     * matches.
     */
    private String serverUrl="",typeName="",matchedPrefix="";
    private String userName,brand,deviceId,userKey,currency="";
    /**
     * lockStatus of 1 selects the secure toolbar icon; any other value shows the other icon.
     */
    private int userId,lockStatus;
    private int userLevel,serviceId;
    private String operatorCode;

    private int typeId;
    private String countryName;
    private String operatorName;
    private String serviceName;

    /**
     * Array copies of typeIds and typeNames made when a dialog opens. The spinner branch indexes
     * both with the selected position, so they must stay in the same order as the adapter built
     * from typeNameArray.
     */
    private Integer[] typeIdArray;
    private String[] typeNameArray,savedNumberArray,updatedNumberArray;
    
    /**
     * Number-length limits from the service's length configuration. A maxLength of 0, its initial
     * value, disables the upper check, so the max validators then only require a non-blank number.
     */
    private int minLength=1;
    private int maxLength;
    /**
     * Amount limits from configJson. They keep their previous values when the configuration has no
     * entry for the chosen mode or for "-1", and a minAmount of 0 turns both amount checks into a
     * non-blank test.
     */
    private int minAmount;
    private int maxAmount;

    /**
     * Size of the saved-number list as last read in the success handler of sendRequest; it is
     * compared against 49 to cap the history.
     */
    private int updatedNumberCount=0;

    private RadioGroup typeRadioGroup;
    private RadioButton typeRadioButton;
    private LinearLayout radioLayout,springLayout;
    private LinearLayout specialTabLayout,amountTabLayout;
    private Spinner typeSpinner;

    /**
     * prefixList collects prefixes from queryPrefixes and prefixArray is the array copy the
     * matching loop scans; the list is appended to on each prefix lookup.
     */
    private String[] prefixArray;
    private List<String> prefixList=new ArrayList<String>();
    /**
     * savedNumbers is refilled from queryNumbers each time a dialog opens and feeds the
     * autocomplete; updatedNumbers is appended to after a successful request to pick the entry to
     * drop when the history is full.
     */
    private List<String> savedNumbers = new ArrayList<String>();
    private List<String> updatedNumbers = new ArrayList<String>();
    /**
     * Mode ids and names for the current service, cleared and refilled from queryModes on every
     * tile tap. Their size decides both how the dialog shows the choice and how the submit methods
     * read it back, so the two must not change between opening and submitting.
     */
    private List<Integer> typeIds=new ArrayList<Integer>();
    private List<String> typeNames=new ArrayList<String>();

    /**
     * configJson is the amount-limit JSON keyed by mode id; serviceConfig is the number-length
     * JSON read for its min_len and max_len keys.
     */
    private String configJson="",serviceConfig="";

    /**
     * Backing lists for the three grid adapters; loadAmountList appends one entry per tile.
     */
    private ArrayList<PackageItem> specialItems;
    private ArrayList<PackageItem> packageItems;
    private ArrayList<StringValue> rechargeItems;
    
    /**
     * Arrays parallel to the tiles of each grid, filled by loadAmountList. The click listeners
     * index them with the adapter position, so they must match the item lists entry for entry.
     */
    private String[] specialIds,specialAmounts,specialDescriptions,specialDiscounts;
    private String[] packageIds,packageAmounts,packageDescriptions,packageDiscounts;
    private String[] rechargeIds,rechargeAmounts;

    private RecyclerView specialRecycler,packageRecycler,rechargeRecycler;
    private GridLayoutManager specialLayoutManager,packageLayoutManager,rechargeLayoutManager;
    private AmountPackageAdapter packageAdapter;
    private AmountPackageAdapter specialAdapter;
    private RechargeAmountAdapter rechargeAdapter;

    //DB cases
    private SbsDatabaseHelper database;
    /**
     * The number dialog currently open; each tile tap replaces it, and the submit methods and the
     * Cancel button close it through this field.
     */
    private AlertDialog amountDialog;

    private Toolbar toolbar;
    private View dialogView;
    private TabHost serviceTabs, amountTabs;
    private TabHost.TabSpec tabSpec;
    private ProgressDialog loadingDialog;
    /**
     * Connectivity checked once in onCreate; the confirm dialogs reuse this snapshot instead of
     * checking again.
     */
    private Boolean isOnline=false;
    private NetworkChecker networkChecker;

    private TextInputLayout numberLayout,amountLayout;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;

    /**
     * Encoded ciphertexts built just before each request and read inside getParams; if encryption
     * throws, the field keeps whatever it held before.
     */
    private String encryptedRequestPayload,encryptedAmountPayload;
    private RequestQueue requestQueue;

    /**
     * Builds the screen once: reads the user and service context, sets up both tab hosts, the
     * toolbar and the grids, starts the amount-list download when online, and installs one
     * tile-click handler per grid. The three handlers share fields such as amount, typeIds and the
     * dialog views, so only the most recently opened dialog is valid for submission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request_fl_3);

        //DATABASE initialization**************************
        database=new SbsDatabaseHelper(this);

        specialItems = new ArrayList<>();
        packageItems = new ArrayList<>();
        rechargeItems = new ArrayList<>();

        //SharedPreference
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Missing preferences fall back to 0 or null. serverUrl is the base of both endpoint
        // paths, so it has to be stored before this screen sends anything.
        userId=pref.getInt(KEY_userId, 0);
        userName=pref.getString(KEY_userName, null);
        userLevel=pref.getInt(KEY_userLevel, 0);
        deviceId=pref.getString(KEY_deviceId, null);
        brand=pref.getString(KEY_brand, null);
        pref.getString(KEY_balance, null);
        serverUrl=pref.getString(KEY_url, null);
        lockStatus=pref.getInt(KEY_lock, 0);
        currency=pref.getString(KEY_currency,"");

        //GETTING VALUES FROM PREVIOUS ACTIVITY
        Intent intent=getIntent();
        // Service context chosen on earlier screens; countryId and operatorCode feed the
        // amount-list request and every rate lookup.
        userKey=intent.getStringExtra(KEY_userKey);
        serviceId=intent.getIntExtra(KEY_serviceId,0);
        serviceName=intent.getStringExtra(KEY_serviceName);
        countryId=intent.getStringExtra(KEY_countryId);
        countryName=intent.getStringExtra(KEY_countryName);
        operatorCode=intent.getStringExtra(KEY_operatorCode);
        operatorName=intent.getStringExtra(KEY_operatorName);
        intent.getStringExtra(KEY_pId);

        //TAB LAYOUT**************************
        serviceTabs  = (TabHost)findViewById(R.id.tabHost1);
        // TabHost.setup() must run before addTab when the host is found with findViewById rather
        // than supplied by a TabActivity; the first tab uses the service name as both its tag and
        // its label.
        serviceTabs.setup();
        //Tab 1
        TabHost.TabSpec spec1  =serviceTabs.newTabSpec(serviceName);
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(serviceName);
        serviceTabs.addTab(spec1);
        //Tab 2
        TabHost.TabSpec spec  =serviceTabs.newTabSpec("Reports");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Reports");
        serviceTabs.addTab(spec);

        //INNER tab
        amountTabs=(TabHost)findViewById(R.id.tabHost2);
        // Only set up here; loadAmountList adds one tab to this host for each non-empty list in
        // the response, so the host may end up with no tabs.
        amountTabs.setup();

        //TOOLBAR initialization**************************
        toolbar=(Toolbar)findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView imageSecure = (ImageView) toolbar.findViewById(R.id.image_view_secure);
        int secureDrawable = lockStatus == 1 ? R.drawable.secure : R.drawable.no_security;
        imageSecure.setImageResource(secureDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The home button restarts SecondActivity in a cleared task and hands back the user key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(NewRequestFlActivity3.this,SecondActivity.class);
                intent.putExtra(KEY_userKey,userKey);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        //LOADING DIALOG
        loadingDialog=new ProgressDialog(this);
        loadingDialog.setMessage("Loading.....");
        // Not cancelable, so the user cannot act while a request is in flight; every response and
        // error path dismisses it.
        loadingDialog.setCancelable(false);

        //NETWORK CHECKER
        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isOnline();

        new HistoryReportGrid(this,userKey);
        new ReportLoader(this,userKey);

        //RECYCLER VIEW
        specialLayoutManager=new GridLayoutManager(this,2);
        // Special and package tiles lay out in two columns, recharge tiles in three.
        specialRecycler=(RecyclerView)findViewById(R.id.recycler_view_special_amount);
        specialRecycler.setHasFixedSize(true);
        specialRecycler.setLayoutManager(specialLayoutManager);

        packageLayoutManager=new GridLayoutManager(this,2);
        packageRecycler=(RecyclerView)findViewById(R.id.recycler_view_package_amount);
        packageRecycler.setHasFixedSize(true);
        packageRecycler.setLayoutManager(packageLayoutManager);

        rechargeLayoutManager=new GridLayoutManager(this,3);
        rechargeRecycler=(RecyclerView)findViewById(R.id.recycler_view_recharge_amount);
        rechargeRecycler.setHasFixedSize(true);
        rechargeRecycler.setLayoutManager(rechargeLayoutManager);

        //FETCH AMOUNT LIST
        if(isOnline) {
            // When offline nothing is fetched and the grids stay empty; this screen offers no
            // retry.
            loadAmountList();
        }else{
            Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_SHORT).show();
        }

        // Recharge tile: opens the number dialog that also has an amount field, and its Ok runs
        // submitAmountSelection.
        rechargeRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // An amount of "0" in the list marks the custom tile; it makes the dialog below
                // accept a typed amount instead of showing a fixed one.
                amount = rechargeAmounts[position];
                typeIds.clear();
                typeNames.clear();

                // Modes come from SbsDatabaseHelper rather than from the server response; with no
                // rows, neither the radio buttons nor the spinner are filled.
                Cursor spCursor = database.queryModes(String.valueOf(serviceId));
                if (spCursor.getCount() > 0) {
                    while (spCursor.moveToNext()) {
                        int id = spCursor.getInt(0);
                        String mode = spCursor.getString(1);
                        typeIds.add(id);
                        typeNames.add(mode);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.dialog_number_recharge, null);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestFlActivity3.this);

                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView oName = (TextView) dialogView.findViewById(R.id.opt_name);
                oName.setText(countryName + " > " + operatorName);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);

                // One to three modes are shown as radio buttons and four or more as a spinner.
                // With zero modes neither branch runs, and the submit method then leaves typeId
                // and typeCode at their earlier values.
                if (typeIds.size() > 0 && typeIds.size() < 4) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);
                    for (int item = 0; item < typeIdArray.length; item++) {
                        typeRadioButton = new RadioButton(NewRequestFlActivity3.this);
                        typeRadioButton.setTextSize(11);
                        typeRadioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        // Each button's view id is the mode id itself, so getCheckedRadioButtonId
                        // in submitAmountSelection returns the mode id directly.
                        typeRadioButton.setId(typeIdArray[item]);
                        typeRadioButton.setText(typeNameArray[item]);
                        // Mode id 1 is pre-checked in the recharge dialog when it is present.
                        typeRadioButton.setChecked(typeIdArray[item] == 1 ? true : false);
                        // With a single mode the choice is forced: the button is checked and
                        // disabled so it cannot be unset.
                        if (typeIdArray.length == 1) {
                            typeRadioButton.setChecked(true);
                            typeRadioButton.setEnabled(false);
                        }
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 20, 0);

                        // add to radiogroup
                        typeRadioGroup.addView(typeRadioButton, params);

                    }
                    // If no button carries mode id 1, the first mode becomes the default so a
                    // selection exists when submitting.
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) typeRadioGroup.check(typeIdArray[0]);
                } else if (typeIds.size() > 3) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);

                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> aa = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNameArray);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(aa);
                    // Defaults the spinner to the entry named "Prepaid"; ArrayAdapter.getPosition
                    // returns -1 when no entry has that name.
                    typeSpinner.setSelection(aa.getPosition("Prepaid"));
                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                // Both fields accept digits only, because DigitsKeyListener.getInstance(false,
                // false) allows neither a sign nor a decimal point.
                numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));
                amountLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_amount);
                amountInput = (EditText) dialogView.findViewById(R.id.input_amount);
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                amountInput.addTextChangedListener(new NumberTextWatcher(amountInput));
                amountInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                TextView amountNote2 = (TextView) dialogView.findViewById(R.id.tv_custom_amount_note);

                // Custom amount: the field is editable and starts empty, and the keyboard action
                // walks from number to amount and then submits.
                if (amount.equals("0")) {
                    amountInput.setEnabled(true);
                    amountInput.setText("");
                    amountNote2.setText("[ Make sure given amount is valid. ]");

                    // Next or Done on the number field only moves focus to the amount, because the
                    // amount still has to be typed.
                    numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                                amountInput.requestFocus();
                                return true;
                            }
                            return false;
                        }
                    });

                    amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                                submitAmountSelection();
                                return true;
                            }
                            return false;
                        }
                    });

                } else {
                    // Fixed amount: the value is shown disabled, so validateMinAmount and
                    // validateAmountRange still read it from amountInput, and the number field
                    // submits directly.
                    amountInput.setEnabled(false);
                    amountInput.setText(amount);
                    amountNote2.setText("");

                    numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                                submitAmountSelection();
                                return true;
                            }
                            return false;
                        }

                    });
                }

                numberLayout.setHint("Number");
                // Saved numbers are reloaded for every dialog because the success handler of
                // sendRequest changes them between dialogs.
                savedNumbers.clear();

                Cursor numberCursor = database.queryNumbers();
                if (numberCursor.getCount() > 0) {
                    while (numberCursor.moveToNext()) {
                        String nb = numberCursor.getString(0);
                        savedNumbers.add(nb);
                    }
                    if (savedNumbers != null) {
                        savedNumberArray = savedNumbers.toArray(new String[savedNumbers.size()]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        // Suggestions appear only after five digits have been typed.
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }

                // Placeholder listener: it only makes the Ok button appear, and its real handler
                // is attached after show() below.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel also sets the window to keep the soft keyboard hidden, reversing
                        // the always-visible mode that focusAndShowKeyboard may have set.
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });

                amountDialog = builder.create();
                amountDialog.show();

                // Replacing the button's own click listener after show() keeps the dialog open
                // when validation fails, whereas the builder listener alone would dismiss it on
                // every press; getButton only returns the button once the dialog has been shown.
                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitAmountSelection();
                    }
                });
            }
        }));

        // Special tile: opens the package dialog, which has no amount field. The tile's amount,
        // description and discount are fixed, and its Ok runs submitPackageSelection.
        specialRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                amount = specialAmounts[position];
                discountPercent = specialDiscounts[position];
                String pDesc = specialDescriptions[position];
                typeIds.clear();
                typeNames.clear();

                Cursor spCursor = database.queryModes(String.valueOf(serviceId));
                if (spCursor.getCount() > 0) {
                    while (spCursor.moveToNext()) {
                        int id = spCursor.getInt(0);
                        String mode = spCursor.getString(1);
                        typeIds.add(id);
                        typeNames.add(mode);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.dialog_number_special_package, null);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestFlActivity3.this);

                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView oName = (TextView) dialogView.findViewById(R.id.opt_name);
                oName.setText(operatorName + " > Amount: " + amount);

                TextView desc = (TextView) dialogView.findViewById(R.id.desc);
                desc.setText(pDesc);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);

                if (typeIds.size() > 0 && typeIds.size() < 4) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);
                    // When mode id 4 is among the modes it is pre-checked instead of mode id 1, so
                    // package tiles default to that mode.
                    boolean hasPackagePlan = ArrayUtils.contains(typeIdArray, 4);
                    for (int item = 0; item < typeIdArray.length; item++) {
                        typeRadioButton = new RadioButton(NewRequestFlActivity3.this);
                        typeRadioButton.setTextSize(11);
                        typeRadioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        typeRadioButton.setId(typeIdArray[item]);
                        typeRadioButton.setText(typeNameArray[item]);
                        typeRadioButton.setChecked(hasPackagePlan ? typeIdArray[item] == 4 : typeIdArray[item] == 1);

                        if (typeIdArray.length == 1) {
                            typeRadioButton.setChecked(true);
                            typeRadioButton.setEnabled(false);
                        }
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 20, 0);

                        // add to radiogroup
                        typeRadioGroup.addView(typeRadioButton, params);

                    }
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) typeRadioGroup.check(typeIdArray[0]);
                } else if (typeIds.size() > 3) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);

                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> aa = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNameArray);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(aa);
                    // The spinner defaults to the entry named "Package" when mode id 4 exists,
                    // otherwise to "Prepaid".
                    typeSpinner.setSelection(ArrayUtils.contains(typeIdArray, 4) ? aa.getPosition("Package") : aa.getPosition("Prepaid"));
                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                // Unlike the recharge dialog, no input type is set here; the DigitsKeyListener
                // alone limits what can be typed.
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                numberLayout.setHint("Number");
                savedNumbers.clear();

                Cursor numberCursor = database.queryNumbers();
                if (numberCursor.getCount() > 0) {
                    while (numberCursor.moveToNext()) {
                        String nb = numberCursor.getString(0);
                        savedNumbers.add(nb);
                    }
                    if (savedNumbers != null) {
                        savedNumberArray = savedNumbers.toArray(new String[savedNumbers.size()]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }

                // Next or Done on the number field submits directly, since the tile already fixes
                // the amount.
                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            submitPackageSelection();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                amountDialog = builder.create();
                amountDialog.show();

                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPackageSelection();
                    }
                });

            }
        }));

        // Package tile: same dialog and flow as the special tile, reading from the package arrays
        // instead.
        packageRecycler.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                amount = packageAmounts[position];
                discountPercent = packageDiscounts[position];
                String pDesc = packageDescriptions[position];
                typeIds.clear();
                typeNames.clear();

                Cursor spCursor = database.queryModes(String.valueOf(serviceId));
                if (spCursor.getCount() > 0) {
                    while (spCursor.moveToNext()) {
                        int id = spCursor.getInt(0);
                        String mode = spCursor.getString(1);
                        typeIds.add(id);
                        typeNames.add(mode);
                    }
                }

                LayoutInflater inflater = getLayoutInflater();
                dialogView = inflater.inflate(R.layout.dialog_number_special_package, null);
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(NewRequestFlActivity3.this);

                builder.setView(dialogView);
                builder.setCancelable(false);

                TextView oName = (TextView) dialogView.findViewById(R.id.opt_name);
                oName.setText(operatorName + " > Amount: " + amount);

                TextView desc = (TextView) dialogView.findViewById(R.id.desc);
                desc.setText(pDesc);

                radioLayout = (LinearLayout) dialogView.findViewById(R.id.layout_radio);
                springLayout = (LinearLayout) dialogView.findViewById(R.id.layout_spring);
                typeSpinner = (Spinner) dialogView.findViewById(R.id.spinnerType);
                typeRadioGroup = (RadioGroup) dialogView.findViewById(R.id.radioGroupType);

                if (typeIds.size() > 0 && typeIds.size() < 4) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);
                    boolean hasPackagePlan = ArrayUtils.contains(typeIdArray, 4);
                    for (int item = 0; item < typeIdArray.length; item++) {
                        typeRadioButton = new RadioButton(NewRequestFlActivity3.this);
                        typeRadioButton.setTextSize(11);
                        typeRadioButton.setTextColor(getResources().getColor(R.color.navigationBarColor));
                        typeRadioButton.setId(typeIdArray[item]);
                        typeRadioButton.setText(typeNameArray[item]);
                        typeRadioButton.setChecked(hasPackagePlan ? typeIdArray[item] == 4 : typeIdArray[item] == 1);

                        if (typeIdArray.length == 1) {
                            typeRadioButton.setChecked(true);
                            typeRadioButton.setEnabled(false);
                        }
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 20, 0);

                        // add to radiogroup
                        typeRadioGroup.addView(typeRadioButton, params);

                    }
                    if (typeRadioGroup.getCheckedRadioButtonId() == -1) typeRadioGroup.check(typeIdArray[0]);
                } else if (typeIds.size() > 3) {
                    typeIdArray = typeIds.toArray(new Integer[typeIds.size()]);
                    typeNameArray = typeNames.toArray(new String[typeNames.size()]);

                    radioLayout.setVisibility(View.GONE);
                    springLayout.setVisibility(View.VISIBLE);
                    typeSpinner.setOnItemSelectedListener(NewRequestFlActivity3.this);
                    ArrayAdapter<String> aa = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.simple_spinner_item, typeNameArray);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner.setAdapter(aa);
                    typeSpinner.setSelection(ArrayUtils.contains(typeIdArray, 4) ? aa.getPosition("Package") : aa.getPosition("Prepaid"));
                }

                numberLayout = (TextInputLayout) dialogView.findViewById(R.id.input_layout_number);
                numberInput = (AutoCompleteTextView) dialogView.findViewById(R.id.input_number);
                numberInput.addTextChangedListener(new NumberTextWatcher(numberInput));
                numberInput.setKeyListener(DigitsKeyListener.getInstance(false, false));

                numberLayout.setHint("Number");
                savedNumbers.clear();

                Cursor numberCursor = database.queryNumbers();
                if (numberCursor.getCount() > 0) {
                    while (numberCursor.moveToNext()) {
                        String nb = numberCursor.getString(0);
                        savedNumbers.add(nb);
                    }
                    if (savedNumbers != null) {
                        savedNumberArray = savedNumbers.toArray(new String[savedNumbers.size()]);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewRequestFlActivity3.this, android.R.layout.select_dialog_item, savedNumberArray);
                        numberInput.setThreshold(5);
                        numberInput.setAdapter(adapter);
                    }
                }

                numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                            submitPackageSelection();
                            return true;
                        }
                        return false;
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        amountDialog.cancel();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                amountDialog = builder.create();
                amountDialog.show();

                amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitPackageSelection();
                    }
                });

            }
        }));
    }

    /**
     * Requests focus and, only when focus is granted, switches the window's soft-input mode to
     * always visible so the keyboard shows for the field with the error.
     */
    private void focusAndShowKeyboard(View view) {
       if(view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reads the chosen mode, loads limits for the service, validates number and amount, resolves
     * the prefix, prices the request and opens showConfirmDialog. A failed validation returns
     * early with the number dialog still open; once validation passes the dialog is closed, even
     * if the rate lookup then finds nothing.
     */
    private void submitAmountSelection(){
        //check radioButton
        if (typeIds.size() > 0 && typeIds.size() < 4) {
            // get selected radio button from radioGroup
            int selectedId = typeRadioGroup.getCheckedRadioButtonId();
            // find the radiobutton by returned id
            RadioButton radioButton = (RadioButton) radioLayout.findViewById(selectedId);
            // With radio buttons the checked id is the mode id, since each button was given its
            // mode id as view id.
            typeId = selectedId;
            typeName = radioButton.getText().toString();
            typeCode = String.valueOf(selectedId);
            typeLabel=typeName;
        } else if (typeIds.size() > 3) {
            // With the spinner, the position indexes typeIdArray and typeNameArray, which were
            // built in the same order as the adapter.
            int selectedId = typeSpinner.getSelectedItemPosition();
            typeId = typeIdArray[selectedId];
            typeName = typeNameArray[selectedId];
            typeCode = String.valueOf(typeId);
            typeLabel=typeName;
        }

        // When several rows come back, the last row's flags and configuration win; with none, a
        // toast is shown but the method goes on with the previous values.
        Cursor cursorReq = database.queryRequirementsByType(String.valueOf(serviceId));

        if (cursorReq.getCount() > 0) {
            while (cursorReq.moveToNext()) {
                pinRequired = cursorReq.getInt(0);
                vIdRequired = cursorReq.getInt(1);
                senderNameRequired = cursorReq.getInt(2);
                configJson = cursorReq.getString(3);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }

        // Strings of four characters or fewer count as no configuration, and the existing min and
        // max amounts stay in force.
        if (configJson.length() > 4) {

            try {

                JSONObject parent = new JSONObject(configJson);

                int tId=typeId;
                // Limits are looked up by the chosen mode id first and by the "-1" entry only when
                // that id is absent. For example, with
                // {"1":{"min":10,"max":500},"-1":{"min":20,"max":900}}, mode 1 gets 10 to 500 and
                // mode 2 gets 20 to 900; an entry lacking either key changes nothing.
                if (parent.has(String.valueOf(tId))) {
                    JSONObject modeObject = parent.optJSONObject(String.valueOf(tId));
                    if (modeObject.has("min") && modeObject.has("max")) {
                        minAmount = modeObject.getInt("min");
                        maxAmount = modeObject.getInt("max");
                    }
                }
                else if(parent.has("-1")) {
                    JSONObject modeObject = parent.optJSONObject("-1");
                    if (modeObject.has("min") && modeObject.has("max")) {
                        minAmount = modeObject.getInt("min");
                        maxAmount = modeObject.getInt("max");
                    }
                }

            } catch (Throwable t) {
                // A parse error is only printed, and the amount limits keep their previous values.
                System.out.println("Throwable =================>>> " + t);
            }
        }else{
            Toast.makeText(getApplicationContext(), "Service Configuration Wrong ",Toast.LENGTH_SHORT).show();
        }

        //get required Length
        Cursor cursor = database.queryNsetByType(String.valueOf(serviceId));
        // Number-length limits come from the service's length configuration; with several rows,
        // each valid one overwrites the last.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                serviceConfig = cursor.getString(0);
                if (serviceConfig.length() > 4) {

                    try {
                        JSONObject parent = new JSONObject(serviceConfig);
                        // A configuration without min_len resets the minimum to 1, while one
                        // without max_len keeps the earlier maximum, which is 0 unless an earlier
                        // configuration set it.
                        if (parent.has("min_len"))
                        {
                            minLength=parent.getInt("min_len");
                        }else{
                            minLength=1;
                        }
                        if(parent.has("max_len"))
                        {
                            maxLength=parent.getInt("max_len");
                        }

                    } catch (Throwable t) {
                        // malformed length config is ignored
                    }
                }
            }
        }

        // The checks run in this order and stop at the first failure: minimum digits, maximum
        // digits, minimum amount, maximum amount; each failing check marks its field and focuses
        // it.
        if (!validateNumberMinDigits()) return;
        if (!validateNumberMaxLength()) return;
        if (!validateMinAmount()) return;
        if (!validateAmountRange()) return;

        // Inputs are copied into fields only after validation, because showConfirmDialog,
        // showPinDialog and sendRequest read them from there.
        number = numberInput.getText().toString();
        amount = amountInput.getText().toString();
        amountDialog.cancel();

        // For country "-2" the rate depends on the number's prefix, so the stored prefixes for
        // this service and mode are matched against the number.
        if(countryId.equals("-2")) {
            matchedPrefix="";
            Cursor prefixCursor = database.queryPrefixes(String.valueOf(serviceId),typeCode);
            if (prefixCursor.getCount() > 0) {
                while (prefixCursor.moveToNext()) {
                    String prefixStr = prefixCursor.getString(0);
                    prefixList.add(prefixStr);
                }
                prefixArray = prefixList.toArray(new String[prefixList.size()]);

                // Tries ever shorter heads of the number, dropping one trailing digit per pass and
                // stopping at the first match, so the longest stored prefix shorter than the
                // number wins. Example: number 8801712 with prefixes 880 and 88 tries 880171,
                // 88017 and 8801, then matches 880.
                int cutTimes = number.length();
                String tempValue = number;
                boolean isFound = false;

                for (int i = 0; i < cutTimes && !isFound; i++) {

                    tempValue = tempValue.substring(0, tempValue.length() - 1);
                    for (int j = 0; j < prefixArray.length; j++) {

                        if (prefixArray[j].equals(tempValue)) {
                            matchedPrefix = tempValue;
                            isFound = true;
                            break;
                        }
                    }
                }
            }
        }else{
            // Other countries use the fixed prefix "-1" in the rate lookup.
            matchedPrefix="-1";
        }
        // If no rate row matches, only a toast is shown, and the number dialog has already been
        // closed.
        Cursor rateCursor = database.queryRateDetails(String.valueOf(serviceId),typeCode,matchedPrefix,countryId,operatorCode);
        if (rateCursor.getCount() > 0) {
            while (rateCursor.moveToNext()) {

                double cost = rateCursor.getDouble(0);
                double supervisorDisc=rateCursor.getDouble(1);
                double countryDisc=rateCursor.getDouble(2);
                rateCursor.getInt(3);

                // Cost is the amount times the per-unit rate, minus the supervisor percentage and
                // plus the country percentage, both taken of the full product. Example: amount
                // 100, rate 1.2, supervisor 5 and country 2 give 120, then 120 - 6 = 114, then 114
                // + 2.4 = 116.4; with several rows the last one sets finalCost.
                int finalAmount = Integer.parseInt(amount);
                double totalCost=finalAmount*cost;
                double c_1=totalCost-(totalCost*supervisorDisc/100);
                double c_2=c_1+(totalCost*countryDisc/100);

                finalCost=c_2;
            }
            showConfirmDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Package version of submitAmountSelection. The tapped tile fixes the amount, so only the
     * number is validated and no amount limits are read, and the tile's discount percentage is
     * applied on top of the normal rate before showPackageConfirmDialog opens.
     */
    private void submitPackageSelection(){
        //check radioButton
        if (typeIds.size() > 0 && typeIds.size() < 4) {
            // get selected radio button from radioGroup
            int selectedId = typeRadioGroup.getCheckedRadioButtonId();
            // find the radiobutton by returned id
            RadioButton radioButton = (RadioButton) radioLayout.findViewById(selectedId);
            typeId = selectedId;
            typeName = radioButton.getText().toString();
            typeCode = String.valueOf(selectedId);
            typeLabel=typeName;
        } else if (typeIds.size() > 3) {
            int selectedId = typeSpinner.getSelectedItemPosition();
            typeId = typeIdArray[selectedId];
            typeName = typeNameArray[selectedId];
            typeCode = String.valueOf(typeId);
            typeLabel=typeName;
        }
        // Only the requirement flags are taken here; the configuration column is not read, so
        // configJson keeps its earlier value.
        Cursor cursorReq = database.queryRequirementsByType(String.valueOf(serviceId));

        if (cursorReq.getCount() > 0) {
            while (cursorReq.moveToNext()) {
                pinRequired = cursorReq.getInt(0);
                vIdRequired = cursorReq.getInt(1);
                senderNameRequired = cursorReq.getInt(2);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Service Not Available.", Toast.LENGTH_LONG).show();
        }

        //get required Length
        Cursor cursor = database.queryNsetByType(String.valueOf(serviceId));
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                serviceConfig = cursor.getString(0);
                if (serviceConfig.length() > 4) {

                    try {
                        JSONObject parent = new JSONObject(serviceConfig);
                        if (parent.has("min_len"))
                        {
                            minLength=parent.getInt("min_len");
                        }else{
                            minLength=1;
                        }
                        if(parent.has("max_len"))
                        {
                            maxLength=parent.getInt("max_len");
                        }

                    } catch (Throwable t) {
                        // malformed length config is ignored
                    }
                }
            }
        }

        // Same two checks as in submitAmountSelection, minimum then maximum digits, stopping at
        // the first failure.
        if (!validateNumberMinLength()) return;
        if (!validateNumberMaxDigits()) return;

        // amount is not read from a field here; it still holds the value set when the tile was
        // tapped.
        number = numberInput.getText().toString();
        amountDialog.cancel();

        if(countryId.equals("-2")) {
            matchedPrefix="";
            Cursor prefixCursor = database.queryPrefixes(String.valueOf(serviceId),typeCode);
            if (prefixCursor.getCount() > 0) {
                while (prefixCursor.moveToNext()) {
                    String prefixStr = prefixCursor.getString(0);
                    prefixList.add(prefixStr);
                }
                prefixArray = prefixList.toArray(new String[prefixList.size()]);

                int cutTimes = number.length();
                String tempValue = number;
                boolean isFound = false;

                for (int i = 0; i < cutTimes && !isFound; i++) {

                    tempValue = tempValue.substring(0, tempValue.length() - 1);
                    for (int j = 0; j < prefixArray.length; j++) {

                        if (prefixArray[j].equals(tempValue)) {
                            matchedPrefix = tempValue;
                            isFound = true;
                            break;
                        }
                    }
                }
            }
        }else{
            matchedPrefix="-1";
        }

        // Rounds to at most two decimals and drops trailing zeros, so 104.70 displays as 104.7.
        DecimalFormat df = new DecimalFormat("#.##");
        Cursor rateCursor = database.queryRateDetails(String.valueOf(serviceId),typeCode,matchedPrefix,countryId,operatorCode);
        if (rateCursor.getCount() > 0) {
            while (rateCursor.moveToNext()) {

                double cost = rateCursor.getDouble(0);
                double supervisorDisc=rateCursor.getDouble(1);
                double countryDisc=rateCursor.getDouble(2);
                rateCursor.getInt(3);
                int finalAmount = Integer.parseInt(amount);
                double totalCost=finalAmount*cost;
                double c_1=totalCost-(totalCost*supervisorDisc/100);
                double c_2=c_1+(totalCost*countryDisc/100);

                // The tile's discount percentage is taken of the adjusted cost. Continuing the
                // example of 116.4 with p_disc 10 gives a discount of 11.64 and a result of
                // 104.76; a p_disc that is not a number makes parseDouble throw here.
                double discount=Double.parseDouble(discountPercent)/100*c_2;
                double c_3=c_2-discount;
                formattedCost=df.format(c_3);
            }
            showPackageConfirmDialog();
        } else {
            Toast.makeText(getApplicationContext(), "Rate Not Available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the prepared request: gathers every request field into a map, encrypts its text form,
     * and posts it with the user key and device id. The response is decrypted, and its success
     * code decides what happens next.
     */
    private void sendRequest(){

        Map<String, String> reqJsonMap = new HashMap<String, String>();

        // Every field set by the dialogs goes in, including pin, nationalId and senderName when
        // they are empty.
        reqJsonMap.put(KEY_USERID,String.valueOf(userId));//userId
        reqJsonMap.put(KEY_NAME,userName);
        reqJsonMap.put(KEY_USERLEVEL,String.valueOf(userLevel));
        reqJsonMap.put(KEY_SERVICEID,String.valueOf(serviceId));
        reqJsonMap.put(KEY_NUMBER,number);
        reqJsonMap.put(KEY_AMOUNT,amount);
        reqJsonMap.put(KEY_TYPE,typeCode);
        reqJsonMap.put(KEY_COUNTRY,countryId);
        reqJsonMap.put(KEY_OPERATOR,operatorCode);
        reqJsonMap.put(KEY_PIN,pin);
        reqJsonMap.put(KEY_NID,nationalId);
        reqJsonMap.put(KEY_NID_NAME,senderName);

        try{
            CryptoHelper crypto=new CryptoHelper();
            // The map's toString form, {key=value, ...}, is what gets encrypted; the entry order
            // in that text follows HashMap iteration and is not fixed.
            byte[] in_bytes=crypto.encrypt(reqJsonMap.toString());
            encryptedRequestPayload=CryptoHelper.encode(in_bytes);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        // Shown before queueing; both listeners dismiss it.
        loadingDialog.show();

        final String url=serverUrl+"/request";

        Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();

                try {

                    CryptoHelper crypto = new CryptoHelper();
                    byte[] in_bytes = crypto.decrypt(response);
                    String out_StringA = new String(in_bytes);

                    JSONObject reader = new JSONObject(out_StringA);

                    // The decrypted reply is JSON with an integer success code. Codes 1 and 0 show
                    // the server's error text, and 1 also records the number and returns to
                    // SecondActivity; 2 and any unknown code show a time-out message, 3 an
                    // IP-blocked message, and these three open FakeActivity.
                    int statusCode=reader.getInt("success");
                    Intent intent;
                    if(statusCode==1) {
                        String msg=reader.getString("error");
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
                        // Removes the number from the history if present, so inserting it again
                        // below does not add a second copy of it.
                        if (savedNumberArray!=null) {
                            for (String savedNumber : savedNumberArray) {
                                if(savedNumber.equals(number)) {
                                    database.deleteNumber(savedNumber);
                                }
                            }
                        }
                        Cursor numberCursor = database.queryNumbers();
                        if (numberCursor.getCount() > 0) {

                            while (numberCursor.moveToNext()) {

                                String savedNumber=numberCursor.getString(0);
                                updatedNumbers.add(savedNumber);
                            }
                            updatedNumberArray=updatedNumbers.toArray(new String[updatedNumbers.size()]);
                            updatedNumberCount=updatedNumberArray.length;
                        }

                        // Once the saved list has counted more than 49 entries, the first row
                        // returned by queryNumbers is deleted before the new number is added;
                        // updatedNumberCount is only refreshed when that query returns rows.
                        if(updatedNumberCount>49) {
                            database.deleteNumber(updatedNumberArray[0]);
                        }
                        // The number just used is inserted after the pruning above.
                        database.insertNumber(number);

                        intent=new Intent(NewRequestFlActivity3.this,SecondActivity.class);
                        intent.putExtra(KEY_userKey,userKey);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                    }else if(statusCode==0) {
                        String msg=reader.getString("error");
                        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();

                    }else if(statusCode==2) {
                        String msg=" Time Out. ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        // FakeActivity opens in a fresh task, clearing this screen and everything
                        // behind it.
                        intent=new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(statusCode==3) {
                        String msg=" Ops! Your IP was blocked! ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        intent=new Intent(NewRequestFlActivity3.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        String msg=" Time Out. ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        intent=new Intent(NewRequestFlActivity3.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }catch (Exception e) {
                    // A decryption or JSON failure, including a missing success key, ends here
                    // with the exception text shown in a toast.
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures only close the loading dialog and show the Volley error
                // text; the user stays on this screen with the entered values kept in their
                // fields.
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
            }
        }){
            // Only these three fields travel outside the payload that this code encrypts;
            // everything else is inside KEY_DATA.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params =new HashMap<String, String>();
                params.put(KEY_KEY, userKey);
                params.put(KEY_DEVICE, deviceId);
                params.put(KEY_DATA, encryptedRequestPayload);

                return params;
            }
        };
        // The queue is built on first use and reused by later requests.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // 120-second timeout and one retry; with a backoff multiplier of 1.0, Volley adds the
        // current timeout to itself before retrying, so the retry waits up to 240 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1,1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Fetches the amount lists for the current country and operator and builds the inner tabs and
     * grids from them; onCreate calls it once, and only when online.
     */
    private void loadAmountList(){
        
        Map<String, String> reqJsonMap = new HashMap<String, String>();

        reqJsonMap.put(KEY_NAME,String.valueOf(userName));
        reqJsonMap.put(KEY_USERLEVEL,String.valueOf(userLevel));
        reqJsonMap.put(KEY_COUNTRY,countryId);
        // The operator goes under the literal key written here, not under KEY_OPERATOR as in
        // sendRequest.
        reqJsonMap.put("KEY_OPARATOR",operatorCode);

        try{
            CryptoHelper crypto=new CryptoHelper();
            byte[] in_bytes=crypto.encrypt(reqJsonMap.toString());
            encryptedAmountPayload=CryptoHelper.encode(in_bytes);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }

        loadingDialog.show();

        final  String url=serverUrl+"/intAmountList";

        Request<String> stringRequest=new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();

                try{

                    CryptoHelper crypto=new CryptoHelper();
                    byte[] in_bytes=crypto.decrypt(response);
                    String out_StringA = new String(in_bytes);
                    JSONObject jsonObject = new JSONObject(out_StringA);
                    int statusCode=jsonObject.getInt("success");
                    if(statusCode==1) {

                        // opt_amounts may hold Special, Data and Voice arrays; each non-empty one
                        // adds one tab in that order, and a missing or empty array adds nothing.
                        JSONObject finalObject=jsonObject.getJSONObject("opt_amounts");

                        //SPECIAL PACKAGE
                        if (finalObject.has("Special")) {
                            JSONArray specialArray = finalObject.getJSONArray("Special");
                            if (specialArray.length() > 0) {
                                specialTabLayout = (LinearLayout) findViewById(R.id.tab2_1);
                                specialTabLayout.setVisibility(View.VISIBLE);

                                // The tab's content is the layout tab2_1, made visible before it
                                // is attached.
                                tabSpec = amountTabs.newTabSpec("Special");
                                tabSpec.setContent(R.id.tab2_1);
                                tabSpec.setIndicator("Special");
                                amountTabs.addTab(tabSpec);

                                specialIds = new String[specialArray.length()];
                                specialAmounts = new String[specialArray.length()];
                                specialDescriptions = new String[specialArray.length()];
                                specialDiscounts = new String[specialArray.length()];
                                DecimalFormat df = new DecimalFormat("#.##");
                                // One rate lookup with mode "4" and prefix "-1" prices every tile.
                                // With no row, the rate and both percentages stay 0, so every tile
                                // shows a cost of 0.
                                Cursor rateCursor = database.queryRateDetails(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);
                                double cost = 0,supervisorDisc=0,countryDisc=0;
                                if (rateCursor.getCount() > 0) {
                                    while (rateCursor.moveToNext()) {
                                        cost = rateCursor.getDouble(0);
                                        supervisorDisc = rateCursor.getDouble(1);
                                        countryDisc = rateCursor.getDouble(2);
                                    }
                                }
                                for (int i = 0; i < specialArray.length(); i++) {
                                    JSONObject amountObject = specialArray.getJSONObject(i);
                                    specialIds[i] = amountObject.getString("id");
                                    specialAmounts[i] = amountObject.getString("amount");
                                    specialDescriptions[i] = amountObject.getString("p_desc");
                                    specialDiscounts[i] = amountObject.getString("p_disc");

                                    // Same arithmetic as submitPackageSelection, giving the cost
                                    // printed on the tile; for example amount 50 at rate 1.0 with
                                    // 0% adjustments and p_disc 10 shows 45. A non-numeric amount
                                    // or p_disc throws and jumps to the catch below, leaving tabs
                                    // already added in place.
                                    int amount=Integer.parseInt(specialAmounts[i]);
                                    double totalCost=amount*cost;
                                    double c_1=totalCost-(totalCost*supervisorDisc/100);
                                    double c_2=c_1+(totalCost*countryDisc/100);

                                    double discount=Double.parseDouble(specialDiscounts[i])/100*c_2;
                                    double c_3=c_2-discount;
                                    String cost3 = df.format(c_3);

                                    specialItems.add(new PackageItem(specialAmounts[i],specialDescriptions[i],cost3));
                                }
                                // A fresh adapter is set on each load, bound to the shared item
                                // list.
                                specialAdapter = new AmountPackageAdapter(NewRequestFlActivity3.this, specialItems);
                                specialRecycler.setAdapter(specialAdapter);
                                specialAdapter.notifyDataSetChanged();
                            }
                        }

                        //PACKAGE
                        if (finalObject.has("Data")) {
                            JSONArray packageArray = finalObject.getJSONArray("Data");
                            if (packageArray.length() > 0) {
                                // amountTabLayout is reused for the package and recharge tab
                                // layouts; only their visibility is changed through it.
                                amountTabLayout = (LinearLayout) findViewById(R.id.tab2_2);
                                amountTabLayout.setVisibility(View.VISIBLE);

                                tabSpec = amountTabs.newTabSpec("Package");
                                tabSpec.setContent(R.id.tab2_2);
                                tabSpec.setIndicator("Package");
                                amountTabs.addTab(tabSpec);

                                packageIds = new String[packageArray.length()];
                                packageAmounts = new String[packageArray.length()];
                                packageDescriptions = new String[packageArray.length()];
                                packageDiscounts = new String[packageArray.length()];
                                DecimalFormat df = new DecimalFormat("#.##");
                                // Package tiles are priced with the same mode "4" rate as special
                                // tiles.
                                Cursor rateCursor = database.queryRateDetails(String.valueOf(serviceId), "4", "-1", countryId, operatorCode);
                                double cost = 0,supervisorDisc=0,countryDisc=0;
                                if (rateCursor.getCount() > 0) {
                                    while (rateCursor.moveToNext()) {
                                        cost = rateCursor.getDouble(0);
                                        supervisorDisc = rateCursor.getDouble(1);
                                        countryDisc = rateCursor.getDouble(2);
                                    }
                                }
                                for (int i = 0; i < packageArray.length(); i++) {
                                    JSONObject amountObject = packageArray.getJSONObject(i);
                                    packageIds[i] = amountObject.getString("id");
                                    packageAmounts[i] = amountObject.getString("amount");
                                    packageDescriptions[i] = amountObject.getString("p_desc");
                                    packageDiscounts[i] = amountObject.getString("p_disc");

                                    int amount=Integer.parseInt(packageAmounts[i]);
                                    double totalCost=amount*cost;
                                    double c_1=totalCost-(totalCost*supervisorDisc/100);
                                    double c_2=c_1+(totalCost*countryDisc/100);

                                    double discount=Double.parseDouble(packageDiscounts[i])/100*c_2;
                                    double c_3=c_2-discount;
                                    String cost3 = df.format(c_3);

                                    packageItems.add(new PackageItem(packageAmounts[i],packageDescriptions[i],cost3));
                                }
                                packageAdapter = new AmountPackageAdapter(NewRequestFlActivity3.this, packageItems);
                                packageRecycler.setAdapter(packageAdapter);
                                packageAdapter.notifyDataSetChanged();
                            }
                        }

                        //VOICE
                        if (finalObject.has("Voice")) {
                            // Voice entries become plain recharge tiles with no description or
                            // discount; their price is computed only after a tile is chosen and
                            // the form submitted.
                            JSONArray rechargeArray = finalObject.getJSONArray("Voice");
                            if (rechargeArray.length() > 0) {
                                amountTabLayout = (LinearLayout) findViewById(R.id.tab2_3);
                                amountTabLayout.setVisibility(View.VISIBLE);

                                tabSpec = amountTabs.newTabSpec("Recharge");
                                tabSpec.setContent(R.id.tab2_3);
                                tabSpec.setIndicator("Recharge");
                                amountTabs.addTab(tabSpec);
                                rechargeIds = new String[rechargeArray.length()];
                                rechargeAmounts = new String[rechargeArray.length()];

                                for (int i = 0; i < rechargeArray.length(); i++) {
                                    JSONObject amountObject = rechargeArray.getJSONObject(i);
                                    rechargeIds[i] = amountObject.getString("id");
                                    rechargeAmounts[i] = amountObject.getString("amount");

                                    rechargeItems.add(new StringValue(rechargeAmounts[i]));
                                }
                                rechargeAdapter = new RechargeAmountAdapter(NewRequestFlActivity3.this, rechargeItems);
                                rechargeRecycler.setAdapter(rechargeAdapter);
                                rechargeAdapter.notifyDataSetChanged();

                                String text = "";
                                TextView tv = (TextView) findViewById(R.id.tv_amount);

                                // The header reads "Country > Operator > Choose Amount:", leaving
                                // out the country part when isValidText rejects the name.
                                text = text + (!isValidText(countryName) ? "" : countryName + " > ");
                                text = text + operatorName + " > Choose Amount:";
                                tv.setText(text);
                            }
                        }
                    }else if(statusCode==0) {
                        // Code 0 only closes the loading dialog, with no message, and leaves the
                        // grids empty.
                        loadingDialog.dismiss();
                    }else if(statusCode==2) {
                        String msg=" Time Out. ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else if(statusCode==3) {
                        String msg=" Ops! Your IP was blocked! ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(NewRequestFlActivity3.this,FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }else{
                        String msg=" Time Out. ";
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(NewRequestFlActivity3.this, FakeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                }catch (Exception e){
                    loadingDialog.dismiss();
                    Toast.makeText(NewRequestFlActivity3.this, e.toString(), Toast.LENGTH_SHORT).show();
                    System.out.println("Exception =========== >>> " + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Toast.makeText(NewRequestFlActivity3.this, error.toString(), Toast.LENGTH_SHORT).show();
                System.out.println("VolleyError =========== >>> " + error);
            }
        }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params =new HashMap<String, String>();
                params.put(KEY_KEY, userKey);
                params.put(KEY_DEVICE, deviceId);
                params.put(KEY_DATA, encryptedAmountPayload);

                return params;
            }
        };
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 1,1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the recharge summary with finalCost and the stored currency. Confirm moves on to
     * showPinDialog when any requirement flag is 1; otherwise it sends the request if the onCreate
     * connectivity snapshot was online. Cancel only closes the dialog, leaving the fields as they
     * are for the next attempt.
     */
    private void showConfirmDialog() {
        DecimalFormat df = new DecimalFormat("#.##");

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_international);
        dialog.setCancelable(false);
        dialog.show();

        TextView tvCountry = (TextView) dialog.findViewById(R.id.text_country);
        TextView tvOprator = (TextView) dialog.findViewById(R.id.text_operator);
        TextView tvAmount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView tvType = (TextView) dialog.findViewById(R.id.text_type);
        TextView tvCost = (TextView) dialog.findViewById(R.id.text_cost);
        TextView tvNumber = (TextView) dialog.findViewById(R.id.text_number);

        tvCountry .setText(countryName);
        tvOprator .setText(operatorName);
        tvAmount  .setText(amount);
        tvType    .setText(typeLabel);
        tvNumber  .setText(number);
        // finalCost is formatted here rather than when computed; 116.4 prints as 116.4 followed by
        // the currency text.
        tvCost.setText(df.format(finalCost) + " " + currency);

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        // The button is renamed to Next when a further dialog follows.
        if(pinRequired==1||vIdRequired==1||senderNameRequired==1) {
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(pinRequired==1||vIdRequired==1||senderNameRequired==1) {
                    showPinDialog();
                }else{
                    if(isOnline) {
                        sendRequest();
                    }else {
                        Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for the extras flagged by the requirement columns: the PIN whenever pinRequired is 1,
     * and the ID and sender name only when the amount exceeds 4999 and their flag is 1. The
     * keyboard action on each visible field moves to the next visible one or presses Confirm,
     * which copies the visible fields and calls sendRequest without consulting the connectivity
     * snapshot.
     */
    private void showPinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        final LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout nameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinField = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidField = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameField = (EditText) dialog.findViewById(R.id.et_NID_name);
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidField.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinField.requestFocus();

        // The amount threshold is strict: 5000 shows the ID fields and 4999 does not.
        // Integer.parseInt throws if amount is not a whole number in int range.
        int finalAmount = Integer.parseInt(amount);
        if(pinRequired==1) {
            pinLayout.setVisibility(View.VISIBLE);
            // The PIN field leads to the ID field only when that field will be shown; otherwise
            // its keyboard action confirms.
            pinField.setOnEditorActionListener((finalAmount > 4999 & vIdRequired == 1) ? new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        nidField.requestFocus();
                        return true;
                    }
                    return false;
                }
            } : new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if(finalAmount>4999&vIdRequired==1) {
            nidLayout.setVisibility(View.VISIBLE);
            // The ID field likewise leads to the sender-name field only when that field is shown.
            nidField.setOnEditorActionListener((finalAmount > 4999 & senderNameRequired == 1) ? new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        senderNameField.requestFocus();
                        return true;
                    }
                    return false;
                }
            } : new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if(finalAmount>4999&senderNameRequired==1) {
            nameLayout.setVisibility(View.VISIBLE);
            senderNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only fields that were shown are copied; the others keep their previous values
                // and are still sent.
                if(pinRequired==1) {
                    pin = pinField.getText().toString();
                }
                if(finalAmount>4999&vIdRequired==1) {
                    nationalId = nidField.getText().toString();
                }
                if(finalAmount>4999&senderNameRequired==1) {
                    senderName = senderNameField.getText().toString();
                }
                // The dialog closes before sending, and the loading dialog from sendRequest takes
                // its place.
                dialog.dismiss();
                sendRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Package version of showConfirmDialog: it shows the already formatted discounted cost and
     * branches to showPackagePinDialog or sendRequest by the same rules.
     */
    private void showPackageConfirmDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm_pack);
        dialog.setCancelable(false);
        dialog.show();

        TextView tvOprator = (TextView) dialog.findViewById(R.id.text_operator);
        TextView tvAmount = (TextView) dialog.findViewById(R.id.text_amount);
        TextView tvType = (TextView) dialog.findViewById(R.id.text_type);
        TextView tvCost = (TextView) dialog.findViewById(R.id.text_cost);
        TextView tvNumber = (TextView) dialog.findViewById(R.id.text_number);

        tvOprator .setText(operatorName);
        tvAmount  .setText(amount);
        tvType    .setText(typeLabel);
        tvNumber  .setText(number);
        // formattedCost was computed in submitPackageSelection with the tile's discount already
        // applied.
        tvCost.setText(formattedCost+" "+currency);

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        if(pinRequired==1||vIdRequired==1||senderNameRequired==1) {
            btnConfirm.setText("Next");
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(pinRequired==1||vIdRequired==1||senderNameRequired==1) {
                    showPackagePinDialog();
                }else{
                    if(isOnline) {
                        sendRequest();
                    }else {
                        Toast.makeText(getApplicationContext(),"No Internet Connection.",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Same layout, 4999 threshold, focus chaining and copying rules as showPinDialog, reached from
     * the package confirm dialog.
     */
    private void showPackagePinDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog2);
        dialog.setCancelable(false);
        dialog.show();

        final LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.ll_pin);
        final LinearLayout nidLayout = (LinearLayout) dialog.findViewById(R.id.ll_v_id);
        final LinearLayout nameLayout = (LinearLayout) dialog.findViewById(R.id.ll_sender_name);
        final EditText pinField = (EditText) dialog.findViewById(R.id.et_pinRequired);
        final EditText nidField = (EditText) dialog.findViewById(R.id.et_NID);
        final EditText senderNameField = (EditText) dialog.findViewById(R.id.et_NID_name);
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        nidField.setInputType(InputType.TYPE_CLASS_NUMBER);
        nidField.setKeyListener(DigitsKeyListener.getInstance(false, false));
        pinField.requestFocus();

        int finalAmount = Integer.parseInt(amount);
        if(pinRequired==1) {
            pinLayout.setVisibility(View.VISIBLE);
            pinField.setOnEditorActionListener((finalAmount > 4999 & vIdRequired == 1) ? new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        nidField.requestFocus();
                        return true;
                    }
                    return false;
                }
            } : new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if(finalAmount>4999&vIdRequired==1) {
            nidLayout.setVisibility(View.VISIBLE);
            nidField.setOnEditorActionListener((finalAmount > 4999 & senderNameRequired == 1) ? new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        senderNameField.requestFocus();
                        return true;
                    }
                    return false;
                }
            } : new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        if(finalAmount>4999&senderNameRequired==1) {
            nameLayout.setVisibility(View.VISIBLE);
            senderNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        btnConfirm.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(pinRequired==1) {
                    pin = pinField.getText().toString();
                }
                if(finalAmount>4999&vIdRequired==1) {
                    nationalId = nidField.getText().toString();
                }
                if(finalAmount>4999&senderNameRequired==1) {
                    senderName = senderNameField.getText().toString();
                }
                dialog.dismiss();
                sendRequest();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Rejects null, empty and whitespace-only text and the literal string "null"; any other text
     * counts as valid, digits or not.
     */
    private boolean isValidText(String str){

        boolean answer=true;
        if(str!=null&&!str.isEmpty()&&str.trim().length()>0&&!str.equals("null")&&!str.equals("")){
            answer=true;
        }else{
            answer=false;
        }
        return answer;
    }

    /**
     * Keeps the number field's hint showing the digit count. The constructor ignores its view
     * argument, and each instance updates numberLayout from numberInput, including the instance
     * attached to amountInput.
     */
    private class NumberTextWatcher implements TextWatcher {

        private NumberTextWatcher(View view) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            // For example, after 11 digits the hint reads "Mobile Number", a run of spaces, then
            // 11.
            numberLayout.setHint("Mobile Number         "+String.valueOf(numberInput.getText().toString().length()));
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * With a positive minAmount, passes only when the typed amount is at least that value, a blank
     * field counting as 0; with minAmount 0 or less, any non-blank text passes. On failure it sets
     * the error and focuses the amount field.
     */
    private boolean validateMinAmount() {

        boolean answer=true;
        if(minAmount>0) {
            int finalAmount = isValidText(amountInput.getText().toString()) ? Integer.parseInt(amountInput.getText().toString()) : 0;
            if (finalAmount >= minAmount) {
                amountLayout.setErrorEnabled(false);
                answer=true;
            } else {
                amountLayout.setError("Minimum Amount " + minAmount);
                focusAndShowKeyboard(amountInput);
                answer=false;
            }
        }else{
            if(!isValidText(amountInput.getText().toString())) {
                amountLayout.setError("Enter valid Amount");
                focusAndShowKeyboard(amountInput);
                answer=false;
            }else{
                answer=true;
            }
        }
        return answer;
    }

    /**
     * Passes when the number has at least minLength characters. Because a missing min_len resets
     * minLength to 1, the positive branch is the usual one; otherwise any non-blank text passes.
     */
    private boolean validateNumberMinLength() {

        boolean answer=true;
        if(minLength>0) {

            if (numberInput.getText().toString().length() >= minLength) {
                numberLayout.setErrorEnabled(false);
                answer=true;
            } else {
                numberLayout.setError("Minimum "+minLength+" digit");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }
        }else{
            if(!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }else{
                answer=true;
            }
        }
        return answer;
    }

    /**
     * With a positive maxLength, passes when the number is no longer than that; with maxLength 0,
     * as before any configuration sets it, only a blank number fails.
     */
    private boolean validateNumberMaxLength() {

        boolean answer=true;
        if(maxLength>0) {

            if (numberInput.getText().toString().length() <= maxLength) {
                numberLayout.setErrorEnabled(false);
                answer=true;
            } else {
                numberLayout.setError("Maximum "+ maxLength +" digit");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }
        }else {
            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusAndShowKeyboard(numberInput);
                answer = false;
            } else {
                answer = true;
            }
        }
        return answer;
    }

    /**
     * Same logic as validateNumberMaxLength, used by the package flow.
     */
    private boolean validateNumberMaxDigits() {

        boolean answer=true;
        if(maxLength>0) {

            if (numberInput.getText().toString().length() <= maxLength) {
                numberLayout.setErrorEnabled(false);
                answer=true;
            } else {
                numberLayout.setError("Maximum "+ maxLength +" digit");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }
        }else {
            if (!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusAndShowKeyboard(numberInput);
                answer = false;
            } else {
                answer = true;
            }
        }
        return answer;
    }

    /**
     * Same logic as validateNumberMinLength, used by the recharge flow.
     */
    private boolean validateNumberMinDigits() {

        boolean answer=true;
        if(minLength>0) {

            if (numberInput.getText().toString().length() >= minLength) {
                numberLayout.setErrorEnabled(false);
                answer=true;
            } else {
                numberLayout.setError("Minimum "+minLength+" digit");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }
        }else{
            if(!isValidText(numberInput.getText().toString())) {
                numberLayout.setError("Enter valid Number");
                focusAndShowKeyboard(numberInput);
                answer=false;
            }else{
                answer=true;
            }
        }
        return answer;
    }

    /**
     * Upper-bound check that applies only when minAmount is positive: then an amount above
     * maxAmount fails, so with limits 10 to 500 an input of 600 shows "Maximum Amount 500".
     * Otherwise it reduces to the same non-blank test as validateMinAmount, which runs before it.
     */
    private boolean validateAmountRange(){

        boolean answer=true;
        if(minAmount>0) {
            int finalAmount=isValidText(amountInput.getText().toString().trim())?Integer.parseInt(amountInput.getText().toString()):0;
            if ( finalAmount<= maxAmount) {
                amountLayout.setErrorEnabled(false);
                answer=true;
            } else {
                amountLayout.setError("Maximum Amount " + maxAmount);
                focusAndShowKeyboard(amountInput);
                answer=false;
            }
        }else{
            if(!isValidText(amountInput.getText().toString().trim())) {
                amountLayout.setError("Enter valid Amount");
                focusAndShowKeyboard(amountInput);
                answer=false;
            }else{
                answer=true;
            }
        }
        return answer;
    }

    @Override
    protected void onDestroy() {
        // Stops the shared Volley queue's dispatchers so no further queued requests are processed
        // once the activity is destroyed.
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }

    /**
     * The spinner's selection is read by position at submit time, so both callbacks are left
     * empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
