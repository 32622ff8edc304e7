/*
 * Polls the system download manager for one enqueued download and reacts to its state. While the
 * download is paused, pending or running, the runnable reposts itself on the fragment's handler.
 * Once it succeeds or fails, it dismisses the thread's progress dialog and removes the fragment's
 * pending refresh callback.
 */
package com.ixririx.pruksa.fragment;

import android.app.DownloadManager;
import android.database.Cursor;

class DownloadCheckRunnable implements Runnable {

    final DownloadThread downloadThread;
    final DownloadManager downloadManager;

    DownloadCheckRunnable(DownloadThread downloadThread, DownloadManager downloadManager) {
        this.downloadThread = downloadThread;
        this.downloadManager = downloadManager;
    }

    @Override
    public void run() {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadThread.downloadId);
        // The status flags are OR-ed into one mask, so a row in any of these five states matches;
        // together with the id filter, the cursor can hold only this thread's download.
        q.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL |
                DownloadManager.STATUS_FAILED);
        Cursor c = downloadManager.query(q);
        // moveToFirst is false when no row matched, for example after the download was removed;
        // the else branch then closes the dialog without reposting, which ends polling.
        if(c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch(status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    // check again after one second
                    downloadThread.fragment.handler.postDelayed(this, 1000);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // open the file, then finish like a failed download
                    downloadThread.fragment.openFile(downloadThread.file, downloadThread.fileName);
                case DownloadManager.STATUS_FAILED:
                    downloadThread.progressDialog.dismiss();
                    downloadThread.fragment.handler.removeCallbacks(
                            downloadThread.fragment.refreshRunnable);
                    break;
            }
        } else {
            downloadThread.progressDialog.dismiss();
        }
        // Each poll opens a fresh cursor, so it is closed on every path, including the one that
        // reposts.
        c.close();
    }
}
