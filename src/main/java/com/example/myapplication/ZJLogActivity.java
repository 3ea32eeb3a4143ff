/*
 * Shows the shared message log held by SingletonStarving as one text line per entry, and registers
 * itself with the application so that onTerminate can finish it.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.util.SingletonStarving;

//日志页面：显示收到的每一条消息
public class ZJLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zjlog);
        ListView logList = findViewById(R.id.log_list);
        // The adapter is given the shared list itself, not a copy, so it shows whatever entries
        // that list holds.
        logList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                SingletonStarving.getInstance().arrayList));
        AgentApplication.getInstance().addActivity(this);
    }
}
