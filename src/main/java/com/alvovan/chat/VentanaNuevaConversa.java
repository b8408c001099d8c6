/*
 * A form for opening a conversation by name: a nick, or a channel written with '#'. Open passes a
 * non-empty name to volverNuevaConversa, while empty input keeps the form and shows a hint; Cancel
 * passes null.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class VentanaNuevaConversa extends Form implements CommandListener {
    private Command abrir;
    private Command cancel;
    private TextField tfQue;
    private StringItem zonaTexto;
    private Cliente jefe;
    
    public VentanaNuevaConversa(Cliente jefe) {
        super("New");
        this.jefe = jefe;          
        
        setCommandListener(this);
        
        abrir = new Command("Open", Command.SCREEN, 1);
        addCommand(abrir);
        
        cancel = new Command("Cancel", Command.SCREEN, 1);
        addCommand(cancel);
                
        // Names are limited to 30 characters.
        tfQue = new TextField("Conversation:","",30, TextField.ANY);
        append(tfQue);
        
        zonaTexto = new StringItem("","Write the name of the nick, or the channel with an #.\nExample:\npeter\n#music");
        append(zonaTexto);
        
    }

    public void commandAction(Command c, Displayable d) {
        if (c == abrir) {
            String nombre = tfQue.getString();
            if (nombre != null) {
                // Empty input never reaches Cliente, so its charAt(0) check on the name always has
                // a character.
                if (nombre.length() > 0) {
                    // The hint is cleared before leaving so the form is clean the next time it is
                    // shown.
                    zonaTexto.setText("");
                    jefe.volverNuevaConversa(nombre);
                } else
                    zonaTexto.setText("You must put a channel with #, or a nick");
            } else
                zonaTexto.setText("You must put a channel with #, or a nick");
        } else if (c == cancel)
            jefe.volverNuevaConversa(null);
    }
}
