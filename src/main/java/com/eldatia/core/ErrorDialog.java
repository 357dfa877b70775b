/*
 * Reports an error either as a notification or as an alert dialog with Cancel, optional positive
 * and neutral buttons, and an automatic Mail button. Construction builds a report from the
 * exception or the caller's stack and writes it to lasterror.txt. Callers then set options such as
 * the attachment, timeout and callbacks, and call run, which takes the notification path unless
 * the notification ID was set to null. The dialog is built lazily in show and discarded in onStop,
 * where the timeout, the exclusivity flag, the dismiss callback and the notification are all
 * cleaned up.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ErrorDialog implements Runnable {
    private BaseActivity baseActivity;
    /**
     * Mail body for the Mail button and the notification: the full report when an exception was
     * given, otherwise the caller's mail argument, possibly null.
     */
    private String mail;
    private String title;
    private String text;
    private String positiveButtonLabel, neutralButtonLabel;
    private Runnable positiveButtonRunnable, neutralButtonRunnable, onShow, onDismiss;
    /**
     * Optional flag shared between dialogs; when null, run posts the notification without any
     * check.
     */
    private Exclusivity exc;

    /**
     * Created on the first show and cleared on stop or dismiss, so the next show builds a new one.
     */
    private DialogBox dialogBox = null;
    private Timer.DialogTimeout dialogBoxActionTimeout = null;

    private Integer NotificationID = 17; /* default notification ID; null shows a regular dialog */

    private File attachment;

    public AlertDialog getAlertDialog() {
        return dialogBox;
    }

    /**
     * Must be set before the dialog starts, because onStart starts this timeout and onStop cancels
     * it; the activity's handler and this object are handed to it.
     */
    public void setActionTimeout(int timeout, int count) {
        dialogBoxActionTimeout = new Timer.DialogTimeout(baseActivity.getHandler(), this, timeout, count);
    }
    /**
     * Must be set before the dialog is first built if the automatic Mail button should appear when
     * there is no mail text.
     */
    public void setAttachment(File attachmentToSend) { attachment = attachmentToSend; }

    public void setNotificationID(Integer continousOP) { // give valid ID for notification
        NotificationID = continousOP; // give null to use regular dialog window
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnShow(Runnable onShow) {
        this.onShow = onShow;
    }

    /**
     * Test-and-set flag: getExclusive returns true only to the first caller since the last
     * putExclusive, and the dialog calls putExclusive when it stops.
     */
    public static class Exclusivity {
        private boolean taken = false;
        boolean getExclusive() {
            synchronized (this) {
                boolean result = taken;
                taken = true;
                return !result;
            }
        }
        void putExclusive() {
            synchronized (this) { taken = false; }
        }
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_) {
        this(baseActivity_, title_, text_, null, null, null, null, null, null, null);
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                       Exception ex) {
        this(baseActivity_, title_, text_, ex, null, null, null, null, null, null);
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                       String mail_) { // shortcut for creating a contactSupport dialog
        this(baseActivity_, title_, text_, null, mail_, null, null, null, null, null);
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                       String buttonLabel_, Runnable buttonFunc_) {
        this(baseActivity_, title_, text_, null, null, buttonLabel_, buttonFunc_, null, null, null);
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                       Exception ex, String buttonLabel_, Runnable buttonFunc_) {
        this(baseActivity_, title_, text_, ex, null, buttonLabel_, buttonFunc_, null, null, null);
    }

    public ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                       String buttonLabel_, Runnable buttonFunc_,
                       String neutralButtonLabel_, Runnable neutralButtonFunc_) {
        this(baseActivity_, title_, text_, null, null, buttonLabel_, buttonFunc_, neutralButtonLabel_, neutralButtonFunc_, null);
    }

    /**
     * All public constructors funnel here with null for the unused parts; none of them passes an
     * Exclusivity.
     */
    private ErrorDialog(BaseActivity baseActivity_, String title_, String text_,
                        Exception ex, String mail_,
                        String buttonLabel_, Runnable buttonFunc_,
                        String neutralButtonLabel_, Runnable neutralButtonFunc_,
                        Exclusivity exc_) {
        String callStack = BaseActivity.getCallStack(ex);
        baseActivity = baseActivity_;
        title = title_;
        text = text_;
        positiveButtonLabel = buttonLabel_;
        positiveButtonRunnable = buttonFunc_;
        neutralButtonLabel = neutralButtonLabel_;
        neutralButtonRunnable = neutralButtonFunc_;
        exc = exc_;

        String out;
        // With an exception, the report also becomes the mail text: the app version, the exception
        // message and the call stack. Without one, the mail text is whatever the caller passed.
        if(ex != null) {
            mail = out = "EldaTia " + baseActivity_.getAppVersion() + " caught exception: "
                    + ex.getMessage() + "\n" + callStack;
        } else {
            out = "error dialog created for stack trace:\n" + callStack;
            mail = mail_;
        }

        // save the error report

        if (baseActivity_.paths.dir != null) {
            try {
                // Each report replaces the previous lasterror.txt, and an IOException is swallowed
                // so a storage error does not stop the dialog from being built.
                File errorfile = new File(baseActivity_.paths.dir, "lasterror.txt");
                FileOutputStream fo = new FileOutputStream(errorfile);
                try {
                    fo.write(out.getBytes());
                } finally {
                    fo.close();
                }
            } catch (IOException ioe) {
                /* ignore */
            }
        }
    }

    public void run() { // shows a notification, or the dialog when NotificationID is null
        // With a notification ID, the notification is posted only if no flag is shared or this
        // object wins it, and this object is passed along as its Runnable. With the ID null, the
        // dialog shows directly without any flag check.
        if (NotificationID == null || exc == null || exc.getExclusive()) {
            if (NotificationID != null) {
                BaseActivity.showNotification(baseActivity, NotificationID, title, text, mail, this);
            } else {
                show();
            }
        }
    }

    public void show() {
        // Nothing is shown while the activity is finishing; an existing dialog box is reused.
        if (!baseActivity.isFinishing()) {
            if (dialogBox == null) {
                dialogBox = new DialogBox();
            }
            if (dialogBox != null) {
                dialogBox.show();
            }
        }
    }

    /**
     * Clearing the reference makes a later show build a fresh dialog.
     */
    public void dismiss() {
        if (dialogBox != null) {
            dialogBox.dismiss();
            dialogBox = null;
        }
    }

    private class DialogBox extends AlertDialog {
        public DialogBox() {
            super(baseActivity);
            setTitle(title);
            setMessage(text);
            setCancelable(true);
            // Cancel only closes the dialog; all cleanup happens in onStop.
            setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // no neutral button given, auto generate mail button
            if (neutralButtonLabel == null || neutralButtonRunnable == null) {
                // The generated label and runnable are written back into the outer fields, so
                // rebuilt dialogs reuse them. Mail appears when mail text or an attachment exists,
                // and it sends with a subject made of a fixed prefix plus the title.
                neutralButtonLabel = (mail != null || attachment != null) ? "Mail" : null;
                neutralButtonRunnable = (neutralButtonLabel != null) ? new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.contactSupport("[EldaTia Issue Report]" +
                                ((title != null) ? (" " + title) : ""), mail, attachment, true);
                    }
                } : null;
            }

            // Each extra button is added only when both its label and its action are present.
            if (neutralButtonLabel != null && neutralButtonRunnable != null) {
                setButton(BUTTON_NEUTRAL, neutralButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        neutralButtonRunnable.run();
                    }
                });
            }

            if (positiveButtonLabel != null && positiveButtonRunnable != null) {
                setButton(BUTTON_POSITIVE, positiveButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        positiveButtonRunnable.run();
                    }
                });
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // onShow runs every time the dialog starts, before the action timeout begins.
            if (onShow != null) {
                onShow.run();
            }
            if (dialogBoxActionTimeout != null) {
                dialogBoxActionTimeout.startTimeout();
            }
        }

        @Override
        public void onStop() {
            // The timeout is cancelled first. Clearing dialogBox afterwards lets show build a
            // fresh dialog next time, and the notification posted under the same ID is removed.
            if (dialogBoxActionTimeout != null) {
                dialogBoxActionTimeout.cancelTimeout();
            }
            super.onStop();
            // Releases the shared flag so another dialog sharing it can post its notification.
            if (exc != null)
                exc.putExclusive();
            if (onDismiss != null)
                onDismiss.run();
            dialogBox = null;
            if (ErrorDialog.this.NotificationID != null)
                BaseActivity.killNotification(baseActivity, ErrorDialog.this.NotificationID);
        }
    }
}
