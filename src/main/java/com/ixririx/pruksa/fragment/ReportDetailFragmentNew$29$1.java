package com.ixririx.pruksa.fragment;

import android.app.DownloadManager;
import android.database.Cursor;

class ReportDetailFragmentNew$29$1
  implements Runnable
{
  final ReportDetailFragmentNew$29 downloadThread;
  final DownloadManager manager;
  
  ReportDetailFragmentNew$29$1(ReportDetailFragmentNew$29 paramReportDetailFragmentNew29, DownloadManager paramDownloadManager)
  {
    this.downloadThread = paramReportDetailFragmentNew29;
    this.manager = paramDownloadManager;
  }
  
  public void run()
  {
    DownloadManager.Query localQuery = new DownloadManager.Query();
    localQuery.setFilterById(this.downloadThread.downloadId);
    // 31 is 1+2+4+8+16, every DownloadManager status flag, so a row matches whatever state its
    // download is in.
    localQuery.setFilterByStatus(31);
    Cursor localCursor = this.manager.query(localQuery);
    // An empty cursor ends the polling and closes the dialog.
    if (localCursor.moveToFirst())
    {
      int i = localCursor.getInt(localCursor.getColumnIndex("status"));
      localCursor.close();
      // Pending, running or paused: check again later
      if ((i == 1) || (i == 2) || (i == 4))
      {
        this.downloadThread.fragment.handler.postDelayed(this, 1000L);
        return;
      }
      // Success (8) hands the file over and failure (16) only closes the dialog. Both then stop
      // the polling.
      switch (i)
      {
      default: 
        return;
      case 8: 
        this.downloadThread.fragment.openFile(this.downloadThread.file, this.downloadThread.attachmentType);
        break;
      case 16: 
        break;
      }
      this.downloadThread.progressDialog.dismiss();
      this.downloadThread.fragment.handler.removeCallbacks(this.downloadThread.fragment.pendingRunnable);
    }
    else
    {
      localCursor.close();
      this.downloadThread.progressDialog.dismiss();
    }
  }
}
