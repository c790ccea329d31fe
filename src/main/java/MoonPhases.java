import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Instants of the principal phases of the moon, after Meeus, Astronomical Algorithms, ch. 49.
 */
final class MoonPhases {

    private String[] phaseNames = {"Lua Nova","Lua Crescente","Lua Cheia","Lua Minguante"};

    // Periodic terms: multiples of M, M' and F, then the coefficients for new moon, full moon
    // and the quarters. The power of E is the multiple of M.
    private static final double[][] TERMS = {
        {0,1,0, -0.40720,-0.40614,-0.62801}, {1,0,0, 0.17241,0.17302,0.17172},
        {0,2,0, 0.01608,0.01614,0.00862}, {0,0,2, 0.01039,0.01043,0.00804},
        {-1,1,0, 0.00739,0.00734,0.00454}, {1,1,0, -0.00514,-0.00515,-0.01183},
        {2,0,0, 0.00208,0.00209,0.00204}, {0,1,-2, -0.00111,-0.00111,-0.00180},
        {0,1,2, -0.00057,-0.00057,-0.00070}, {1,2,0, 0.00056,0.00056,0.00027},
        {0,3,0, -0.00042,-0.00042,-0.00040}, {1,0,2, 0.00042,0.00042,0.00032},
        {1,0,-2, 0.00038,0.00038,0.00032}, {-1,2,0, -0.00024,-0.00024,-0.00034},
        {2,1,0, 0,0,-0.00028}
    };

    /**
     * One line per phase that falls in the month (1 to 12) in the phone's time zone, in order.
     */
    public String[] getPhases(int month, int year) {
        Vector lines = new Vector();
        Calendar c = Calendar.getInstance();
        // Lunation number a little before the month starts.
        int k0 = (int) Math.floor((year + (month - 1) / 12.0 - 2000) * 12.3685) - 1;
        for (int q = 0; q < 16; q++) {
            // Rounded to the minute.
            c.setTime(new Date(phaseMillis(k0 + q / 4.0, q % 4) + 30000));
            if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) + 1 == month) {
                lines.addElement(phaseNames[q % 4] + " " + twoDigits(c.get(Calendar.DAY_OF_MONTH))
                        + "/" + twoDigits(month) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY))
                        + ":" + twoDigits(c.get(Calendar.MINUTE)));
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Instant in ms since 1970 UTC of lunation k (phase 0 new, 1 first quarter, 2 full, 3 last).
     */
    private static long phaseMillis(double k, int phase) {
        double t = k / 1236.85;
        double jde = 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t;
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double m = Math.toRadians(2.5534 + 29.10535670 * k);
        double mm = Math.toRadians(201.5643 + 385.81693528 * k + 0.0107582 * t * t);
        double f = Math.toRadians(160.7108 + 390.67050284 * k - 0.0016118 * t * t);
        double omega = Math.toRadians(124.7746 - 1.56375588 * k);
        int column = phase == 0 ? 3 : phase == 2 ? 4 : 5;
        for (int i = 0; i < TERMS.length; i++) {
            double[] row = TERMS[i];
            double factor = row[0] == 0 ? 1 : Math.abs(row[0]) == 1 ? e : e * e;
            jde += row[column] * factor * Math.sin(row[0] * m + row[1] * mm + row[2] * f);
        }
        jde -= 0.00017 * Math.sin(omega);
        if (phase % 2 == 1) {
            double w = 0.00306 - 0.00038 * e * Math.cos(m) + 0.00026 * Math.cos(mm);
            jde += phase == 1 ? w : -w;
        }
        // Julian ephemeris day to Unix time, less about 69 s of Delta T.
        return (long) ((jde - 2440587.5) * 86400000.0) - 69000;
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : "" + n;
    }
}
