import java.util.Calendar;
import java.util.Date;

/**
 * Moonrise and moonset for a place, from the low-precision lunar series of the Astronomical
 * Almanac and the moon's altitude sampled through the local day.
 */
final class MoonRiseSet {

    // Altitude of the upper limb at rise and set: parallax, semidiameter and refraction.
    private static final double SIN_H0 = Math.sin(Math.toRadians(0.125));
    private static final double STEP = 10 * 60 * 1000;

    private double sinLat, cosLat, lon;
    private double north, east;

    /**
     * Row 0 the rise, row 1 the set of that local day: {hour, minute, azimuth}, or -1 when there
     * is none.
     */
    public double[][] calculate(int day, int month, int year, int latDeg, int latMin, int lonDeg,
                                int lonMin, boolean south, boolean west) {
        double lat = Math.toRadians((south ? -1 : 1) * (latDeg + latMin / 60.0));
        sinLat = Math.sin(lat);
        cosLat = Math.cos(lat);
        lon = (west ? -1 : 1) * (lonDeg + lonMin / 60.0);
        double[][] result = {{-1, -1, -1}, {-1, -1, -1}};

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        double t1 = c.getTime().getTime();
        double f1 = altitude(t1);
        for (int i = 0; i < 24 * 6; i++) {
            double t2 = t1 + STEP;
            double f2 = altitude(t2);
            int row = f1 < 0 && f2 >= 0 ? 0 : f1 >= 0 && f2 < 0 ? 1 : -1;
            if (row >= 0 && result[row][0] < 0) {
                double t = t1 + STEP * f1 / (f1 - f2);
                altitude(t);
                // Rounded to the minute.
                c.setTime(new Date((long) t + 30000));
                result[row][0] = c.get(Calendar.HOUR_OF_DAY);
                result[row][1] = c.get(Calendar.MINUTE);
                result[row][2] = atan2(east, north);
            }
            t1 = t2;
            f1 = f2;
        }
        return result;
    }

    /**
     * Sine of the moon's altitude above the rise/set altitude at the instant (ms since 1970
     * UTC); leaves the north and east parts of its direction in the fields.
     */
    private double altitude(double millis) {
        double d = millis / 86400000.0 - 10957.5; // days since J2000.0
        double t = d / 36525;
        double lambda = Math.toRadians(218.32 + 481267.881 * t
                + 6.29 * sinDeg(135.0 + 477198.87 * t) - 1.27 * sinDeg(259.3 - 413335.36 * t)
                + 0.66 * sinDeg(235.7 + 890534.22 * t) + 0.21 * sinDeg(269.9 + 954397.74 * t)
                - 0.19 * sinDeg(357.5 + 35999.05 * t) - 0.11 * sinDeg(186.5 + 966404.03 * t));
        double beta = Math.toRadians(5.13 * sinDeg(93.3 + 483202.02 * t)
                + 0.28 * sinDeg(228.2 + 960400.89 * t) - 0.28 * sinDeg(318.3 + 6003.15 * t)
                - 0.17 * sinDeg(217.6 - 407332.21 * t));
        double eps = Math.toRadians(23.439 - 0.0000004 * d);
        // Equatorial direction cosines.
        double x = Math.cos(beta) * Math.cos(lambda);
        double yEcl = Math.cos(beta) * Math.sin(lambda);
        double y = Math.cos(eps) * yEcl - Math.sin(eps) * Math.sin(beta);
        double z = Math.sin(eps) * yEcl + Math.cos(eps) * Math.sin(beta);
        // Local sidereal time.
        double theta = Math.toRadians(280.46061837 + 360.98564736629 * d + lon);
        double meridian = x * Math.cos(theta) + y * Math.sin(theta);
        north = cosLat * z - sinLat * meridian;
        east = y * Math.cos(theta) - x * Math.sin(theta);
        return sinLat * z + cosLat * meridian - SIN_H0;
    }

    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    /**
     * Angle of (x, y) in degrees from 0 to 360; CLDC's Math has no atan2. Halves the angle four
     * times, then sums the arctangent series.
     */
    private static double atan2(double y, double x) {
        double t = y / (Math.sqrt(x * x + y * y) + x);
        for (int i = 0; i < 3; i++) {
            t = t / (1 + Math.sqrt(1 + t * t));
        }
        double s = 0;
        for (int n = 15; n >= 1; n -= 2) {
            s = 1.0 / n - t * t * s;
        }
        double degrees = Math.toDegrees(16 * t * s);
        return degrees < 0 ? degrees + 360 : degrees;
    }
}
