/*
 * Feeds a list view with saved tasks, drawing each row from a NewTask and choosing its actions by
 * the task's message type. getView reuses rows through ViewHolder and resets their listeners and
 * menu. A switch on the message type then sets the colours, the message text and what taps do.
 * Tapping an active row runs a CheckTask that posts the task id to the server and, on a success
 * reply, opens DoTaskActivity for a result. The row menu's delete item calls back into
 * TasksActivity. The hosting context is cast to Activity and TasksActivity along these paths, so
 * it has to be that activity.
 */
package com.brivovan.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.activity.DoTaskActivity;
import com.brivovan.android.activity.TasksActivity;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.util.DialogUtils;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

public class SavedTasksAdapter extends BaseAdapter {

    public static final String TAG = "SAVED_TASKS_ADAPTER";



    /**
     * Used for inflation, resources, dialogs and the activity casts below, so it must be the
     * hosting TasksActivity and not an application context.
     */
    private Context context;
    /**
     * The caller's own list, held by reference. add, remove and clear change it directly and do
     * not notify the list view, so callers need to call notifyDataSetChanged for the change to be
     * drawn.
     */
    private ArrayList<NewTask> items;


    public SavedTasksAdapter(Context context, ArrayList<NewTask> items) {
        this.context = context;
        this.items = items;
    }

    public void add(NewTask mItem) {
        this.items.add(mItem);
    }

    /**
     * Inserts at an index; as with ArrayList.add, a position outside 0 to size throws
     * IndexOutOfBoundsException.
     */
    public void add(int position, NewTask item) { this.items.add(position, item); }

