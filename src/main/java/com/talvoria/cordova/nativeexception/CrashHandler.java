/*
 * Records uncaught exceptions as JSON lines in a per-day log file, then either swallows them or
 * passes them to the previously installed handler. init saves the previous default handler and
 * installs the singleton in its place. uncaughtException logs the throwable, and for three known
 * exception kinds on non-main threads it only writes the record. Every other exception is written
 * and then handed on. Each record holds the message, stack trace, and device, network and package
 * details gathered at crash time.
 */
package com.talvoria.cordova.nativeexception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Time;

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

import org.apache.cordova.LOG;
import org.apache.cordova.device.Device;
import org.apache.cordova.file.NoModificationAllowedException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "CordovaLog";
    private static CrashHandler INSTANCE;
    private Context mContext;
    /**
     * Handler that was the default before init; non-skipped crashes are forwarded to it so normal
     * termination still happens.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static final String VERSION_NAME= "versionName";
    private static final String VERSION_CODE= "versionCode";
    private static final String CRASH_REPORTER_EXTENSION = ".log";
    /**
     * Rebuilt at the start of every write, so it only ever holds the record being written.
     */
    private StringBuilder MyStringBuilder= new StringBuilder();
    private static final String NativeLog ="3";

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    public void init(Context ctx) {
        mContext = ctx.getApplicationContext();
        // Without this check, a second init call would store this handler as its own predecessor,
        // and forwarding would recurse.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        e(ex);
        // 主线程的异常不能略过：它的消息循环已经结束，交给默认处理
        boolean background = thread != Looper.getMainLooper().getThread();
        // An IllegalStateException or SQLiteException of any message on a background thread is
        // written to the file and then dropped. An IllegalArgumentException is dropped the same
        // way only when its message is exactly "pointerIndex out of range". The default handler is
        // not called in these cases.
        if (background && ex instanceof IllegalStateException)
        {
            e("handleException --- IllegalStateException,部分机型反应慢，略过");
            collectInfo(ex);
        }else if (background && ex instanceof SQLiteException)
            {
                e("handleException --- SQLiteException ,部分机型webview读取history出错，略过");
            collectInfo(ex);
        } else if(background && ex instanceof IllegalArgumentException && "pointerIndex out of range".equals(ex.getMessage()))
            {
            e("handleException --- IllegalArgumentException:pointerIndex out of range ,手势返回时出错，略过");
            collectInfo(ex);
        } else {
            // Everything else, including any exception on the main thread, is written first and
            // then forwarded, normally ending the process.
            handleException(ex);

            if( mDefaultHandler!=null){
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    private boolean handleException(Throwable ex) {
        // A null throwable is only logged; nothing is written to the file.
        if( ex==null){
            e("handleException --- ex==null");
            return true;
        }
        final String msg = ex.getLocalizedMessage();
        collectInfo(ex);
        if( msg==null ){
            return false;
        }
        return true;
    }

    private void collectInfo(Throwable ex){
        // Any failure while writing is logged and swallowed, so recording a crash never throws
        // from inside the uncaught-exception handler.
        try{
            writeExToFile(ex);
        }catch (Exception exception) {
            e(exception);
        }

    }
    private void writeExToFile(Throwable ex)throws Exception{
        MyStringBuilder= new StringBuilder();
        Time t = new Time("GMT+8");
        t.setToNow();
        // Time.month is zero-based, hence the +1. The sum packs the date as yyyyMMdd digits, so
        // month index 0 and day 7 end in 0107, giving one file per day.
        int date = (t.year * 10000) + ((t.month + 1) * 100) + t.monthDay;
        String fileName = "vendorapp"+date+CRASH_REPORTER_EXTENSION;
        // The returned path exists afterwards, because the directory and an empty file are created
        // if missing.
        String filePath=buildFileOutPutPath(mContext,fileName);
        // Only the first record of the day starts without separator lines.
        if (hasContent(filePath)) {// 存在内容，先写入空行
            MyStringBuilder.append("\r\n\r\n\r\n\r\n");
        }
        // Every record is the NativeLog value, a colon, then one JSON object.
        MyStringBuilder.append(NativeLog+":");
        if( ex != null ){
            Writer info= new StringWriter();
            PrintWriter printWriter= new PrintWriter(info);
            ex.printStackTrace(printWriter);
            String result = info.toString();
            printWriter.close();
            info.close();
            // The message and trace are escaped by JSONObject.quote; deviceinfo is inserted raw,
            // as the object string built by collectCrashDeviceInfo.
            MyStringBuilder.append("{\"logtime\":\""+getLogDate()+"\",\"errmsg\":"+JSONObject.quote(ex.getMessage())+",\"stacktrace\":"+JSONObject.quote(result)+",\"deviceinfo\":"+collectCrashDeviceInfo(mContext)+"}");
        }
        if (MyStringBuilder.length() > 0) {
            try {
                // Append mode keeps earlier records of the same day.
                FileOutputStream trace = new FileOutputStream(filePath,true);
                byte[] bytes= MyStringBuilder.toString().getBytes();
                trace.write(bytes);
                trace.flush();
                trace.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private  boolean hasContent(String filename)throws FileNotFoundException, IOException,NoModificationAllowedException
    {
        // "rw" mode creates the file if it is absent, and a new file has length 0.
        RandomAccessFile raf= new RandomAccessFile(filename, "rw");
        try {
            return raf.length() > 0L;
        } finally {
            raf.close();
        }
    }
    /**
     * The JSON object is built by concatenating strings. If the package lookup throws
     * NameNotFoundException, the fields already appended are still returned inside braces.
     */
    private String collectCrashDeviceInfo(Context ctx) {
        StringBuilder tmpSB = new StringBuilder();
        try {
            Device device= new Device();
            String uuid = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            tmpSB.append("\"logtime\":\""+getLogDate()+"\"");
            tmpSB.append(",\"devicecode\":\""+uuid+"\"");
            tmpSB.append(",\"mobile\":\""+device.getModel()+"\"");
            tmpSB.append(",\"mobileos\":\""+device.getPlatform()+"\"");
            tmpSB.append(",\"mobileversion\":\""+device.getOSVersion()+"\"");
            tmpSB.append(",\"network\":\""+getNetWorkType(ctx)+"\"");
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);//应用的活动信息
            if (pi != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strTime = formatter.format(new Date(pi.firstInstallTime));
                tmpSB.append(",\"setuptime\":\""+strTime+"\"");
                // A null versionName is written as "not set" instead of the text null.
                String versionName = pi.versionName == null ? "not set" :
                        pi.versionName;
                tmpSB.append(",\""+VERSION_NAME+"\":\""+versionName+"\"");
                tmpSB.append(",\""+VERSION_CODE+"\":\""+pi.versionCode+"\"");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e(e);
        }

        return  "{"+tmpSB.toString()+"}";
    }
    private String buildFileOutPutPath(Context context, String fileName) throws IOException {
        // Logs go under the external app files directory when storage is mounted, and under the
        // internal files directory otherwise.
        File fileDir = new File(getParentPath(context) + "/portalapp/cordovaFile/logfiles");
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(fileDir, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    private String getParentPath(Context context) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return sdCardExist ? context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath();
    }

    private void e(Object obj) {

        String str = "";
        // Throwables are logged with their full stack trace. Any other object is converted with
        // String.valueOf, and an empty result is logged as two quote characters so the line is
        // still visible.
        if (obj instanceof Throwable) {
            Throwable t = (Throwable) obj;
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            t.printStackTrace(printWriter);
            str = writer.toString();
        } else {
            str = String.valueOf(obj);
            if (str == null || str.length() == 0) {
                str = "\"\"";
            }
        }
        LOG.e(TAG, str);
    }

    private String getLogDate(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logTime = formatter.format(new Date());
        return logTime;
    }

    /**
     * Maps the active network to wifi, 2g, 3g, 4g, none or unknown by comparing lowercased type
     * and subtype names. A mobile subtype "HSPA+" becomes "hspa+" and yields 4g. A non-wifi,
     * non-mobile type, or an unlisted mobile subtype, stays unknown.
     */
    private String getNetWorkType(Context ctx) {
        final String WIFI = "wifi";
        final String MOBILE = "mobile";
        final String GSM = "gsm";
        final String GPRS = "gprs";
        final String EDGE = "edge";
        final String CDMA = "cdma";
        final String UMTS = "umts";
        final String HSPA = "hspa";
        final String HSUPA = "hsupa";
        final String HSDPA = "hsdpa";
        final String ONEXRTT = "1xrtt";
        final String EHRPD = "ehrpd";
        final String LTE = "lte";
        final String UMB = "umb";
        final String HSPA_PLUS = "hspa+";

        final String TYPE_UNKNOWN = "unknown";
        final String TYPE_WIFI = "wifi";
        final String TYPE_2G = "2g";
        final String TYPE_3G = "3g";
        final String TYPE_4G = "4g";
        final String TYPE_NONE = "none";

        //未实现对wimax网络的判断
        String status = TYPE_UNKNOWN;
        ConnectivityManager connectivity = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //mobile 3G Data Network
        //UMTS（universal mobile telecommunication system(通用移动电信系统)
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            String subTypeName = activeNetInfo.getTypeName();
            if (!subTypeName.toLowerCase().equals(WIFI)) {
                if (subTypeName.toLowerCase().equals(MOBILE)) {
                    subTypeName = activeNetInfo.getSubtypeName();
                    if (subTypeName.toLowerCase().equals(GSM) ||
                            subTypeName.toLowerCase().equals(GPRS) ||
                            subTypeName.toLowerCase().equals(EDGE)) {
                        status = TYPE_2G;
                    } else if (subTypeName.toLowerCase().startsWith(CDMA) ||
                            subTypeName.toLowerCase().equals(UMTS) ||
                            subTypeName.toLowerCase().equals(ONEXRTT) ||
                            subTypeName.toLowerCase().equals(EHRPD) ||
                            subTypeName.toLowerCase().equals(HSUPA) ||
                            subTypeName.toLowerCase().equals(HSDPA) ||
                            subTypeName.toLowerCase().equals(HSPA)) {
                        status = TYPE_3G;
                    } else if (subTypeName.toLowerCase().equals(LTE) ||
                            subTypeName.toLowerCase().equals(UMB) ||
                            subTypeName.toLowerCase().equals(HSPA_PLUS)) {
                        status = TYPE_4G;
                    }
                }
            }else {
                status = TYPE_WIFI;
            }
        }else{
            // No active network at all yields none, which is different from unknown.
            status = TYPE_NONE;
        }

        return status;
    }
}
