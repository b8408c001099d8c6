/*
 * Stand-in for the chat server, which can't be had: a small UDP server that speaks the MIDlet's
 * datagram protocol (see Cliente and Conexion), for trying and testing the MIDlet on this machine.
 * Each datagram is one text, its first char the type. It prints every datagram it receives and sends.
 *
 * Start, no build needed: java stubs/Servidor.java [port] [keep-alive seconds]   (1981 and 30 by default)
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Servidor {
    private static final String SEPARADOR = "#~@";

    private final DatagramSocket socket;
    private final Map<SocketAddress, String> nickPorDir = new HashMap<>();
    private final Map<String, SocketAddress> dirPorNick = new HashMap<>();
    private final Map<String, Set<String>> canales = new TreeMap<>();
    // Users sent "A" in the last keep-alive round that have not answered yet.
    private Set<String> pendientes = new HashSet<>();

    public Servidor(int puerto) throws Exception {
        socket = new DatagramSocket(puerto);
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 1981;
        int segundos = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        Servidor servidor = new Servidor(puerto);
        System.out.println("Chat server stand-in listening on UDP port " + puerto
            + ", keep-alive every " + segundos + " s");
        Thread vigilante = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(segundos * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                servidor.ronda();
            }
        });
        vigilante.setDaemon(true);
        vigilante.start();
        servidor.escucha();
    }

    private void escucha() throws Exception {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket paquete = new DatagramPacket(buffer, buffer.length);
            socket.receive(paquete);
            String datos = new String(paquete.getData(), 0, paquete.getLength());
            System.out.println("<- " + paquete.getSocketAddress() + " " + datos);
            recibido(paquete.getSocketAddress(), datos);
        }
    }

    private synchronized void envia(SocketAddress dir, String mensaje) {
        try {
            byte[] bytes = mensaje.getBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, dir));
            System.out.println("-> " + dir + " " + mensaje);
        } catch (Exception e) {
            System.out.println("-> " + dir + " failed: " + e);
        }
    }

    private synchronized void recibido(SocketAddress dir, String datos) {
        if (datos.isEmpty())
            return;
        char tipo = datos.charAt(0);
        String resto = datos.substring(1);
        if (tipo == 'L') {
            login(dir, resto);
            return;
        }
        String nick = nickPorDir.get(dir);
        if (nick == null)
            return;
        switch (tipo) {
            case 'J':
                canales.computeIfAbsent(resto, c -> new TreeSet<>()).add(nick);
                break;
            case 'D':
                sale(nick, resto);
                break;
            case 'S':
                if (!dirPorNick.containsKey(resto))
                    envia(dir, "I" + resto + " is not connected");
                break;
            case 'C':
                chat(dir, nick, resto);
                break;
            case 'I':
                if (resto.equals("C"))
                    envia(dir, "IChannels: " + lista(canales.keySet()));
                else
                    envia(dir, "IUsers in " + resto + ": "
                        + lista(canales.getOrDefault(resto, new TreeSet<>())));
                break;
            case 'A':
                pendientes.remove(nick);
                break;
            case 'B':
                logout(nick);
                break;
            default:
                break;
        }
    }

    private void login(SocketAddress dir, String nick) {
        SocketAddress otra = dirPorNick.get(nick);
        if (otra != null && !otra.equals(dir)) {
            envia(dir, "LENick " + nick + " is in use");
            return;
        }
        String previo = nickPorDir.get(dir);
        if (previo != null)
            logout(previo);
        nickPorDir.put(dir, nick);
        dirPorNick.put(nick, dir);
        envia(dir, "LA" + nick);
    }

    private void chat(SocketAddress dir, String nick, String resto) {
        int corte = resto.indexOf(SEPARADOR);
        if (corte < 0)
            return;
        String conversa = resto.substring(0, corte);
        String texto = nick + ": " + resto.substring(corte + SEPARADOR.length());
        if (conversa.startsWith("#")) {
            Set<String> miembros = canales.get(conversa);
            if (miembros == null || !miembros.contains(nick)) {
                envia(dir, "IYou are not in " + conversa);
                return;
            }
            for (String miembro : miembros)
                envia(dirPorNick.get(miembro), "C" + conversa + SEPARADOR + texto);
        } else {
            SocketAddress destino = dirPorNick.get(conversa);
            if (destino == null) {
                envia(dir, "I" + conversa + " is not connected");
                return;
            }
            envia(destino, "C" + nick + SEPARADOR + texto);
            envia(dir, "C" + conversa + SEPARADOR + texto);
        }
    }

    private void sale(String nick, String canal) {
        Set<String> miembros = canales.get(canal);
        if (miembros != null) {
            miembros.remove(nick);
            if (miembros.isEmpty())
                canales.remove(canal);
        }
    }

    private void logout(String nick) {
        nickPorDir.remove(dirPorNick.remove(nick));
        pendientes.remove(nick);
        for (String canal : new ArrayList<>(canales.keySet()))
            sale(nick, canal);
        System.out.println("   " + nick + " logged out");
    }

    /**
     * One keep-alive round: logs out who did not answer the last one, then sends "A" to the rest.
     */
    private synchronized void ronda() {
        for (String nick : new ArrayList<>(pendientes))
            logout(nick);
        pendientes = new HashSet<>(dirPorNick.keySet());
        for (String nick : pendientes)
            envia(dirPorNick.get(nick), "A");
    }

    private static String lista(Set<String> nombres) {
        return nombres.isEmpty() ? "none" : String.join(" ", nombres);
    }
}
