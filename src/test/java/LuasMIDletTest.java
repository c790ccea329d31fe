/*
 * Drives LuasMIDlet without a screen in MicroEmulator and checks what its moon calendar canvas
 * draws, using a Graphics subclass that records the drawing calls. startEmulator fixes the time
 * zone and starts the MIDlet once, then stores the MIDlet, display and canvas in static fields
 * that every test shares, so each test begins from whatever screen and date the previous test
 * left. The helpers pick commands by label, wait for the expected screen and type a date into the
 * form. Other helpers read times and azimuths out of the drawn strings. MoonImageIndex and
 * MoonPhases are also called directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs LuasMIDlet in MicroEmulator without a screen; the tests run in name order, Sair last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class LuasMIDletTest {

    /**
     * These are 0xRRGGBB values that assertHeader compares with the colour recorded for the
     * header: today, an earlier day, a later day.
     */
    private static final int TODAY = 0xB7FFB7, PAST = 0xFFBEBE, FUTURE = 0xFFFAAA;
    private static LuasMIDlet midlet;
    private static DisplayAccess display;
    private static MoonCalendarCanvas canvas;

    /** Records the strings the canvas draws, the header's colour and the image's place. */
    private static final class Recorder extends Graphics {
        final List<String> strings = new ArrayList<String>();
        int colour, headerColour;
        int[] image;

        public Font getFont() { return Font.getDefaultFont(); }
        /**
         * Packs the three channels into the same 0xRRGGBB form as setColor(int); for example (255,
         * 190, 190) becomes 0xFFBEBE.
         */
        public void setColor(int r, int g, int b) { colour = (r << 16) | (g << 8) | b; }
        public void setColor(int rgb) { colour = rgb; }
        /**
         * Fills are ignored; only strings, colour and the image position are checked.
         */
        public void fillRect(int x, int y, int w, int h) { }
        public void drawString(String s, int x, int y, int anchor) {
            // The colour in effect at the first drawString is taken as the header colour, which
            // relies on the canvas drawing its header first.
            if (strings.isEmpty()) headerColour = colour;
            strings.add(s);
        }
        /**
         * Only the last image drawn is kept, as {x, y, width, height}.
         */
        public void drawImage(Image img, int x, int y, int anchor) { image = new int[] {x, y, img.getWidth(), img.getHeight()}; }
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Every expected local time and day boundary below depends on this zone, and it is set
        // before the MIDlet creates any Calendar.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Fortaleza"));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "LuasMIDlet"});
        midlet = (LuasMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The canvas is the first screen, and later tests keep using this same instance.
        canvas = (MoonCalendarCanvas) waitFor(MoonCalendarCanvas.class);
    }

    private static Displayable waitFor(Class<?> type) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all, because screen changes happen
        // asynchronously in the emulator; the assert below fails if the screen never appears.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        assertTrue(type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    private static void choose(String label) throws Exception {
        Displayable current = display.getCurrent();
        // The command list is read by reflection, and the cast assumes the emulator keeps the
        // commands in a Vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(current)) {
            if (((Command) c).getLabel().equals(label)) {
                // Delivers the first command whose label matches, as if the user had chosen it.
                display.commandAction((Command) c, current);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Data, a date in the form, Ok. */
    private static void showDate(int year, int month, int day, int modeKey) throws Exception {
        choose("Data");
        Form form = (Form) waitFor(Form.class);
        Calendar c = Calendar.getInstance();
        // Sets 12:00 local time on that date; the seconds keep their current value.
        c.set(year, month - 1, day, 12, 0);
        ((DateField) form.get(1)).setDate(c.getTime());
        choose("Ok");
        waitFor(MoonCalendarCanvas.class);
        // The key chooses the view: KEY_NUM1 lists phases, KEY_NUM2 shows rise and set, KEY_NUM3
        // shows the image, as the tests below expect.
        canvas.keyPressed(modeKey);
    }

    private static Recorder paint() {
        Recorder g = new Recorder();
        canvas.paint(g);
        return g;
    }

    private static void assertHeader(Date date, int colour) {
        Recorder g = paint();
        // The case is ignored, so only the day, month name and year must match the pt-BR long
        // format.
        String expected = new SimpleDateFormat("d 'de' MMMM 'de' yyyy", new Locale("pt", "BR")).format(date);
        assertTrue(g.strings.get(0), expected.equalsIgnoreCase(g.strings.get(0)));
        assertEquals(colour, g.headerColour);
    }

    private static int minutes(String hhmm) {
        // Converts the leading "hh:mm" to minutes since midnight, for example "06:07" gives 367.
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    /** The "hh:mm" that text starts with is within 2 minutes of the expected one. */
    private static void assertTime(String expected, String text) {
        // For example, an expected "18:55" accepts any time from 18:53 to 18:57.
        assertTrue(text, Math.abs(minutes(text) - minutes(expected)) <= 2);
    }

    private static void assertAzimuth(int expected, String text) {
        // Reads the integer between the first "= " and the first degree sign.
        int azimuth = Integer.parseInt(text.substring(text.indexOf("= ") + 2, text.indexOf('°')));
        assertTrue(text, Math.abs(azimuth - expected) <= 2);
    }

    @Test
    public void atStartCanvasShowsTodayInGreen() {
        assertHeader(new Date(), TODAY);
    }

    @Test
    public void dataOpensFormWithCanvasDateAndOkShowsNewDate() throws Exception {
        showDate(2025, 3, 9, Canvas.KEY_NUM1);
        // Key -4 moves one day forward, so the form must open on 10 March rather than 9.
        canvas.keyPressed(-4);
        choose("Data");
        Form form = (Form) waitFor(Form.class);
        assertEquals("Maré da Data", form.getTitle());
        assertEquals("10/03/2025", new SimpleDateFormat("dd/MM/yyyy").format(((DateField) form.get(1)).getDate()));
        choose("Ok");
        waitFor(MoonCalendarCanvas.class);
        assertEquals("10 de Março de 2025", paint().strings.get(0));
    }

    @Test
    public void hojeBringsBackTodayFromCanvasAndForm() throws Exception {
        showDate(2024, 4, 10, Canvas.KEY_NUM1);
        choose("Hoje");
        assertHeader(new Date(), TODAY);
        showDate(2024, 4, 10, Canvas.KEY_NUM1);
        choose("Data");
        waitFor(Form.class);
        choose("Hoje");
        waitFor(MoonCalendarCanvas.class);
        assertHeader(new Date(), TODAY);
    }

    @Test
    public void imageIndexFollowsTheMoonsAge() {
        MoonImageIndex index = new MoonImageIndex();
        // For example, 8 April 2024 must give 0 (new moon) and 23 April must give 4 (full moon).
        assertEquals(6, index.getIndex(2, 4, 2024));
        assertEquals(0, index.getIndex(8, 4, 2024));
        assertEquals(1, index.getIndex(11, 4, 2024));
        assertEquals(2, index.getIndex(15, 4, 2024));
        assertEquals(4, index.getIndex(23, 4, 2024));
    }

    @Test
    public void key1ListsThePhasesOfTheMonth() throws Exception {
        showDate(2024, 4, 10, Canvas.KEY_NUM1);
        List<String> lines = paint().strings;
        assertEquals("Fases da Lua:", lines.get(1));
        String[] expected = {"Lua Minguante 02/04 00:15", "Lua Nova 08/04 15:21",
                             "Lua Crescente 15/04 16:13", "Lua Cheia 23/04 20:49"};
        // The six strings are the header, the title and the four phases.
        assertEquals(6, lines.size());
        for (int i = 0; i < expected.length; i++) {
            String line = lines.get(i + 2);
            // Splits off the trailing "hh:mm"; "Lua Nova 08/04 15:21" has 20 characters, so cut is
            // 15 and the time part is "15:21".
            int cut = expected[i].length() - 5;
            assertEquals(expected[i].substring(0, cut), line.substring(0, cut));
            assertTime(expected[i].substring(cut), line.substring(cut));
        }
    }

    @Test
    public void key2ShowsRiseAndSetWithAzimuths() throws Exception {
        showDate(2026, 12, 10, Canvas.KEY_NUM2);
        List<String> lines = paint().strings;
        assertEquals("Posição da Lua:", lines.get(1));
        assertEquals("Nascer da Lua: ", lines.get(2));
        assertEquals("Pôr da Lua:", lines.get(3));
        // Strings 4 and 5 hold the events in the order they happen that day, each with its
        // azimuth.
        assertTime("06:07", lines.get(4));
        assertTime("18:55", lines.get(5));
        assertAzimuth(117, lines.get(4));
        assertAzimuth(243, lines.get(5));
    }

    @Test
    public void key2ListsTheEarlierEventFirstAndMissingOnes() throws Exception {
        showDate(2026, 12, 22, Canvas.KEY_NUM2);
        List<String> lines = paint().strings;
        // On 22 December the moon sets before it rises, so the set label comes first.
        assertEquals("Pôr da Lua: ", lines.get(2));
        assertTime("03:14", lines.get(4));
        assertTime("16:11", lines.get(5));
        assertAzimuth(296, lines.get(4));
        showDate(2026, 7, 8, Canvas.KEY_NUM2);
        // When a day has no rise, string 4 carries the message instead of a time.
        assertEquals("Não há NASCER da lua", paint().strings.get(4));
        showDate(2026, 9, 19, Canvas.KEY_NUM2);
        assertEquals("Não há PÔR da lua", paint().strings.get(5));
    }

    @Test
    public void key3DrawsTheImageCentredUnderTheHeader() throws Exception {
        showDate(2024, 4, 23, Canvas.KEY_NUM3);
        int[] image = paint().image;
        // The image is centred across the width and within the area below a 9-pixel header; with a
        // height of 309 and an image 100 high, y = 150 - 50 + 9 = 109.
        assertEquals(canvas.getWidth() / 2 - image[2] / 2, image[0]);
        assertEquals((canvas.getHeight() - 9) / 2 - image[3] / 2 + 9, image[1]);
    }

    @Test
    public void keysStepOneDayAndTheColourFollows() throws Exception {
        // Earlier tests leave another date on screen, so this test returns to today first.
        choose("Hoje");
        waitFor(MoonCalendarCanvas.class);
        long day = 24 * 60 * 60 * 1000L;
        canvas.keyPressed(-4);
        assertHeader(new Date(System.currentTimeMillis() + day), FUTURE);
        // Key -3 moves one day back, first to today and then to yesterday.
        canvas.keyPressed(-3);
        assertHeader(new Date(), TODAY);
        canvas.keyPressed(-3);
        assertHeader(new Date(System.currentTimeMillis() - day), PAST);
    }

    @Test
    public void phasesFollowTheTimeZone() {
        String[] december = new MoonPhases().getPhases(12, 2026);
        // The second phase line shows the new moon on 8 December in Fortaleza, but on 9 December
        // in UTC, so the change of zone moves it across midnight.
        assertEquals(5, december.length);
        assertEquals("Lua Nova 08/12", december[1].substring(0, 14));
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("Lua Nova 09/12", new MoonPhases().getPhases(12, 2026)[1].substring(0, 14));
        } finally {
            // Restores the zone that the later tests and the running MIDlet expect.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Fortaleza"));
        }
    }

    @Test
    public void sairEndsTheMidlet() throws Exception {
        choose("Sair");
        // Waits until the bridge no longer reports this MIDlet as current, or gives up after about
        // 5 s.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
