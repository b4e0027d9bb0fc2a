/*
 * Lets the user enter a Wi-Fi network name and password, keeps them in the "Settings" preferences,
 * and on a button tap starts a background thread that sends them over TCP to the device and reads
 * one reply line. The worker reports progress only through showLog, which posts a Message to a
 * main-looper Handler; the handler appends the text to mylog and redraws the log view. Each tap
 * interrupts any earlier worker before starting a new one, and each worker copies ssid and pswd
 * when it is created.
 */
package net.velvatec.lotus;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

public class WifiActivity extends AppCompatActivity {
    static final String TAG = "WIFIset";
    private WifiThread pWifiThread;
    String ssid, pswd ;
    /**
     * Whole log shown on screen; each message adds one line, and nothing in this class clears it.
     */
    String mylog = "";

    static final String MSG_KEY = "LOG";
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may update views even
     * when the message came from WifiThread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String msgStr = msg.getData().getString(MSG_KEY);
            Log.v(TAG,"handler="+msgStr);
            mylog = mylog + msgStr + "\n";
            TextView text_log = findViewById(R.id.mylog);
            text_log.setText(mylog);
        }
    };

    /**
     * Safe to call from the worker thread because it only queues a Message; the text travels in a
     * Bundle under MSG_KEY, which handleMessage reads back.
     */
    public void showLog(String messageBody) {
        Message msgObj = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(MSG_KEY, messageBody);
        msgObj.setData(b);
        handler.sendMessage(msgObj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Refills the fields with the last values entered, or empty text when none were saved.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        ssid = settings.getString("last_ssid", "");
        pswd = settings.getString("last_pswd", "");
        ((EditText) findViewById(R.id.ssid)).setText(ssid);
        ((EditText) findViewById(R.id.pswd)).setText(pswd);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               EditText mssid = findViewById(R.id.ssid);
                EditText mpswd = findViewById(R.id.pswd);

                ssid = mssid.getText().toString();
                pswd = mpswd.getText().toString();
                Log.i(TAG,"ssid=" + ssid);

                // Values are saved before the empty check, so even an empty name replaces the
                // stored one.
                SharedPreferences mySettings = getSharedPreferences("Settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = mySettings.edit();
                editor.putString("last_ssid",ssid);
                editor.putString("last_pswd",pswd);
                editor.apply();

                // Only the network name must be non-empty; an empty password is still sent.
                if (ssid.length() > 0) {
                    // The older worker stops at its next one-second pause, because sleep throws
                    // once the thread is interrupted and the loop then breaks.
                    if(pWifiThread != null){
                        pWifiThread.interrupt();
                    }
                    pWifiThread = new WifiThread();
                    pWifiThread.start();
                } else {
                    Snackbar.make(view, "EMPTY INPUT", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }

            }
        });
    }

    class WifiThread extends Thread {
        // Taken when the button is tapped, so a later tap cannot change them halfway.
        private final String ssid = WifiActivity.this.ssid, pswd = WifiActivity.this.pswd;

        @Override
        public void run() {

            showLog(getResources().getString(R.string.coonect_wifi_to_device));

            // Post-decrement means the loop body sees 9 down to 0, so ten attempts at most; the
            // first log shows 9 and the last shows 0.
            int retry = 10;
            while (retry-- > 0) {
                Socket client=null;
                OutputStream outStr=null;
                PrintWriter writer=null;
                try {
                    Log.i(TAG, "run: socket " +String.format(Locale.getDefault(), "%d",retry));
                    // The sensor's own access point, unless device_host and device_port say otherwise.
                    SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
                    // The constructor connects here, so a failed connection throws before anything
                    // is sent and goes to the outer catches.
                    client = new Socket(settings.getString("device_host", "192.168.240.240"),
                            settings.getInt("device_port", 1234));

                    try {
                        Log.i(TAG,"send data");
                        showLog(getResources().getString(R.string.send_name_password));
                        outStr = client.getOutputStream();
                        writer = new PrintWriter(outStr, true);
                        // The writer autoflushes, so println sends both "key=value" lines followed
                        // by the line separator straight away.
                        writer.println("ssid=" + ssid + "\npswd=" + pswd);

                        Log.i(TAG,"read data");
                        showLog(getResources().getString(R.string.wait_result));

                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(client.getInputStream()));
                        // Blocks until the device sends one line or closes the stream; null means
                        // it closed without replying.
                        String str = bufferedReader.readLine();
                        client.close();

                        if(str!=null) {
                            Log.i(TAG,"socket closed");
                            Log.i(TAG,"ret="+str);
                            str = str.replace("\n","");
                            Log.i(TAG,str);

                            // Only a reply containing "success" produces a message; any other
                            // reply ends the attempt silently.
                            if (str.contains("success")) {
                                showLog(getResources().getString(R.string.success));
                            }
                        }else{
                            showLog(getResources().getString(R.string.no_response));
                        }
                        // leave the loop after the pause below
                        retry = 0;

                    } catch (UnknownHostException e) {
                        // An unknown host ends all attempts, since retrying would not resolve it.
                        break;
                    } catch (IOException e) {
                        // Failures while sending or reading log the attempts left, such as "… 7",
                        // then retry after the pause.
                        showLog(getResources().getString(R.string.ioexception_retry) + String.format(Locale.getDefault()," %d",retry));
                    } finally {
                        // Close errors are swallowed so cleanup never stops the retry loop.
                        try {
                            if(writer!=null) {
                                writer.flush();
                                writer.close();
                            }

                            if(outStr!=null) {
                                outStr.flush();
                                outStr.close();
                            }

                            if(client!=null) {
                                client.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                } catch (UnknownHostException e) {
                    break;
                } catch (IOException e) {
                    // Reached when connecting fails; the attempt is retried after the pause with
                    // one fewer try left.
                    showLog(getResources().getString(R.string.ioexception_retry) + String.format(Locale.getDefault()," %d",retry));
                } finally {
                    try {
                        if(writer!=null) {
                            writer.flush();
                            writer.close();
                        }

                        if(outStr!=null) {
                            outStr.flush();
                            outStr.close();
                        }

                        if(client!=null) {
                            client.close();
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Runs after every attempt, including a finished one, where retry is already 0 so
                // the loop test ends it afterwards.
                try {
                    Thread.sleep(1000);
                }catch (Exception e){
                    // Interrupted by a newer tap: that thread sends instead.
                    break;
                }
            }
            // Reached after a reply or no reply, after all attempts fail, on an unknown host, or
            // when interrupted.
            Log.i(TAG, "Client thread exit");
        }
    }
}
