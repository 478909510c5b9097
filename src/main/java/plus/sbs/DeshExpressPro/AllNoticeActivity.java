/*
 * Lists the notices stored on the device and lets the user delete them all. onCreate reads session
 * values and sets up the toolbar and two tabs. It then posts a task that loads rows from
 * SbsDatabaseHelper.queryNotices into Notice objects and notifies the NoticeAdapter once all rows
 * are in. An empty table shows the no-notice text instead and also keeps the delete menu from
 * appearing. Confirming deletion clears the table and restarts at SecondActivity as the task root.
 * Opening the screen cancels the notifications this app is showing.
 */
package plus.sbs.DeshExpressPro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AllNoticeActivity extends AppCompatActivity {

    /**
     * Arrays built from the parallel lists below; index i of each array describes the same notice.
     */
    private String[] noticeTimes, noticeSubjects, noticeMessages, noticeIds, noticeStatuses;
    private RecyclerView recyclerView;
    private NoticeAdapter adapter;
    private ArrayList<Notice> notices;
    private String brand;
    private SbsDatabaseHelper noticeDb;
    private TextView emptyNoticeView;
    private Toolbar toolbar;
    private NetworkChecker networkChecker;
    private Boolean hasInternet = false;
    private int securityLevel;
    /**
     * Static, so it is shared by every instance and readable from other classes; each onCreate
     * overwrites it with the intent extra.
     */
    public static String userKey;
    private ProgressDialog progressDialog;
    /**
     * Parallel lists filled row by row from the cursor; they only grow, and each new activity
     * instance starts with them empty.
     */
    private List<String> timeList = new ArrayList<String>(),
            subjectList = new ArrayList<String>(),
            messageList = new ArrayList<String>(),
            noticeIdList = new ArrayList<String>(),
            statusList = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_notice);

        networkChecker = new NetworkChecker(getApplicationContext());
        hasInternet = networkChecker.isOnline();

        noticeDb = new SbsDatabaseHelper(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading.....");
        progressDialog.setCancelable(false);

        TabHost tabHost = findViewById(R.id.tabHost);
        TabHost.TabSpec tabSpec;

        tabHost.setup();

        tabSpec = tabHost.newTabSpec("All Notice");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("All Notice");
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec("Reports");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator("Reports");
        tabHost.addTab(tabSpec);

        SharedPreferences pref = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        brand = pref.getString("KEY_brand", null);
        pref.getString("KEY_userName", null);
        pref.getInt("KEY_type", 0);
        pref.getString("KEY_deviceId", null);
        pref.getString("KEY_url", null);
        // A value of 1 selects the secure toolbar icon below; 0 or any other value shows
        // no_security.
        securityLevel = pref.getInt("KEY_lock", 0);
        userKey = getIntent().getStringExtra("KEY_userKey");


        toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(brand);
        setSupportActionBar(toolbar);

        ImageView secureImageView = toolbar.findViewById(R.id.image_view_secure);
        if(securityLevel == 1){
            secureImageView.setImageResource(R.drawable.secure);
        }
        else {
            secureImageView.setImageResource(R.drawable.no_security);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AllNoticeActivity.this, SecondActivity.class);
                intent.putExtra("KEY_userKey", userKey);
                // Clearing the task makes SecondActivity the new root, so Back cannot return to
                // this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });


        // Built for its constructor's work with this activity; no reference to it is kept.
        new HistoryReportGrid(this, userKey);

        emptyNoticeView = findViewById(R.id.tv_no_notice);

        notices = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view_all_notice);
        // A fixed size tells RecyclerView that changes to its content do not resize the view
        // itself.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);


        // The adapter holds the same notices list that the loader below fills, so
        // notifyDataSetChanged is enough to show the new rows.
        adapter = new NoticeAdapter(this, notices, recyclerView);
        recyclerView.setAdapter(adapter);


        // post defers the database read to a later pass of the main thread, after onCreate returns
        // and the view is attached.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                String time, subject, message, noticeId, status;
                Cursor cursor = noticeDb.queryNotices();
                int numberOfRows = cursor.getCount();
                if (numberOfRows > 0) {

                    while (cursor.moveToNext()) {
                        //get time, subject, message, notice id and status
                        time = cursor.getString(1);
                        subject = cursor.getString(2);
                        message = cursor.getString(3);
                        noticeId = cursor.getString(4);
                        status = cursor.getString(5);


                        timeList.add(time);
                        subjectList.add(subject);
                        messageList.add(message);
                        noticeIdList.add(noticeId);
                        statusList.add(status);

                    }

                    // toArray fills the presized array and returns it; with 3 rows each array has
                    // length 3, and the loop below joins element i of each array into one Notice.
                    noticeTimes = new String[timeList.size()];
                    noticeTimes = timeList.toArray(noticeTimes);

                    noticeSubjects = new String[subjectList.size()];
                    noticeSubjects = subjectList.toArray(noticeSubjects);

                    noticeMessages = new String[messageList.size()];
                    noticeMessages = messageList.toArray(noticeMessages);

                    noticeIds = new String[noticeIdList.size()];
                    noticeIds = noticeIdList.toArray(noticeIds);

                    noticeStatuses = new String[statusList.size()];
                    noticeStatuses = statusList.toArray(noticeStatuses);

                    for (int i = 0; i < noticeTimes.length ; i++) {
                        notices.add(new Notice(noticeTimes[i],
                                noticeSubjects[i],
                                noticeMessages[i],
                                noticeIds[i],
                                noticeStatuses[i]));
                    }
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // With zero rows the adapter stays empty and only this message becomes
                    // visible.
                    emptyNoticeView.setVisibility(View.VISIBLE);
                }
                // Closed on both branches, after the rows have been copied out.
                cursor.close();

            }
        });

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes every notification this app is currently showing.
        notificationManager.cancelAll();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rows are counted each time the menu is built; with zero rows nothing is inflated, so the
        // delete action never appears for an empty table.
        Cursor cursor = noticeDb.queryNotices();
        int numberOfRows = cursor.getCount();
        cursor.close();
        if (numberOfRows > 0)
        {
            getMenuInflater().inflate(R.menu.menu_all_notice, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

         if (item.getItemId() == R.id.action_delete_all_notice)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            builder.setTitle("Delete all notice");
            builder.setMessage("Are you sure? You want to Delete all notice?");
            builder.setCancelable(false);
            // The button labelled No is the positive button and only dismisses; the Yes button is
            // set as the negative one and performs the delete.
            builder.setPositiveButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    // Every stored notice is removed, then this screen is replaced by
                    // SecondActivity as the new task root rather than refreshed.
                    noticeDb.clearNotices();

                    Intent intent = new Intent(AllNoticeActivity.this, SecondActivity.class);
                    intent.putExtra("KEY_userKey", userKey);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();

        }


        // Reached for every item, including after the dialog is shown, so other items get the
        // default handling.
        return super.onOptionsItemSelected(item);
    }
}
