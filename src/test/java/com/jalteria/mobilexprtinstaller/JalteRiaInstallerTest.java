/*
 * Robolectric tests that start the installer activity through its launcher intent and check that
 * it copies the bundled assets to external storage, then either asks to install the copied APK or
 * shows an error. Every test goes through launch, which makes async tasks run inline and drains
 * the main looper, so the copy and any follow-up intent have finished before the assertions run.
 * The copied helper gives the path where an asset's file name is expected to land.
 */
package com.jalteria.mobilexprtinstaller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JalteRiaInstallerTest {
    private File copied(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalteria/JalteRia/" + name);
    }

    private JalteRiaInstaller launch(String ignoreInstllation) {
        // Running async work directly on the calling thread makes the copy finish inside create
        // and idle, so the tests need no waiting or polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Tests pass null, "" or "yes" here; only a non-empty value stops the install prompt.
        launcher.putExtra("ignoreInstllation", ignoreInstllation);
        JalteRiaInstaller activity = Robolectric.buildActivity(JalteRiaInstaller.class, launcher).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void copiesAssetsOnLaunch() throws Exception {
        JalteRiaInstaller activity = launch(null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copying content ...", shadowOf(dialog).getMessage().toString());
        // By the time launch returns, the progress dialog has already been shown and dismissed.
        assertFalse(dialog.isShowing());
        List<String> assets = new ArrayList<>(Arrays.asList("apks/JalteRia.apk", "apks/ScrollPerf.apk"));
        for (String name : activity.getAssets().list("zip")) {
            assets.add("zip/" + name);
        }
        for (String asset : assets) {
            // The folder prefix is dropped, so "apks/JalteRia.apk" is expected at
            // JalteRia/JalteRia.apk; the source bytes are read from src/main/assets relative to
            // the working directory.
            byte[] copy = Files.readAllBytes(copied(asset.substring(asset.indexOf('/') + 1)).toPath());
            assertArrayEquals(asset, Files.readAllBytes(Paths.get("src/main/assets", asset)), copy);
        }
    }

    @Test
    public void promptsInstallOfCopiedApk() {
        JalteRiaInstaller activity = launch(null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(copied("JalteRia.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCopyShowsErrorInsteadOfPromptAndCopiesTheRest() {
        // A directory at the APK's target path makes writing that file fail, and ScrollPerf.apk
        // still being copied shows that one failure does not stop the rest.
        assertTrue(copied("JalteRia.apk").mkdirs());
        JalteRiaInstaller activity = launch(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Could not copy content", ShadowToast.getTextOfLatestToast());
        assertTrue(copied("ScrollPerf.apk").isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoreInstllationSkipsPromptUnlessEmpty() {
        JalteRiaInstaller activity = launch("yes");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        // An empty string acts like a missing extra and still starts the install intent.
        assertNotNull(shadowOf(launch("")).getNextStartedActivity());
    }

    @Test
    public void optionsMenuInflates() {
        assertTrue(launch(null).onCreateOptionsMenu(new RoboMenu()));
    }
}
