/*
 * Polls DownloadManager about once a second for the download whose id is held in outer.downloadId.
 * While that download is paused, pending or running, it posts itself again on the fragment's
 * handler. On success it opens the file and then, as on failure, dismisses the progress dialog and
 * removes the fragment's pendingRunnable from the handler.
 */
package com.ixririx.pruksa.fragment;

import android.app.DownloadManager;
import android.database.Cursor;

class PanicEventDetailsNewFragment$26$1 implements Runnable {

    final PanicEventDetailsNewFragment$26 outer;
    final DownloadManager downloadManager;

    PanicEventDetailsNewFragment$26$1(PanicEventDetailsNewFragment$26 outer,
                                      DownloadManager downloadManager) {
        this.outer = outer;
        this.downloadManager = downloadManager;
    }

    @Override
    public void run() {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(outer.downloadId);
        // The filter lists all five DownloadManager states, so the row is found whatever state the
        // download is in.
        q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(q);
        // An empty cursor ends the polling and dismisses the progress dialog.
        if (!cursor.moveToFirst()) { cursor.close(); outer.val$progressDialog.dismiss(); return; }

        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        cursor.close();
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                //Download in progress!
                outer.fragment.handler.postDelayed(this, 1000);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                outer.fragment.openFile(outer.val$file, outer.val$fileName);
                // falls through
            case DownloadManager.STATUS_FAILED:
                outer.val$progressDialog.dismiss();
                // pendingRunnable is this poller, stored by the enqueuing thread, so any queued
                // rerun is dropped.
                outer.fragment.handler.removeCallbacks(outer.fragment.pendingRunnable);
                break;
        }
    }
};
