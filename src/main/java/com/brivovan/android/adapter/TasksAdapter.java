/*
 * Feeds a list view with available tasks, one row per NewTask, reusing inflated rows through
 * ViewHolder. Each row shows the title, price, address and either type icons or a category image.
 * The price badge is coloured by whether the task is posted. The message line is visible only when
 * the message type is above zero. Taps on the price or the row body go to clickedOnTask, which
 * hands the task to TasksActivity or opens its details screen.
 */
package com.brivovan.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.activity.TaskDetailsActivity;
import com.brivovan.android.activity.TasksActivity;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.Utils;

import java.util.ArrayList;

public class TasksAdapter extends BaseAdapter {

    public static final String TAG = "TASKS_ADAPTER";



    private Context context;
    /**
     * The caller's own list, held by reference. add, remove and clear change it without notifying
     * the list view, so callers need to call notifyDataSetChanged afterwards.
     */
    private ArrayList<NewTask> items;


    public TasksAdapter(Context context, ArrayList<NewTask> items) {
        this.context = context;
        this.items = items;
    }

    public void add(NewTask mItem) {
        this.items.add(mItem);
    }

    public void add(int position, NewTask item) { this.items.add(position, item); }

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
     * The row position doubles as the id, so ids shift when rows are inserted or removed before
     * it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewTask task = getItem(position);

        ViewHolder holder;
        // With no row to recycle, single_task is inflated and its child views are cached in a
        // ViewHolder set as the view's tag.
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.single_task, parent, false);

            holder = new ViewHolder();

            holder.taskMessage = (TextView) convertView.findViewById(R.id.singleTaskMessage);
            holder.taskTitle = (TextView) convertView.findViewById(R.id.singleTaskTitle);
            holder.taskPrice = (TextView) convertView.findViewById(R.id.singleTaskPrice);
            holder.taskAddress = (TextView) convertView.findViewById(R.id.singleTaskAddress);
            holder.taskContent = (LinearLayout) convertView.findViewById(R.id.singleTaskContent);
            holder.typeBarcodeScan = (ImageView) convertView.findViewById(R.id.singleTaskTypeBarcodeScan);
            holder.typeDoSomething = (ImageView) convertView.findViewById(R.id.singleTaskTypeDoSomething);
            holder.typeAnswerQuestion = (ImageView) convertView.findViewById(R.id.singleTaskTypeAnswerQuestion);
            holder.typePhoto = (ImageView) convertView.findViewById(R.id.singleTaskTypePhoto);
            holder.typeProducts = (ImageView) convertView.findViewById(R.id.singleTaskTypeProducts);
            holder.typeDelivery = (ImageView) convertView.findViewById(R.id.singleTaskTypeDelivery);
            holder.category = (ImageView) convertView.findViewById(R.id.singleTaskCategory);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the visibility of the message line depends on the task here: any type of 0 or below
        // hides it, and its text is never set by this adapter.
        holder.taskMessage.setVisibility(task.getMessageType() > 0 ? View.VISIBLE : View.GONE);

        holder.taskTitle.setText(task.getTitle());

        holder.taskPrice.setText(Html.fromHtml(task.getPrice() + task.getCurrency()));
        // Distance is prefixed when present, for example "1.2 km, Main St 4", and otherwise only
        // the address is shown. The next line colours this row's own mutated badge blue for posted
        // tasks and green otherwise.
        holder.taskAddress.setText(Utils.isEmpty(task.getDistance()) ? task.getAddress() : task.getDistance() + ", " + task.getAddress());

        ((GradientDrawable) holder.taskPrice.getBackground().mutate()).setColor(context.getResources().getColor(task.isPosted() ? R.color.saved_task_blue : R.color.green));

        // Individual tasks show only the category image, and the others show one icon per type
        // flag. Every icon is set in both branches, so nothing carries over from a recycled row.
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

        // Listeners are replaced on every bind, so a recycled row's taps always act on the task
        // now at this position.
        holder.taskPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedOnTask(task);
            }
        });

        holder.taskContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedOnTask(task);
            }
        });

        return convertView;
    }

    /**
     * The context must be a TasksActivity. Tasks with a message type above zero are handed to the
     * activity's checkTask; the rest open TaskDetailsActivity with request code REQUEST_TASK_DETAILS.
     */
    public void clickedOnTask(NewTask task) {
        if (task.getMessageType() > 0) {
            ((TasksActivity) context).checkTask(task);
        } else {
            // Open details screen
            Intent intent = new Intent(context, TaskDetailsActivity.class);
            intent.putExtra(Extras.I_EXTRA_NEW_TASK, task);
            ((TasksActivity) context).startActivityForResult(intent, Extras.REQUEST_TASK_DETAILS);
        }
    }




    /**
     * Child views of one inflated row, kept in the row's tag so rebinding skips findViewById.
     */
    static class ViewHolder {

        TextView taskMessage;
        TextView taskTitle;
        TextView taskPrice;
        TextView taskAddress;
        LinearLayout taskContent;
        ImageView typeBarcodeScan;
        ImageView typeDoSomething;
        ImageView typeAnswerQuestion;
        ImageView typePhoto;
        ImageView typeProducts;
        ImageView typeDelivery;
        ImageView category;

    }




}
