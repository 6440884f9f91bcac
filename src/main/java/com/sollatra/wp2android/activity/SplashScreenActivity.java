package com.sollatra.wp2android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.common.ApplicationData;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.service.DataSynchService;
import com.sollatra.wp2android.support.FileCache;
import com.sollatra.wp2android.support.HttpUtils;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Splash screen shown while the app metadata is synced. It leaves for ListActivity only when the
 * ACTION_RESP broadcast arrives.
 */
public class SplashScreenActivity extends BaseActivity {
    protected boolean _active = true;
    protected int _splashTime = 5000; // offline wait time for the splash screen in ms
    SynchTask _initTask;
    protected DataHelper data;
    ResponseReceiver receiver;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = new DataHelper(this);
        // On first access the free layout is used without reading the configuration. After that,
        // the saved level picks the layout.
        if (!data.isFirstAccess()) {
            Configuration conf = data.getConfiguration(this, getResources());
            String level = conf.getLevel();
            if ("FREE".equals(level)) {
                setContentView(R.layout.splash_free);
            } else {
                setContentView(R.layout.splash);
            }
        } else {
            setContentView(R.layout.splash_free);
        }
        // Add action to detect when the background synch broadcast msg is
        // processed.
        IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        // The receiver is registered before the task starts, so it can catch the broadcast that
        // ends the splash. onDestroy unregisters it.
        registerReceiver(receiver, filter);
        ImageView imageView = (ImageView) findViewById(R.id.splash_screen_image);
        loadSplashScreen(imageView);
        // The task is still started after the alert. Offline, it just waits out _splashTime.
        if (data.isFirstAccess() && !isOnline()) {
            displayNetworkAlert();
        }
        // Start up backthread for synchronizing data and performing the
        // initial delay for the splash screen.
        _initTask = new SynchTask();
        _initTask.execute(this);
    }

    /*
     * Load the splash screen image if it has been downloaded from WP.
     */
    protected void loadSplashScreen(ImageView imageView) {
        Bitmap bitmap;
        String baseDir = new FileCache(getApplicationContext()).getCacheDir().getAbsolutePath();
        String splashFilePath = baseDir + "/splash.bmp";
        File splashFile = new File(splashFilePath);
        // A cached splash.bmp in the FileCache directory overrides the built-in drawable.
        if (imageView != null && splashFile.isFile() && splashFile.exists()) {
            bitmap = BitmapFactory.decodeFile(splashFilePath);
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.android);
        }
    }

    // Mark the splash screen as no longer active when the screen is touched.
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only ACTION_DOWN clears _active. Every touch event is consumed because this always
        // returns true.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }

    public void displayNetworkAlert() {
        showAlert(R.string.network_error_message_title, R.string.network_error_message, _initTask);
    }

    public void displayRemoteErrorAlert() {
        showAlert(R.string.connection_error_message_title, R.string.connection_error_message,
                _initTask);
    }

    public void displayUpgradeAlert() {
        showAlert(R.string.upgrade_error_message_title, R.string.upgrade_error_message, _initTask);
    }

    /*
     * If the splash screen is shut-off, make sure the task and DataHelper are closed.
     */
    @Override
    public void onDestroy() {
        // Exceptions are swallowed so super.onDestroy always runs. A failure in one step skips the
        // steps after it.
        try {
            data.close();
            _initTask.cancel(true);
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /*
     * Async task for synching up the application.
     */
    protected class SynchTask extends AsyncTask<Context, Integer, String> {
        /**
         * These codes are compared as strings against the server's "error_code" value.
         */
        public static final String SYNCH_SUCCESS = "0";
        public static final String SYNCH_INVALID_UID = "1";
        public static final String SYNCH_NO_NETWORK = "2";
        public static final String SYNCH_GENERIC_ERROR = "3";
        String synchResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            // This reads the synchResult field, not the result argument, which is always "DONE".
            // Offline, synchResult stays null. On first access the network alert already shows,
            // so no remote error alert is added. Otherwise the service starts.
            if (SYNCH_INVALID_UID.equals(synchResult)) {
                displayUpgradeAlert();
            } else {
                // Only display the remote error alert on the initial synch. If it is a
                // synch update, then we silently continue on.
                if (data.isFirstAccess() && !SYNCH_SUCCESS.equals(synchResult)) {
                    if (synchResult != null)
                        displayRemoteErrorAlert();
                } else {
                    startDataSychService();
                }
            }
        }

        @Override
        protected String doInBackground(Context... params) {
            long s;
            // First attempt to synch the application meta data (title, site url, etc...).
            if (isOnline()) {
                s = System.currentTimeMillis();
                synchResult = synchAppData(data);
                Log.i("WPAM", "synchAppData duration ms: " + (System.currentTimeMillis() - s));
            } else {
                // With _splashTime at 5000 this makes 50 sleeps of 100 ms, about 5 s. An
                // interrupt, such as cancel(true), ends the wait.
                for (int wait = 0; wait < _splashTime; wait += 100) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("WPAM", "Sleep thread exception:" + e.getMessage());
                        break;
                    }
                }
            }
            return "DONE";
        }

        private String synchAppData(DataHelper dataHelper) {
            // If the package lookup fails, -1 is sent as vn.
            int versionNumber = -1;
            String result;
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionNumber = pinfo.versionCode;
            } catch (Exception e) {
            }
            try {
                String uid = getString(R.string.app_uid);
                String remoteURL = "https://services.sitestatus.example/app_status.php?uid=" + uid
                        + "&vn=" + versionNumber;
                String data = HttpUtils.getDataAsString(remoteURL);
                // Drops the first character and the last two characters of the response. For
                // example, a 10-character response keeps characters 1 to 7.
                String result_json = data.substring(1, data.length() - 2);
                JSONTokener tokener = new JSONTokener(result_json);
                // If the payload is not a JSON object, the cast throws and the result becomes
                // SYNCH_GENERIC_ERROR.
                JSONObject json = (JSONObject) tokener.nextValue();
                result = json.getString("error_code");
                // Only a success code saves app data. Any other code is returned unchanged.
                if (SYNCH_SUCCESS.equals(result)) {
                    String siteUrl = json.getString("site_url");
                    String level = json.getString("level");
                    String appLatestVer = json.getString("app_latest_ver");
                    ApplicationData appData = new ApplicationData();
                    appData.setLevel(level);
                    appData.setSiteUrl(siteUrl);
                    appData.setLatestAvailableVers(appLatestVer);
                    dataHelper.saveAppData(appData);
                }
            } catch (Exception e) {
                Log.e("WPAM", "Error trying to synch data with remote website", e);
                result = SYNCH_GENERIC_ERROR;
            }
            return result;
        }
    }

    /*
     * Attach this BroadCastReceiver to the Intent that will display the list activity after the
     * background downloader is done.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        /**
         * The filter in onCreate pairs this action with CATEGORY_DEFAULT.
         */
        public static final String ACTION_RESP = "intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the splash and opens the list, and overrides the transition for this switch.
            finish();
            startActivity(new Intent(getApplicationContext(), ListActivity.class));
            overridePendingTransition(R.drawable.zoom_enter, R.drawable.zoom_exit);
        }
    }

    /*
     * Stop the background synch service.
     */
    protected void stopDataSychService() {
        Intent msgIntent = new Intent(this, DataSynchService.class);
        stopService(msgIntent);
    }

    /*
     * Start the background synch service.
     */
    protected void startDataSychService() {
        Intent msgIntent = new Intent(this, DataSynchService.class);
        // The screen width goes to the service under the "_screen_width" extra.
        msgIntent.putExtra("_screen_width", getWidth());
        startService(msgIntent);
    }
}
