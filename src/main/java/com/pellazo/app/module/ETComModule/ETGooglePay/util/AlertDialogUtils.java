/*
 * Shows a two-button confirmation dialog with a custom layout and forwards button taps to one
 * listener kept in a static field. Callers set the listener through the singleton from
 * getInstance, then call the static showConfirmDialog. The listener is read at tap time, so the
 * one set last serves every open dialog. Neither button closes the dialog itself; the listener
 * receives the dialog and decides whether to dismiss it.
 */
package com.pellazo.app.module.ETComModule.ETGooglePay.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pellazo.mba.R;

/**
 *  对话框工具类
 */

public class AlertDialogUtils {

    //按钮点击接口
    public interface OnButtonClickListener {
        void onPositiveButtonClick(AlertDialog dialog);
        void onNegativeButtonClick(AlertDialog dialog);
    }

    /**
     * Static, so every dialog shares it; it must be set before any button is tapped, because the
     * click handlers call it with no check.
     */
    private static OnButtonClickListener onButtonClickListener;

    /**
     * Holder idiom: the single instance is created when getInstance first touches this nested
     * class.
     */
    private static class InstanceHolder {
        private static AlertDialogUtils INSTANCE = new AlertDialogUtils();
    }

    public static AlertDialogUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        AlertDialogUtils.onButtonClickListener=onButtonClickListener;
    }

    /**
     * 显示确认对话框
     */
    public static void showConfirmDialog(Context context, String title,
                                         String message, String negativeButtonText, String positiveButtonText) {

        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle).create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own content when first shown and would overwrite a view set earlier.
        dialog.show();

        final View dialogContent = View.inflate(context, R.layout.view_alert_dialog_confirm, null);
        TextView tvTitle = dialogContent.findViewById(R.id.tv_title_dialog);
        TextView tvMessage = dialogContent.findViewById(R.id.tv_message_dialog);
        TextView tvNegative = dialogContent.findViewById(R.id.tv_cancel_dialog);
        TextView tvPositive = dialogContent.findViewById(R.id.tv_confirm_dialog);

        tvTitle.setText(title);
        tvMessage.setText(message);
        tvNegative.setText(negativeButtonText);
        tvPositive.setText(positiveButtonText);

        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClickListener.onNegativeButtonClick(dialog);
            }
        });

        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClickListener.onPositiveButtonClick(dialog);
            }
        });

        dialog.getWindow().setContentView(dialogContent);

    }

    private AlertDialogUtils() {
    }
}
