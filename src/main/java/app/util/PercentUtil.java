/*
 * Formats percent out of total as a whole-number percentage string; the class holds only static
 * members and its constructor throws.
 */
package app.util;

import java.math.BigDecimal;

public class PercentUtil {

    public static final String TAG = PercentUtil.class.getSimpleName();

    @SuppressWarnings("boxing")
    private static final BigDecimal val = BigDecimal.valueOf(1000);

    public PercentUtil() {
        throw new AssertionError("Static util class can not be instantiated");
    }

    /**
     * 百分比
     *
     * @return 百分比数
     */
    public static String getPercent(final int percent, final int total) {

        Logger.debug(TAG, "getPercent percent: " + percent + "; total==" + total);

        String result = "";

        if (total == 0) {
            return "0%";
        }
        // 1 of 8 gives 12.5, rounded half up to "13%", and 2 of 3 gives 66.67, shown as "67%".
        final float value = ((float) percent / total) * 100;

        // 四舍五入 BigDecimal.ROUND_HALF_UP

        result = BigDecimal.valueOf(value).setScale(0, BigDecimal.ROUND_HALF_UP).toString();

        Logger.debug(TAG, "value: " + value + "; result==" + result);

        return result + "%";
    }
}
