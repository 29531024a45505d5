package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appSr1E4rJug1.R;
import com.pelnenix.bearing.client.startup.StartupService;

/**
 * The launcher: runs the startup work when it is needed, showing its progress, then shows the
 * event directory.
 */
public class EventDirectoryActivity extends AppCompatActivity {

    private static final String SPLASH_TASK_STARTED = "com.pelnenix.SPLASH_TASK_STARTED";
    private static final String SPLASH_TASK_PROGRESS = "com.pelnenix.SPLASH_TASK_PROGRESS";
    private static final String SPLASH_TASK_FINISHED = "com.pelnenix.SPLASH_TASK_FINISHED";

    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SPLASH_TASK_STARTED.equals(action)) {
                findViewById(R.id.splash).setVisibility(View.VISIBLE);
            } else if (SPLASH_TASK_PROGRESS.equals(action)) {
                ((ProgressBar) findViewById(R.id.splash_progress)).setProgress(intent.getIntExtra("progress", 0));
                if (intent.hasExtra("message")) {
                    ((TextView) findViewById(R.id.splash_message)).setText(intent.getStringExtra("message"));
                }
            } else if (SPLASH_TASK_FINISHED.equals(action)) {
                showDirectory();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_directory);
        if (StartupService.startupTaskNeeded()) {
            IntentFilter filter = new IntentFilter(SPLASH_TASK_STARTED);
            filter.addAction(SPLASH_TASK_PROGRESS);
            filter.addAction(SPLASH_TASK_FINISHED);
            LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, filter);
            startService(new Intent(this, StartupService.class));
        } else {
            showDirectory();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    private void showDirectory() {
        findViewById(R.id.splash).setVisibility(View.GONE);
        findViewById(R.id.directory).setVisibility(View.VISIBLE);
    }
}
