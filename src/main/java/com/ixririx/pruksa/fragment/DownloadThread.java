/*
 * Enqueues a system download of a URL into the public Downloads directory on a background thread.
 * It then hands monitoring to a DownloadCheckRunnable posted on the owning fragment's handler.
 * That poller reads this thread's downloadId, file, fileName and progressDialog, so they must be
 * set before it first runs.
 */
package com.ixririx.pruksa.fragment;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

class DownloadThread extends Thread {

    final EventDetailsFragment fragment;
    final String url;
    final File file;
    final String fileName;
    final ProgressDialog progressDialog;
    long downloadId;

    DownloadThread(EventDetailsFragment fragment, String url, File file, String fileName,
                   ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.url = url;
        this.file = file;
        this.fileName = fileName;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        // Any exception before the poller is posted dismisses the dialog, and no polling starts.
        try {
            File datetxtdir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            datetxtdir.mkdirs();
            DownloadManager downloadManager =
                    (DownloadManager)fragment.getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

            // Only spaces are percent-encoded here; all other characters reach Uri.parse as they
            // stand.
            Uri uri = Uri.parse(url.replace(" ", "%20"));
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(file.getName());
            // The file is saved under file's name, where the caller and the poller look for it.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The id must be stored before the poller is built, because the poller filters its
            // query by downloadThread.downloadId.
            downloadId = downloadManager.enqueue(request);

            // Wait until file downloaded
            fragment.refreshRunnable = new DownloadCheckRunnable(this, downloadManager);
            // The poller is stored on the fragment so that, on a terminal state, removeCallbacks
            // with this same instance cancels any pending repost of itself.
            fragment.handler.postDelayed(fragment.refreshRunnable, 1000);
        } catch (Exception e) { progressDialog.dismiss(); }
    }
}
