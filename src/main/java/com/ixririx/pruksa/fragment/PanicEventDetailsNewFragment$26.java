/*
 * Enqueues a DownloadManager download of val$url into the public Downloads directory on a separate
 * thread, then starts the poller. Spaces in the URL are encoded, so "a b.pdf" becomes "a%20b.pdf".
 * The download is named after val$file, and a notification is shown when it completes. Any
 * exception, including one from a null activity, dismisses the progress dialog.
 */
package com.ixririx.pruksa.fragment;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

class PanicEventDetailsNewFragment$26 extends Thread {

    final PanicEventDetailsNewFragment fragment;
    final String val$url;
    final File val$file;
    final String val$fileName;
    final ProgressDialog val$progressDialog;
    long downloadId;

    PanicEventDetailsNewFragment$26(PanicEventDetailsNewFragment fragment, String url,
                                    File file, String fileName, ProgressDialog progressDialog) {
        this.fragment = fragment;
        val$url = url;
        val$file = file;
        val$fileName = fileName;
        val$progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            DownloadManager downloadManager = (DownloadManager) fragment.getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            String cleanedUrl = val$url.replace(" ", "%20");
            Uri uri = Uri.parse(cleanedUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setTitle(val$url);
            // The file is saved under val$file's name, where the caller and the poller look for it.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, val$file.getName());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // enqueue puts the download request in the queue.
            downloadId = downloadManager.enqueue(request);
            // Stored on the fragment so the poller can remove itself from the handler once it
            // finishes.
            fragment.pendingRunnable = new PanicEventDetailsNewFragment$26$1(this, downloadManager);
            fragment.handler.postDelayed(fragment.pendingRunnable, 1000);

        } catch (Exception ex) { val$progressDialog.dismiss(); }
    }

}
