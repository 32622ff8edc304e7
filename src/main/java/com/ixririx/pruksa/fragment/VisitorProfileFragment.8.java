package com.ixririx.pruksa.fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixririx.pruksa.R;
import com.ixririx.pruksa.utils.CommonUtilities;

public class VisitorProfileFragment extends Fragment {

    /**
     * Used as the log tag, as the FRAGMENT_FROM value and as a back stack name, so renaming the
     * class changes all three.
     */
    private String logTag = VisitorProfileFragment.class.getSimpleName();

    private String id, NAME, EXPIRY_DATE, PASS_TYPE;
    private int visitorStatus;
    private String guardBlacklistKey = "GUARD_BLACKLIST";
    private String adminBlacklistKey = "ADMIN_BLACKLIST";
    private String adminApproveBlacklistKey = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklistKey = "ADMIN_REJECT_BLACKLIST";
    private String remark;
    /**
     * Shared by every show method: each one overwrites it, and the click handlers read the field
     * when clicked, so they dismiss whichever dialog was assigned last.
     */
    private AlertDialog dialog;
    private String blacklistNote = "";

    public void showCheckOutDialog() {
        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        // Not cancelable, so only the two buttons close it and the back key does nothing.
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        // The custom backgrounds are set only from Lollipop on; older devices keep the layout's
        // own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        // A failure while setting texts or the icon is only logged; the dialog is still shown with
        // the layout's defaults.
        try {
            btn_positive.setText(u().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(u().getString(R.string.txt_do_check_out_visitor));
        } catch (Exception ex) {
            // Appending "" turns a null exception message into the text "null" for the log call.
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        // Listeners are attached after show(); this works because the views belong to the dialog
        // being shown.
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check-out is started before the dialog is dismissed.
                submitCheckOut();
                dialog.dismiss();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Single-button notice that no photo was captured; it has no action other than closing.
     */
    public void showNoPhotoDialog() {
        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_ok = (Button) deleteDialogView.findViewById(R.id.btn_ok);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(u().getString(R.string.txt_no_photo_captured));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prompt for an optional check-in remark of at most 100 characters, with a live character
     * count.
     */
    public void showCheckInRemarkDialog() {
        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_prompt_two_btn, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);
        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.ll_visitor_pass);
        Button btn_check_in_cancel = (Button) deleteDialogView.findViewById(R.id.btn_check_in_cancel);
        Button btn_check_in = (Button) deleteDialogView.findViewById(R.id.btn_check_in1);
        final EditText edt_txt_dialog = (EditText) deleteDialogView.findViewById(R.id.edt_txt_dialog);
        // The length cap makes the input stop at 100 characters instead of being cut later.
        edt_txt_dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        TextView tv_title_dialog = (TextView) deleteDialogView.findViewById(R.id.tv_title_dialog);
        ImageView img_exit = (ImageView) deleteDialogView.findViewById(R.id.img_exit2);
        final LinearLayout ll_wordCount = (LinearLayout) deleteDialogView.findViewById(R.id.ll_wordCount);
        final TextView tvWordCount = (TextView) deleteDialogView.findViewById(R.id.tvWordCount);

        // The exit icon gets a square size taken from rv_menu_img_height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) d().getResources().getDimension(R.dimen.rv_menu_img_height), (int) d().getResources().getDimension(R.dimen.rv_menu_img_height));
        // A verb of 0 removes the end alignment from the layout, so it cannot fight the horizontal
        // centering added next.
        lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, (int) d().getResources().getDimension(R.dimen.common_margin_size), 0, 0);
        img_exit.setLayoutParams(lp);
        img_exit.requestLayout();

        // Reuses the title's existing params, so rules already in the layout stay and only
        // centering is added.
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) tv_title_dialog.getLayoutParams();
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tv_title_dialog.setLayoutParams(lp2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_check_in.setBackgroundResource(R.drawable.common_dialog_button_left);
            btn_check_in_cancel.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            edt_txt_dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            ll_wordCount.setVisibility(View.VISIBLE);
            btn_check_in_cancel.setText(d().getResources().getString(R.string.txt_continue));
            img_exit.setBackground(d().getResources().getDrawable(R.drawable.icon_alert));
            btn_check_in.setText(u().getString(R.string.txt_action_cancel));
            tv_title_dialog.setText(u().getString(R.string.txt_action_check_in_remark));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }

        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Besides outside taps, this call also makes the dialog cancelable again on the platform
        // Dialog, so the back key can close it despite setCancelable(false) above.
        dialog.setCanceledOnTouchOutside(true);
        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Despite its id, this button is labelled "continue" and is the one that submits the
        // remark.
        btn_check_in_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open unless submission actually starts, so the typed remark
                // survives a failed network or emulator check and the message dialog shows over
                // it.
                Boolean isDismiss = false;
                // The remark is stored in the field before any check, so it holds the last typed
                // text even when nothing was submitted.
                remark = String.valueOf(edt_txt_dialog.getText());
                if (CommonUtilities.isNetworkAvailable(d())) {
                    if (CommonUtilities.ensureEmulatorCheck()) {
                        submitCheckInOut(remark);
                        isDismiss = true;
                    } else {
                        // Any progress indicator is closed before the lost-connection message
                        // appears.
                        CommonUtilities.dismissProgress();
                        CommonUtilities.showMessageDialog(d(), u().getString(R.string.lost_connection_to_host), false);
                    }
                } else {
                    CommonUtilities.showMessageDialog(d(), u().getString(R.string.no_internet_connection), false);
                }
                if (isDismiss) {
                    dialog.dismiss();
                }
            }
        });

        // Despite its id, this button is labelled "cancel" and only closes the dialog.
        btn_check_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        edt_txt_dialog.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Counts characters, not words, and the length filter keeps it between 0 and 100;
                // for example "late gate" gives 9.
                int wordCount = s.toString().length();
                String word = String.valueOf(wordCount);
                tvWordCount.setText(word);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Confirms blacklisting the visitor, then replaces this screen with the blacklist screen on
     * tab index 1.
     */
    public void showBlacklistWarningDialog() {
        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(u().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(u().getString(R.string.txt_blacklist_warning));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // blacklistNote is not set here, so submitBlacklist() runs with whatever value an
                // earlier dialog left in it, or "" if none ran.
                submitBlacklist();
                dialog.dismiss();

                // Runs only after submitBlacklist() has been called and this dialog dismissed, so
                // the new fragment opens once the submission has started.
                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = d().d();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                // Bundle lookups match keys exactly, so the PERVIOUS_TAB spelling has to stay as
                // written.
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.m(bundle);
                FragmentTransaction transaction = fm.a();
                transaction.a(R.id.frame_container, fragment);
                transaction.c(VisitorProfileFragment.this);
                transaction.a(logTag);
                transaction.a();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Confirms declining a pending blacklist request; it submits with the reject key and then
     * opens the blacklist screen.
     */
    public void showDeclinePendingDialog() {
        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(u().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(u().getString(R.string.txt_decline_pending_blacklist));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before submitBlacklist() so the reject key is in place when that call runs.
                blacklistNote = adminRejectBlacklistKey;
                submitBlacklist();
                dialog.dismiss();

                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = d().d();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.m(bundle);
                FragmentTransaction transaction = fm.a();
                transaction.a(R.id.frame_container, fragment);
                transaction.c(VisitorProfileFragment.this);
                transaction.a(logTag);
                transaction.a();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Confirms removing the visitor from the blacklist; only the custom two-button dialog below is
     * shown.
     */
    public void showWhitelistWarningDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(d());
        alertDialogBuilder
                .setMessage(d().getResources().getString(R.string.txt_remove_blacklist))
                .setCancelable(false)
                .setPositiveButton(d().getResources().getString(R.string.txt_action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                })
                .setNegativeButton(d().getResources().getString(R.string.txt_action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        LayoutInflater factory = LayoutInflater.from(d());
        final View deleteDialogView = factory.inflate(R.layout.dialog_common_two_button, null);
        final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(d());
        deleteDialog.setView(deleteDialogView);
        deleteDialog.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) deleteDialogView.findViewById(R.id.layout_root);
        Button btn_negative = (Button) deleteDialogView.findViewById(R.id.btn_negative);
        Button btn_positive = (Button) deleteDialogView.findViewById(R.id.btn_positive);
        TextView tv_msg = (TextView) deleteDialogView.findViewById(R.id.tv_msg);
        ImageView img_icon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ll_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            btn_positive.setText(u().getString(R.string.txt_action_yes));
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(u().getString(R.string.txt_whitelist_warning));
        } catch (Exception ex) {
            Log.e(logTag, ex.getMessage() + "");
        }
        dialog = deleteDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same note as the decline dialog: the reject key is set before submitBlacklist()
                // runs.
                blacklistNote = adminRejectBlacklistKey;
                submitBlacklist();
                dialog.dismiss();

                Fragment fragment = new VisitorBlacklistedNewFragment();
                FragmentManager fm = d().d();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", logTag);
                bundle.putInt("PERVIOUS_TAB", 1);
                fragment.m(bundle);
                FragmentTransaction transaction = fm.a();
                // This transaction calls b(...) where the other two dialogs call a(...), and it
                // makes no a(logTag) call.
                transaction.b(R.id.frame_container, fragment);
                transaction.c(VisitorProfileFragment.this);
                transaction.a();
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
