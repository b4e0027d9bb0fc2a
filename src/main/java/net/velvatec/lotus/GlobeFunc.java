/*
 * Static helpers shared across the app: MD5 hex, CRC-8 with polynomial 0x07, Modbus CRC-16, hex
 * and zlib byte conversions, a password check built on the MD5 and hex helpers, PM2.5-to-AQI
 * interpolation, "time ago" text, and validators for digit-only date and time strings. The only
 * shared state is two static fields: the data group in use and whether the service runs. Each
 * other method works from its arguments plus, where noted, the clock, app resources, preferences
 * or the device build fields.
 */
package net.velvatec.lotus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

// 用来存放共同的函数
class GlobeFunc {
    // 定义一些开发过程中常用的数字
    final static int DATA_GRP_TEST = 1;  // 调试用的数据组
    final static int DATA_GRP_WORK= 2;  // 工作中的数据组
    /**
     * Not final, so it can be switched to DATA_GRP_WORK at run time.
     */
    static int DATA_GRP = DATA_GRP_TEST;  // 真在使用的数据组

    /**
     * volatile so a value written on one thread is seen by reads on other threads without locking.
     */
    static volatile boolean serviceRunning;  // service是否在运行

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters; any exception, including the one a null input causes, gives null.
     */
    static public String getMD5(String rawString) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(rawString.getBytes());
            byte[] ba = md5.digest();
            return byteArrayToHexString(ba, 0, ba.length);
        } catch (Exception e) {
            return null;
        }
    }

    // 检验口令的校验位，合格则返回前16个十六进制字符对应的字节
    static public byte[] checkPassword(String password) {
        // 输入的密码字串进行长度验证，不合格的直接排除
        if (password.length() != 20) return null;
        // 把后4个字符取出去，对前面的进行md5
        // 把字串转成byte[]
        String str = password.substring(0, 16);
        // The last four characters must equal the first four of the lowercase MD5 hex of the first
        // sixteen, so an uppercase check part never matches. If it passes, the sixteen characters
        // become eight bytes, high nibble first.
        if (!password.substring(16, 20).equals(GlobeFunc.getMD5(str).substring(0, 4))) return null;
        byte bytes[] = new byte[str.length()/2];
        for (int i = 0; i < str.length(); i += 2) {
            bytes[i/2] = (byte)((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i+1), 16));
        }

        return bytes;
    }

    public static String getPassedTime(Context mContext, long oldtime) {
        // 根据两个日期的差值，返回过去多久
        String txt;
        // t is elapsed milliseconds, and each branch truncates by integer division. Example:
        // 5,400,000 ms (90 minutes) fails the day test and passes the hour test, showing 1 hour.
        // Exactly one day is not greater than the limit, so it shows 24 hours; an oldtime in the
        // future gives a negative seconds count.
        long  t = System.currentTimeMillis()-oldtime;
        if (t > 24*60*60*1000) {
            t = t/24/60/60/1000;
            txt = mContext.getApplicationContext().getResources().getString(R.string.days_ago);
            txt = String.format("%d %s", t, txt);
        }
        else if (t > 60*60*1000) {
            t = t / 60 / 60 / 1000;
            txt = mContext.getApplicationContext().getResources().getString(R.string.hours_ago);
            txt = String.format("%d %s", t, txt);
        } else if (t > 60*1000) {
            t = t / 60 / 1000;
            txt = mContext.getApplicationContext().getResources().getString(R.string.minutes_ago);
            txt = String.format("%d %s", t, txt);
        } else { // 时差不超过一分钟的，显示秒数
            t = t / 1000;
            txt = mContext.getApplicationContext().getResources().getString(R.string.seconds_ago);
            txt = String.format("%d %s", t, txt);
        }

        return txt;
    }

    static public int getPrivilege(Context mContext) {
        // 只需要传入任何可用到的Context即可，没必要非得是主程序

        // 使用SharedPreferences访问配置，然后返回权限级别，默认级别为0
        SharedPreferences mySharedPreferences = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return mySharedPreferences.getInt("privilege_level", 0);
    }

    static public int AQIpm25(int pm25) {
        // 按PM2.5的分级，线性插值计算AQI
        if (pm25 <= 0) return 0;

        // 得到pm25的分级指数
        int[] pm25_level = {0, 15, 35, 75, 150, 250, 500};
        int[] aqi_level = {0, 50, 100, 150, 200, 300, 500};
        int level = 0;  // 初始化为0
        // level becomes the first index whose bound exceeds pm25; values of 500 and above leave it
        // 0.
        for (int i = 1; i <= 6; i++) {
            if (pm25 < pm25_level[i]) {
                level = i;
                break;
            }
        }

        // 计算并返回
        if (level != 0) {
            double fixIPart = aqi_level[level] - aqi_level[level-1];
            double fixBPart = pm25_level[level] - pm25_level[level-1];
            // Linear interpolation inside the bracket: for pm25 = 50 the loop picks level 3 (35 to
            // 75), so 100 + 50 * (15 / 40.0) = 118.75, truncated to 118. fixBPart is a double so
            // the division keeps its fraction.
            double fixPart = fixIPart * ((pm25 - pm25_level[level-1]) / fixBPart);
            return (int)(aqi_level[level-1] + fixPart);
        } else {
            return pm25;  // 超出边界，直接返回
        }
    }

    /**
     * CRC-8 with polynomial 0x07 and initial value 0 over buf[start] up to but not including
     * buf[end]. The byte is sign-extended in the test, but masking with 0x80 still reads only the
     * top bit, and the cast keeps eight bits after each shift.
     */
    static public byte crc8(byte[] buf, int start, int end)
    {
        byte crc = 0;

        for (int i = start; i < end; i++){
            crc ^= buf[i];

            for (int j = 0; j < 8; j++) // 一个字节的8个二进制位
            {
                if (((crc) & 0x80) != 0) {
                    crc = (byte)((crc << 1) ^ 0x07);
                }
                else {
                    crc <<= 1;  // 若为0，仅左移1位，不需要和特征值异或
                }
            }
        }
        return (crc);
    }

    /**
     * Covers buf[start] up to but not including buf[end], like crc8; the result stays within 0 to
     * 0xFFFF because it starts at 0xFFFF and only shifts right and XORs with 0xA001.
     */
    static public int crc16(byte[] buf, int start, int end) {
        // ModbusCRC16
        int crc = 0xFFFF;

        for (int i = start; i < end; i++)
        {
            crc ^= (buf[i] & 0xff); // 只取低8位，java补码问题，当成unsigned方式来用
            for (int j = 0; j < 8; j++)
            {

                byte b = (byte)(crc & 0x0001); // 先保存最低位
                crc >>= 1;
                if (b != 0) crc ^= 0xA001L;// 只有当最低位为1时才与0xA001做异或运算
            }
        }

        return crc;
    }

    /**
     * The result holds array1 followed by array2; neither input is modified.
     */
    static public byte[] combineByteArray(byte[] array1, byte[] array2) {
        byte[] combined = new byte[array1.length+array2.length];

        System.arraycopy(array1,0,combined,0,array1.length);
        System.arraycopy(array2,0,combined,array1.length,array2.length);
        return combined;
    }

    static public byte[] hexStringToByteArray(String s) {
        if ((s.length()&1) != 0) return new byte[0];  // 如果长度为奇数，直接返回空

        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            // Two characters per byte, high nibble first, either case: "0aFF" gives {0x0A,
            // (byte)0xFF}.
            b[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return b;
    }

    final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    static public String byteArrayToHexString(byte[] bytes, int start, int end) {
        // end is exclusive, so the output has 2 * (end - start) lowercase characters: bytes {0x0A,
        // 0xFF} give "0aff". Masking with 0xFF keeps a negative byte from producing a negative
        // table index.
        char[] hexChars = new char[(end-start) * 2];
        for ( int j = 0; j < end-start; j++ ) {
            int v = bytes[j+start] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Expects zlib-wrapped data, as compressByteArray writes. Any exception, or input that ends
     * early, ends the loop silently, and whatever was inflated so far is returned.
     */
    static public byte[] decompressByteArray(byte[] zipByte) {
        Inflater dec = new Inflater();
        dec.setInput(zipByte);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        try {
            while (!dec.finished()) {
                int i = dec.inflate(buf);
                // Without this break, truncated or dictionary-needing input would make inflate
                // return 0 forever while finished() stays false.
                if (i == 0 && (dec.needsInput() || dec.needsDictionary())) break;
                o.write(buf, 0, i);
            }
        } catch (Exception ignored) {
        } finally {
            // end frees the native zlib memory and runs even after an exception.
            dec.end();
            try {
                o.close();
            } catch (Exception ignored) {}
        }

        return o.toByteArray();
    }

    static public byte[] compressByteArray(byte[] originByte) {
        Deflater dfl = new Deflater();
        dfl.setLevel(Deflater.BEST_COMPRESSION);
        dfl.setInput(originByte);
        // finish must come before the loop; without it deflate never reaches finished() and the
        // loop would not end. The default Deflater writes the zlib header and checksum that
        // decompressByteArray expects.
        dfl.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];

        try {
            while (!dfl.finished()) {
                int i = dfl.deflate(buf);
                o.write(buf, 0, i);
            }
        } catch (Exception ignored) {
        } finally {
            dfl.end();
            try {
                o.close();
            } catch (Exception ignored) {}
        }

        return o.toByteArray();
    }

    // 当设备为ONEPLUS或者PIXEL时，把开发模式打开，就是能放大权限的模式
    static public boolean getDevelopMode() {
            String deviceName = getDeviceName().toUpperCase();
            return deviceName.contains("ONEPLUS") || deviceName.contains("PIXEL");
    }

    static public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer, ignoring case, the manufacturer is
        // not repeated: "abc" with "abc 5" gives "Abc 5", while "abc" with "Z5" gives "Abc Z5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is upper-cased; null or empty input gives an empty string.
     */
    static private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * An empty string passes, and Character.isDigit also accepts non-ASCII Unicode digits.
     */
    static public boolean isNumeric(String str){
        for (char c : str.toCharArray()){
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * Each character must be a digit no greater than maxSchema: with maxSchema 2, "0121" passes
     * and "0123" fails at '3'. An empty string passes.
     */
    static public boolean checkSchema(String str, int maxSchema){
        for (char c : str.toCharArray()){
            if (!Character.isDigit(c)) return false;

            if(Character.getNumericValue(c) > maxSchema) return false;  // 检测输入数字是否在规定范围里
        }
        return true;
    }

    static public boolean checkDate(String str) {
        if (str.length() != 8) return false;  // 长度不够不用说了

        if (!isNumeric(str)) return false; // 不是数字

        // The sentinels make a failed parse fail the checks below: year stays 0, month and day
        // stay 255.
        int year = 0;
        String year_s = str.substring(0, 4);
        try {
            year = Integer.parseInt(year_s);
        } catch (java.lang.NumberFormatException ignored) {}
        if (year == 0) return false; // 年不能为0

        int month = 255;
        String month_s = str.substring(4, 6);
        try {
            month = Integer.parseInt(month_s);
        } catch (java.lang.NumberFormatException ignored) {}
        if (month > 12) return false;
        if (month == 0) return false;

        int day = 255;
        String day_s = str.substring(6, 8);
        try {
            day = Integer.parseInt(day_s);
        } catch (java.lang.NumberFormatException ignored) {}
        if (day > 31) return false;
        if (day == 0) return false;
        // 单独检测月份与天数是否匹配，比如4月31日，或者2月30日
        if (day == 31 && (month == 2 || month == 4 || month == 6 || month == 9 || month == 11)) return false;
        // Together with the line above, this rejects the 31st of a 30-day month and the 30th or
        // 31st of February.
        if (day >= 30 && month == 2) return false;
        // February 29 is accepted when the year is divisible by 4, except years divisible by 100
        // but not by 400, and years divisible by 3200.
        if (day == 29 && month == 2) {  // 特殊的2月29日，根据这个年份，判断是不是闰年
            if (year % 3200 == 0) return false;
            if (year % 100 == 0 && year % 400 != 0) return false;
            // The exclusions must return before this divisible-by-4 test, which every year
            // divisible by 100 or 3200 would also pass.
            if (year % 4 == 0) return true;  // 如果在这里，就是闰年的2月29日，否则也是假的

            return false;
        }

        return true;
    }

    static public boolean checkTime(String str) {
        if (str.length() != 4)
            return false;

        if (!isNumeric(str)) return false; // 不是数字

        int hour = 255;
        String hour_s = str.substring(0, 2);
        try {
            hour = Integer.parseInt(hour_s);
        } catch (java.lang.NumberFormatException ignored) {}
        // HHmm form: hours 00 to 23 and minutes 00 to 59, so "2359" passes and "2400" fails; the
        // 255 sentinels reject a failed parse.
        if (hour > 23)
            return false;

        int minute = 255;
        String minute_s = str.substring(2, 4);
        try {
            minute = Integer.parseInt(minute_s);
        } catch (java.lang.NumberFormatException ignored) {}
        if (minute > 59)
            return false;

        return true;
    }

    /**
     * Reads a yyyyMMddHHmmss string in the device's default time zone and writes the same instant
     * in UTC in the same format; in a UTC+8 zone, 08:00 local comes back as 00:00 of that day. An
     * unparsable string gives an empty string.
     */
    public static String LocalTimeStr2UTC(String ts) {
        SimpleDateFormat sl = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
        try {
            date = sl.parse(ts);
            SimpleDateFormat su = new SimpleDateFormat("yyyyMMddHHmmss");
            su.setTimeZone(TimeZone.getTimeZone("UTC"));
            return su.format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Returns epoch milliseconds; a parse failure gives 0, which cannot be told apart from the
     * epoch itself.
     */
    public static long LocalTimeStr2UTClong(String ts) {
        // 从本地时间字串，返回UTC的Long时间
        SimpleDateFormat sl = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
        try {
            date = sl.parse(ts);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Same as the method above, except the string is read as UTC rather than local time.
     */
    public static long UTCTimeStr2UTClong(String ts) {
        SimpleDateFormat sl = new SimpleDateFormat("yyyyMMddHHmmss");
        sl.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = sl.parse(ts);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

}
