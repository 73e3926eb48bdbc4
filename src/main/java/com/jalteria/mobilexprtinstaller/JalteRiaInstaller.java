/*
 * Copies bundled asset files into one fixed folder on external storage, then asks the system to
 * install the copied JalteRia.apk. The files are every entry under the assets "zip" folder plus
 * two APKs. An AsyncTask does the work in order: onPreExecute shows a spinner on the UI thread,
 * doInBackground creates the folder and copies the files, and onPostExecute closes the spinner,
 * then reports a failure or starts the install. The failure flag is the only state carried from
 * the copy step to the result step.
 */
package com.jalteria.mobilexprtinstaller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JalteRiaInstaller extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_xprtinstaller);
        // Because onPostExecute always calls finish, the copy runs again every time this activity
        // is created.
        new CopyCollaterals().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mobile_xprtinstaller, menu);
        return true;
    }

    public class CopyCollaterals extends AsyncTask<Void, Void, Void>{
        public ProgressDialog mProgressDialog = null;
        /**
         * Set on any listing or copy error and never cleared, so a single failed file stops the
         * install prompt.
         */
        private boolean mCopyFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(JalteRiaInstaller.this);
            mProgressDialog.setMessage("Copying content ...");
            // The spinner can't be cancelled, so it stays up until onPostExecute dismisses it once
            // the copy is done.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Make sure the intended directories are there
            File jalteriaFolder = new File(Environment.getExternalStorageDirectory() +
                    "/Android/data/com.jalteria/JalteRia");
            if (!jalteriaFolder.exists()) {
                jalteriaFolder.mkdirs();
            }

            copyFilesFromAssets();

            return null;
        }

        private void copyFilesFromAssets() {
            List<String> files = new ArrayList<>();

            try {
                // If listing throws, nothing is added to files, not even the two APK paths, so the
                // loop below copies nothing.
                for (String fName : getAssets().list("zip")) {
                    files.add("zip/" + fName);
                }
                files.add("apks/JalteRia.apk");
                files.add("apks/ScrollPerf.apk");
            } catch (IOException e) {
                e.printStackTrace();
                mCopyFailed = true;
            }

            for (String s : files) {
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = getAssets().open(s);
                    System.out.println("Copying from " + s);
                    // strip out the path information for absPath
                    String fName = s.substring(s.indexOf("/") +1);
                    String absPath = Environment.getExternalStorageDirectory() +
                            "/Android/data/com.jalteria/JalteRia/" + fName;

                    // Make sure the containing folder exists.
                    String containingDirectory = Environment.getExternalStorageDirectory() +
                            "/Android/data/com.jalteria/JalteRia/";
                    if (!new File(containingDirectory).exists()) {
                        new File(containingDirectory).mkdirs();
                    }
                    System.out.println("Copying to " + absPath);
                    // FileOutputStream truncates an existing file, so each run replaces earlier
                    // copies.
                    outputStream = new FileOutputStream(absPath);

                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    // read returns -1 at end of stream, and only the bytesRead bytes of the last
                    // partial buffer are written.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("JalteRia", "Could not write to zip file");
                    e.printStackTrace();
                    // An error on one file marks the whole run failed, but the loop goes on
                    // copying the remaining files.
                    mCopyFailed = true;
                } finally {
                    // This runs on both paths, so after a successful copy the streams are closed a
                    // second time.
                    try {
                        if (inputStream != null) inputStream.close();
                        if (outputStream != null) outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            mProgressDialog.dismiss();

            String jalteriaAPKFile = Environment.getExternalStorageDirectory() +
                    "/Android/data/com.jalteria/JalteRia/JalteRia.apk";

            // Any non-empty value of the "ignoreInstllation" extra skips the install prompt, but
            // the copy still happens.
            String bypassInstallationString = getIntent().getStringExtra("ignoreInstllation");

            // Failure is checked first, so a failed copy shows the toast even when the bypass
            // extra is set.
            if (mCopyFailed) {
                Toast.makeText(JalteRiaInstaller.this, "Could not copy content", Toast.LENGTH_LONG).show();
            } else if (bypassInstallationString != null && !bypassInstallationString.isEmpty()) {
                System.out.println("skipping apk install");
            } else {
                promptInstall(jalteriaAPKFile);
            }
            finish();
        }

        private void promptInstall(String file) {
            Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(new File(file)),
                            "application/vnd.android.package-archive");
            startActivity(promptInstall);
        }
    }
}
