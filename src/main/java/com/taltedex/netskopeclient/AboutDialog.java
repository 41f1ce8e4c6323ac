/*
 * Shows the about dialog and fills its version label with the versionName that the package manager
 * reports for this app's package, which it reaches through the NSApplication singleton.
 */
package com.taltedex.netskopeclient;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends Dialog implements View.OnClickListener {
    public AboutDialog(ContextThemeWrapper context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before layout, so an uncaught exception on this thread during setup goes to
        // NSUncaughtExceptionHandler.
        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.about_dialog_title);

        TextView versionTextView = findViewById(R.id.version);
        try {
            String pkgName = NSApplication.getInstance().getApplicationContext().getPackageName();
            String versionName = NSApplication.getInstance().getApplicationContext().
                    getPackageManager().getPackageInfo(pkgName, 0).versionName;

            versionTextView.setText("Version: " + versionName);
        } catch (Exception e) {
            NSLogger.i("failed to retrieve app version name");
        }
    }

    @Override
    public void onClick(View view) {
    }
}
