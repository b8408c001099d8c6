/*
 * A notice shown instead of the close list when there are no conversations; its Back command
 * returns to the options menu.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class VentanaTerminaConversaNada extends Form implements CommandListener {
    private Command volver;
    private StringItem zonaTexto;
    private Cliente jefe;
    
    public VentanaTerminaConversaNada(Cliente jefe) {
        super("Close");
        this.jefe = jefe;
        
        volver = new Command("Back", Command.SCREEN, 1);
        addCommand(volver);
        
        setCommandListener(this);
                
        zonaTexto = new StringItem("", "There's no conversation");
        append(zonaTexto);        
    }

    public void commandAction(Command c, Displayable d) {
        // Passing null makes Cliente return to the options menu and drop its references to both
        // close screens.
        if (c == volver)
            jefe.volverTerminaConversa(null);
    }
}
