/*
 * Lists the files known to DownloadManager for a ToolsFragmentActivity in one order: the file
 * being downloaded first, then queued paths, then finished downloads. initData takes a snapshot of
 * these lists when the adapter is built and on update. getView styles each row by its state. For
 * the downloading row, getView starts a Timer that posts updateProgress to the UI thread every
 * second, to show the percent done or to reload once the download ends. Clicks open finished files
 * through a chooser, removal goes through the manager, and adding is refused.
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
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilesListFragmentAdapter extends BaseToolsFragmentAdapter {

    /**
     * Paths waiting to download, from the last snapshot.
     */
    private List<String> queuedFiles;

    private List<DownloadedFile> downloadedFiles;

    /**
     * Path being downloaded at the last snapshot, or null when none; when set it adds one row at
     * the top.
     */
    private String currentlyDownloadingFile;

    private ApplicationConfiguration ac;

    /**
     * Views of the downloading row, captured in getView and written by updateProgress; the most
     * recently bound downloading row wins.
     */
    private ProgressBar downloadProgress;

    private TextView downloadItemSummary;

    /**
     * At most one progress task is scheduled; null means none, and the task clears it itself once
     * the download ends.
     */
    private TimerTask downloadingTask = null;

    private final Runnable updateProgress = new Runnable() {

        @Override
        public void run() {
            // The list is reloaded instead of drawing progress when the manager has no current
            // file, when the snapshot had none, or when the two differ, for example after the next
            // queued file has started.
            if ((getFilesManager().getCurrentlyDownloadingFile() == null) || (currentlyDownloadingFile == null)
                    || (!currentlyDownloadingFile.equals(getFilesManager().getCurrentlyDownloadingFile()))) {
                // Download ended
                update();
                return;
            }
            // Percent done. For example, 512 of 2048 bytes gives 25; 0 while the length is unknown
            // (0 before the answer, -1 when the server gives none).
            long size = getFilesManager().getCurrentlyDownloadingFileSize();
            int completed = size > 0 ? (int) (getFilesManager().getAlreadyDownloaded() * 100 / size) : 0;
            downloadItemSummary.setText(getToolsActivity().getString(R.string.downloading, completed));
            downloadProgress.setProgress(completed);
        }
    };

    /**
     * The configuration is read before the first snapshot so getView can style rows at once.
     */
    public FilesListFragmentAdapter(ToolsFragmentActivity activity) {
        super(activity);
        ac = activity.getApplicationConfiguration();
        initData();
    }

    public DownloadManager getFilesManager() {
        // The singleton is looked up on every call instead of being held in a field.
        return DownloadManager.getInstance(getToolsActivity());
    }

    @Override
    public int getCount() {
        // For example, 2 finished files, 3 queued paths and one active download give 6 rows.
        return ((downloadedFiles.size() + queuedFiles.size()) + (currentlyDownloadingFile == null ? 0 : 1));
    }

    @Override
    public DownloadedFile getItem(int position) {
        // The combined list is rebuilt on each call. With the counts above, position 0 is the
        // active download, 1 to 3 are queued and 4 to 5 are finished. Active and queued entries
        // are new objects that carry only a path.
        List<DownloadedFile> allFiles = new ArrayList<DownloadedFile>();
        if (currentlyDownloadingFile != null) {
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
        // The base adapter provides the file_item row, reusing convertView where it can.
        LinearLayout v = (LinearLayout) super.getView(R.layout.file_item, position, convertView, parent);

        DownloadedFile item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }

        title.setText(item.getFileName());
        final TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0) {
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }

        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
        // The active row matches by path equality with the snapshot and is tested before the
        // queued case, so it takes precedence.
        if ((currentlyDownloadingFile != null) && (item.getPath().equals(currentlyDownloadingFile))) {
            selectionCheckbox.setVisibility(View.GONE);
            downloadItemSummary = summary;
            summary.setVisibility(View.VISIBLE);// For file currently being downloaded show progress
            downloadProgress = (ProgressBar) v.findViewById(R.id.downloadProgress);
            downloadProgress.setVisibility(View.VISIBLE);
            v.findViewById(R.id.listItemImage).setVisibility(View.GONE);

            Utils.disableThreadPolicy();
            // The guard keeps repeated binds of the active row from stacking more timers.
            if (downloadingTask == null) {
                downloadingTask = new TimerTask() {

                    @Override
                    public void run() {
                        // This runs on the Timer thread. After the download ends, the task cancels
                        // itself and clears the field, and the last posted updateProgress then
                        // reloads the list.
                        if (getFilesManager().getCurrentlyDownloadingFile() == null) {
                            // Download ended
                            cancel();
                            downloadingTask = null;
                        }
                        getToolsActivity().runOnUiThread(updateProgress);
                    }
                };
                // First run after 100 ms, then every 1000 ms.
                new Timer().schedule(downloadingTask, 100, 1000);
            }

            v.setClickable(true);
        } else if (queuedFiles.contains(item.getPath())) {// For files queued for download show text
            selectionCheckbox.setVisibility(View.GONE);
            summary.setVisibility(View.VISIBLE);
            v.findViewById(R.id.listItemImage).setVisibility(View.GONE);

            summary.setText(R.string.waitingForDownload);
            v.setClickable(true);
        } else {
            // Each view is set explicitly because the row may have been shown earlier in another
            // state.
            selectionCheckbox.setVisibility(View.VISIBLE);
            summary.setVisibility(View.GONE);
            v.findViewById(R.id.downloadProgress).setVisibility(View.GONE);
            v.findViewById(R.id.listItemImage).setVisibility(View.VISIBLE);
            v.setClickable(false);
        }

        return v;
    }

    @Override
    public void addNew() {
        // Cannot add files via this interface, ignore
    }

    @Override
    public boolean isAddingPossible() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        DownloadedFile df = getItem(position);
        // Entries without a local path get only the base click handling.
        if (df.getLocalPath() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The file opens as a file Uri with its stored MIME type, through a chooser titled
            // with open_title.
            Uri uri = Uri.fromFile(new File(df.getLocalPath()));
            intent.setDataAndType(uri, df.getMimeType());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getToolsActivity().startActivity(
                    Intent.createChooser(intent, getToolsActivity().getString(R.string.open_title)));
            // Uncheck all
            for (int i = 0; i < parent.getChildCount(); ++i) {
                CheckBox cb = (CheckBox) parent.getChildAt(i).findViewById(R.id.check);
                if (cb != null) {
                    cb.setChecked(false);
                }
            }
        }
    }

    @Override
    public void update() {
        // The snapshot is refreshed before notifying, so the redraw reads the new lists.
        initData();
        notifyDataSetChanged();
    }

    private void initData() {
        downloadedFiles = getFilesManager().getDownloadedFiles();
        queuedFiles = getFilesManager().getQueuedFiles();
        currentlyDownloadingFile = getFilesManager().getCurrentlyDownloadingFile();
    }

    @Override
    public void removeItem(Integer entryPos) {
        // The position counts in the combined order, including the active and queued rows; the
        // local list is changed by equality, and no notification is sent here.
        DownloadedFile file = getItem(entryPos);
        getFilesManager().removeFile(file);
        downloadedFiles.remove(file);
    }

    public void close() {
        // Nothing to do
    }

    @Override
    public String getSelectedEntryName() {
        // The name comes from the first checked position.
        return getItem(getCheckedItems().get(0)).getFileName();
    }

}
