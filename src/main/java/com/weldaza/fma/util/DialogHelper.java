package com.weldaza.fma.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;

import androidx.annotation.StringRes;

import com.weldaza.carousel.R;

import java.util.Calendar;

/**
 * Shows an activity's date picker and its single blocking progress dialog.
 */
public class DialogHelper {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens on today's date.
     */
    public void showDatePickerDialog(@StringRes int title, DatePickerDialog.OnDateSetListener listener) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(activity, listener, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        dialog.show();
    }

    /**
     * Does nothing while the progress already shows or the activity is going away.
     */
    public void showProgressDialog() {
        if (isProgressShowing() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.progress_dialog_loading_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Safe when nothing shows. After the activity is destroyed its window is gone, so dismissing
     * would throw; a finishing activity's window still exists and is dismissed normally.
     */
    public void dismissProgressDialog() {
        if (isProgressShowing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        showProgressDialog();
    }

    public void hideProgress() {
        dismissProgressDialog();
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }
}
