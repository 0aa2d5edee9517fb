/*
 * Captures logcat output into hourly text files and offers level-gated wrappers over
 * android.util.Log. setContext must run before the first getInstance, because the singleton's
 * constructor reads it once to pick the log directory; sFileName is read again each time a file
 * name is built. start() launches a LogRecordThread that reads a logcat child process and appends
 * lines to the current file. A Timer then, at each full hour, hands the thread a new file through
 * updateFile and deletes files beyond the newest LOG_FILE_MAX_NUM.
 */
package com.beldetia.os;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.beldetia.sdk.XDeviceApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class LogCatHelper {
    public static final String TAG = "LogCatHelper";

    /**
     * Ordered thresholds: a LOGx call prints when logLevel is at or below its own level.
     * setLevel(OFF) (5) therefore silences every wrapper, and VERBOSE (0) enables all of them.
     */
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int OFF = 5;
    /**
     * Number of matching log files that clearOldLogFile keeps. It is read at pruning time, so a
     * change takes effect on the next hourly run.
     */
    public static int LOG_FILE_MAX_NUM = 10;
    private static LogCatHelper instance = null;
    protected static String sFileName = null;
    protected static Context mContext = null;
    protected static String sPath = null;
    /**
     * Defaults to DEBUG, so LOGV prints nothing until setLevel(VERBOSE).
     */
    protected static int logLevel = DEBUG;
    private LogRecordThread mLogRecordThread;
    private String dirPath;



    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void LOGE(String TAG, String log) {
        if (logLevel <= ERROR)
            Log.e(TAG, log);
    }

    public static void LOGW(String TAG, String log) {
        if (logLevel <= WARN)
            Log.w(TAG, log);
    }

    public static void LOGI(String TAG, String log) {
        if (logLevel <= INFO)
            Log.i(TAG, log);
    }

    public static void LOGD(String TAG, String log) {
        if (logLevel <= DEBUG)
            Log.d(TAG, log);
    }

    /**
     * Gated at VERBOSE but written at debug priority through Log.d.
     */
    public static void LOGV(String TAG, String log) {
        if (logLevel <= VERBOSE)
            Log.d(TAG, log);
    }

    public static void setContext(Context c, String path) {
        mContext = c;
        sPath = path;
    }

    public static void setFileName(String n) {
        sFileName = n;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Calls to setContext
     * made after the instance exists do not change its directory.
     */
    public static synchronized LogCatHelper getInstance() {
        if (instance == null) {
            instance = new LogCatHelper(mContext, sPath);
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so pid is ready for the fallback
     * directory name.
     */
    private int pid = android.os.Process.myPid();//application pid

    /**
     * Example: with path /sdcard/x, logs go to /sdcard/x/Beldetia/TraceLog/. With an empty path
     * and package com.a.b, they go to <external storage>/Beldetia/TraceLog/com.a.b.
     */
    private LogCatHelper(Context mContext, String path) {
        String packagename;
        if (mContext == null) {
            Log.e(TAG, "mContext is null");
            packagename = "" + pid;
        } else {
            packagename = mContext.getPackageName();
        }
        if (TextUtils.isEmpty(path)) {
            dirPath = Environment.getExternalStorageDirectory().getPath()
                    + "/Beldetia/TraceLog/"
                    + packagename;
        } else {
            dirPath = path + "/Beldetia/TraceLog/";
        }
        // Creates the grandparent, then the parent, then the directory itself. Each level is tried
        // only if the one above already existed or was just created, so a failure stops the chain
        // and is only logged.
        File dir = new File(dirPath);
        File parentDir = dir.getParentFile();
        File grandparentDir = parentDir.getParentFile();
        try {
            if (!grandparentDir.exists() && !grandparentDir.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path2:" + grandparentDir);
            } else if (!parentDir.exists() && !parentDir.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path1:" + parentDir);
            } else if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "Create parent directory failed. path0:" + dir);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when the directory is missing, is not a directory, or
     * cannot be listed. Callers treat null as having no files.
     */
    LinkedList<String> getLogFileList(String dirPath) {
        LinkedList<String> fileList = new LinkedList<>();
        File file = new File(dirPath);
        if (!file.exists()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not exists");
            return null;
        }
        if (!file.isDirectory()) {
            Log.i(TAG, "dirPath:" + dirPath + " is not isDirectory");
            return null;
        }
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return null;
        }
        for (int i = 0; i < listFiles.length; i++) {
            if (listFiles[i].isFile()) {

                String fileName = listFiles[i].getName();
                // Matches the names start() writes, like Device_XIM_RD06_2024010112.txt: a name,
                // then year, month, day, hour and ".txt".
                String regex = ".*_\\d{4}[0,1][0-9][0-3][0-9][0-2][0-9]\\.txt";
                if (fileName.matches(regex)) {
                    fileList.add(listFiles[i].getName());
                }
            }
        }
        return fileList;
    }

    /**
     * Does nothing until at least LOG_FILE_MAX_NUM files match.
     */
    private void clearOldLogFile() {
        LinkedList<String> logFileList = getLogFileList(dirPath);
        if (logFileList == null || logFileList.size() < LOG_FILE_MAX_NUM) {
            return;
        }
        // Sorted by the yyyyMMddHH.txt ending, newest first; entries from index LOG_FILE_MAX_NUM
        // onward are deleted.
        Collections.sort(logFileList, new Comparator<String>() {
            public int compare(String a, String b) {
                // The last 14 characters are the 10-digit hour stamp plus ".txt", so names with
                // different prefixes still sort by time.
                return a.substring(a.length() - 14).compareTo(b.substring(b.length() - 14));
            }
        });
        Collections.reverse(logFileList);
        // Example: with LOG_FILE_MAX_NUM 10 and 12 files, indices 10 and 11 of the reversed list,
        // the two oldest, are deleted.
        for (int i = LOG_FILE_MAX_NUM; i < logFileList.size(); i++) {
            final String s = logFileList.get(i);
            File file = new File(dirPath, s);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Only clears the thread's working flag. The thread object is kept, so a later start() calls
     * updateFile on the stopped thread instead of creating a new one.
     */
    public void stop() {
        if (mLogRecordThread != null) {
            mLogRecordThread.stopThread();
        }
    }

    /**
     * The first call creates and starts the recorder and schedules the hourly task. Later calls
     * only redirect output to a file named for the current hour; because files open in append
     * mode, the same file continues if the hour has not changed.
     */
    public void start() {
        String logFileNameCurrent;
        if (sFileName == null) {
            // The name is dirPath/Device_<sDeviceVersion>_yyyyMMddHH.txt, or sFileName in place of
            // Device_<sDeviceVersion>. getLogFileList and clearOldLogFile depend on that hour
            // stamp.
            logFileNameCurrent = dirPath + "/" + "Device_" + XDeviceApi.sDeviceVersion.toString() + "_" + FormatDate.getFormatDate() + ".txt";
        } else {
            logFileNameCurrent = dirPath + "/" + sFileName + "_" + FormatDate.getFormatDate() + ".txt";
        }
        if (mLogRecordThread == null) {
            mLogRecordThread = new LogRecordThread(pid, logFileNameCurrent);
            mLogRecordThread.start();
            // Example: at 25 minutes past an hour the remainder is 1,500,000 ms, so the first run
            // comes 2,100,000 ms (35 minutes) later. This aligns to whole hours of the epoch
            // clock, which match local full hours only in zones with whole-hour offsets.
            long delayToNextHour = (60 * 60 * 1000) - System.currentTimeMillis() % (60 * 60 * 1000);
            // Rolls over to the next hour's file, and prunes old files, at each full hour.
            timer.schedule(task, delayToNextHour, 60 * 60 * 1000);
        } else {
            mLogRecordThread.updateFile(logFileNameCurrent);
        }
    }

    /**
     * One Timer per instance. Nothing shown cancels it, so it keeps firing after stop().
     */
    protected Timer timer = new Timer();
    /**
     * Rolls over to a new hourly file and prunes old logs.
     */
    protected TimerTask task = new TimerTask() {
        public void run() {
            LOGI(TAG, "TimerTask start");
            String logFileNameCurrent;
            if (sFileName == null) {
                logFileNameCurrent = dirPath + "/" + "Device_" + XDeviceApi.sDeviceVersion.toString() + "_" + FormatDate.getFormatDate() + ".txt";
            } else {
                logFileNameCurrent = dirPath + "/" + sFileName + "_" + FormatDate.getFormatDate() + ".txt";
            }
            if (mLogRecordThread != null) {
                mLogRecordThread.updateFile(logFileNameCurrent);
            }
            // Pruning runs right after the switch, so the newly opened file counts toward the kept
            // total.
            clearOldLogFile();
        }
    };

    private static class FormatDate {
        @SuppressLint("SimpleDateFormat")
        public static String getFormatDate() {
            // A new SimpleDateFormat on each call keeps the non-thread-safe formatter from being
            // shared between the timer thread and callers of start().
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
            return sdf.format(System.currentTimeMillis());
        }

        @SuppressLint("SimpleDateFormat")
        public static String getlogcatFormatDate() {
            // Produces the start of a threadtime logcat line, month-day then hour and a colon, so
            // every line logged during that hour shares this prefix.
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:");
            return sdf.format(System.currentTimeMillis());
        }

        @SuppressLint("SimpleDateFormat")
        public static String getFormatDateHoursAgo(int hours) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
            return sdf.format(System.currentTimeMillis() - hours * 1000 * 60 * 60);
        }

        public static String getFormatTime() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(System.currentTimeMillis());
        }
    }

    static class LogRecordThread extends Thread {
        /**
         * Checked after each line is read and cleared by stopThread.
         */
        Boolean mWorking;
        private String mPid;
        private FileOutputStream fos = null;
        /**
         * Handoff slot: updateFile fills it from the timer or caller thread, and the run loop
         * closes fos and moves this stream in. The old file is therefore closed by the same thread
         * that writes to it.
         */
        private FileOutputStream nextFos = null;

        private Process mProcess;
        private BufferedReader mReader;
        private String cmds;
        private String mClearCmd;
        private String mLogcatFormatData;

        public LogRecordThread(int pid, String fileName) {
            LOGI(TAG, "LogRecordThread " + pid + " " + fileName);
            mPid = pid + "";
            try {
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Holds the "MM-dd HH:" prefix of the current file's hour, so only lines from that hour
            // are written; updateFile() takes the next hour's.
            mLogcatFormatData = FormatDate.getlogcatFormatDate();
            LOGE(TAG, "mLogcatFormatData " + mLogcatFormatData);
            // threadtime lines begin with the date and time, which is the prefix matched against
            // mLogcatFormatData. *:v selects every tag at verbose and above.
            cmds = "logcat *:v -v threadtime";

            mClearCmd = "logcat -c";
            mWorking = true;
        }

        /**
         * Opens the new stream, which the reader thread swaps in after its next line.
         */
        public void updateFile(String fileName) {
            // Set before the new stream is open, so a new-hour line read before the swap can still
            // land in the previous file.
            mLogcatFormatData = FormatDate.getlogcatFormatDate();
            try {
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }
                nextFos = new FileOutputStream(file, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stopThread() {
            if (mWorking) {
                mWorking = false;
                LOGI(TAG, "stopThread");
            }

        }

        @Override
        public void run() {
            super.run();
            try {
                mProcess = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()), 1024);

                String line;

                // The working flag is checked only after readLine returns, so a stopped thread
                // stays blocked until logcat emits another line.
                while ((line = mReader.readLine()) != null && mWorking) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // Lines outside the current hour prefix are dropped, including older buffered
                    // lines that logcat prints when it starts.
                    if (fos != null && line.startsWith(mLogcatFormatData)) {
                        fos.write((line + "\r\n").getBytes());
                    }
                    // switch to the file opened by updateFile()
                    if (nextFos != null) {
                        if (fos != null) fos.close();
                        fos = nextFos;
                        nextFos = null;
                    }
                }

            } catch (Exception e) {
                LOGE(TAG, "e:" + e.toString());
            } finally {
                // Destroying the child process ends logcat. All closes share one try, so a failing
                // close skips those after it.
                if (mProcess != null) {
                    mProcess.destroy();
                    mProcess = null;
                }
                try {
                    if (mReader != null) {
                        mReader.close();
                        mReader = null;
                    }
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }
                    if (nextFos != null) {
                        nextFos.close();
                        nextFos = null;
                    }
                } catch (Exception e2) {
                    LOGE(TAG, "e2:" + e2.toString());
                }
            }
        }
    }
}
