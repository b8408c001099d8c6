/*
 * The chat screen: an input field above the current conversation's text. Send hands non-empty
 * input to enviaChat and clears the field, and Options returns to the menu. Cliente sets the title
 * and the text through setTitulo and setText when it switches conversations or new text arrives.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class VentanaChat extends Form implements CommandListener {
    private Command enviar;
    private Command accion;
    private TextField tfChat;    
    private StringItem zonaTexto;
    
    private Cliente jefe;
    
    public VentanaChat(Cliente jefe) {
        super("");
        this.jefe = jefe;
        
        setCommandListener(this);
        
        enviar = new Command("Send", Command.SCREEN, 1);
        addCommand(enviar);
        
        accion = new Command("Options", Command.SCREEN, 1);
        addCommand(accion);
        
        // Input is limited to 200 characters per message.
        tfChat = new TextField("","",200, TextField.ANY);
        append(tfChat);
        
        zonaTexto = new StringItem("","");
        append(zonaTexto);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == enviar) {
            String texto = tfChat.getString();
            // Empty input is not sent, but the field is cleared either way.
            if (texto.length() > 0)
                jefe.enviaChat(texto);
            tfChat.setString("");
        } else if (c == accion) {
            jefe.opcionesVentanaChat();
        }
    }        
    
    public void setText(String txt) {
        // A missing buffer is shown as empty text instead of being passed to the item.
        if (txt != null)
            zonaTexto.setText(txt);
        else
            zonaTexto.setText("");
    }    
    
    public void setTitulo(String titulo) {
        setTitle(titulo);
    }
}
