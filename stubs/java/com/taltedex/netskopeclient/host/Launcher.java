package com.taltedex.netskopeclient.host;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the device under Robolectric. It creates the application from the manifest,
 * opens the launcher activity, does the host's part for the services the app asks for, prints
 * what the main screen shows, and exits.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // the app's ANR watchdog thread never ends by itself
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity main = Host.launch().get();
        int status = main.getResources().getIdentifier("connectionStatus", "id", main.getPackageName());
        StringBuilder screen = new StringBuilder("== ").append(main.getTitle()).append(" ==\n");
        screen.append("Status: ").append(((TextView) main.findViewById(status)).getText()).append('\n');
        Menu menu = Host.optionsMenu(main);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                screen.append("Menu: ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        System.out.print(screen);
    }
}
