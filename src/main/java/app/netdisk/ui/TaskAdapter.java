/*
 * Binds upload tasks into rows that show path, status, progress, size and speed. Each row that is
 * neither cancelled nor failed gets a pause or resume button. The task lists are assigned from
 * outside and read again at each count and bind. As an upload observer, the adapter turns each
 * task change into a message, and the handler redraws the whole list on its own thread.
 */
package app.netdisk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selmezo.R;
import com.selmezo.ui.NetDiskSyncService;
import app.netdisk.UploadTask;
import app.netdisk.UploadTaskManager;

import java.util.ArrayList;

/**
 * Upload tasks as one list, with activeTasks rows first and stoppedTasks rows after them. Either
 * list may be null until the service connects.
 */
public class TaskAdapter extends RecyclerView.Adapter implements UploadTaskManager.UploadObserver {
    public NetDiskSyncService syncService = null;
    public ArrayList<UploadTask> activeTasks = null;
    public ArrayList<UploadTask> stoppedTasks = null;

    @Override
    public void onTaskChanged(UploadTask task) {
        // Sending a message rather than calling notifyDataSetChanged here moves the redraw onto
        // the handler's thread, whichever thread reports the change.
        Message msg = new Message();
        msg.what = 3;
        msg.obj = task;
        handler.sendMessage(msg);
    }

    /**
     * Caches the six views of task_item for binding.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView processText;
        public TextView sizeText;
        public TextView speedText;
        public ProgressBar progressBar;
        public ImageButton actionButton;

        public TaskViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.task_name);
            processText = (TextView) v.findViewById(R.id.task_process);
            sizeText = (TextView) v.findViewById(R.id.task_size);
            speedText = (TextView) v.findViewById(R.id.task_speed);
            progressBar = (ProgressBar) v.findViewById(R.id.task_progress_bar);
            actionButton = (ImageButton) v.findViewById(R.id.buttonTask);
        }
    }

    public TaskAdapter(Context context) {
        LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. For example, 3 active tasks and a null stopped list give 3
        // rows.
        int count = 0;
        if (activeTasks != null) {
            count = activeTasks.size();
        }
        if (stoppedTasks != null) {
            count += stoppedTasks.size();
        }
        return count;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TaskViewHolder viewHolder = (TaskViewHolder)holder;
        UploadTask task = null;
        // A null activeTasks counts as empty. Later positions are offset into stoppedTasks; with 3
        // active, position 4 is stopped index 1.
        int activeCount = activeTasks == null ? 0 : activeTasks.size();
        if (position < activeCount) {
            task = activeTasks.get(position);
        } else if (position < getItemCount()) {
            task = stoppedTasks.get(position - activeCount);
        } else {
            return;
        }
        viewHolder.nameText.setText(task.getLocalPath());
        viewHolder.processText.setText(task.getStatus());
        // The fractional progress is scaled by 100 and truncated by the cast, so 0.456 becomes 45.
        int progress = (int) (task.getProgress() * 100.0);
        viewHolder.progressBar.setProgress(progress);
        viewHolder.sizeText.setText(task.getSizeText());
        // When the task may not use the network, the speed field shows a waiting-for-network text
        // instead of the speed.
        if (task.isNetworkAllowed()) {
            viewHolder.speedText.setText(task.getSpeedText());
        } else {
            viewHolder.speedText.setText("等待网络连接");
        }

        // Cancelled and failed tasks get no action button. Other tasks show resume while paused
        // and pause otherwise, along with a listener bound to this task.
        if (task.isCancelled() || task.isFailed()) {
            viewHolder.actionButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.actionButton.setVisibility(View.VISIBLE);
            if(task.isPaused()) {
                viewHolder.actionButton.setImageResource(R.drawable.task_resume);
            } else {
                viewHolder.actionButton.setImageResource(R.drawable.task_pause);
            }
            viewHolder.actionButton.setOnClickListener(new TaskActionClickListener(task, viewHolder));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(v);
    }

    /**
     * Created with no looper argument, so redraws run on the looper of the thread that constructs
     * the adapter. Any message causes a full redraw.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    /**
     * Flips the task's paused flag and swaps the icon at once, without waiting for the observer's
     * redraw.
     */
    public class TaskActionClickListener implements View.OnClickListener {
        public UploadTask task;
        public TaskViewHolder holder;
        public TaskActionClickListener(UploadTask task, TaskViewHolder holder) {
            this.task = task;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            task.setPaused(!task.isPaused());
            if(task.isPaused()) {
                holder.actionButton.setImageResource(R.drawable.task_resume);
            } else {
                holder.actionButton.setImageResource(R.drawable.task_pause);
            }
        }
    }
}
