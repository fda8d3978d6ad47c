/*
 * Schedules a periodic WorkManager job that asks ReportManager to flush its reports to the server,
 * and lets callers cancel that job. enqueueWork registers the job under a fixed unique name with
 * the KEEP policy, and stopWork cancels it by the same name, so the two calls must share
 * UNIQUE_WORK_NAME. doWork returns only success, so no path in this code makes WorkManager apply
 * the linear backoff set at enqueue time.
 */
package bef.rest.befrest;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.ReportManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class BackgroundWorker extends Worker {

    public static final String TAG = "BefrestBgWorker";
    /**
     * This is the key both enqueueWork and stopWork use. A job already scheduled under an earlier
     * name would no longer be reachable by stopWork.
     */
    private static final String UNIQUE_WORK_NAME = "BefrestBgWorker";

    public BackgroundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Do the background stuff here
        ReportManager.getInstance().flushToServer(7);

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Computes the minute within the UTC day. For example, 90,000,000 ms divided by 60,000 gives
     * 1,500 minutes since the epoch, and 1,500 mod 1,440 gives 60. It then writes one line to
     * workerLog.log in the download cache directory, and because the stream is opened without
     * append, each call replaces the file's contents.
     */
    private void log() {
        long min = System.currentTimeMillis() / (60 * 1000L);
        min = min % (24 * 60L);
        Log.d(TAG, "Minute: "+min);
        File dir = Environment.getDownloadCacheDirectory();
        File file = new File(dir, "workerLog.log");
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            String fileContents = BackgroundWorker.TAG + ": Minute : " + min;
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(fileContents.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void enqueueWork(Context context){
        BefrestLog.d(TAG, "Enqued");
        // WorkManager holds each run until a network connection exists and the battery is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        // 900,000 ms is 15 minutes and 300,000 ms is 5 minutes. The flex window is the last 5
        // minutes of each period, so a run lands roughly 10 to 15 minutes into it.
        long PERIOD = 900000L; // Min iterval Android can handle
        long FLEX = 300000L; // Flex time is the minimum, not exact. Android os must guaranty that the job will execute between 10 and 15 minutes

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(BackgroundWorker.class, PERIOD, TimeUnit.MILLISECONDS, FLEX, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .build();

        // With KEEP, a job already enqueued under this name stays as it is and the new request is
        // discarded. Changed constraints or periods only take effect after stopWork has cancelled
        // the old job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public static void stopWork(Context context) {
        BefrestLog.d(TAG, "STOPPED");
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME);
    }
}
