/*
 * Lists devices kept in a local database, each row showing a value computed by GlobeFunc.AQIpm25,
 * an icon level, a one-day curve and the time of the reading, and lets the user rename, bind,
 * unbind or send a parameter to a device. A worker thread started in onStart builds the rows into
 * deviceListCache and posts EVENT_SQL_FINISHED. The main-thread event handler copies that cache
 * into the adapter's list and sets it to null, which lets the worker rebuild after the next
 * EVENT_SQL_UPDATED. Commands are not sent from here: dialogs pack them into byte arrays and
 * short-lived threads insert them as UploadBuffer rows. A stored "working" flag, set from the
 * options menu, decides whether PuffService is started, and every start or stop also schedules job
 * 1 for PuffJobService.
 */
package net.velvatec.lotus;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements View.OnClickListener, but onClick has no cases, so it never reacts to a click.
 */
public class PuffActivity extends AppCompatActivity
        implements View.OnClickListener{
    private static final String TAG = "LotusActivity";
    /**
     * Command codes for doNameEditDlg, which rejects any other value. EDIT_CMD_NAME shows the name
     * field and EDIT_CMD_PARA shows the hex parameter field.
     */
    private static final int EDIT_CMD_NAME = 0;
    private static final int EDIT_CMD_PARA = 2;
    /**
     * Backs the adapter and is touched only on the main thread; the worker fills deviceListCache
     * instead.
     */
    private ArrayList<HashMap<String, Object>> deviceList;
    /**
     * Hand-off list between worker and UI. Null means the UI has taken the last build and a new
     * one may start; non-null means a build is in progress or waiting to be copied.
     */
    private ArrayList<HashMap<String, Object>> deviceListCache;
    private SimpleAdapter deviceAdapter;
    /**
     * Set by EVENT_SQL_UPDATED and by onStart; the worker clears it when it starts a rebuild, so
     * it asks for at most one rebuild at a time.
     */
    private boolean SqlUpdated = true;
    /**
     * Volatile so that the worker's loop sees the false written by onStop on the main thread.
     */
    private volatile boolean SqlThreadRunning = true;
    private SqlThread pSqlThread;

    /**
     * Polls twice a second and rebuilds the device rows only when an update was asked for and the
     * previous build has been consumed.
     */
    class SqlThread extends Thread{
        AppDatabase db = MyData.getDB(getApplicationContext());

        final int [] ArrayIcon = { R.drawable.ic_level0 ,R.drawable.ic_level1 ,R.drawable.ic_level2 ,
                R.drawable.ic_level3,R.drawable.ic_level4,R.drawable.ic_level5};
        /**
         * Maps a 0..10 bucket (value / 50) to an ArrayIcon slot. Buckets 4 and 5 share level 4,
         * and buckets 6 to 10 share level 5.
         */
        final int [] ArrayIconIndex = { 0,1, 2,3, 4,4, 5,5,5,5,5};
        /**
         * Returns 1440 one-minute slots covering the last 24 hours, each holding the computed
         * value of a record that falls in that minute. Minutes without a record stay 0, and a
         * later record in the same minute overwrites an earlier one.
         */
        private int[] getRecentData(long station) {
            int[] iReturn = new int[24 * 60];
            long position = System.currentTimeMillis() - 24 * 3600 * 1000;
            int index;
            for (Record data : db.recordDao().getAllValue(station,position)) {
                // Minutes since the start of the window. For example, a record 90 min 40 s after
                // position lands in slot 90.
                index = (int) ((data.time - position) / 1000 / 60);
                // The loop ends at the first record at or past the end of the window, so any
                // records after it are not looked at.
                if(index >= 24 * 60) break;
                if(index < 0) continue;
                // Only the low 16 bits of the stored value are used.
                iReturn[index] = GlobeFunc.AQIpm25((int) (data.value & 0xffff));
            }
            return iReturn;
        }

        /**
         * Appends one map per device, using the keys bound by the adapter in onCreate plus "id",
         * which holds the station for the context menu.
         */
        private void fillDeviceList(ArrayList<HashMap<String, Object>> aList, List<Device> devices, long timeNow) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            TimeZone tz = TimeZone.getDefault();
            dateFormat.setTimeZone(tz);

            // Readings from the last 24 hours show only hour and minute; older ones use the
            // locale's medium date-time format.
            DateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setTimeZone(tz);

            for (Device device : devices) {
                Date dt = new Date(device.timePM25);
                HashMap<String, Object> map = new HashMap<>();
                int value = GlobeFunc.AQIpm25(((int) device.pm25) & 0xffff);

                map.put("id", device.station);
                if (device.Name == null) {
                    // Unnamed devices show their station as 16 lowercase hex digits with leading
                    // zeros.
                    map.put("name", String.format("%016x", device.station));
                } else {
                    map.put("name", device.Name);
                }
                // The version shown is the upper 16 bits of status. For example, status 0x00030001
                // gives "v3".
                map.put("status", String.format(Locale.getDefault(), "v%d", (device.status >> 16) & 0xffff));
                map.put("curve", getRecentData(device.station));
                // Clamped to 0..500 and then bucketed by 50. For example, 175 gives bucket 3, then
                // ArrayIconIndex[3] = 3, so ic_level3; 260 gives bucket 5, which maps to
                // ic_level4; 500 gives bucket 10, which maps to ic_level5.
                int iIndex = value;
                if(iIndex < 0) iIndex = 0;
                if(iIndex > 500) iIndex = 500;
                iIndex /= 50;
                map.put("icon", ArrayIcon[ArrayIconIndex[iIndex]]);
                map.put("value", value);
                // Same 24-hour rule as the title: readings older than a day show date and time.
                if (timeNow - device.timePM25 > 24 * 3600 * 1000) {
                    map.put("timeValue", dateFormat.format(dt));
                } else {
                    map.put("timeValue", timeFormat.format(dt));
                }
                aList.add(map);
            }
        }

        @Override
        public void run() {
            while (SqlThreadRunning) {
                // Both conditions must hold. A request that arrives while the cache is still
                // non-null stays pending in SqlUpdated until the UI clears the cache.
                if (SqlUpdated && (deviceListCache == null)) {
                    SqlUpdated = false;
                    deviceListCache = new ArrayList<>();
                    long timeNow = System.currentTimeMillis();
                    // The cutoff is three days before now, so the product 259,200,000 still fits
                    // in an int.
                    List<Device> devices = db.deviceDao().getAll(timeNow - 24*3600*1000*3);
                    fillDeviceList(deviceListCache, devices, timeNow);
                    // hand the freshly built list over to the UI thread
                    MessageEvent msg = new MessageEvent(MessageEvent.EVENT_SQL_FINISHED, "", 0, 0);
                    EventBus.getDefault().post(msg);
                }
                try {
                    // An interrupt from onStop ends the sleep early; the loop then checks
                    // SqlThreadRunning again.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public AdapterView.OnItemClickListener onItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Positions at or past the list size belong to the footer view added in onCreate.
            if (position >= deviceList.size()) return;
            HashMap<String, Object> item = deviceList.get(position);
            try {
                Log.v(TAG, String.format(Locale.getDefault(), "Device=%x", item.get("people_long")));
            } catch (NumberFormatException ignored) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puff);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set TERMINAL ID
        SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // A terminal id is created only when none is stored or the stored one is not positive.
        // nextInt(900000) + 100000 gives a six-digit number from 100000 to 999999.
        if (store.getInt("terminal_id", 0) <= 0) {
            Random x = new Random();
            x.setSeed(System.currentTimeMillis());
            int id = x.nextInt(900000) + 100000;
            SharedPreferences.Editor edit = store.edit();
            edit.putInt("terminal_id", id);
            edit.apply();
        }

        // Copies the stored data group into the shared static field, with a default of 1.
        GlobeFunc.DATA_GRP = store.getInt("data_grp", 1);

        deviceList = new ArrayList<>();
        // Keys and view ids pair up by position, so for example "curve" binds to R.id.tool_curve.
        // Both arrays must stay in the same order.
        deviceAdapter = new SimpleAdapter(this.getBaseContext(), deviceList,
                R.layout.device_item_layout,
                new String[]{"icon","name", "status", "curve", "value", "timeValue"},
                new int[]{R.id.tool_ic,R.id.tool_name, R.id.tool_status, R.id.tool_curve, R.id.tool_value, R.id.tool_timeValue});

        SimpleAdapter.ViewBinder mViewBinder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Only the curve view gets custom binding. Returning false hands the icon resource
                // id and the text values back to SimpleAdapter's default binding.
                if (view instanceof LotusCurveView) {
                    // With more than three rows, each curve's height is set to 200 pixels.
                    if (deviceList.size() > 3) {
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp.height = 200;
                        view.setLayoutParams(lp);
                    }
                    if ((data instanceof int[]) || (data == null)) {
                        ((LotusCurveView) view).setData((int[]) data);
                        return true;
                    }
                }
                return false;
            }
        };

        deviceAdapter.setViewBinder(mViewBinder);
        ListView mList = findViewById(R.id.DeviceListView);
        mList.setAdapter(deviceAdapter);
        mList.setClickable(true);
        mList.setOnItemClickListener(onItemClickListener);
        mList.setDividerHeight(40);
        // The same list drives the context menu handled in onContextItemSelected.
        registerForContextMenu(mList);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflater.inflate(R.layout.puff_foot, null, false);
        // The footer takes position deviceList.size(), which is why the click and context-menu
        // handlers check the position against the list size.
        mList.addFooterView(v);


        readConfig();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_name, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The station stored under "id" in fillDeviceList is the long that both actions pass on.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        // the footer row has no device behind it
        if (info.position >= deviceList.size()) return true;
        HashMap<String, Object> device = deviceList.get(info.position);
        if (id == R.id.action_edit_people) {
            doNameEditDlg(EDIT_CMD_NAME, (long) device.get("id"), (String) device.get("name"));
        } else if (id == R.id.action_unbind) {
            long station = (long) device.get("id");
            // Type 0 opens the dialog in unbind mode with the field locked to this station.
            doBindDialog(station, 0);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.type) {
            case MessageEvent.EVENT_TOP_INFO: {
                Date curDate = new Date(event.time);
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                TimeZone tz = TimeZone.getDefault();
                timeFormat.setTimeZone(tz);
                // Produces "F" plus the floor, the time as HH:mm:ss, and the event title appended
                // with no separator.
                String title = String.format(Locale.getDefault(), "F%d %s%s", event.floor ,timeFormat.format(curDate),event.title);
                // An event time more than a day old switches the title to the default full
                // date-time format.
                if(System.currentTimeMillis() - event.time > 24*3600*1000) {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    tz = TimeZone.getDefault();
                    dateFormat.setTimeZone(tz);
                    title = String.format(Locale.getDefault(), "F%d %s%s", event.floor,dateFormat.format(curDate),event.title);
                }
                setTitle(title);
            }break;
            case MessageEvent.EVENT_SQL_UPDATED: {
                // Only marks that a rebuild is wanted; the worker picks it up on its next poll.
                SqlUpdated = true;
            }break;
            case MessageEvent.EVENT_SQL_FINISHED: {
                // Copies the finished cache into the adapter's list and then nulls it; the null is
                // what allows the worker's next rebuild.
                deviceList.clear();
                deviceList.addAll(deviceListCache);
                deviceListCache = null;
                deviceAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Offers an update only when the stored "LastVersion" is greater than this app's versionCode,
     * using the stored "LastInfo" as the message and "LastLink" as the target.
     */
    private void doUpdateDlg(){
        int myVersion = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            myVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int lastVersion = store.getInt("LastVersion", 0);
        Log.v(TAG, String.format(Locale.getDefault(), "myVersion=%d lastVersion=%d", myVersion, lastVersion));
        if (lastVersion <= myVersion) return;
        String info = store.getString("LastInfo", "");
        String link = store.getString("LastLink", "");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("New Version Found");
        ad.setMessage(info);
        // The buttons get null listeners here and real ones after show(), because getButton
        // returns the buttons only once the dialog is shown.
        ad.setPositiveButton("Update", null);
        ad.setNegativeButton("Cancel", null);
        final AlertDialog alert = ad.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = store.edit();
                // Both buttons reset "LastVersion" to 0, so the dialog does not appear again until
                // a greater value is stored.
                edit.putInt("LastVersion", 0);
                edit.apply();

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the stored link with ACTION_VIEW, so the system picks an app to handle it.
                i.setData(Uri.parse(link));
                startActivity(i);
            }
        });
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = store.edit();
                edit.putInt("LastVersion", 0);
                edit.apply();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so a pending update is offered again each time the activity
        // becomes visible.
        doUpdateDlg();
        // Registering before the worker starts matters, because EventBus drops posts that have no
        // registered subscriber and the worker's first EVENT_SQL_FINISHED event could otherwise be
        // lost.
        EventBus.getDefault().register(this);
        startService();
        // Clears any list built but not delivered before the last stop. Left non-null, it would
        // block every rebuild by the new worker.
        deviceListCache = null;
        SqlUpdated = true;
        SqlThreadRunning = true;
        pSqlThread = new SqlThread();
        pSqlThread.start();
        MessageEvent msg = new MessageEvent(MessageEvent.EVENT_REQ_TOP_INFO, "", 0, 0);
        // Posts a request for top info; any EVENT_TOP_INFO that arrives is turned into the title
        // by onMessageEvent.
        EventBus.getDefault().post(msg);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on, EVENT_SQL_FINISHED posts are no longer delivered to this activity, which
        // is why onStart resets the cache.
        EventBus.getDefault().unregister(this);
        // The worker checks this flag only at the top of its loop. The interrupt cuts its 500 ms
        // sleep short, and the join waits until it has left the loop, so that the next onStart
        // cannot set the flag back while the old worker still runs.
        SqlThreadRunning = false;
        if(pSqlThread != null) pSqlThread.interrupt();
        try{
            if(pSqlThread != null) pSqlThread.join();
        }catch (Exception e){

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveConfig();
    }

    /**
     * Sets the title from the stored floor and time before any EVENT_TOP_INFO event arrives. A
     * missing time defaults to MessageEvent.ORIGIN_DATE.
     */
    private void readConfig() {
        SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        int Floor = store.getInt("TOP_FLOOR", 0);
        long timeTop = store.getLong("TOP_TIME_LONG", MessageEvent.ORIGIN_DATE);
        Date curDate = new Date(timeTop);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        TimeZone tz = TimeZone.getDefault();
        timeFormat.setTimeZone(tz);
        String title = String.format(Locale.getDefault(), "F%d %s", Floor, timeFormat.format(curDate));
        // Same title rule as the EVENT_TOP_INFO event, but without the event title suffix.
        if(System.currentTimeMillis() - timeTop > 24*3600*1000) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            tz = TimeZone.getDefault();
            dateFormat.setTimeZone(tz);
            title = String.format(Locale.getDefault(), "F%d %s", Floor, dateFormat.format(curDate));
        }
        setTitle(title);
    }

    private void saveConfig() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_puff, menu);
        return true;
    }

    /**
     * Shows exactly one of connect or hang up, depending on GlobeFunc.serviceRunning. The missing
     * item is added and the other is removed each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (GlobeFunc.serviceRunning) {
            if (menu.findItem(R.id.action_hangup) == null) {
                menu.add(Menu.NONE, R.id.action_hangup, Menu.NONE, getString(R.string.action_hangup));
            }
            menu.removeItem(R.id.action_connect);
        } else {
            if (menu.findItem(R.id.action_connect) == null) {
                menu.add(Menu.NONE, R.id.action_connect, Menu.NONE, getString(R.string.action_connect));
            }
            menu.removeItem(R.id.action_hangup);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_info) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_bind) {
            // Type 1 opens the bind dialog, which asks for a passcode; the station argument is not
            // used in that mode.
            doBindDialog(0,1);
        }

        if (id == R.id.action_wifiset) {
            Intent intent = new Intent(this, WifiActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_connect) {
            SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = store.edit();
            // Stores working=true before calling startService, which reads the flag back to decide
            // whether to start the service.
            edit.putBoolean("working", true);
            edit.apply();
            startService();
            return true;
        }

        if (id == R.id.action_hangup) {
            SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = store.edit();
            edit.putBoolean("working", false);
            edit.apply();
            Intent serviceIntent = new Intent(this, PuffService.class);
            // Sends working=false to the already known service with a plain startService call
            // rather than a foreground start.
            serviceIntent.putExtra("working", false);
            startService(serviceIntent);
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);//开启任务，定时调度
            // Uses job id 1, the same id as in startService, so each call replaces the pending job
            // of that id.
            JobInfo info = new JobInfo.Builder(1, new ComponentName(getPackageName(), PuffJobService.class.getName()))
                    .setMinimumLatency(10 * 1000) // 最小间隔延时
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)  // 要求任意网络
                    .build();
            scheduler.schedule(info);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the foreground service only when "working" is stored as true and
     * GlobeFunc.checkPassword accepts the stored account. The job is scheduled in either case.
     */
    private void startService() {
        SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        boolean working = store.getBoolean("working", false);
        String acc = store.getString("account", "");
        working = working && (GlobeFunc.checkPassword(acc) != null);
        if (working) {
            Intent sl_service = new Intent(this, PuffService.class);
            sl_service.putExtra("working", working);
            startForegroundService(sl_service);
        }
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);//开启任务，定时调度
        JobInfo info = new JobInfo.Builder(1, new ComponentName(getPackageName(), PuffJobService.class.getName()))
                .setMinimumLatency(10 * 1000) // 最小间隔延时
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)  // 要求任意网络
                .build();
        scheduler.schedule(info);
    }

    /**
     * Queues the 8-byte parameter for one station, or for every station returned by the device DAO
     * when station is 0, as one UploadBuffer row per station on channel 64.
     */
    class threadSendPara extends Thread {
        public long station;
        public long para;
        @Override
        public void run() {
            AppDatabase db = MyData.getDB(getApplicationContext());
            List<Long> stationList = new ArrayList<>();
            // station 0 means every known station
            if(station == 0){
                stationList = db.deviceDao().getAllStation();
            }else{
                stationList.add(station);
            }

            for(long st: stationList) {
                UploadBuffer ee = new UploadBuffer();
                byte[] para_arr = new byte[8];
                ByteBuffer bb = ByteBuffer.wrap(para_arr);
                // ByteBuffer writes big-endian, so para 0x1234 becomes 00 00 00 00 00 00 12 34.
                bb.putLong(para);
                ee.dataContent = para_arr;
                ee.dataCTime = System.currentTimeMillis();
                ee.dataMTime = ee.dataCTime;
                ee.dstID = st;
                ee.dstChannel = 64;
                Log.v(TAG, String.format(Locale.getDefault(), "insert to up buffer....dst=%016x channel=%d", ee.dstID, ee.dstChannel));
                db.uploadBufferDao().insert(ee);
            }
        }
    }

    /**
     * Inserts one prepared UploadBuffer row off the main thread and then drops the reference; a
     * null item does nothing.
     */
    class threadInsert extends Thread {
        public UploadBuffer item;

        @Override
        public void run() {
            if ((item != null)) {
                AppDatabase db = MyData.getDB(getApplicationContext());
                db.uploadBufferDao().insert(item);
                item = null;
            }
        }
    }

    /**
     * Queues the bind or unbind payload from doBindDialog as a row with destination 0 on channel
     * 96, and logs the id returned by the insert.
     */
    class threadSendBindData extends Thread {
        public byte[] data;

        @Override
        public void run() {
            AppDatabase db = MyData.getDB(getApplicationContext());
            UploadBuffer ee = new UploadBuffer();
            ee.dataContent = data;
            ee.dataCTime = System.currentTimeMillis();
            ee.dataMTime = ee.dataCTime;
            ee.dstID = 0;
            ee.dstChannel = 96;
            Log.v(TAG, String.format(Locale.getDefault(), "insert to up buffer....dst=%016x channel=%d", ee.dstID, ee.dstChannel));
            long id =db.uploadBufferDao().insert(ee);
            Log.v(TAG, String.format(Locale.getDefault(), "---------------insert bind data return %d", id));
        }
    }

    void doSendBindData(byte[] data) {
        threadSendBindData t = new threadSendBindData();
        t.data = data;
        t.start();
    }

    /**
     * Type 0 is unbind: the field is filled with the station as 16 hex digits and locked. Any
     * other type is bind: the user types a passcode.
     */
    void doBindDialog(long station, int iType) {
        View layout = LayoutInflater.from(PuffActivity.this).inflate(R.layout.dialog_bind_layout, null);
        final EditText editUUID = layout.findViewById(R.id.hex_value);
        final TextView textLabel = layout.findViewById(R.id.hex_label);
        final TextView textTitle = layout.findViewById(R.id.hex_title);
        Resources resources = getApplication().getResources();
        String title;
        if (iType == 0) {
            title = resources.getString(R.string.unbind);
            textLabel.setText(resources.getString(R.string.unbind_descript));
            editUUID.setText(String.format(Locale.getDefault(), "%016x", station));
            editUUID.setEnabled(false);
            textTitle.setText(resources.getString(R.string.device_serial_number));
        } else {
            title = resources.getString(R.string.bind);
            textLabel.setText(resources.getString(R.string.bind_descript));
            textTitle.setText(resources.getString(R.string.device_passcode));
        }
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(title)
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null)
                .create();
        dlg.show();
        // The listener replaces the default one, so the dialog closes only on success. Bad input
        // leaves it open with an error text in the label.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] data = null;
                try {
                    String text = editUUID.getText().toString();
                    // This replaces the default button handler, so on bad input the dialog stays
                    // open and the label shows the error. Unbind's locked field holds the shown
                    // station without check characters, so only a bind passcode is checked.
                    if (iType != 0 && GlobeFunc.checkPassword(text) == null) {
                        // The current time in the message makes each failed attempt show a
                        // different text.
                        textLabel.setText("ERROR" + String.format(Locale.getDefault(), " %d", System.currentTimeMillis()));
                        return;
                    }
                    // Only the first 16 characters are parsed, as an unsigned hex number. A
                    // non-hex character throws NumberFormatException, which is handled below.
                    long st = Long.parseUnsignedLong(text.substring(0, 16), 16);
                    dlg.dismiss();
                    // 8 bytes station id followed by 4 bytes bind type
                    data = new byte[12];
                    byte[] b = new byte[8];
                    // Big-endian station in bytes 0 to 7. putInt then reuses the first 4 bytes of
                    // b for the type, so station 0xAB with type 1 gives 00 00 00 00 00 00 00 AB 00
                    // 00 00 01.
                    ByteBuffer.wrap(b).putLong(st);
                    System.arraycopy(b,0,data,0,8);
                    ByteBuffer.wrap(b).putInt(iType);
                    System.arraycopy(b,0,data,8,4);
                    doSendBindData(data);
                } catch (NumberFormatException ex) {
                    Log.v(TAG, "parse hex error ");
                    textLabel.setText(getApplicationContext().getResources().getString(R.string.must_hex));
                }
            }
        });
    }

    /**
     * Builds a dialog titled with the action and the station as 16 uppercase hex digits. Only the
     * field that fits the command is visible.
     */
    void doNameEditDlg(int cmd, long station, String name) {
        if ((cmd != EDIT_CMD_NAME) && (cmd != EDIT_CMD_PARA)) {
            return;
        }
        Resources resources = getApplication().getResources();
        String Title;
        if (cmd == EDIT_CMD_NAME) {
            Title = String.format(Locale.getDefault(), "%s@%016X", resources.getString(R.string.edit_name), station);
        } else {
            Title = String.format(Locale.getDefault(), "%s@%016X", resources.getString(R.string.edit_para), station);
        }
        final View layout = LayoutInflater.from(PuffActivity.this).inflate(R.layout.dialog_name_edit, null);
        final EditText editHex = layout.findViewById(R.id.hex);
        final EditText editName = layout.findViewById(R.id.name);
        editName.setText(name);
        if (cmd == EDIT_CMD_PARA) {
            editName.setVisibility(View.GONE);
            layout.findViewById(R.id.name_label).setVisibility(View.GONE);
        } else {
            editHex.setVisibility(View.GONE);
            layout.findViewById(R.id.hex_label).setVisibility(View.GONE);
        }
        final AlertDialog dlg = new AlertDialog.Builder(PuffActivity.this)
                .setView(layout)
                .setTitle(Title)
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null)
                .create();
        dlg.show();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hex field is parsed in both modes; when it is empty, para stays 0. A parse
                // error writes the hint into the field itself and keeps the dialog open.
                try {
                    long para = 0;
                    String text = editHex.getText().toString();
                    if (text.length() > 0) {
                        para = Long.parseUnsignedLong(text, 16);
                    }
                    dlg.dismiss();
                    if (cmd == EDIT_CMD_NAME) {
                        Log.v(TAG, String.format(Locale.getDefault(), "station=%x", station));
                        text = editName.getText().toString();
                        // A name equal to the current one is not sent.
                        if(!text.equals(name)) doSendName(station, text);
                    } else {
                        Log.v(TAG, String.format(Locale.getDefault(), "station=%x", station));
                        // The parameter goes to this station only; station 0 would fan out to
                        // every station in threadSendPara.
                        doSendPara(station, para);
                    }
                } catch (NumberFormatException ex) {
                    Log.v(TAG, "parse hex error ");
                    editHex.setText(getApplicationContext().getResources().getString(R.string.must_hex));
                }
            }
        });
    }

    void doSendPara(long station, long para) {
        threadSendPara t = new threadSendPara();
        t.station = station;
        t.para = para;
        t.start();
    }

    /**
     * Builds a payload of the 8-byte big-endian station followed by the name's bytes in the
     * platform default charset. It is sent with data type -103 to destination 0 on channel 112,
     * and the insert runs on a threadInsert.
     */
    void doSendName(long station, String name) {
        UploadBuffer ee = new UploadBuffer();
        byte[] cmd = new byte[8];
        ByteBuffer bb = ByteBuffer.wrap(cmd);
        bb.putLong(station);
        ee.dataContent = GlobeFunc.combineByteArray(cmd, name.getBytes());
        ee.dataCTime = System.currentTimeMillis();
        ee.dataMTime = ee.dataCTime;
        ee.dataType = -103;
        ee.dstID = 0;
        ee.dstChannel = 112;
        Log.v(TAG, "Start thread insert Name");
        threadInsert t = new threadInsert();
        t.item = ee;
        t.start();
    }
}
