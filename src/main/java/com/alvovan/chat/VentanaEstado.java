/*
 * A scrolling log of status messages: each call to mensaje puts a numbered line at the top and
 * trims old lines. Back asks Cliente for the right screen to return to, which depends on whether
 * the user is logged in.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class VentanaEstado extends Form implements CommandListener {
    private Command volver;
    private StringItem zonaTexto;
    private Cliente jefe;
    /**
     * A running message number that starts at 1 and goes back to 1 in borrar.
     */
    private int sec;
    
    public VentanaEstado(Cliente jefe) {
        super("State");
        this.jefe = jefe;
        sec = 1;
        volver = new Command("Back", Command.SCREEN, 1);
        addCommand(volver);
        
        setCommandListener(this);
        
        zonaTexto = new StringItem("","");
        append(zonaTexto);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == volver)
            jefe.volverEstado();
    }
    
    public void mensaje(String txt) {
        String text = zonaTexto.getText();
        // Past 500 characters, the log is cut at the first newline at or after index 500; with no
        // such newline it is kept whole.
        if (text.length() > 500) {
            int corte = text.indexOf('\n', 500);
            if (corte >= 0)
                text = text.substring(0, corte);
        }
        // The newest message goes first, for example "3:Connected as ana" followed by a newline
        // and the older log.
        zonaTexto.setText(Integer.toString(sec)+":"+txt+"\n"+text);
        sec++;
    }     
    
    public void borrar() {
        sec = 1;
        zonaTexto.setText("");
    }
}
