/*
 * Draws one of three moon views for the date held in calendar: the month's phase strings, moon
 * rise and set times with azimuths, or a phase picture. Keys 1 to 3 choose the view through mode,
 * and codes -3 and -4 move calendar back or forward one day. Every key press ends in repaint, and
 * paint rebuilds the whole screen from calendar on each call. The calendar object is the one the
 * MIDlet edits, so its changes show on the next paint.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MoonCalendarCanvas extends Canvas {

    /**
     * Selected view: 0 is phases, 1 is rise and set, 2 is the image; the switch in paint treats
     * any other value as drawing nothing below the header.
     */
    private int mode = 0; 
    Calendar calendar;
    /**
     * Recomputed on every paint: 0 for today, -1 for an earlier date, 1 for a later one; it picks
     * the header text colour.
     */
    private int dateState = 0; 
    /**
     * Index 0 is empty so that the 1-based month computed in paint indexes directly, for example 3
     * gives Março.
     */
    private String[] monthNames = {"","Janeiro","Fevereiro","Março",
    "Abril","Maio","Junho","Julho","Agosto","Setembro","Outubro",
    "Novembro","Dezembro"};
    
    public MoonCalendarCanvas(Calendar c) { 
        calendar = c;
    }
    
    /**
     * One day is 24*60*60*1000 = 86,400,000 milliseconds, which still fits in an int.
     */
    private void shiftDay(long millis){
        // Shifting the absolute time keeps the hour of day, so the day changes while the time of
        // day stays the same.
        calendar.setTime(new Date(calendar.getTime().getTime() + millis));
    }
    /**
     * Held keys repeat the same action, so holding a day key keeps stepping the date.
     */
    protected final void keyRepeated(int key) { 
        keyPressed(key);
    }
    public final void keyPressed(final int key) {
        switch (key) {
            case Canvas.KEY_NUM1:
                mode = 0;
                break;
            case Canvas.KEY_NUM2:
                mode = 1;
                break;
            case Canvas.KEY_NUM3:
                mode = 2;
                break;
            // device-specific left/right key codes
            case -3:
                shiftDay(-24 * 60 * 60 * 1000);
                break;
            case -4:
                shiftDay(24 * 60 * 60 * 1000);
        }
        // Runs for every key, including ones that change nothing.
        repaint();    
    }
    public final void paint(final Graphics g) { 
        MoonPhases moon;
        MoonRiseSet lua;
        MoonImageIndex indexer;
        Image lua_img;

        String faseLua[];
        String riseTime="",riseHeading="",setTime="",setHeading="";
        
        double riseSetInfo[][];

        final int fontH = g.getFont().stringWidth("W");
        int dia, mes, ano;

        dia = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are 0-based, so 1 is added to get 1 to 12 for monthNames and the moon
        // calculators.
        mes = calendar.get(Calendar.MONTH)+1;
        ano = calendar.get(Calendar.YEAR);
        
        g.setColor(0x0); 
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(20, 20, 17);
        // Header band drawn over the black background; the date string is bottom-aligned at
        // fontH+5 inside this band.
        g.fillRect(0, 0, getWidth(), fontH+9);

        Calendar now = Calendar.getInstance();
        // Same day means matching day, month and year. Otherwise the full timestamps are compared,
        // so any earlier moment counts as past.
        if(
            now.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
            now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
            now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
          ){
            // Hoje
            dateState = 0;
        } else if(calendar.getTime().getTime() < now.getTime().getTime()){
            // Dia anterior
            dateState = -1;
        } else {
            // Dia futuro
            dateState = 1;
        }
        if(dateState == 0){
            g.setColor(183, 255, 183);
        } else if(dateState < 0){
            g.setColor(255, 190, 190);
        } else {
            g.setColor(255, 250, 170);
        }
        g.drawString(dia+" de "+monthNames[mes]+" de "+ano, getWidth()-1,
                     fontH+5, Graphics.RIGHT | Graphics.BOTTOM
                    );
        
        switch(mode) {
            case 0: 
                moon = new MoonPhases();
                faseLua=moon.getPhases(mes,ano);
                g.setColor(170,170,170);
                g.drawString("Fases da Lua:",1,fontH+20+1,Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(222,222,222);
                // Each phase string gets its own row, 16 pixels below the previous one, starting
                // at fontH+36.
                for(int i=0;i<faseLua.length;i++)
                  { g.drawString(faseLua[i],2,(16*i)+fontH+36,Graphics.LEFT|Graphics.BOTTOM);
                  }
                break;

            case 1:
                lua=new MoonRiseSet();
                // Row 0 of the result holds rise hour, minute and azimuth, and row 1 holds the
                // same for set. A negative hour marks an event that does not happen that day.
                riseSetInfo=lua.calculate(dia,mes,ano,5,33,35,14,true,true);
                if ( (riseSetInfo[0][0] < 0) || (riseSetInfo[1][0] < 0) )
                {
                    if (riseSetInfo[0][0] < 0)
                    {
                        riseHeading="Nascer da Lua:";
                        riseTime="Não há NASCER da lua";
                        setHeading="Pôr da Lua: ";
                        setTime=formatTime(riseSetInfo[1][0])+":"+formatTime(riseSetInfo[1][1])+"   -   az="+formatTime(riseSetInfo[1][2])+"°";

                    }
                    if (riseSetInfo[1][0] < 0)
                    {
                        riseHeading="Nascer da Lua: ";
                        riseTime=formatTime(riseSetInfo[0][0])+":"+formatTime(riseSetInfo[0][1])+"   -   az = "+formatTime(riseSetInfo[0][2])+"°";
                        setHeading="Pôr-da-Lua:";
                        setTime="Não há PÔR da lua";
                    }
                } else
                {
                    // Both events occur, so they are ordered by minutes since midnight and the
                    // earlier one is listed first. For example, a rise at 22:10 (1330) and a set
                    // at 9:05 (545) put the set on the first line.
                    if ( (riseSetInfo[0][0]*60+riseSetInfo[0][1]) <
                         (riseSetInfo[1][0]*60+riseSetInfo[1][1]) )
                    {
                        riseHeading="Nascer da Lua: ";
                        riseTime=formatTime(riseSetInfo[0][0])+":"+formatTime(riseSetInfo[0][1])+"   -   az = "+formatTime(riseSetInfo[0][2])+"°";
                        setHeading="Pôr da Lua:";
                        setTime=formatTime(riseSetInfo[1][0])+":"+formatTime(riseSetInfo[1][1])+"   -   az = "+formatTime(riseSetInfo[1][2])+"°";
                    } else
                    {
                        riseHeading="Pôr da Lua: ";
                        riseTime=formatTime(riseSetInfo[1][0])+":"+formatTime(riseSetInfo[1][1])+"   -   az = "+formatTime(riseSetInfo[1][2])+"°";
                        setHeading="Nascer da Lua: ";
                        setTime=formatTime(riseSetInfo[0][0])+":"+formatTime(riseSetInfo[0][1])+"   -   az = "+formatTime(riseSetInfo[0][2])+"°";
                    }
                }
                g.setColor(170,170,170);
                g.drawString("Posição da Lua:",1,fontH+20+1,Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(170,170,170);
                g.drawString(riseHeading,2,fontH+36+1,Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(setHeading,2,fontH+71+1,Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(222,222,222);
                g.drawString(riseTime,12,fontH+52,Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(setTime,12,fontH+87,Graphics.LEFT|Graphics.BOTTOM);
                
                break;
                
            case 2:
                indexer = new MoonImageIndex();
                int number = indexer.getIndex(dia,mes,ano);
                g.setColor(170,170,170);
                try{
                    // The picture file is chosen by the index, so index 4 loads /lua4.png. If
                    // loading fails, the exception is swallowed and only the header is shown.
                    lua_img = Image.createImage("/lua"+number+".png");
                    // Centred horizontally, and vertically within the area below a 9-pixel offset.
                    // With height 200 and a 100-pixel image, y = 191/2 - 50 + 9 = 95 - 50 + 9 =
                    // 54.
                    g.drawImage(lua_img, getWidth() / 2 - lua_img.getWidth() / 2, (getHeight()-9)/ 2 - lua_img.getHeight() / 2 + 9, Graphics.TOP | Graphics.LEFT);
                }catch (IOException e) { }
                
                break;
                
        } 
    } 
    /**
     * Drops the fraction and pads single digits with a leading zero, so 5.7 gives "05" and 14.2
     * gives "14"; it formats hours, minutes and azimuths alike.
     */
    private static String formatTime(double d)
    { String result="";
      int whole= (int)d;
      if (whole < 10) result="0"+whole; else result=""+whole;
      return result;
    }
    
}
