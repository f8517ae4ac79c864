/*
 * Shows a Material AlertDialog whose only content is a ProgressBar, with setters modeled on a
 * progress dialog. It implements Ion's ProgressCallback, so Ion can move the bar as a transfer
 * proceeds. The dialog is built in the constructor but appears only after show is called.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.koushikdutta.ion.ProgressCallback;

public class MyProgressDialog implements ProgressCallback {
    AlertDialog alert=null;
    ProgressBar progressBar=null;

    Context context=null;
    public MyProgressDialog(Context ctx) {
        context = ctx;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The layout's root must itself be a ProgressBar, because the inflated view is cast
        // directly to one.
        progressBar = (ProgressBar) inflater.inflate(R.layout.dlg_progress,null,false);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(progressBar);
        builder.setTitle(R.string.str_download_file);
        alert = builder.create();
    }


    public void dismiss()
    {
        alert.dismiss();
    }

    public void setButton(int which, String text, DialogInterface.OnClickListener listener)
    {
        alert.setButton(which,text, listener);
    }

    public void setCancelable(boolean fg)
    {
        alert.setCancelable(fg);
    }

    public void setCanceledOnTouchOutside(boolean fg)
    {
        alert.setCanceledOnTouchOutside(fg);
    }

    public void setIndeterminate(boolean fg)
    {
        progressBar.setIndeterminate(fg);
    }

    public void setProgress(int progress)
    {
        progressBar.setProgress(progress);
    }

    /**
     * Has no effect, since the bar's style comes from its layout.
     */
    public void setProgressStyle(int style)
    {
    }

    public void setTitle(int title)
    {
        alert.setTitle(title);
    }

    public void setMessage(int message)
    {
        // The resource id is turned into a string before it is set as the message.
        alert.setMessage(context.getString(message));
    }

    /**
     * Has no effect; the bar shows no percent text.
     */
    public void setShowPercent(boolean fg)
    {
    }

    /**
     * Ion's progress hook (progressHandler/uploadProgressHandler, on the UI thread): moves the bar
     * to the share of the transfer done so far.
     */
    @Override
    public void onProgress(long downloaded, long total)
    {
        // When the total is unknown (zero or less) the bar is left as it is. For example, with max
        // 100, 512 of 2048 bytes gives 25. The product is computed in long before the cast, so
        // large files don't overflow.
        if(total > 0)
            progressBar.setProgress((int)(downloaded * progressBar.getMax() / total));
    }

    public void show()
    {
        if(alert != null)
            alert.show();
    }

}
