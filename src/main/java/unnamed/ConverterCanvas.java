package unnamed;

import common.CMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ConverterCanvas extends Canvas implements Runnable, CommandListener
{
    private final CMIDlet midlet;       // "parent" midlet

    public Graphics graphics = null;        // Graphics object of the main canvas
    
    /**
     * State values used here: 10 main view, 30 loading rates, 40 help, 50 reset confirmation, 60
     * about, 70 trial countdown.
     */
    public int state = 0;       // state of the program (showing rates, getting rates, etc.)
    /**
     * Counted in frames of the run loop, which aims at 100 ms each, so 300 frames are about 30
     * seconds. paint shows countdown / 10 as seconds.
     */
    public int countdown = 30*10;
    
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public boolean running;                     // thread running state
    private RateFetcher rateLoader = null;      // thread that does the getting of rates
    public int rowCount = 0;
    private int cursorPhase = 0;

    // commands of the main menu
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command aboutCommand = new Command("About", Command.ITEM, 4);
    private Command helpCommand = new Command("Help", Command.ITEM, 5);
    private Command updateCommand = new Command("Update", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand = new Command("No", Command.BACK, 1);
    private Command abortCommand = new Command("Abort", Command.BACK, 1);

    /**
     * Creates a new instance of the ConverterCanvas
     */
    public ConverterCanvas(CMIDlet parentmidlet)
    {
        midlet = parentmidlet;
        
        running = true;
        rateLoader = new RateFetcher();
        // Starts on the trial countdown, and no commands are added until it ends.
        state = 70;
        (new Thread(this)).start();
    }
    
    /**
     * The main loop of the graphics thread
     */
    public final void run()
    {
        long startTime;
        final long updateFreq = 100;

        while (running)
        {
            startTime = System.currentTimeMillis();
            this.repaint();
            
            // the rate fetcher has finished (no pending request), so load the rate date
            // as well and change the program state
            if(state == 30 && rateLoader.pendingRequest == -1)
            {
                // The date is read and the state saved only after the fetcher reports no pending
                // request; then the main commands are restored.
                CMIDlet.rateDate = rateLoader.fetchRateDate();
                CMIDlet.saveState();
                
                this.removeCommand(abortCommand);
                this.addCommand(helpCommand);
                this.addCommand(aboutCommand);
                this.addCommand(updateCommand);
                this.addCommand(exitCommand);

                state = 10;
            }
            else if(state == 70 && countdown > 0)
                countdown--;
            else if(state == 70 && countdown == 0)
            {
                state = 10;
                this.addCommand(updateCommand);
                this.addCommand(aboutCommand);
                this.addCommand(helpCommand);
                this.addCommand(exitCommand);
                // The command listener is attached only here, when the countdown ends, because
                // before that the canvas has no commands.
                this.setCommandListener(this);
            }           

            // Each frame sleeps only for what is left of its 100 ms, so a slow frame gets no extra
            // delay. An interrupt just ends the sleep early.
            long diff;
            // sleep for the rest of the frame time
            if((diff=System.currentTimeMillis() - startTime) < updateFreq)
            {
                try
                {
                    Thread.sleep(updateFreq - diff);
                }
                catch (InterruptedException ie)
                { }
            }
        }
    }

    /**
     * Repaints the stuff as requested
     */
    public final void paint(Graphics g)
    {
        // drawRates, drawMessage and wrapText draw through this field, so they work only while
        // paint is running.
        graphics = g;
        drawRates();

        // showing the loading message
        if(state == 30)
        {
            graphics.setFont(boldFont);
            drawMessage("Loading currency data from European Central Bank...", Graphics.LEFT);
        }
        // showing the help message
        else if(state == 40)
        {
            graphics.setFont(plainFont);
            drawMessage(
                "Use keys left/right to change a currency and up/down to select a currency field. " +
                "|Press # to set a point and * to delete current entry."
                , Graphics.LEFT);
        }
        // confirmation of resetting to the default values
        else if(state == 50)
        {
            graphics.setFont(plainFont);
            drawMessage("Do you really want to reset all data?", Graphics.HCENTER);
        }
        // shows the about message
        else if(state == 60)
        {
            graphics.setFont(plainFont);
            
            if(getWidth() == 128 && getHeight() < 128)
                drawMessage(
                    "Quick Currency Converter v1.1.0 | " +
                    "|for MIDP 2.0/CLDC 1.1 compatible Nokia and SonyEricsson phones" +
                    "|(c) 2005 vendor.example"
                    , Graphics.HCENTER);
            else
                drawMessage(
                    "Quick Currency Converter " +
                    "|version 1.1.0 " +
                    "| |for MIDP 2.0/CLDC 1.1 compatible Nokia and SonyEricsson phones" +
                    "| |(c) 2005 vendor.example"
                    , Graphics.HCENTER);
        }
        else if(state == 70)
        {
            graphics.setFont(plainFont);
            drawMessage("Quick Currency Converter | " +
                "|-TRIAL VERSION- | " +
                "| Program starts in " +
                (countdown/10) + " seconds."
                , Graphics.HCENTER);
        }
    }

    /**
     * Draws the rates
     */
    private final void drawRates()
    {
        // fillig the background
        graphics.setColor(0xE0E0FF);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        graphics.setFont(boldFont);
        int curY = 4;
        // calculating the height of one field
        // (borders are included in this amount)
        int fh = graphics.getFont().getHeight() + 1;

        int i = 0;
        // parse the base value of the current currency
        float cv = Float.parseFloat((String)CMIDlet.rates.get(CurrencyNames.currencyTable[(CMIDlet.slotIndexes[CMIDlet.selected] * 2)]));
        // calculating what would be the exchange rate
        float ev = parseAmount(CMIDlet.slotLabels[CMIDlet.selected]);

        // At least one row is always drawn. Rows are fh + 6 pixels apart starting at y 4, and no
        // new row is started once it would reach the date line at getHeight() - fh - 2.
        do {

            graphics.setColor(0xF0F0A0);      // backgrond color
            if(i == CMIDlet.selected)
                graphics.setColor(0xFFFFFF);      // backgrond color for the selected row
            graphics.fillRect(5, curY + 1, getWidth() - 9, fh);       // fill the background
            graphics.setColor(0x000000);          // black
            graphics.drawRect(4, curY, getWidth() - 8, fh + 1);      // draws the border

            // draw the currency name
            graphics.drawString(CurrencyNames.currencyTable[(CMIDlet.slotIndexes[i] * 2)], 8, curY + 3, Graphics.LEFT | Graphics.TOP);

            // With a zero amount entered, the other rows are set to a plain "0" instead of a
            // computed "0.00".
            if(ev == 0f)
            {
                if(CMIDlet.selected != i)
                {
                    CMIDlet.slotLabels[i] = "0";
                    graphics.drawString(CMIDlet.slotLabels[i], getWidth() - 9, curY + 3, Graphics.RIGHT | Graphics.TOP);
                }
                else
                    graphics.drawString(CMIDlet.slotLabels[CMIDlet.selected], getWidth() - 9, curY + 3, Graphics.RIGHT | Graphics.TOP);
                i++;
                curY += fh + 6;
                // In a do-while, continue jumps straight to the loop condition, so the row and
                // position advance above must stay before it.
                continue;
            }

            // we go through all the other labels except the current
            if(CMIDlet.selected != i)
            {
                // calculating the exchange rate and formatting it to the form of "1.00"
                float value = (ev / cv)*Float.parseFloat((String)CMIDlet.rates.get(CurrencyNames.currencyTable[(CMIDlet.slotIndexes[i] * 2)]));
                
                String s = formatAmount(value);

                CMIDlet.slotLabels[i] = s;
        
                graphics.drawString(s, getWidth() - 9, curY + 3, Graphics.RIGHT | Graphics.TOP);
            }
            // we print the value of the current currency in a different manner
            else
            {
                graphics.drawString(CMIDlet.slotLabels[CMIDlet.selected], getWidth() - 9, curY + 3, Graphics.RIGHT | Graphics.TOP);
            }
            i++;
            curY += fh + 6;
        } while(curY + fh + 6 < getHeight() - fh - 2);

        // rowCount is recomputed on every paint, and handleKey uses it to wrap the selected row.
        rowCount = i;

        // draw the cursor
        if(state == 10)
        {
            // The cursor shows in two of every five phases, which makes it blink. The phase only
            // advances while the main view is shown.
            if(cursorPhase == 2 || cursorPhase == 3)
            {
                graphics.setColor(0x000000);
                graphics.drawLine(getWidth()-8, (fh + 6) * CMIDlet.selected + 6, getWidth()-8, (fh + 6) * CMIDlet.selected + 3 + fh);
                graphics.drawLine(getWidth()-9, (fh + 6) * CMIDlet.selected + 6, getWidth()-9, (fh + 6) * CMIDlet.selected + 3 + fh);
            }

            cursorPhase++;
            if(cursorPhase > 4)
                cursorPhase = 0;
        }

        graphics.setColor(0x000000);        // black
        // The selection box and its shadow use the same row pitch as the loop (a row's top is 4 +
        // (fh + 6) * selected), so these offsets must change together with it.
        graphics.drawRect(3, (fh + 6) * CMIDlet.selected + 3, getWidth() - 6, fh+3);  // draws the box around the current row
        graphics.drawRect(2, (fh + 6) * CMIDlet.selected + 2, getWidth() - 4, fh+5);
        graphics.setColor(0x808080);        // gray
        graphics.drawLine(3, (fh + 6) * CMIDlet.selected + 3 + fh + 3, getWidth()-3, (fh + 6) * CMIDlet.selected + 3 + fh + 3);  // draws the shadow of the box
        graphics.drawLine(2, (fh + 6) * CMIDlet.selected + 3 + fh + 4, getWidth()-2, (fh + 6) * CMIDlet.selected + 3 + fh + 4);  // draws the shadow of the box
        graphics.drawLine(getWidth() - 3, (fh + 6) * CMIDlet.selected + 4, getWidth()-3, (fh + 6) * CMIDlet.selected + 3 + fh + 2);  // draws the shadow of the box
        graphics.drawLine(getWidth() - 2, (fh + 6) * CMIDlet.selected + 3, getWidth()-2, (fh + 6) * CMIDlet.selected + 3 + fh + 3);  // draws the shadow of the box

        // display last date of the rates
        graphics.setColor(0x000000);
        graphics.setFont(boldFont);
        String dateString = "Last update: " + CMIDlet.rateDate;
        // If the date line is too wide, it first falls back to the plain font, then to the text
        // before the first comma of rateDate.
        if(graphics.getFont().stringWidth(dateString) > getWidth() - 4)
            graphics.setFont(plainFont);

        // shorten the date if it still doesn't fit
        if(graphics.getFont().stringWidth(dateString) > getWidth() - 4)
            dateString = "Last update: " + CMIDlet.rateDate.substring(0, CMIDlet.rateDate.indexOf(','));

        graphics.drawString(dateString, getWidth() / 2, getHeight() - fh - 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Removes commas from the
     * number string passed to the method and
     * returns a proper float amount
     */
    private final float parseAmount(String amount)
    {
        // create a new clean formatted value without commas as digit separators
        StringBuffer sb = new StringBuffer();
        // Labels hold the comma-grouped text written by formatAmount, and Float.parseFloat does
        // not accept commas. A trailing point typed with # still parses, e.g. "5." is 5.0.
        for(int i = 0; i < amount.length(); i++)
            if(amount.charAt(i) != ',')
            {
                sb.append(amount.charAt(i));
            }

        // parse the formatted float
        return Float.parseFloat(sb.toString());
    }

    /**
     * Formats a float of the form 1233.56 to 1,233.56
     */
    private final String formatAmount(float f)
    {
        // rounding error correction
        f = ((long)((f * 100f) + 0.5f)) / 100f;
        
        StringBuffer sb = new StringBuffer();
        // Place values from 10^15 down to 1 produce the integer digits and, after scaling, the two
        // decimal digits.
        float values[] = {1E+15f, 1E+14f, 1E+13f, 1E+12f, 1E+11f, 1E+10f, 1E+9f, 1E+8f, 1E+7f, 1E+6f, 1E+5f, 1E+4f, 1E+3f, 1E+2f, 1E+1f, 1f};
        // A comma follows the digit at 10^15, 10^12, 10^9, 10^6 and 10^3, so 1234.57 is written as
        // 1,234.57.
        boolean shouldSeparate[] = {true, false, false, true, false, false, true, false, false, true, false, false, true, false, false, false};

        
        if(f >= 1f)
        {
            int i = 0;
            // Places larger than the amount are skipped so no leading zeros are written. Once the
            // first digit is found, every lower place writes a digit, zero included.
            while(i < values.length && f < values[i])
                i++;
            do
            {
                if(f >= values[i])
                {
                    int d = (int)(f / values[i]);
                    sb.append(Integer.toString(d));
                    if(shouldSeparate[i])
                        sb.append(",");
                    f -= values[i] * d;
                }
                else
                {
                    sb.append("0");
                    if(shouldSeparate[i])
                        sb.append(",");
                }
                i++;
            } while(i < values.length);
        }
        if(f < 1f)
        {
            if(sb.length() == 0)
                sb.append("0");
            boolean added_separator = false;
            // The remaining fraction becomes hundredths, e.g. 0.57 gives 57.5, whose tens and
            // units digits are the two decimals.
            f = (f + 0.005f) * 100f;
            // Below ten hundredths the loop would never write a tens digit, so the point and a
            // leading zero are written here. For example, 0.05 gives ".05".
            if(f < 10f)
            {
                sb.append(".");
                sb.append("0");
                added_separator = true;
            }
            for(int i = 0; i < values.length; i++)
                if(f >= values[i])
                {
                    int d = (int)(f / values[i]);
                    if(!added_separator)
                    {
                        sb.append(".");
                        added_separator = true;
                    }
                    sb.append(Integer.toString(d));
                    f -= values[i] * d;
                    // Stops once the fraction is used up, which can leave a single decimal such as
                    // "2.5" for the padding below.
                    if(f <= 0f)
                        break;
                }
        }
        
        String result = sb.toString();
        if(result.equals("0.") || result.equals("0"))       // a zero value is shown as 0.00
            result = "0.00";
            
        // zero pad the value to two decimals
        if(result.charAt(result.length()-2) == '.')
        {
            // A single decimal digit is padded, so "2.5" becomes "2.50" and a whole 2 comes out as
            // "2.00".
            sb.append("0");
            result = sb.toString();
        }
        return result;
    }

    /**
     * Handles the command pressed
     */
    public final void commandAction(Command c, Displayable d)
    {
        // Abort is handled before the state checks and leaves state 10, where the same command
        // matches none of the main-view commands. The stopped fetcher is replaced by a new one for
        // the next update request.
        if(c == abortCommand)
        {
            this.removeCommand(abortCommand);
            this.addCommand(helpCommand);
            this.addCommand(aboutCommand);
            this.addCommand(updateCommand);
            this.addCommand(exitCommand);
            rateLoader.running = false;
            rateLoader = new RateFetcher();
            state = 10;
        }
        if(state == 10)
        {
            // exit the MIDlet
            if(c == exitCommand)
            {
                // stop the thread
                running = false;
                rateLoader.running = false;
                // save current program state
                CMIDlet.saveState();
                // quit the MIDIet
                midlet.quit();
            }
            // start fetching the rates
            else if(c == updateCommand)
            {
                // remove the current commands
                this.removeCommand(helpCommand);
                this.removeCommand(aboutCommand);
                this.removeCommand(updateCommand);
                this.removeCommand(exitCommand);
                // Only Abort is offered while loading. run() restores the main commands when the
                // fetch finishes.
                this.addCommand(abortCommand);

                // set the new state
                state = 30;

                // request the rate fetching thread to fetch the rates
                rateLoader.pendingRequest = RateFetcher.ECB;
            }
            // show the help text
            else if(c == helpCommand)
            {
                // remove the current commands
                this.removeCommand(helpCommand);
                this.removeCommand(aboutCommand);
                this.removeCommand(updateCommand);
                this.removeCommand(exitCommand);
                this.addCommand(backCommand);

                // set the new state
                state = 40;
            }
            // show the about message
            else if(c == aboutCommand)
            {
                // remove the current commands
                this.removeCommand(helpCommand);
                this.removeCommand(aboutCommand);
                this.removeCommand(updateCommand);
                this.removeCommand(exitCommand);
                this.addCommand(backCommand);

                // set the new state
                state = 60;
            }
        }
        // about message is being shown
        else if(state == 60)
        {
            // get back to the main view
            if(c == backCommand)
            {
                // remove the current commands
                this.removeCommand(backCommand);
                this.addCommand(helpCommand);
                this.addCommand(aboutCommand);
                this.addCommand(updateCommand);
                this.addCommand(exitCommand);

                // set the new state
                state = 10;
            }
        }
        // help message is being shown
        else if(state == 40)
        {
            // get back to the main view
            if(c == backCommand)
            {
                // remove the current commands
                this.removeCommand(backCommand);
                this.addCommand(helpCommand);
                this.addCommand(aboutCommand);
                this.addCommand(updateCommand);
                this.addCommand(exitCommand);

                // set the new state
                state = 10;
            }
        }
        // reset default values confirmation
        else if(state == 50)
        {
            // reset to the default values
            if(c == yesCommand)
            {
                // Either Yes or No closes the confirmation and returns to the main view, but only
                // Yes resets and saves.
                CMIDlet.resetDefaults();
                CMIDlet.saveState();
            }
            // remove the current commands
            this.removeCommand(yesCommand);
            this.removeCommand(noCommand);
            this.addCommand(helpCommand);
            this.addCommand(aboutCommand);
            this.addCommand(updateCommand);
            this.addCommand(exitCommand);

            // set the new state
            state = 10;
        }
    }


    /**
     * Called by system when a key is repeated
     * @param keyCode The ansii character value of the key
     */
    public final void keyRepeated(int keyCode)
    {
        // Holding a key repeats its action through keyReleased.
        keyReleased(keyCode);
    }

    /**
     * Is called when user releases a key, or when a key is repeated
     * @param keyCode The ansii character value of the key
     */
    public final void keyReleased(int keyCode)
    {
        System.out.println("keyCode: " + keyCode);
        // Keys are ignored outside the main view, including while a message box is shown.
        if(state == 10)
            handleKey(keyCode);
    }

    /**
     * Handles a released key
     * @param keyCode The ansii character value of the key
     */
    private final void handleKey(int keyCode)
    {
        // Keys 97 to 122 are the lowercase letters. The first letter of the current currency steps
        // to the next table entry with wraparound, any other letter jumps to the first currency
        // starting with it, and a letter with no match changes nothing.
        if(keyCode >= 97 && keyCode <= 122)
        {
            if(CurrencyNames.currencyTable[CMIDlet.slotIndexes[CMIDlet.selected] * 2].toLowerCase().charAt(0) == (char)keyCode)
            {
                CMIDlet.slotIndexes[CMIDlet.selected] = (CMIDlet.slotIndexes[CMIDlet.selected] + 1) % (CurrencyNames.currencyTable.length / 2);
            }
            else
            {
                for(int i = 0; i < CurrencyNames.currencyTable.length / 2; i++)
                {
                    char ch = CurrencyNames.currencyTable[i * 2].toLowerCase().charAt(0);
                    if(ch == (char)keyCode)
                    {
                        CMIDlet.slotIndexes[CMIDlet.selected] = i;
                        break;
                    }
                }
            }
        }
        
        // key for resetting the default values ('R')
        if(keyCode == 82)
        {
            // 'R' (82) opens the reset confirmation, which swaps the menu for Yes and No.
            this.removeCommand(helpCommand);
            this.removeCommand(aboutCommand);
            this.removeCommand(updateCommand);
            this.removeCommand(exitCommand);
            this.addCommand(yesCommand);
            this.addCommand(noCommand);
            state = 50;
        }
        // delete current entry
        else if(keyCode == Canvas.KEY_STAR)
        {
            CMIDlet.slotLabels[CMIDlet.selected] = "0";
        }
        switch(keyCode)
        {
            // iterate next currency
            case -4:
                CMIDlet.slotIndexes[CMIDlet.selected] = (CMIDlet.slotIndexes[CMIDlet.selected] + 1) % (CurrencyNames.currencyTable.length / 2);
                break;

            // iterate previous currency
            case -3:
                if(CMIDlet.slotIndexes[CMIDlet.selected] != 0)
                    CMIDlet.slotIndexes[CMIDlet.selected] = (CMIDlet.slotIndexes[CMIDlet.selected] - 1) % (CurrencyNames.currencyTable.length / 2);
                else if(CMIDlet.slotIndexes[CMIDlet.selected] == 0)
                    CMIDlet.slotIndexes[CMIDlet.selected] = CurrencyNames.currencyTable.length / 2 - 1;
                break;

            // move to next currency field
            case -2:
                // Moving to another row clears every entered amount back to "0".
                for(int i = 0; i < CMIDlet.slotLabels.length; i++)
                    CMIDlet.slotLabels[i] = "0";
                CMIDlet.selected++;
                
                // Wraps using the row count from the last paint, so the rows reachable depend on
                // screen height.
                if(CMIDlet.selected >= rowCount)
                    CMIDlet.selected = 0;
                break;

            // move to prev currency field
            case -1:
                for(int i = 0; i < CMIDlet.slotLabels.length; i++)
                    CMIDlet.slotLabels[i] = "0";
                CMIDlet.selected--;
                
                if(CMIDlet.selected < 0)
                    CMIDlet.selected = rowCount - 1;
                break;

            default:
                break;
        }

        // Digits and the point are accepted only while the first five labels are under 14
        // characters and the selected one is under 13. This requires slotLabels to have at least
        // five entries.
        if(!(CMIDlet.slotLabels[0].length() < 14 && CMIDlet.slotLabels[1].length() < 14 && CMIDlet.slotLabels[2].length() < 14 && CMIDlet.slotLabels[3].length() < 14 && CMIDlet.slotLabels[4].length() < 14 && CMIDlet.slotLabels[CMIDlet.selected].length() < 13))            
            return;            

        // digit and decimal point entry
        switch(keyCode)
        {
            // key digits
            case Canvas.KEY_NUM1:
                appendDigit("1", keyCode);
                break;

            case Canvas.KEY_NUM2:
                appendDigit("2", keyCode);
                break;

            case Canvas.KEY_NUM3:
                appendDigit("3", keyCode);
                break;

            case Canvas.KEY_NUM4:
                appendDigit("4", keyCode);
                break;

            case Canvas.KEY_NUM5:
                appendDigit("5", keyCode);
                break;

            case Canvas.KEY_NUM6:
                appendDigit("6", keyCode);
                break;

            case Canvas.KEY_NUM7:
                appendDigit("7", keyCode);
                break;

            case Canvas.KEY_NUM8:
                appendDigit("8", keyCode);
                break;

            case Canvas.KEY_NUM9:
                appendDigit("9", keyCode);
                break;

            // the # key puts a decimal point at the end of the value
            // if there isn't one already
            case Canvas.KEY_POUND:
                // A point is added only once per amount.
                if(CMIDlet.slotLabels[CMIDlet.selected].indexOf('.') == -1)
                    CMIDlet.slotLabels[CMIDlet.selected] = CMIDlet.slotLabels[CMIDlet.selected] + ".";
                break;

            case Canvas.KEY_NUM0:                
                {
                    // a value that is just 0 gets no further zeros appended
                    if(CMIDlet.slotLabels[CMIDlet.selected].length() != 1
                        || (CMIDlet.slotLabels[CMIDlet.selected].length() == 1
                            && CMIDlet.slotLabels[CMIDlet.selected].charAt(0) != '0'))
                    {
                        CMIDlet.slotLabels[CMIDlet.selected] = CMIDlet.slotLabels[CMIDlet.selected] + "0";
                    }
                    else
                        break;
                }
        }
    }

    /**
     * Appends the given character to the current
     * currency field and does some validation checking
     * before the actual appending is allowed
     */
    private final void appendDigit(String digit, int keyCode)
    {
        // do not allow more than 13 digits per label
        if(CMIDlet.slotLabels[CMIDlet.selected].length() == 14)
            return;

        // A lone "0" is replaced by the digit so amounts never start with a leading zero. "0." has
        // length two and is extended instead.
        if(CMIDlet.slotLabels[CMIDlet.selected].length() == 1
            && (keyCode != 44 || keyCode != 46)
            && CMIDlet.slotLabels[CMIDlet.selected].charAt(0) == '0')
        {
            // if the current value is just 0, then pounding number keys results in replacing
            // the current 0 instead of adding more digits to it
            CMIDlet.slotLabels[CMIDlet.selected] = digit;
        }
        else
            CMIDlet.slotLabels[CMIDlet.selected] = CMIDlet.slotLabels[CMIDlet.selected] + digit;
    }

    /**
     * Draws a message box to the Canvas
     */
    private final void drawMessage(String message, int anchor)
    {
        // The box spans from x 10 to getWidth() - 10 and is centred vertically. Text wraps 5
        // pixels narrower than the box and starts 4 pixels below its top.
        int textAreaWidth = getWidth() - 20;
        int textAreaHeight;
        String[] lines = wrapText(message, textAreaWidth - 5);
        
        textAreaHeight = lines.length * graphics.getFont().getHeight() + 6;
        
        int textAreaY = (getHeight() - textAreaHeight) / 2;

        // draw a bounding box around the text area
        graphics.setColor(0xD0D0FF);
        graphics.drawRect(9, textAreaY - 2, textAreaWidth + 2, textAreaHeight + 2);
        graphics.setColor(0x000000);
        graphics.drawRect(10, textAreaY - 1, textAreaWidth, textAreaHeight);
        graphics.setColor(0xD0D0FF);
        graphics.fillRect(11, textAreaY, textAreaWidth - 1, textAreaHeight - 1);

        textAreaY += 4;
        graphics.setColor(0x000000);        // black

        // drawing the text into the text area
        for(int i = 0; i < lines.length; i++)
        {
            // Only LEFT and HCENTER anchors draw text; any other anchor draws just the empty box.
            if(anchor == Graphics.LEFT)
                graphics.drawString(lines[i], 15, textAreaY, Graphics.TOP | anchor);
            else if(anchor == Graphics.HCENTER)
                graphics.drawString(lines[i], getWidth() / 2, textAreaY, Graphics.TOP | anchor);
            textAreaY += graphics.getFont().getHeight();
        }
    }

    /**
     * Devides the given string into lines
     * which will fit in the given text area width
     * @param MAXLINE maximum line length in pixels
     * @return reference array to the lines
     */
    public final String[] wrapText(String str, int MAXLINE)
    {
        Vector lines = new Vector();
        int from = 0;
        int to = 1;
        int nlindex;
        boolean has = false;
        for(;;)
        {
            has = false;
            // Grows the line one character at a time until its trimmed width in the current font
            // reaches MAXLINE, the text ends, or a '|' is met. '|' forces a break, and "| |"
            // yields an empty line.
            for(; graphics.getFont().stringWidth(str.substring(from, to).trim()) < MAXLINE && to < str.length(); to++)
                if(str.charAt(to) == '|')
                {
                    has = true;
                    break;
                }
            nlindex = to;
            if(!has)
            {
                if(to < str.length())
                {
                    // When the width ran out mid-text, the break moves back to an earlier
                    // separator so words are not split.
                    if(isSeparator(str.charAt(to)))
                    {
                        to--;
                        for(; !isSeparator(str.charAt(to)); to--);
                    }
                    else if(str.charAt(to) == '|')
                        for(; str.charAt(to) != ' '; to--);
                    else
                        for(; !isSeparator(str.charAt(to)) && to > from; to--);
                }
                // If no separator was found after the line start, the cut stays at the width
                // limit.
                if(from == to)
                    to = nlindex;
                lines.addElement(str.substring(from, to).trim());
                from = to;
                to++;
                if(to > str.length())
                {
                    String result[] = new String[lines.size()];
                    lines.copyInto(result);
                    return result;
                }
            }
            else
            {
                lines.addElement(str.substring(from, to).trim());
                // The '|' itself is dropped and the next line starts just after it.
                from = to + 1;
                to = from + 1;
            }
        }
    }

    /**
     * Returns true if the passed character is a separator
     * character (whitespace) in our terms
     */
    private static final boolean isSeparator(char c)
    {
        // Lines may break after the punctuation listed here as well as at whitespace.
        String s = " .,:;\n";
        return -1 != s.indexOf(c);
    }
}
