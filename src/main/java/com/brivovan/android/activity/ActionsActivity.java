package com.brivovan.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.fragment.ActionDoSomethingFragment;
import com.brivovan.android.fragment.ActionFreeTextFragment;
import com.brivovan.android.fragment.ActionMultipleChoiceFragment;
import com.brivovan.android.fragment.ActionNumericFragment;
import com.brivovan.android.fragment.ActionScanBarcodeFragment;
import com.brivovan.android.fragment.ActionSingleChoiceFragment;
import com.brivovan.android.fragment.ActionTakeAPictureFragment;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.object.Question;
import com.brivovan.android.util.ActionFragment;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.zLog;

import java.util.ArrayList;

/**
 * Pages through the questions of one task, one answer fragment per question, starting at the one
 * tapped in DoTaskActivity. The save button, leaving a page with unsaved changes and back with
 * unsaved changes all call the page's saveAction(). A confirmed save moves to the next page, and
 * after the last one the screen closes with RESULT_OK and the position for DoTaskActivity.
 * Results of the fragments' own startActivityForResult calls (scanner REQUEST_SCAN_BARCODE,
 * camera REQUEST_TASK_IMAGE) reach them through FragmentActivity.onActivityResult.
 */
public class ActionsActivity extends BaseActivity {

    public static final String TAG = "ACTIONS_ACTIVITY";

    private NewTask newTask;
    /**
     * The fragments read their question from here by position; saves replace the entries with
     * the server's copies.
     */
    private ArrayList<Question> questionsList;

    private ViewPager viewPager;
    private View saveButton;
    /**
     * Pages the adapter currently holds, so saveAction can reach a page by position.
     */
    private SparseArray<Fragment> pages = new SparseArray<Fragment>();
    private int currentPosition;
    private boolean unsavedChanges = false;
    /**
     * Set by back on a page with unsaved changes, so the confirmed save closes the screen instead
     * of moving on.
     */
    private boolean finishAfterSave = false;
    private Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        zLog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actions);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        newTask = getIntent().getParcelableExtra(Extras.I_EXTRA_NEW_TASK);
        questionsList = getIntent().getParcelableArrayListExtra(Extras.I_EXTRA_QUESTIONS_LIST);
        currentPosition = getIntent().getIntExtra(Extras.I_EXTRA_QUESTION_NR, 0);

        saveButton = findViewById(R.id.actionsSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsavedChanges = false;
                finishAfterSave = false;
                saveAction(viewPager.getCurrentItem());
            }
        });

        viewPager = (ViewPager) findViewById(R.id.actionsViewPager);
        viewPager.setAdapter(new ActionsPagerAdapter(getSupportFragmentManager()));
        viewPager.setCurrentItem(currentPosition, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Changes left on the page the user swiped away from are saved on leaving it.
                if (unsavedChanges) {
                    unsavedChanges = false;
                    saveAction(currentPosition);
                }
                finishAfterSave = false;
                currentPosition = position;
                updatePage();
            }
        });
        updatePage();
    }

    /**
     * Shows the page number, and the save button except on photo pages, which upload on capture.
     */
    private void updatePage() {
        setPageTitle(getString(R.string.actions_question_x_of_y, currentPosition + 1, questionsList.size()));
        boolean photo = questionsList.get(currentPosition).getType() == Extras.TYPE_TAKE_A_PICTURE;
        saveButton.setVisibility(photo ? View.GONE : View.VISIBLE);
    }

    private void saveAction(int position) {
        Fragment page = pages.get(position);
        if (page instanceof ActionFragment) {
            ((ActionFragment) page).saveAction();
        }
    }

    public ArrayList<Question> getQuestionsList() {
        return questionsList;
    }

    public NewTask getNewTask() {
        return newTask;
    }

    /**
     * Stores the server's copy of a saved question. When that page is still shown, moves to the
     * next one, or closes after the last (or after a save started by back).
     */
    public void notifyActivity(int position, Question question) {
        notifyActivityNoNavigation(position, question);
        if (position != viewPager.getCurrentItem()) return;

        unsavedChanges = false;
        if (finishAfterSave || position == questionsList.size() - 1) {
            finishWithResult();
        } else {
            viewPager.setCurrentItem(position + 1);
        }
    }

    /**
     * Stores the server's copy of a question without moving; a null copy keeps the old one.
     */
    public void notifyActivityNoNavigation(int position, Question question) {
        if (question != null) {
            questionsList.set(position, question);
        }
    }

    public void setUnsavedChanges(boolean unsavedChanges) {
        this.unsavedChanges = unsavedChanges;
    }

    /**
     * The full-screen progress dialog of the other screens, with an optional message under it.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_actions_progress);
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setCancelable(false);
        }
        TextView messageView = (TextView) progressDialog.findViewById(R.id.actionsProgressMessage);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }

    /**
     * Back on a page with unsaved changes saves it first and closes once the server confirms. The
     * flag is cleared either way, so after a failed save the next back leaves.
     */
    @Override
    public void onBackPressed() {
        if (unsavedChanges) {
            unsavedChanges = false;
            finishAfterSave = true;
            saveAction(viewPager.getCurrentItem());
        } else {
            finishWithResult();
        }
    }

    /**
     * RESULT_OK makes DoTaskActivity reload the questions and scroll to the position shown here.
     */
    private void finishWithResult() {
        Intent i = new Intent();
        i.putExtra(Extras.I_EXTRA_QUESTION_POSITION, viewPager.getCurrentItem());
        setResult(RESULT_OK, i);
        finish();
    }

    private class ActionsPagerAdapter extends FragmentStatePagerAdapter {

        public ActionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (questionsList.get(position).getType()) {
                case Extras.TYPE_FREE_TEXT:
                    return ActionFreeTextFragment.newInstance(position);
                case Extras.TYPE_MULTIPLE_CHOICE:
                    return ActionMultipleChoiceFragment.newInstance(position);
                case Extras.TYPE_NUMERIC:
                    return ActionNumericFragment.newInstance(position);
                case Extras.TYPE_TAKE_A_PICTURE:
                    return ActionTakeAPictureFragment.newInstance(position);
                case Extras.TYPE_DO_SOMETHING:
                    return ActionDoSomethingFragment.newInstance(position);
                case Extras.TYPE_SINGLE_CHOICE:
                    return ActionSingleChoiceFragment.newInstance(position);
                case Extras.TYPE_SCAN_BARCODE:
                    return ActionScanBarcodeFragment.newInstance(position);
                default:
                    // An unknown type gets an empty page that has nothing to save.
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            return questionsList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
