package com.ixririx.pruksa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.m;
import android.widget.TextView;

/**
 * Fragment whose statusText counts forward by one minute on each system time tick, starting from
 * checkedInDuration.
 */
public class VisitorProfileFragment extends m {
  private TextView statusText;
  private String accessCode;
  private String scanMessage;
  private String noteText;
  private String hundredsString;
  private String onesChar;
  private String hundredsChar;
  private String deviceName;
  private String deviceLabel;
  private String checkedInDuration;
  private String tensChar;
  /**
   * Stays null until the first tick applies. While it is null, a tick reads the counters from
   * checkedInDuration. After that, the counter fields and this string carry the running value.
   */
  private String displayedCode = null;

  private int requestState;
  private int hundreds;
  private int rowCount;
  private int connectionState;
  private int pageIndex;

  BroadcastReceiver timeTickReceiver;

  @Override
  public void P() {
    super.P();

    // Advances the displayed check-in duration digit by digit on each minute tick.
    timeTickReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
          if (checkedInDuration != null) {
            // Six-character form. Digits sit at indexes 0,1 (counted like a 24-hour hour pair) and
            // 3,4 (minute pair). Indexes 2 and 5 are copied through unchanged.
            if (checkedInDuration.length() == 6) {
              if (displayedCode == null) {
                onesChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 2));
                tensChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 3));
                hundredsChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 5));
                noteText = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 6));

                // Each character read here must be a digit, or Integer.parseInt throws
                // NumberFormatException out of onReceive.
                connectionState = Integer.parseInt(onesChar);
                pageIndex = Integer.parseInt(tensChar);
                hundreds = Integer.parseInt(hundredsChar);
                rowCount = Integer.parseInt(noteText);
              }

              // The checks run from the lowest digit up. A digit carries only when it is at its
              // limit: 9 for ones, 5 for minute tens. With 19 and 59, one tick gives 20 and 00.
              if (connectionState == 9) {
                if (pageIndex == 5) {
                  if (hundreds == 9) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    displayedCode = scanMessage + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                  } else if (hundreds == 3 && rowCount == 2) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount = 0;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    displayedCode = "1D " + scanMessage + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                  } else {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);

                    // On later ticks the unchanged characters come from the running displayedCode,
                    // not from the starting checkedInDuration.
                    if (displayedCode != null) {
                      displayedCode = displayedCode.substring(0, 1) + hundredsString + displayedCode.substring(2, 3) + deviceName + deviceLabel + displayedCode.substring(5);
                    } else {
                      displayedCode = checkedInDuration.substring(0, 1) + hundredsString + checkedInDuration.substring(2, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                    }
                  }
                } else {
                  connectionState = 0;
                  pageIndex++;

                  deviceLabel = String.valueOf(connectionState);
                  deviceName = String.valueOf(pageIndex);

                  if (displayedCode != null) {
                    displayedCode = displayedCode.substring(0, 3) + deviceName + deviceLabel + displayedCode.substring(5);
                  } else {
                    displayedCode = checkedInDuration.substring(0, 3) + deviceName + deviceLabel + checkedInDuration.substring(5);
                  }
                }
              } else {
                connectionState++;
                deviceLabel = String.valueOf(connectionState);

                if (displayedCode != null) {
                  displayedCode = displayedCode.substring(0, 4) + deviceLabel + displayedCode.substring(5);
                } else {
                  displayedCode = checkedInDuration.substring(0, 4) + deviceLabel + checkedInDuration.substring(5);
                }
              }
            } else if (checkedInDuration.length() == 9) {
              if (displayedCode == null) {
                onesChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 2));
                tensChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 3));
                hundredsChar = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 5));
                noteText = String.valueOf(checkedInDuration.charAt(checkedInDuration.length() - 6));
                String firstChar = String.valueOf(checkedInDuration.charAt(0));

                connectionState = Integer.parseInt(onesChar);
                pageIndex = Integer.parseInt(tensChar);
                hundreds = Integer.parseInt(hundredsChar);
                rowCount = Integer.parseInt(noteText);
                // The leading digit is read only on the first tick. After that it changes only in
                // the wrap branch below.
                requestState = Integer.parseInt(firstChar);
              }

              if (connectionState == 9) {
                if (pageIndex == 5) {
                  if (hundreds == 9) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount ++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);

                    if (displayedCode == null) {
                      displayedCode = checkedInDuration.substring(0, 3) + scanMessage + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    } else {
                      displayedCode = displayedCode.substring(0, 3) + scanMessage + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    }
                  } else if (hundreds == 3 && rowCount == 2) {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds = 0;
                    rowCount = 0;
                    // Wrapping past 23:59 turns the hours and minutes to 00 and 00 and raises the
                    // leading digit. A leading 4 with 23 and 59 becomes 5 with 00 and 00.
                    requestState += 1;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);
                    scanMessage = String.valueOf(rowCount);
                    accessCode = String.valueOf(requestState);

                    if (displayedCode == null) {
                      displayedCode = accessCode + checkedInDuration.substring(1, 3) + scanMessage + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    } else {
                      displayedCode = accessCode + displayedCode.substring(1, 3) + scanMessage + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    }
                  } else {
                    connectionState = 0;
                    pageIndex = 0;
                    hundreds++;

                    deviceLabel = String.valueOf(connectionState);
                    deviceName = String.valueOf(pageIndex);
                    hundredsString = String.valueOf(hundreds);

                    if (displayedCode != null) {
                      displayedCode = displayedCode.substring(0, 4) + hundredsString + displayedCode.substring(5, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                    } else {
                      displayedCode = checkedInDuration.substring(0, 4) + hundredsString + checkedInDuration.substring(5, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                    }
                  }
                } else {
                  connectionState = 0;
                  pageIndex++;

                  deviceLabel = String.valueOf(connectionState);
                  deviceName = String.valueOf(pageIndex);

                  if (displayedCode == null) {
                    displayedCode = checkedInDuration.substring(0, 6) + deviceName + deviceLabel + checkedInDuration.substring(8);
                  } else {
                    displayedCode = displayedCode.substring(0, 6) + deviceName + deviceLabel + displayedCode.substring(8);
                  }
                }
              } else {
                // Only the minute ones digit changes on most ticks. Every other character is
                // copied through.
                if (displayedCode == null) {
                  connectionState++;
                  deviceLabel = String.valueOf(connectionState);
                  displayedCode = checkedInDuration.substring(0, 7) + deviceLabel + checkedInDuration.substring(8);
                } else {
                  connectionState++;
                  deviceLabel = String.valueOf(connectionState);
                  displayedCode = displayedCode.substring(0, 7) + deviceLabel + displayedCode.substring(8);
                }
              }
            } else {
              // Any other length, or a null value above, leaves statusText untouched on this tick.
              return;
            }

            // Updated once per tick. Between ticks the text does not change.
            statusText.setText(displayedCode);
          }
        }
      }
    };

    // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime, so
    // it is registered here in code rather than declared statically.
    d().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
  }
}
