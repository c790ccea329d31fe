import java.util.Calendar;

/**
 * The phase of the moon on a date as one of eight pictures, from its mean age at local noon.
 */
final class MoonImageIndex {

    private static final double SYNODIC_MONTH = 29.530588853;
    // New moon of 6 January 2000, 18:14 UTC.
    private static final long KNOWN_NEW_MOON = 947182440000L;

    /**
     * 0 new moon, 1 waxing crescent, 2 first quarter, 3 waxing gibbous, 4 full moon, 5 waning
     * gibbous, 6 last quarter, 7 waning crescent.
     */
    public int getIndex(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        double days = (c.getTime().getTime() - KNOWN_NEW_MOON) / 86400000.0;
        double age = days - Math.floor(days / SYNODIC_MONTH) * SYNODIC_MONTH;
        // Eight equal parts, each centred on its phase.
        return (int) Math.floor(age / SYNODIC_MONTH * 8 + 0.5) % 8;
    }
}
