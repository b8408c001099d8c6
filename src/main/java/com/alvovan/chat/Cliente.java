/*
 * A MIDlet that runs the whole chat client. It owns every screen and switches the Display between
 * them, and it keeps one text buffer per conversation in tablaBuffer. It talks to the server
 * through a Conexion using text datagrams whose first letter gives their kind. The screens call
 * back into it on each command, while the receive thread of Conexion calls recibido for every
 * datagram, so both sides share tablaBuffer and actual. The options screen, from which the
 * conversation commands come, is first reached when the server's "LA" reply sets estado to 1.
 */
package com.alvovan.chat;

import java.util.Hashtable;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cliente extends MIDlet {    
    private Display display = Display.getDisplay(this);    
    private VentanaEstado ventanaEstado;
    private VentanaLogin ventanaLogin;
    private VentanaAccion ventanaAccion;
    private VentanaSalir ventanaSalir;
    private VentanaNuevaConversa ventanaNuevaConversa;
    
    private VentanaCambiaConversa ventanaCambiaConversa;
    private VentanaCambiaConversaNada ventanaCambiaConversaNada;
    
    private VentanaTerminaConversa ventanaTerminaConversa;
    private VentanaTerminaConversaNada ventanaTerminaConversaNada;
    
    private VentanaChat ventanaChat;
    
    private Conexion conexion;
    
    private String nickUser;
    /**
     * Maps a conversation name (a nick, or a channel starting with '#') to its text, newest line
     * first; an empty string marks a conversation that is open but has no text yet.
     */
    private Hashtable tablaBuffer;
    /**
     * The name of the conversation shown in ventanaChat; it stays empty until one is chosen, and
     * listaUsuarios treats that as not being in a channel.
     */
    private String actual;
    
    private int estado = 0; // 0 not connected; 1 connected
        
    /**
     * Only the fixed screens are built here; the change and close screens are rebuilt on each
     * request because they list the buffers as they are at that moment.
     */
    public Cliente() {
        ventanaLogin = new VentanaLogin(this);        
        ventanaEstado = new VentanaEstado(this);
        ventanaAccion = new VentanaAccion(this);
        ventanaSalir = new VentanaSalir(this);
        ventanaNuevaConversa = new VentanaNuevaConversa(this);
        ventanaChat = new VentanaChat(this);
        display.setCurrent(ventanaLogin);
        
        nickUser = "";
        tablaBuffer = new Hashtable();
        actual = "";
    }
    
    public void startApp() {
                        
    }
      
    public void pauseApp() {
    }            
    
    public void destroyApp(boolean incondicional) {
    }    
            
    public void mensajeEstado(String mensaje) {    
        ventanaEstado.mensaje(mensaje);        
    }

    /**
     * Until the server accepts the login, Back returns to the login form; after that it returns to
     * the options menu.
     */
    public void volverEstado() {
        if (estado == 0)
            display.setCurrent(ventanaLogin);
        else
            display.setCurrent(ventanaAccion);            
    }

    public void verEstado() {
        display.setCurrent(ventanaEstado);        
    }    

    public void loginError(String error) {
        ventanaEstado.mensaje("Login error: "+error);
        display.setCurrent(ventanaEstado);     
    }

    public void loginOk(String nick, String servidor, String puerto) {
        ventanaEstado.mensaje("Trying to enter as "+nick+"...");
        display.setCurrent(ventanaEstado);
        // The Conexion is built on every login attempt and starts its receive thread only if the
        // connection opens. The previous attempt's Conexion, if its thread runs, is closed first.
        if (conexion != null && conexion.isAlive())
            conexion.cerrar();
        conexion = new Conexion(this,servidor, puerto);
        // When inicia fails it has already written the error to the state screen, so that screen
        // is simply kept in view.
        if (conexion.inicia()) {
            conexion.envia("L"+nick);
        } else {
            display.setCurrent(ventanaEstado);
        }
    }    

    /**
     * "B" is sent before cerrar because cerrar closes and drops the socket; conexion must already
     * exist, which it does once the options menu is reachable.
     */
    public void salir() {
        conexion.envia("B");
        display.setCurrent(ventanaSalir);
        conexion.cerrar();
    }

    public void salirFin() {        
        destroyApp(false);
        notifyDestroyed();
    }    

    public void nuevaConversa() {
        display.setCurrent(ventanaNuevaConversa);
    }
    
    /**
     * A null name means Cancel. addBuffer keeps any text already held, and pon shows it; then the
     * server gets "J" for a channel or "S" for a nick, for example "#music" gives "J#music" and
     * "peter" gives "Speter".
     */
    public void volverNuevaConversa(String nombre) {
        if (nombre != null) {
            addBuffer(nombre);
            pon(nombre);
            if (nombre.length() > 0) {
                if (nombre.charAt(0) == '#')
                    conexion.envia("J"+nombre);
                else
                    conexion.envia("S"+nombre);
            }
        } else {
            display.setCurrent(ventanaAccion);
        }
    }

    public void cambiaConversa() {
        // With no buffers a plain notice screen is shown instead of an empty list, so the list
        // screen never opens without entries.
        if (tablaBuffer.size() != 0) {
            ventanaCambiaConversa = new VentanaCambiaConversa(this, tablaBuffer);
            display.setCurrent(ventanaCambiaConversa);            
        } else {
            ventanaCambiaConversaNada = new VentanaCambiaConversaNada(this);
            display.setCurrent(ventanaCambiaConversaNada);            
        }
    }
    
    public void volverCambiaConversa(String nombre) {
        if (nombre != null) {
            // A name no longer in the table is ignored, and the list screen stays in view.
            if (tablaBuffer.get(nombre) != null) {
                pon(nombre);
            } 
        } else
            display.setCurrent(ventanaAccion);
        // Both references are dropped on every return so the next request builds fresh screens.
        ventanaCambiaConversa = null;
        ventanaCambiaConversaNada = null;
    }
    
    public void pon(String actual) {  
        // The parameter hides the field of the same name; a name with no buffer is shown with
        // empty text.
        String contenido = (String)tablaBuffer.get(actual);
        ventanaChat.setTitulo(actual);
        if (contenido == null)
            ventanaChat.setText("");
        else
            ventanaChat.setText(contenido);
        this.actual = actual;
    	display.setCurrent(ventanaChat);    
    }

    public void terminaConversa() {
        if (tablaBuffer.size() != 0) {
            ventanaTerminaConversa = new VentanaTerminaConversa(this, tablaBuffer);
            display.setCurrent(ventanaTerminaConversa);            
        } else {
            ventanaTerminaConversaNada = new VentanaTerminaConversaNada(this);
            display.setCurrent(ventanaTerminaConversaNada);            
        }
    }
    
    // ejecuta todas las tareas necesarias cuando se cierra un panel de conversación
    public void volverTerminaConversa(String nombre) {
        if (nombre != null) {
            // Only channels are announced to the server with "D", for example "D#music"; closing a
            // nick conversation just drops its local text.
            tablaBuffer.remove(nombre);
            if (nombre.length() > 0)
                if (nombre.charAt(0) == '#') {
                    conexion.envia("D"+nombre);
                }
            // The close list is rebuilt from the remaining names and shown again so more
            // conversations can be closed in a row; once the last one is gone, it is shown empty.
            ventanaTerminaConversa = new VentanaTerminaConversa(this, tablaBuffer); 
            display.setCurrent(ventanaTerminaConversa);
        } else
            display.setCurrent(ventanaAccion);
        ventanaTerminaConversa = null;
        ventanaTerminaConversaNada = null;
    }
    
    // muestra el panel de selección de opciones (canales, usuarios, etc...)
    public void opcionesVentanaChat() {
        display.setCurrent(ventanaAccion);
    }
    
    public void listaCanales() {
        display.setCurrent(ventanaEstado);
        ventanaEstado.mensaje("Getting channel list...");
        // The reply comes back as an 'I' datagram, which recibido writes to this state screen.
        conexion.envia("IC");
    }
    
    public void listaUsuarios() {
        display.setCurrent(ventanaEstado);
        // A user list only makes sense for a channel, so "I" plus the channel name is sent only
        // when actual starts with '#'.
        if (actual.length() > 0) {
            if (actual.charAt(0) == '#') {
                ventanaEstado.mensaje("Getting user list from "+actual);
                conexion.envia("I"+actual);
            } else
                ventanaEstado.mensaje("Not in a channel");
        } else
            ventanaEstado.mensaje("Not in a channel");
    }
    
    public void addBuffer(String nombre) {
        // An existing buffer is never overwritten, so reopening a conversation keeps its history.
        if (tablaBuffer.get(nombre) == null)
            tablaBuffer.put(nombre, "");
    }
    
    public void datosBuffer(String nombre, String texto) {
        String previo = (String)tablaBuffer.get(nombre);
        if (previo != null) {
            // Old text is cut at the first newline at or after index 1000: a 1500-character buffer
            // with a newline at 1040 keeps its first 1040 characters, and then the new text and a
            // newline are put in front.
            if (previo.length() > 1000) {
                int corte = previo.indexOf('\n', 1000);
                if (corte >= 0)
                    previo = previo.substring(0, corte);
            }
            tablaBuffer.put(nombre, texto+"\n"+previo);
        } else {
            // A message for a conversation with no buffer means someone else started it, so an
            // alert announces it and the buffer is created holding just that text.
            display.setCurrent(new Alert("", nombre+" want to talk", null, AlertType.CONFIRMATION));
            tablaBuffer.put(nombre, texto);
        }
    }
    
    public void recibido(Datagram datagram) {
        // The bytes are decoded with the platform's default encoding, and only the received length
        // is used.
        String datos = new String(datagram.getData(),0,datagram.getLength());
        if (datos != null) {
            try {
                char tipo = datos.charAt(0); 
                
                // Before login only 'L' replies count: "LA<nick>" records the nick and switches to
                // the connected state, and "LE<text>" shows the server's error.
                if (estado == 0) {
                    if (tipo == 'L') {
                        char subtipo = datos.charAt(1); 
                        if (subtipo == 'A') {
                            nickUser = datos.substring(2);
                            ventanaEstado.mensaje("Connected as "+nickUser);
                            estado = 1;
                            display.setCurrent(ventanaAccion);
                        } else if (subtipo == 'E')
                            ventanaEstado.mensaje(datos.substring(2));
                    } else
                        ventanaEstado.mensaje("Unknown datagram");
                } else {
                    // The server's 'A' is answered with "A" straight away.
                    if (tipo == 'A') // Keep alive
                        conexion.envia("A");
                        
                    if (tipo == 'C') {
                        // A chat datagram is "C<conversation>#~@<text>", so "Cpeter#~@hi" gives
                        // the conversation "peter" and the text "hi"; with no marker, indexOf
                        // returns -1, and substring throws into the handler below.
                        String conversa = datos.substring(1, datos.indexOf("#~@"));
                        
                        datosBuffer(conversa,datos.substring(datos.indexOf("#~@")+3));
                        
                        // The chat screen is refreshed only when the message belongs to the
                        // conversation on screen.
                        if (conversa.equals(actual))
                            ventanaChat.setText((String)tablaBuffer.get(conversa));
                    }
                    if (tipo == 'I') {
                        ventanaEstado.mensaje(datos.substring(1));
                    }   
                }
            } catch (IndexOutOfBoundsException e) {
                // Empty or truncated datagrams, such as a lone "L" or a 'C' with no marker, end up
                // here instead of stopping the receive thread.
                ventanaEstado.mensaje("Wrong datagram size");
            }
        }          
        
    }
    
    // envia algo por el chat
    public void enviaChat(String texto) {
        // The same framing the server uses for chat: with actual "#music" and text "hi" it sends
        // "C#music#~@hi".
        conexion.envia("C"+actual+"#~@"+texto);
    }
}
