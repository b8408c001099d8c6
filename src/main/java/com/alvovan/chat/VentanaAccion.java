/*
 * The options menu shown after login. Pressing Ok reads the label of the selected entry and calls
 * the matching Cliente method, which then switches to the screen for that action.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class VentanaAccion extends List implements CommandListener {
    
    private Command ejecuta;        
    private Cliente jefe;
    
    public VentanaAccion(Cliente jefe) {
        super("Options", List.IMPLICIT);
        this.jefe = jefe;        
        
        this.append("New conversation", null);
        this.append("Change conversation", null);
        this.append("Close conversation", null);        
        this.append("List channels", null);
        this.append("List users", null);
        this.append("State info", null);                
        this.append("Exit",null);                
        
        // This single command is the only way to act on an entry, as the listener reacts to
        // nothing else.
        ejecuta = new Command("Ok", Command.SCREEN, 1);
        addCommand(ejecuta);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ejecuta) {      
            // Dispatch compares label text, so renaming an entry above also requires renaming it
            // here; a label with no match does nothing.
            String opcion = getString(getSelectedIndex());
            if (opcion.equals("Exit"))
                jefe.salir();
            else if (opcion.equals("State info"))
                jefe.verEstado();
            else if (opcion.equals("New conversation"))
                jefe.nuevaConversa();
            else if (opcion.equals("Change conversation"))
                jefe.cambiaConversa();
            else if (opcion.equals("Close conversation"))
                jefe.terminaConversa();
            else if (opcion.equals("List channels"))
                jefe.listaCanales();
            else if (opcion.equals("List users"))
                jefe.listaUsuarios();
        }
    }
}
