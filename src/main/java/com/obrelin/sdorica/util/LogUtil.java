/*
 * Wraps android.util.Log so info, debug, warning and error messages are written only when
 * LyConfig.RELEASE is false. Each level method first calls isNull, which reports a null tag or
 * message and makes the caller skip the write. A separate helper turns a millisecond timestamp
 * into month/day/year hour:minute:second text.
 */
package com.obrelin.sdorica.util;

import android.util.Log;

import com.obrelin.sdorica.ly.LyConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 打印日志类
 */
public class LogUtil {


        /**
         * Returns true after logging an error when either argument is null, so callers can return
         * early. The tag is checked first, so a null tag is reported even if msg is also null.
         * This report is written whether or not RELEASE is set.
         */
        public static boolean isNull(String tag, String msg) {
            if (tag == null) {
                Log.e(tag, "tag is null");
                return true;
            }
            if (msg == null) {
                Log.e(tag, "msg is null");
                return true;
            }
            return false;
        }

        public static void i(String tag, String msg) {
            if (isNull(tag, msg)) return;
            // Only the write itself depends on the RELEASE flag; the null check above runs in
            // every build.
            if (!LyConfig.RELEASE) {
                Log.i(tag, msg);
            }
        }

        public static void d(String tag, String msg) {
            if (isNull(tag, msg)) return;
            if (!LyConfig.RELEASE) {
                Log.d(tag, msg);
            }
        }

        public static void w(String tag, String msg) {
            if (isNull(tag, msg)) return;
            if (!LyConfig.RELEASE) {
                Log.w(tag, msg);
            }
        }

        public static void e(String tag, String msg) {
            if (isNull(tag, msg)) return;
            if (!LyConfig.RELEASE) {
                Log.e(tag, msg);
            }
        }

    /*
    * 根据毫秒时间戳，得到相应的时间
    * return Json 格式的时间
    * */
    public static String getJsonTimeBylongtime(long msgTime) {
        // Neither a time zone nor a locale is passed, so the device defaults apply. For example, 0
        // ms formats as 01/01/1970 00:00:00 when the device is set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return sdf.format(new Date(msgTime));//得到精确到秒的表示：08/31/2006 21:08:00



    }


}
