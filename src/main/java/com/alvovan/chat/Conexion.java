package com.alvovan.chat;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * UDP connection to the server. Every datagram is received on this thread and handed to
 * Cliente.recibido.
 */
public class Conexion extends Thread {
	private String server;
	private String port;	

    private Cliente jefe; 
    
    private DatagramConnection socket; 
	private String dir; 
	    
    private boolean seguir;
 	    
	public Conexion(Cliente jefe, String server, String port) {
        this.jefe = jefe;
		this.server = server;		
		this.port = port;
        
        // dir is the address passed to Connector.open, and so the destination of every sent
        // datagram, which is made without an address of its own.
        dir = "datagram://" + server + ":"+port;
                
		seguir = true;		
	}
	
	/**
	 * Returns false, and never starts the thread, if the connection cannot be opened.
	 */
	public boolean inicia() {
        
        boolean fallo = false;
        
		try {
            socket = (DatagramConnection)Connector.open(dir);						
		} catch (java.lang.Exception e) {
			jefe.mensajeEstado("Error when trying to connect");
            fallo = true;
		}	
		
		if (!fallo) {
            start();
            return true;
        } else
            return false;
	}
	
	public void run() {
		Datagram datagram = null;
		// Loops until seguir is cleared by parar or cerrar. Errors are reported, except those of a
		// socket that cerrar closes, and the loop keeps receiving.
		while (seguir) {
            try {				
                // A fresh datagram of maximum size is made for each receive, so data from one
                // message is never left in the next.
                datagram = socket.newDatagram(socket.getMaximumLength());
                socket.receive(datagram);
                jefe.recibido(datagram);
            } catch (IOException ioE) {
                if (seguir)
                    jefe.mensajeEstado("I/O Error");
            } catch (IllegalArgumentException iae) {
                jefe.mensajeEstado("Error building datagram");
            }
		}			
	}

    public void parar() {
        seguir = false;
    }    
	
	public void envia(String mensaje) {
		try {			
			Datagram datagram = socket.newDatagram(mensaje.getBytes(),
                mensaje.getBytes().length);
			socket.send(datagram);
		} catch (IOException ioE) {
			jefe.mensajeEstado("I/O Error");			
		}	
	}    
    
    /**
     * Clears seguir first so that run stops looping.
     */
    public void cerrar() {
        seguir = false;
        try {            
            socket.close();
        } catch (IOException ioE) {
            
        }
        socket = null;
    }	
}
