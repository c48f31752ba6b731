/*
 * Returns today's date as yyyy-MM-dd text, using a new formatter on each call.
 */
package com.ixvelix.peacock.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static synchronized String getYYYY_MM_DD() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(new Date());
    }
}
