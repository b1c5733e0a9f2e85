/*
 * RecyclerView adapter that lists download tasks: running ones first, then finished ones.
 * runningTasks and finishedTasks are public and start as null, so they are filled from outside. As
 * a DownloadManager listener, onUpdated posts a message to uiHandler, and the handler refreshes
 * the whole list on its thread. Each bound row shows the task's path, its error or percent, its
 * size and speed, and a pause button. PauseToggleListener flips the downloader's pause flag and
 * the button icon when that button is tapped.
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

import androidx.recyclerview.widget.RecyclerView;

import com.selmezo.R;
import com.selmezo.cymevio.Downloader;
import com.selmezo.ui.NetDiskSyncService;

import app.netdisk.DownloadManager;

import java.util.ArrayList;

public class DownloadTaskAdapter extends RecyclerView.Adapter implements DownloadManager.DownloadListener {

    /**
     * Tapping toggles pause and sets the icon from the new state: the resume icon when paused, the
     * pause icon when running.
     */
    public class PauseToggleListener implements View.OnClickListener {
        public TaskViewHolder holder;
        public Downloader downloader;

        public PauseToggleListener(Downloader d, TaskViewHolder holder) {
            super();
            this.downloader = d;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            downloader.setPause(!downloader.isPause());
            if (downloader.isPause()) {
                holder.pauseButton.setImageResource(R.drawable.task_resume);
            } else {
                holder.pauseButton.setImageResource(R.drawable.task_pause);
            }
        }
    }

    /**
     * Caches the six child views of one task_item row so binding does no view lookups.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {

        public TextView taskName;
        public TextView taskProcess;
        public TextView taskSize;
        public TextView taskSpeed;
        public ProgressBar taskProgressBar;
        public ImageButton pauseButton;

        public TaskViewHolder(View view) {
            super(view);
            taskName = (TextView) view.findViewById(R.id.task_name);
            taskProcess = (TextView) view.findViewById(R.id.task_process);
            taskSize = (TextView) view.findViewById(R.id.task_size);
            taskSpeed = (TextView) view.findViewById(R.id.task_speed);
            taskProgressBar = (ProgressBar) view.findViewById(R.id.task_progress_bar);
            pauseButton = (ImageButton) view.findViewById(R.id.buttonTask);
        }
    }

    /**
     * Not read by any code in this adapter.
     */
    public NetDiskSyncService syncService = null;
    public ArrayList<Downloader> runningTasks = null;
    public ArrayList<Downloader> finishedTasks = null;

    /**
     * Handler() binds to the Looper of the thread that constructs the adapter, so updates from
     * download threads are redrawn there. Every message triggers a full refresh; what and obj are
     * ignored.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    public DownloadTaskAdapter(Context context) {
        super();
        LayoutInflater.from(context);
    }

    /**
     * Each progress update sends one message, and each message redraws every row.
     */
    @Override
    public void onUpdated(Downloader downloader) {
        Message msg = new Message();
        msg.what = 3;
        msg.obj = downloader;
        this.uiHandler.sendMessage(msg);
    }

    /**
     * Either list may be null and then counts as empty, e.g. 2 running plus null finished gives 2.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (this.runningTasks != null) {
            count += this.runningTasks.size();
        }
        if (this.finishedTasks != null) {
            count += this.finishedTasks.size();
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TaskViewHolder holder = (TaskViewHolder) viewHolder;
        Downloader downloader = null;
        // Positions map running first, then finished. With 2 running and 3 finished, positions 0
        // and 1 are running, 2 to 4 map to finished indices 0 to 2, and position 5 or higher binds
        // nothing.
        if (position < this.runningTasks.size()) {
            downloader = runningTasks.get(position);
        } else if (position >= this.getItemCount()) {
            return;
        } else {
            downloader = this.finishedTasks.get(position - this.runningTasks.size());
        }
        holder.taskName.setText(downloader.fileInfo.path);
        String errMessage = downloader.getLastError();
        int progress = downloader.getProgress();
        // When the downloader reports an error, its text replaces the percentage, but the bar
        // still shows the progress value.
        if (errMessage != null) {
            holder.taskProcess.setText(errMessage);
        } else {
            // For example progress 42 is shown as "42%".
            String progressStr = String.format("%d%%", progress);
            holder.taskProcess.setText(progressStr);
        }
        holder.taskProgressBar.setProgress(progress);
        holder.taskSize.setText(downloader.getSizeProcess());
        holder.taskSpeed.setText(downloader.getSpeed());
        // A finished task hides the button with INVISIBLE, which keeps its space so rows stay
        // aligned.
        if (downloader.isFinish()) {
            holder.pauseButton.setVisibility(View.INVISIBLE);
        } else {
            holder.pauseButton.setVisibility(View.VISIBLE);
            if (downloader.isPause()) {
                holder.pauseButton.setImageResource(R.drawable.task_resume);
            } else {
                holder.pauseButton.setImageResource(R.drawable.task_pause);
            }
            // A new listener is set on every bind, so a recycled holder's button always controls
            // the downloader now shown in it.
            holder.pauseButton.setOnClickListener(new DownloadTaskAdapter.PauseToggleListener(downloader, holder));
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(view);
    }
}
