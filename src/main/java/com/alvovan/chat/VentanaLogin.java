/*
 * A login form that collects the nick, server and port. Enter checks minimum lengths and passes
 * the values either to loginError or to loginOk, which opens the connection.
 */
package com.alvovan.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class VentanaLogin extends Form implements CommandListener {
    private Command entrar;        
    private TextField tfNick;
    private TextField tfServer;
    private TextField tfPort;
    
    private Cliente jefe;
    
    public VentanaLogin(Cliente jefe) {
        super("Login");
        this.jefe = jefe;
        
        setCommandListener(this);
        
        entrar = new Command("Enter", Command.SCREEN, 1);
        addCommand(entrar);
                
        // The nick is limited to 10 characters; the server field starts with a default host.
        tfNick = new TextField("Nick:","",10, TextField.ANY);
        append(tfNick);
        
        tfServer = new TextField("Server:","chat.example",100, TextField.ANY);
        append(tfServer);
        
        // The port is numeric only, up to 6 digits, and starts at 1981.
        tfPort = new TextField("Port:","1981",6, TextField.NUMERIC);
        append(tfPort);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == entrar) {
            String nick = tfNick.getString();
            String servidor = tfServer.getString();
            String puerto = tfPort.getString();
            // The checks run in order and only the first failure is reported: a nick needs 4 or
            // more characters, the server 4 or more, and the port 2 or more, so "bob" is rejected
            // as a nick.
            if (nick.length() < 4) {
                jefe.loginError("Nick not valid");  
            } else if (servidor.length() < 4) {
                jefe.loginError("Server not valid");     
            } else if (puerto.length() < 2) {
                jefe.loginError("Port not valid");     
            } else            
            jefe.loginOk(nick, servidor, puerto);            
        }         
    }
}
