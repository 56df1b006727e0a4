package com.brivovan.android.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.zLog;

/**
 * Confirms that the task from I_EXTRA_NEW_TASK was submitted. DoTaskActivity (request
 * REQUEST_TASK_SUBMITTED) closes itself on the RESULT_OK this screen returns.
 */
public class TaskSubmittedActivity extends BaseActivity {

    public static final String TAG = "TASK_SUBMITTED_ACTIVITY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_submitted);
        zLog.i(TAG, "onCreate");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        NewTask newTask = getIntent().getParcelableExtra(Extras.I_EXTRA_NEW_TASK);
        if (newTask != null) {
            ((TextView) findViewById(R.id.taskSubmittedTitle)).setText(newTask.getTitle());
        }

        // The server already holds the submission, so leaving by back reports OK as the button
        // does.
        setResult(RESULT_OK);
        findViewById(R.id.taskSubmittedOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
