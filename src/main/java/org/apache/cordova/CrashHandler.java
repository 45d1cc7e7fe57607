/*
 * Installs itself as the process-wide default handler for uncaught exceptions and appends a JSON
 * record of each crash to a daily log file. getInstance returns the one shared object, and init
 * must run first so that mContext is set before any crash reaches writeExToFile. uncaughtException
 * logs the throwable to Logcat and writes the record through collectInfo. For three exception
 * kinds on background threads it stops there; otherwise it passes the crash on to the handler that
 * was installed before. writeExToFile builds the record in the shared MyStringBuilder, joining the
 * stack trace with the device, network and package details from collectCrashDeviceInfo.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  public static final String TAG = "CordovaLog";
  // Created on the first getInstance call and reused by every later call.
  private static CrashHandler INSTANCE = null;
  private Context mContext;
  // Replaced at the start of each writeExToFile, so it holds only the record being written.
  private StringBuilder MyStringBuilder = new StringBuilder();
  // Handler that was installed before init; every crash outside the skipped cases is forwarded to
  // it after being recorded.
  private Thread.UncaughtExceptionHandler mDefaultHandler;
  private static final String CRASH_REPORTER_EXTENSION = ".log";
  // Written with a following colon in front of each JSON record in the log file.
  private static final String NativeLog = "3";

  private CrashHandler()
  {
  }

  public static CrashHandler getInstance()
  {
    if (INSTANCE == null) {
      INSTANCE = new CrashHandler();
    }
    return INSTANCE;
  }

  public void init(Context ctx)
  {
    // Stores the application context rather than ctx itself, because this singleton outlives
    // whatever component calls init.
    this.mContext = ctx.getApplicationContext();
    // A second init() keeps the handler it found the first time, never this one.
    if (Thread.getDefaultUncaughtExceptionHandler() != this)
      this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public void uncaughtException(Thread thread, Throwable ex)
  {
    // Logs the full stack trace to Logcat before any file work, so the trace is still visible if
    // writing the file fails.
    e(ex);

    // These exception kinds are only recorded and not passed on to the default handler when they
    // stop a thread other than the main one: the main thread's looper has ended, so it always goes on.
    boolean background = thread != Looper.getMainLooper().getThread();
    if (background && (ex instanceof IllegalStateException))
    {
      e("handleException --- IllegalStateException,部分机型反应慢，略过");
      collectInfo(ex);
    }
    else if (background && (ex instanceof SQLiteException))
    {
      e("handleException --- SQLiteException ,部分机型webview读取history出错，略过");
      collectInfo(ex);
    }
    else if (background && (ex instanceof IllegalArgumentException) && "pointerIndex out of range".equals(ex.getMessage()))
    {
      // Only this exact message reaches this branch; an IllegalArgumentException with any other
      // message goes down the default path.
      e("handleException --- IllegalArgumentException:pointerIndex out of range ,手势返回时出错，略过");
      collectInfo(ex);
    }
    else {
      // Records the crash first, so the file write finishes before the previous handler runs.
      handleException(ex);
      if (this.mDefaultHandler != null)
        this.mDefaultHandler.uncaughtException(thread, ex);
    }
  }

  // Returns false only when ex has no localized message; a null ex or one with a message gives
  // true.
  private boolean handleException(Throwable ex)
  {
    boolean flag = true;
    if (ex == null) {
      e("handleException --- ex==null");
    } else {
      String msg = ex.getLocalizedMessage();
      collectInfo(ex);
      flag = msg != null;
    }
    return flag;
  }

  // Catches any failure from writing, so a logging problem does not throw from inside the crash
  // handler; the failure goes to Logcat instead.
  private void collectInfo(Throwable ex)
  {
    try {
      writeExToFile(ex);
    } catch (Exception e) {
      e(e);
    }
  }

  private void writeExToFile(Throwable ex) throws Exception {
    this.MyStringBuilder = new StringBuilder();
    String result = "";
    Time t = new Time("GMT+8");
    t.setToNow();
    // Time.month is zero-based, so adding 1 gives the calendar month, and year*10000 + month*100 +
    // day forms an eight-digit yyyymmdd number, which gives one file per day.
    int date = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;

    String fileName = "talvoria" + date + CRASH_REPORTER_EXTENSION;

    String filePath = buildFileOutPutPath(this.mContext, fileName);

    // Separates the new record from earlier ones with blank lines when the day's file already has
    // content.
    if (hasContent(filePath)) {
      this.MyStringBuilder.append("\r\n\r\n\r\n\r\n");
    }
    // With a null ex the builder holds only this prefix, which is still written to the file.
    this.MyStringBuilder.append(NativeLog + ":");
    if (ex != null) {
      Writer info = new StringWriter();
      PrintWriter printWriter = new PrintWriter(info);
      ex.printStackTrace(printWriter);
      result = info.toString();
      printWriter.close();
      info.close();
      // The message and stack trace are quoted as JSON strings, their quotes and line breaks escaped.
      this.MyStringBuilder.append("{\"logtime\":\"" + getLogDate() + "\"," + "\"errmsg\":" + JSONObject.quote(ex.getMessage()) + "," + "\"stacktrace\":" + JSONObject.quote(result) + "," + "\"deviceinfo\":" + collectCrashDeviceInfo(this.mContext) + "}");
    }

    if (this.MyStringBuilder.length() > 0) {
      try {
        // Opens the file in append mode, so earlier crashes from the same day are kept.
        FileOutputStream trace = new FileOutputStream(filePath, true);
        byte[] bytes = this.MyStringBuilder.toString().getBytes();
        trace.write(bytes);
        trace.flush();
        trace.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // Opening in "rw" mode creates the file if it is missing; the method returns true only when the
  // file already holds bytes.
  private boolean hasContent(String filename)
    throws FileNotFoundException, IOException
  {
    RandomAccessFile raf = new RandomAccessFile(filename, "rw");
    try {
      return raf.length() > 0L;
    } finally {
      raf.close();
    }
  }

  // Builds a JSON object text with values placed unescaped between quotes. Only
  // NameNotFoundException is caught; when it occurs, the object is still closed but lacks the
  // package fields.
  private String collectCrashDeviceInfo(Context ctx) {
    StringBuilder tmpSB = new StringBuilder();
    try
    {
      String uuid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

      tmpSB.append("\"logtime\":\"" + getLogDate() + "\"");
      tmpSB.append(",\"devicecode\":\"" + uuid + "\"");

      tmpSB.append(",\"mobile\":\"" + Build.MODEL + "\"");
      // Any manufacturer string other than the exact one checked here is reported as Android.
      tmpSB.append(",\"mobileos\":\"" + (Build.MANUFACTURER.equals("Amazon") ? "amazon-fireos" : "Android") + "\"");
      tmpSB.append(",\"mobileversion\":\"" + Build.VERSION.RELEASE + "\"");

      tmpSB.append(",\"network\":\"" + getNetWorkType(ctx) + "\"");

      PackageManager pm = ctx.getPackageManager();
      // Only the version fields and the first install time are read here.
      PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
      if (pi != null) {
        String versionName = pi.versionName == null ? "not set" : pi.versionName;
        int versionCode = pi.versionCode;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The install time is formatted in the device's default time zone, while the file name
        // uses GMT+8.
        tmpSB.append(",\"setuptime\":\"" + sdf.format(new Date(pi.firstInstallTime)) + "\"");
        tmpSB.append(",\"versionName\":\"" + versionName + "\"");
        tmpSB.append(",\"versionCode\":\"" + versionCode + "\"");
      }
    } catch (PackageManager.NameNotFoundException e) {
      e(e);
    }
    return "{" + tmpSB.toString() + "}";
  }

  private String buildFileOutPutPath(Context context, String fileName)
    throws IOException
  {
    // Uses the app's own folder on external storage when it is mounted and the app's private files
    // directory otherwise, so the log location depends on the storage state.
    File fileDir = new File(getParentPath(context) + "/netcall/cordovaFile/logfiles");
    if (!fileDir.exists()) {
      // Creates every missing parent folder in the path.
      fileDir.mkdirs();
    }
    File file = new File(fileDir, fileName);
    if (!file.exists()) {
      // Ensures the file exists, so hasContent and the append in writeExToFile have a file to
      // open.
      file.createNewFile();
    }
    return file.getAbsolutePath();
  }

  private String getParentPath(Context context) {
    // Only the MEDIA_MOUNTED state selects external storage; every other state, including a
    // read-only mount, falls back to the private files directory.
    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    return sdCardExist ? context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath();
  }

  // Throwables are logged with their full stack trace; other objects go through String.valueOf,
  // and an empty string is logged as two quote characters so the Logcat line is not blank.
  private void e(Object obj)
  {
    String msg = "";
    if (obj instanceof Throwable)
    {
      Throwable t = (Throwable)obj;
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);

      msg = sw.toString();
    }
    else {
      msg = String.valueOf(obj);
      if ((msg == null) || (msg.length() == 0)) {
        msg = "\"\"";
      }
    }
    Log.e(TAG, msg);
  }

  // Uses the device's default time zone, so near midnight the logtime date can differ from the
  // GMT+8 date in the file name.
  private String getLogDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return sdf.format(new Date());
  }

  // Maps the active network to none, wifi, 2g, 3g, 4g or unknown, comparing lower-cased type and
  // subtype names.
  @SuppressLint({ "DefaultLocale" })
  private String getNetWorkType(Context ctx)
  {
    String WIFI = "wifi";
    String MOBILE = "mobile";
    String GSM = "gsm";
    String GPRS = "gprs";
    String EDGE = "edge";
    String CDMA = "cdma";
    String UMTS = "umts";
    String HSPA = "hspa";
    String HSUPA = "hsupa";
    String HSDPA = "hsdpa";
    String ONEXRTT = "1xrtt";
    String EHRPD = "ehrpd";
    String LTE = "lte";
    String UMB = "umb";
    String HSPA_PLUS = "hspa+";
    String TYPE_UNKNOWN = "unknown";
    String TYPE_WIFI = "wifi";
    String TYPE_2G = "2g";
    String TYPE_3G = "3g";
    String TYPE_4G = "4g";
    String TYPE_NONE = "none";

    ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkinfo = manager.getActiveNetworkInfo();

    if (networkinfo == null) {
      return TYPE_NONE;
    }

    String type = networkinfo.getTypeName();
    if (type.toLowerCase().equals(WIFI)) {
      return TYPE_WIFI;
    }
    if (type.toLowerCase().equals(MOBILE)) {
      type = networkinfo.getSubtypeName();
      if ((type.toLowerCase().equals(GSM)) || (type.toLowerCase().equals(GPRS)) || (type.toLowerCase().equals(EDGE)))
      {
        return TYPE_2G;
      }
      // Matches cdma by prefix, so any subtype name beginning with "cdma" counts as 3g.
      if ((type.toLowerCase().startsWith(CDMA)) || (type.toLowerCase().equals(UMTS)) || (type.toLowerCase().equals(ONEXRTT)) || (type.toLowerCase().equals(EHRPD)) || (type.toLowerCase().equals(HSUPA)) || (type.toLowerCase().equals(HSDPA)) || (type.toLowerCase().equals(HSPA)))
      {
        return TYPE_3G;
      }
      // A subtype of "HSPA+" lower-cases to "hspa+", which fails the equality test against "hspa"
      // above and ends up here as 4g.
      if ((type.toLowerCase().equals(LTE)) || (type.toLowerCase().equals(UMB)) || (type.toLowerCase().equals(HSPA_PLUS)))
      {
        return TYPE_4G;
      }
    }
    // Reached by mobile subtypes not listed above and by network types that are neither wifi nor
    // mobile.
    return TYPE_UNKNOWN;
  }
}
