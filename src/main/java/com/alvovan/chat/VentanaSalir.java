/*
 * A goodbye screen shown by salir after the connection closes; its Exit command calls salirFin,
 * which ends the MIDlet.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class VentanaSalir extends Form implements CommandListener {
    private Command salir;
    private StringItem zonaTexto;
    private Cliente jefe;
    
    public VentanaSalir(Cliente jefe) {
        super("Bye");
        this.jefe = jefe;
        salir = new Command("Exit", Command.SCREEN, 1);
        addCommand(salir);
        setCommandListener(this);
        
        zonaTexto = new StringItem("","Thanks for using chat.example Chat");
        append(zonaTexto);
    }

    public void commandAction(Command c, Displayable d) {
        // This is the only path that calls notifyDestroyed.
        if (c == salir)
            jefe.salirFin(); 
    }
}
