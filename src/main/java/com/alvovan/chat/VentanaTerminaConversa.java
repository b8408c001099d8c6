/*
 * A list of open conversation names from which the user picks one to close. It is built from the
 * table's keys at construction and rebuilt by Cliente after each close. Close passes the selected
 * name and Cancel passes null, both to volverTerminaConversa.
 */
package com.alvovan.chat;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class VentanaTerminaConversa extends List implements CommandListener {
    private Command ejecuta;
    private Command cancel;
    private Cliente jefe;
    
    public VentanaTerminaConversa(Cliente jefe, Hashtable conversas) { 
        super("Close", List.IMPLICIT);
        this.jefe = jefe;
        
        ejecuta = new Command("Close", Command.SCREEN, 1);
        addCommand(ejecuta);
        
        cancel = new Command("Cancel", Command.SCREEN, 1);
        addCommand(cancel);
        
        setCommandListener(this);
        
        // Entries follow Hashtable key order; a list built after the last conversation is closed
        // has no entries.
        Enumeration enumeration = conversas.keys();
        while(enumeration.hasMoreElements()) {
            this.append((String)enumeration.nextElement(), null);
        }        
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ejecuta) {
            // The selected name is read before Cliente removes its buffer and builds a new list.
            jefe.volverTerminaConversa(getString(getSelectedIndex()));
        } else if (c == cancel)
            jefe.volverTerminaConversa(null);
    }
}