    /**
     * Removes the first element that ArrayList.remove finds equal to mItem; if none matches, the
     * list is left unchanged.
     */
    public void remove(NewTask mItem) {
        this.items.remove(mItem);
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NewTask getItem(int location) {
        return items.get(location);
    }

    /**
     * The row position doubles as the id, so ids shift when items are inserted or removed before a
     * row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewTask task = getItem(position);

        ViewHolder holder;
        // A null convertView means there is no row to recycle. The code inflates saved_task and
        // caches its child views in a ViewHolder stored as the view's tag, so recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.saved_task, parent, false);

            holder = new ViewHolder();

            holder.taskTitle = (TextView) convertView.findViewById(R.id.savedTaskTitle);
            holder.taskMessage = (TextView) convertView.findViewById(R.id.savedTaskMessage);
            holder.taskAddress = (TextView) convertView.findViewById(R.id.savedTaskAddress);
            holder.taskPrice = (TextView) convertView.findViewById(R.id.savedTaskPrice);
            holder.taskMenu = (LinearLayout) convertView.findViewById(R.id.savedTaskMenu);
            holder.taskContent = (LinearLayout) convertView.findViewById(R.id.savedTaskContent);
            holder.typeBarcodeScan = (ImageView) convertView.findViewById(R.id.savedTaskTypeBarcodeScan);
            holder.typeDoSomething = (ImageView) convertView.findViewById(R.id.savedTaskTypeDoSomething);
            holder.typeAnswerQuestion = (ImageView) convertView.findViewById(R.id.savedTaskTypeAnswerQuestion);
            holder.typePhoto = (ImageView) convertView.findViewById(R.id.savedTaskTypePhoto);
            holder.typeProducts = (ImageView) convertView.findViewById(R.id.savedTaskTypeProducts);
            holder.typeDelivery = (ImageView) convertView.findViewById(R.id.savedTaskTypeDelivery);
            holder.category = (ImageView) convertView.findViewById(R.id.savedTaskCategory);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.taskTitle.setText(task.getTitle());

        // Price and currency are joined and parsed as HTML, so markup or entities in either string
        // are rendered rather than shown literally.
        holder.taskPrice.setText(Html.fromHtml(task.getPrice() + task.getCurrency()));

        // Only message type 1 gets the clock icon beside the message. Every other type clears the
        // icon and its padding, which a recycled type-1 row would otherwise keep.
        if (task.getMessageType() == 1) {
            holder.taskMessage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tasks_clock, 0, 0, 0);
            holder.taskMessage.setCompoundDrawablePadding(3);
        } else {
            holder.taskMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.taskMessage.setCompoundDrawablePadding(0);
        }

        // Individual tasks show only their category image. The others hide it and show one icon
        // per type flag, so several type icons can appear together. Every icon's visibility is set
        // in both branches, so none carries over from a recycled row.
        if (task.isIndividual()) {
            holder.category.setImageResource(task.getCategoryResourceId());
            holder.category.setVisibility(View.VISIBLE);
            holder.typeBarcodeScan.setVisibility(View.GONE);
            holder.typeDoSomething.setVisibility(View.GONE);
            holder.typeAnswerQuestion.setVisibility(View.GONE);
            holder.typePhoto.setVisibility(View.GONE);
            holder.typeProducts.setVisibility(View.GONE);
            holder.typeDelivery.setVisibility(View.GONE);
        } else {
            holder.category.setVisibility(View.GONE);
            holder.typeBarcodeScan.setVisibility(task.isTypeBarcodeScan() ? View.VISIBLE : View.GONE);
            holder.typeDoSomething.setVisibility(task.isTypeDoSomething() ? View.VISIBLE : View.GONE);
            holder.typeAnswerQuestion.setVisibility(task.isTypeAnswerQuestion() ? View.VISIBLE : View.GONE);
            holder.typePhoto.setVisibility(task.isTypePhoto() ? View.VISIBLE : View.GONE);
            holder.typeProducts.setVisibility(task.isTypeProducts() ? View.VISIBLE : View.GONE);
            holder.typeDelivery.setVisibility(task.isTypeDelivery() ? View.VISIBLE : View.GONE);
        }

        // Reset click listeners and hide the menu of a recycled row
        holder.taskPrice.setOnClickListener(null);
        holder.taskContent.setOnClickListener(null);
        holder.taskMenu.setVisibility(View.GONE);
        holder.taskMenu.setOnClickListener(null);

        // Each case sets the badge colour, the message colour and text, and the address line, then
        // turns on the actions allowed for that state. A value outside 1 to 6, such as 0, matches
        // no case, so the row ends with no click listeners and no menu.
        switch (task.getMessageType()) {
            // mutate() gives this row's badge its own drawable state, so changing its colour does
            // not repaint other views that share the same background resource.
            case 1:
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.green));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.green));
                holder.taskMessage.setText(task.getMessage());
                // Distance is prefixed when present: distance "1.2 km" and address "Main St 4"
                // give "1.2 km, Main St 4". When Utils.isEmpty reports the distance empty, only
                // the address is shown.
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

                // The price badge and the row body both start a fresh CheckTask on each tap,
                // because an AsyncTask instance can be executed only once.
                holder.taskPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new CheckTask(task).execute();
                    }
                });
                holder.taskContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new CheckTask(task).execute();
                    }
                });

                holder.taskMenu.setVisibility(View.VISIBLE);
                holder.taskMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(context, v, task);
                    }
                });
                break;
            // Taps only show the waiting notice. The menu stays hidden, so the task cannot be
            // deleted from this row.
            case 2: // Waiting for approval
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.saved_task_yellow));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.saved_task_yellow));
                holder.taskMessage.setText(context.getString(R.string.task_message_waiting_for_approval));
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

                holder.taskPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_approved_wait)).show();
                    }
                });
                holder.taskContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_approved_wait)).show();
                    }
                });
                break;
            // Taps show the expired notice instead of opening the task, while the menu still
            // offers deletion.
            case 3: // Expired
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setText(context.getString(R.string.task_message_expired));
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

                holder.taskPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_expired)).show();
                    }
                });
                holder.taskContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_expired)).show();
                    }
                });

                holder.taskMenu.setVisibility(View.VISIBLE);
                holder.taskMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(context, v, task);
                    }
                });
                break;
            // Handled like the expired state but with the already-completed notice; the task stays
            // deletable through the menu.
            case 4: // Other user
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setText(context.getString(R.string.task_message_other_user));
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

                holder.taskPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_already_completed)).show();
                    }
                });
                holder.taskContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogUtils.buildErrorDialog(context, context.getString(R.string.alert_already_completed)).show();
                    }
                });

                holder.taskMenu.setVisibility(View.VISIBLE);
                holder.taskMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(context, v, task);
                    }
                });
                break;
            // No listener or menu is added after the reset above, so the row does not react to
            // taps. The message formats the task's do date into the approved string resource.
            case 5: // Approved
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.green));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.green));
                holder.taskMessage.setText(String.format(context.getString(R.string.task_message_approved_on), task.getDoDate()));
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());
                break;
            // Shows the task's own message in red. Taps do nothing, and only the delete menu is
            // offered.
            case 6:
                ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setTextColor(context.getResources().getColor(R.color.saved_task_red));
                holder.taskMessage.setText(task.getMessage());
                holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

                holder.taskMenu.setVisibility(View.VISIBLE);
                holder.taskMenu.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(context, v, task);
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * Anchors a popup built from delete_menu to the tapped view. Deleting casts the context to
     * TasksActivity, so it must be that activity.
     */
    public void showPopupMenu(final Context context, View v, final NewTask task) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.getMenuInflater().inflate(R.menu.delete_menu, popupMenu.getMenu());

        // Force the popup menu to show item icons
        try {
            // Reads PopupMenu's private mPopup helper by reflection and calls its
            // setForceShowIcon(true). If the field or method is not found, the exception is
            // printed and the menu still opens, only without icons.
            Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
            fMenuHelper.setAccessible(true);
            Object menuHelper = fMenuHelper.get(popupMenu);
            Class[] argTypes = new Class[]{boolean.class};
            menuHelper.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(menuHelper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item click returns true, marking it handled. Only deleteSavedTask acts,
                // leaving the removal to TasksActivity.deleteTask.
                switch (item.getItemId()) {
                    case R.id.deleteSavedTask:
                        ((TasksActivity)context).deleteTask(task);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }





    /**
     * Child views of one inflated row, kept in the row's tag so getView can rebind a recycled row
     * without searching its hierarchy again.
     */
    static class ViewHolder {

        TextView taskTitle;
        TextView taskMessage;
        TextView taskAddress;
        TextView taskPrice;
        LinearLayout taskMenu;
        LinearLayout taskContent;
        ImageView typeBarcodeScan;
        ImageView typeDoSomething;
        ImageView typeAnswerQuestion;
        ImageView typePhoto;
        ImageView typeProducts;
        ImageView typeDelivery;
        ImageView category;

    }






    /**
     * Asks the server whether the task is still active before the user is let in to do it.
     * doInBackground runs off the main thread and returns the raw response. onPostExecute runs on
     * the main thread and either opens DoTaskActivity or shows an error. The String parameters and
     * progress values are unused, since execute is called with no arguments.
     */
    private class CheckTask extends AsyncTask<String, String, String> {

        private NewTask task;


        public CheckTask(NewTask task) {
            this.task = task;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Each run builds its own client from the adapter's context, and the task id is the
            // only POST parameter.
            MyHttpClient http = MyHttpClient.newInstance(context);

            String response = null;
            // Any network failure is logged and leaves response null, which onPostExecute reports
            // as an error.
            try {
                http.addPostParam(Extras.PARAM_TASK_ID, String.valueOf(task.getId()));
                response = http.doPost("https://tasks.example/check_if_task_is_still_active");
            } catch (Exception e) {
                zLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(final String result) {

            // A null or empty response shows an error.
            if (!Utils.isEmpty(result)) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // When Utils.isSuccess accepts the reply, DoTaskActivity is opened with the
                    // task as an extra under REQUEST_DO_TASK, so TasksActivity receives the
                    // outcome through onActivityResult.
                    if (Utils.isSuccess(resultObj)) {
                        Intent intent = new Intent(context, DoTaskActivity.class);
                        intent.putExtra(Extras.I_EXTRA_NEW_TASK, task);
                        ((TasksActivity)context).startActivityForResult(intent, Extras.REQUEST_DO_TASK);
                    } else {
                        // Otherwise the reply's error text is shown if it is non-empty. getString
                        // throws when the key is missing, and that, like malformed JSON, lands in
                        // the catch below, which only prints the stack trace, so no dialog
                        // appears.
                        String errorMessage = resultObj.getString("error");
                        if (!Utils.isEmpty(errorMessage))
                            DialogUtils.buildErrorDialog(context, errorMessage).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DialogUtils.buildErrorDialog(context, context.getString(R.string.request_error)).show();
            }

        }

    }


}
