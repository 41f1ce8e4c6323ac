/*
 * Checks the two ways a log bundle is made. A remote request has the service build nsdiag.zip in
 * the files folder; it returns 0 on success and 3 when the folder cannot be made. The send-logs
 * menu item builds TaltedexLogs.zip and offers it through a share chooser. The remote call runs on
 * its own thread while the test plays the app until its FutureTask is done.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;


import com.taltedex.netskopeclient.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Send logs from the main menu, and the remote log bundle. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest extends HostedAppTest {

    /**
     * Lists the entry names of a zip, closing the file through try-with-resources.
     */
    private static List<String> entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return Collections.list(file.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    @Test
    public void remoteBundleThenSendLogsOffersTheZipByMail() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        enrol();
        File nsdiag = new File(app.getFilesDir(), "nsdiag");

        // the remote log request comes on a background thread
        FutureTask<Integer> remote = new FutureTask<>(() -> NSAgentService.getInstance().generateRemoteLogBundle());
        new Thread(remote).start();
        // Waiting through play rather than a blocking get keeps the app running while the bundle
        // is built.
        play(remote::isDone);
        assertEquals(0, (int) remote.get());
        assertTrue(entries(new File(nsdiag, "nsdiag.zip")).contains("nscacert.pem"));

        ActivityController<? extends Activity> main = Host.launch();
        main.get().onOptionsItemSelected(Host.optionsMenu(main.get()).findItem(R.id.action_sendLog));
        Intent[] chooser = new Intent[1];
        play(() -> {
            // Drains every started activity and keeps the last chooser, so other activities
            // started meanwhile do not hide it.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                chooser[0] = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : chooser[0];
            }
            return chooser[0] != null;
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The zip is shared as a content URI under the nsdiag path, not as a file path.
        assertEquals(Uri.parse("content://com.taltedex.netskopeclient/nsdiag/TaltedexLogs.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        List<String> zipped = entries(new File(nsdiag, "TaltedexLogs.zip"));
        assertTrue(zipped.toString(), zipped.contains("nscacert.pem"));
        // The mailed zip keeps the CA certificate but leaves out the earlier remote bundle and the
        // branding config.
        assertFalse(zipped.toString(), zipped.contains("nsdiag.zip") || zipped.contains("nsbranding.json"));
    }

    @Test
    public void remoteBundleThatCannotBeWrittenIsAFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        enrol();
        // a file stands where the bundle's folder goes
        assertTrue(new File(app.getFilesDir(), "nsdiag").createNewFile());
        FutureTask<Integer> remote = new FutureTask<>(() -> NSAgentService.getInstance().generateRemoteLogBundle());
        new Thread(remote).start();
        play(remote::isDone);
        Host.idle();
        // 3 is the failure result, which the user sees as a toast.
        assertEquals(3, (int) remote.get());
        assertEquals("Can not create log bundle", ShadowToast.getTextOfLatestToast());
    }
}
