package com.calretra.qims.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Background service that calls SyncUtility.doSync() repeatedly, at the polling frequency stored
 * with the server records.
 */
public class SyncService extends Service {

    private Handler m_handler;

    DataManager objDataManager = new DataManager(SyncService.this);

    WSManager objWSManager = new WSManager();

    SyncUtility objSyncUtility = new SyncUtility();

    //Get any server records if there are any
    ArrayList<ServerStructure> arrServers = new ArrayList<ServerStructure>();

    /**
     * Counts how many times the runnable has run.
     */
    public int runCount = 0;

    public int m_interval = Utility.DEFAULT_SYNC_SERVICE_INTERVAL;

    HandlerThread thread = new HandlerThread("MySyncHandlerThread");


    /**
     * Each run reposts itself, so it repeats until stopRepeatingTask removes it from the handler.
     */
    Runnable m_syncRunner = new Runnable() {
        @Override
        public void run() {
                objSyncUtility.doSync();
                runCount++;

                // Re-run the runnable after the next interval milliseconds
                m_handler.postDelayed(m_syncRunner, m_interval);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    /**
     * Pending runs are removed before the thread's looper quits.
     */
    @Override
    public void onDestroy() {
        if (thread.isAlive()) {
            stopRepeatingTask();
            thread.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // Set up the handler thread, and start the thread if there is a polling frequency
        arrServers = objDataManager.getServers();

        // Each record with a usable frequency restarts the thread, so the last such record decides
        // the interval.
        for (ServerStructure objForm: arrServers) {

            // An empty frequency or "0" means no polling; login stores "0".
            if (!(objForm.formPollingFrequency.equals(""))  && !(objForm.formPollingFrequency == null)  && !(objForm.formPollingFrequency.equals("0"))) {

                // Converts minutes to milliseconds, e.g. "5" gives 5 * 1000 * 60 = 300000.
                // Non-numeric text makes parseInt throw NumberFormatException.
                m_interval = ( Integer.parseInt(objForm.formPollingFrequency)*1000 ) * 60;

                //check whether the thread exists and kill it; a quit thread can't start again, so
                //a new one takes its place
                if (thread.isAlive()) {
                    stopRepeatingTask();
                    thread.quit();
                    thread = new HandlerThread("MySyncHandlerThread");
                }

                //check whether the thread exists - if it does not - launch it
                if (!thread.isAlive()) {

                    // Only a positive interval starts the thread. For example, "-1" gives -60000
                    // and is skipped.
                    if (m_interval > 0) {
                        // created thread will process all messages (Runnable objects)
                        // delivered to it from myHandler
                        thread.start();
                        // Initialize a handler on the created HandlerThread to handle messages.
                        m_handler = new Handler(thread.getLooper());
                        startRepeatingTask();
                    }

                }
            }
        }
        // return START_STICKY - indicates that Service is restarted if it is stopped.
        return START_STICKY;
    }

    void startRepeatingTask() {
        // The first run happens right away, and every run, on m_handler's thread.
        m_handler.post(m_syncRunner);
    }

    void stopRepeatingTask() {
        m_handler.removeCallbacks(m_syncRunner);
    }
}
