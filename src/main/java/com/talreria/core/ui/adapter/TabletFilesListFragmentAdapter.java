/*
 * Lists files in a single sequence built from three sources in the download manager: the file
 * being downloaded now, the files waiting in the queue, and the files already downloaded. initData
 * copies all three from the manager, and both the constructor and update() call it. getCount and
 * getItem then combine them in that order. While the current download's row is shown, a timer
 * polls the manager about once a second and posts updateProgress to the UI thread. updateProgress
 * writes a percentage into that row's summary and progress bar, or reloads everything once the
 * download ends or moves to another file. Clicking a downloaded file opens it in a viewer chosen
 * from an app chooser.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabletFilesListFragmentAdapter extends TabletBaseToolsFragmentAdapter {

    private List<DownloadedFile> downloadedFiles;
    private List<String> queuedFiles;
    /**
     * Summary text view of the row showing the current download. getView sets it, and
     * updateProgress writes the percentage into it.
     */
    private TextView downloadItemSummary;
    /**
     * Progress bar of the same row, kept for the same reason as the summary view.
     */
    private ProgressBar downloadProgress;
    /**
     * Path of the file the manager was downloading at the last initData call, or null when nothing
     * was downloading.
     */
    private String currentlyDownloadingFile;
    /**
     * Polling task for progress. It stays null whenever no timer is running, which lets getView
     * start at most one timer at a time.
     */
    private TimerTask downloadingTask = null;
    private ApplicationConfiguration ac;

    public TabletFilesListFragmentAdapter(TabletToolsFragmentActivity activity) {
        super(activity);
        ac = activity.getApplicationConfiguration();
        initData();
    }

    public DownloadManager getFilesManager() {
        return DownloadManager.getInstance(getToolsActivity());
    }

    /**
     * Adds one slot for the current download when there is one, so 1 current, 2 queued and 3
     * downloaded files give 6 rows.
     */
    @Override
    public int getCount() {
        int count = downloadedFiles.size() + queuedFiles.size();
        count += currentlyDownloadingFile == null ? 0 : 1;
        return count;
    }

    @Override
    public DownloadedFile getItem(int position) {
        // Rebuilds the combined list on every call, in the order current, queued, downloaded. For
        // example, with current a, queued [b, c] and downloaded [d], position 0 is a, position 2
        // is c and position 3 is d.
        List<DownloadedFile> allFiles = new ArrayList<DownloadedFile>();
        if (currentlyDownloadingFile != null) {
            // Files that are current or queued have only a path, wrapped in a new DownloadedFile,
            // so they have no local path or MIME type.
            DownloadedFile df = new DownloadedFile();
            df.setPath(currentlyDownloadingFile);
            allFiles.add(df);
        }
        for (String queuedFile : queuedFiles) {
            DownloadedFile df = new DownloadedFile();
            df.setPath(queuedFile);
            allFiles.add(df);
        }
        allFiles.addAll(downloadedFiles);
        return allFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout v = (LinearLayout) super.getView(R.layout.file_item, position,
                convertView, parent);

        // Which of three row styles to use is decided by the item's path: a path equal to the
        // current download gives the progress row, a path in the queue gives the waiting row, and
        // any other path gives a normal selectable row.
        DownloadedFile item = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        title.setText(item.getFileName());
        TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0)
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);

        // The progress row hides the checkbox and the icon. It stores its summary and progress bar
        // in fields, so the timer always updates the row that was drawn most recently for this
        // file.
        if (currentlyDownloadingFile != null && item.getPath().equals(currentlyDownloadingFile)) {
            selectionCheckbox.setVisibility(View.GONE);
            downloadItemSummary = summary;
            summary.setVisibility(View.VISIBLE);
            downloadProgress = (ProgressBar) v.findViewById(R.id.downloadProgress);
            downloadProgress.setVisibility(View.VISIBLE);
            v.findViewById(R.id.listItemImage).setVisibility(View.GONE);
            Utils.disableThreadPolicy();
            // Starts a new timer only when none is running, so redrawing this row does not stack
            // up pollers.
            if (downloadingTask == null) {
                downloadingTask = new TimerTask() {
                    public void run() {
                        // Runs on the timer's thread. Once the manager reports no current
                        // download, the task cancels itself and clears the field, so a later
                        // progress row can start a new timer.
                        if (getFilesManager().getCurrentlyDownloadingFile() == null) {
                            cancel();
                            downloadingTask = null;
                        }
                        // Views may only be touched on the UI thread, so the update is posted
                        // there. This also happens on the last tick after cancelling, which lets
                        // updateProgress see the end of the download and reload.
                        getToolsActivity().runOnUiThread(updateProgress);
                    }
                };
                // The first poll runs after 100 ms and later polls every 1000 ms.
                new Timer().schedule(downloadingTask, 100, 1000);
            }
            // A clickable row handles its own touches, so the list's item-click handler is not
            // reached for rows that are downloading or queued.
            v.setClickable(true);
        } else if (queuedFiles.contains(item.getPath())) {
            selectionCheckbox.setVisibility(View.GONE);
            summary.setVisibility(View.VISIBLE);
            v.findViewById(R.id.listItemImage).setVisibility(View.GONE);
            summary.setText(R.string.waitingForDownload);
            v.setClickable(true);
        } else {
            selectionCheckbox.setVisibility(View.VISIBLE);
            summary.setVisibility(View.GONE);
            v.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
            v.findViewById(R.id.listItemImage).setVisibility(View.VISIBLE);
            // Downloaded rows are left non-clickable so that list clicks reach onItemClick.
            v.setClickable(false);
        }

        return v;
    }

    /**
     * Posted to the UI thread by the polling task.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // The download has ended, or the manager has moved to another file. update() then
            // reloads all three sources and redraws the rows, which moves finished files into the
            // downloaded part of the list.
            if (getFilesManager().getCurrentlyDownloadingFile() == null
                    || !currentlyDownloadingFile
                            .equals(getFilesManager().getCurrentlyDownloadingFile())) {
                update();
            } else {
                // Multiplying by 100L first keeps the math in long and avoids integer truncation;
                // for example, 512 of 2048 bytes gives 25; 0 while the length is unknown.
                long size = getFilesManager().getCurrentlyDownloadingFileSize();
                int downloadedPercent = size > 0 ? (int) (getFilesManager().getAlreadyDownloaded() * 100L / size) : 0;
                downloadItemSummary.setText(getToolsActivity().getString(R.string.downloading,
                        downloadedPercent));
                downloadProgress.setProgress(downloadedPercent);
            }
        }
    };

    @Override
    public void addNew() {
    }

    @Override
    public boolean isAddingPossible() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        DownloadedFile df = getItem(position);
        // Only items with a local path can be opened, which in practice means downloaded files,
        // since current and queued items carry only a path.
        if (df.getLocalPath() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(new File(df.getLocalPath()));
            // Passes the stored MIME type with the file URI so the chooser lists only apps that
            // claim that type.
            intent.setDataAndType(uri, df.getMimeType());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getToolsActivity().startActivity(Intent.createChooser(intent,
                    getToolsActivity().getString(R.string.open_title)));
            // After opening a file, clears every checkbox among the rows the list currently has as
            // children. Rows without a checkbox view are skipped.
            for (int i = 0; i < parent.getChildCount(); i++) {
                CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
                if (cb != null) {
                    cb.setChecked(false);
                }
            }
        }
    }

    @Override
    public void update() {
        initData();
        notifyDataSetChanged();
    }

    /**
     * Must run before any count or lookup, which is why the constructor calls it. Each call
     * replaces all three fields together, so they come from the same moment.
     */
    private void initData() {
        downloadedFiles = getFilesManager().getDownloadedFiles();
        queuedFiles = getFilesManager().getQueuedFiles();
        currentlyDownloadingFile = getFilesManager().getCurrentlyDownloadingFile();
    }

    @Override
    public void removeItem(Integer entryPos) {
        DownloadedFile file = getItem(entryPos);
        // The file is removed through the manager first, then dropped from the downloaded list so
        // that the next getItem rebuild leaves it out.
        getFilesManager().removeFile(file);
        downloadedFiles.remove(file);
    }

    public void close() {
    }

    @Override
    public String getSelectedEntryName() {
        // Needs at least one checked row and names only the first one that is checked.
        return getItem(getCheckedItems().get(0)).getFileName();
    }

}
