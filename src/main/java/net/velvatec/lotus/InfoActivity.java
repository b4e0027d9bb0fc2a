/*
 * Screen that shows device and build details and, for users who pass a stored-credential check, an
 * extra menu. onStart assembles all the text into the info field, then starts a short-lived thread
 * whose only job is to send a message to a main-looper Handler, which writes info into the
 * SystemInformation view. onCreateOptionsMenu calls isRootUser to decide whether the menu is
 * inflated, and the menu's item opens AuthorizeActivity; the floating button opens
 * SettingsActivity.
 */
package net.velvatec.lotus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class InfoActivity extends AppCompatActivity {
    private static String TAG = "InfoActivity";
    /**
     * Built in onStart and read by the handler, so it must be fully assembled before the thread
     * starts.
     */
    private String info;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread, where setting view text is
     * allowed, whichever thread sent the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            TextView txt = findViewById(R.id.SystemInformation);
            txt.setText(info);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Only the authorize item is handled here; any other id falls through to the default
        // handling.
        if (id == R.id.action_authorize) {
            Intent intent = new Intent(getApplicationContext(), AuthorizeActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isRootUser() {
        boolean result = false;
        Log.v(TAG, "isRootUser");
        // Both values default to an empty string when their keys are absent.
        SharedPreferences settings = getSharedPreferences("Settings", 0);
        String cloud = settings.getString("account", "");
        String mi_key = settings.getString("admin", "");
        // start decode cloud string
        byte[] cloud_data = GlobeFunc.checkPassword(cloud);
        // end decode cloud string
        // start decode mi_key string
        byte[] mi_data = GlobeFunc.checkPassword(mi_key);
        // end decode mi_key string
        // 至此，我们拿到了cloud_data和mi_data
        if (cloud_data != null && mi_data != null) {
            // 只有当mi_data (哈希前或哈希后) 跟cloud_data的哈希及原始值匹配的时候，我们才相信这个用户有保管员权限
            // 进一步验证，需要MessageDigest
            if (cloud_data.length == 32 || cloud_data.length == 8) {
                // Both arrays must be 8 or 32 bytes long; any other length, or a null from
                // checkPassword for either value, leaves the result false.
                if (mi_data.length == 32 || mi_data.length == 8) {
                    // 异或加密
                    for (int i = 0; i < cloud_data.length; ++i) {
                        // cloud_data is changed in place before hashing, so the digest is taken
                        // over the XORed bytes, not the returned ones.
                        cloud_data[i] = (byte) (cloud_data[i] ^ 0x5A);
                    }
                    // 开始哈希
                    try {
                        byte[] hash_data;
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        hash_data = sha.digest(cloud_data);
                        // 哈希结束
                        // mi_data有两种长度：完整的哈希值，或者只保留哈希的最后8个byte
                        if (mi_data.length == 8) {
                            // An 8-byte mi_data is compared with hash bytes 24 to 31, the last
                            // eight of the 32-byte SHA-256 output; a 32-byte one must match the
                            // whole hash.
                            if (Arrays.equals(Arrays.copyOfRange(hash_data, 24, hash_data.length), mi_data)) {
                                result = true;
                            }
                        } else {
                            if (Arrays.equals(mi_data, hash_data)) {
                                result = true;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception here, such as an unavailable digest algorithm, is logged
                        // and leaves result false.
                        Log.v(TAG, "get Privilege error");
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with an unfilled menu shows no options, so users who fail the check never
        // reach the authorize item.
        if(!isRootUser()) return true;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences settings = getSharedPreferences("Settings", 0);
        int terminal_id = settings.getInt("terminal_id", 0);
        int privilege = GlobeFunc.getPrivilege(this);

        info = String.format(Locale.getDefault(), "%s : %d",
                getResources().getString(R.string.terminal_id), terminal_id);

        info += "\n" + String.format(Locale.getDefault(), "%s : %d",
                getString(R.string.privilege_level), privilege);

        // A NameNotFoundException only drops the version line; the rest of info is still built.
        try {
            PackageInfo pk = getPackageManager().getPackageInfo(getPackageName(), 0);
            info += String.format(Locale.getDefault(), "\n%s : %s%d",
                    getResources().getString(R.string.version), pk.versionName, pk.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // build time
        Date date = new Date(1584573198684L);
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        info += "\n" + getResources().getString(R.string.buildtime) +
                " : " + dateFormat.format(date);

        info += "\n" + String.format(Locale.getDefault(), "%s : %d",
                getResources().getString(R.string.workgroup), GlobeFunc.DATA_GRP);

        if (GlobeFunc.getDevelopMode()) {
            // When no check has been recorded the timestamp is 0, which formats as the epoch
            // start, and the link line stays empty.
            long lastCheckUpdate = settings.getLong("LastCheckUpdate", 0);
            int lastVersion = settings.getInt("LastVersion", 0);
            String lastLink = settings.getString("LastLink", "");
            Date lastCheckDate = new Date(lastCheckUpdate);
            info += "\nLastCheck: " + dateFormat.format(lastCheckDate);
            info += "\nLastVersion: " + String.format(Locale.getDefault(), "%d", lastVersion);
            info += "\nLastLink: " + lastLink;
        }

        // Started last so the message is sent only after info is complete; the thread ends as soon
        // as it has sent it.
        new TestThread().start(); // 启动线程
    }

    class TestThread extends Thread {
        @Override
        public void run() {
            // The message carries no data; only its arrival on the handler matters.
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg); // 发送消息
        }
    }
}
