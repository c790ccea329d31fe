/*
 * Runs the moon calendar application. The constructor builds one MoonCalendarCanvas set to the
 * current date, plus a date-entry field, and startApp shows the canvas. commandAction handles the
 * commands from both the canvas and the date form. The form writes the canvas's calendar field
 * directly, so the form and the canvas share one Calendar, whose time is copied from the DateField
 * when Ok or Hoje is chosen.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class LuasMIDlet extends MIDlet implements CommandListener {

    private Display display;
    private Command exitCommand;
    private Command dateCommand;
    private Command okCommand;
    private Command todayCommand;
    /**
     * Two commands labelled with a dash, one SCREEN and one EXIT type, are added to the canvas but
     * match no branch in commandAction, so choosing them does nothing.
     */
    private Command spacerCommand1 = new Command("-", Command.SCREEN, 0);
    private Command spacerCommand2 = new Command("-", Command.EXIT, 0);

    private MoonCalendarCanvas calendarCanvas;
    private Form dateForm;
    private DateField dateField;

    public LuasMIDlet() {
        display =  Display.getDisplay(this);

        dateCommand = new Command("Data", Command.SCREEN, 7);
        exitCommand = new Command("Sair", Command.SCREEN, 9);
        okCommand = new Command("Ok", Command.EXIT,0);
        todayCommand = new Command("Hoje", Command.SCREEN,8);

        Calendar today = Calendar.getInstance();
        calendarCanvas = new MoonCalendarCanvas(today);
        calendarCanvas.addCommand(spacerCommand1);
        calendarCanvas.addCommand(spacerCommand2);
        calendarCanvas.addCommand(todayCommand);
        calendarCanvas.addCommand(dateCommand);
        calendarCanvas.addCommand(exitCommand);
        calendarCanvas.setCommandListener(this);

        dateField = new DateField("Informe a Data", DateField.DATE);
        // The field starts at the current moment, but each time the form opens it is overwritten
        // with the canvas date.
        setDateToNow();

    }

    private void setDateToNow() {
        Calendar now = Calendar.getInstance();
        dateField.setDate(now.getTime());
    }

    public final void startApp() {
        display.setCurrent(calendarCanvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }


    /**
     * Each Command is created once, so identity comparison is enough. todayCommand sits on both
     * the canvas and the form and reaches the same branch from either.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == dateCommand) {
            // The form is built only on first use and then reused, keeping the same DateField
            // inside it.
            if (dateForm == null) {
                dateForm = new Form("Maré da Data");
                dateForm.append("Informe a DATA/HORA\n");
                dateForm.append(dateField);
            }
            dateField.setDate(calendarCanvas.calendar.getTime());
            // These commands are added again on every opening. Under MIDP, adding a command that
            // is already present has no effect.
            dateForm.addCommand(okCommand);
            dateForm.addCommand(todayCommand);
            dateForm.setCommandListener(this);
            display.setCurrent(dateForm);
        } else if (c == todayCommand) {
            setDateToNow();
            // Going through dateField resets the form's field to now as well as the canvas date.
            calendarCanvas.calendar.setTime(dateField.getDate());
            display.setCurrent(calendarCanvas);
            // An explicit repaint is needed because Hoje can be chosen while the canvas is already
            // current, and then setCurrent alone would not redraw the new date.
            calendarCanvas.repaint();
        } else if (c == okCommand) {
            // No repaint here: this command only exists on the form, so making the canvas current
            // again shows it freshly.
            calendarCanvas.calendar.setTime(dateField.getDate());
            display.setCurrent(calendarCanvas);
        }
    }

}
