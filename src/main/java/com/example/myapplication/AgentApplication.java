/*
 * Keeps one process-wide handle to the application object, stored in onCreate, and a list of
 * activities that register themselves, so that onTerminate can finish each of them and then empty
 * the list.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class AgentApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance must not be called before that.
     */
    private static AgentApplication instance;
    private final List<Activity> activityList = new ArrayList<>();

    public static AgentApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        // Duplicates are kept, and nothing removes an entry before onTerminate.
        activityList.add(activity);
    }

    //结束应用：关闭所有页面
    @Override
    public void onTerminate() {
        super.onTerminate();
        for (Activity activity : activityList) {
            activity.finish();
        }
        activityList.clear();
    }
}
