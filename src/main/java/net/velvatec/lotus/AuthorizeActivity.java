/*
 * Shows a form that takes a terminal ID and a privilege level and queues them for upload. Tapping
 * the floating button clears the error line and rejects the input if either field is empty.
 * Otherwise it echoes the pair as terminal=privilege, passes it to doSend and empties both fields.
 * doSend wraps the text in an UploadBuffer row that is written to the database on a new thread.
 */
package net.velvatec.lotus;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AuthorizeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorize);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView txt= findViewById(R.id.errorAuthMessage);
                txt.setText("");
                EditText editTerminal= findViewById(R.id.TerminalID);
                EditText editPrivilege= findViewById(R.id.PrivilegeLevel);
                String text = editTerminal.getText().toString();
                String text2 = editPrivilege.getText().toString();
                // Only emptiness is checked, so whitespace-only input passes. For example,
                // terminal 12 and privilege 3 become "12=3".
                if (text.length()==0||text2.length()==0) //没有输入
                {
                    txt.setText("error input");
                }
                else
                {
                    txt.setText(text + "=" + text2);
                    doSend(text + "=" + text2);
                    editTerminal.setText("");
                    editPrivilege.setText("");

                }


            }
        });
    }
    void doSend(final String text)
    {
        UploadBuffer Data=new UploadBuffer();
        // The bytes use the platform default charset; the creation and modification times start
        // equal.
        Data.dataContent=text.getBytes();//发送数据
        Data.dataCTime=System.currentTimeMillis();
        Data.dataMTime=Data.dataCTime;
        Data.dataType=-108;
        Data.dstID=0;
        Data.dstChannel=112;
        // The insert runs off the UI thread, since Room rejects database access on the main thread
        // by default.
        final threadInsert thr=new threadInsert();
        thr.item=Data;
        thr.start();
    }
    class threadInsert extends Thread{
        public UploadBuffer item;
        @Override
        public void run() {
            if (item!=null) {
                AppDatabase DB = MyData.getDB(getApplicationContext());
                UploadBufferDao dao = DB.uploadBufferDao();
                dao.insert(item);
                item=null;//for gc
            }
        }
    }
}
