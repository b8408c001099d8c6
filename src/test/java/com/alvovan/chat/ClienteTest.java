/*
 * Each test starts a fresh headless MIDlet and binds a loopback UDP socket that answers for the
 * chat server. The helpers act on whatever screen is current: `espera` polls the screen's rendered
 * text until it matches, and `orden`/`elige` fire that screen's own commands through reflection.
 * Datagrams go through `recibe` and `envia`. The MIDlet's address is learnt only from a received
 * datagram, so every `envia` must follow some `recibe`, which `entra` makes sure of by reading the
 * login datagram.
 */
package com.alvovan.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device and plays its chat server on a local UDP
 * socket. Each screen is driven as its user drives it: fields filled, its own commands fired.
 */
public class ClienteTest {
    /**
     * Bound to the loopback address on a free port; `entra` types that port into the Login screen.
     */
    private DatagramSocket servidor;
    /**
     * Set by each `recibe` to the sender's address and null before the first one, so `envia` can
     * only reach the MIDlet after something was received.
     */
    private SocketAddress midlet;
    private Cliente cliente;

    @Before
    public void inicia() throws Exception {
        // Port 0 lets the system pick a free port, and the timeout makes `recibe` fail after five
        // seconds instead of blocking forever.
        servidor = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        servidor.setSoTimeout(5000);
        // Loads the MIDlet with the system class loader, so the cast to `Cliente` on the next line
        // matches the test's own class.
        Headless.main(new String[] {"--usesystemclassloader", Cliente.class.getName()});
        cliente = (Cliente) MIDletBridge.getCurrentMIDlet();
        // The MIDlet may show its first screen after `main` returns, so tests wait for Login
        // before acting.
        espera("Login");
    }

    @After
    public void cierra() {
        servidor.close();
    }

    // --- what a user does ---

    @Test
    public void start() throws Exception {
        // Rendered by `texto`: the title, an empty nick field, then the prefilled server and port.
        assertEquals("Login\n\nchat.example\n1981", texto(actual()));
        assertEquals("Nick:", ((Form) actual()).get(0).getLabel());
        assertEquals("[Enter]", comandos(actual()).toString());
    }

    @Test
    public void logIn() throws Exception {
        login("alice");
        assertEquals("Options\nNew conversation\nChange conversation\nClose conversation\n"
            + "List channels\nList users\nState info\nExit", texto(actual()));
    }

    @Test
    public void stateInfo() throws Exception {
        login("alice");
        menu("State info");
        // The State screen lists its messages newest first, each numbered in arrival order.
        espera("State\n2:Connected as alice\n1:Trying to enter as alice...\n");
        orden("Back");
        espera("Options");
    }

    @Test
    public void newConversation() throws Exception {
        login("alice");
        abre("#music");
        // A name starting with `#` is joined with `J`; any other name opens a private talk with
        // `S`.
        assertEquals("J#music", recibe());
        abre("bobby");
        assertEquals("Sbobby", recibe());
        orden("Options");
        menu("New conversation");
        espera("New");
        orden("Cancel");
        espera("Options");
    }

    @Test
    public void chat() throws Exception {
        login("alice");
        abre("#music");
        recibe();
        escribe("hi");
        // Outgoing text is the conversation name, the `#~@` separator, then the line; only the
        // echo that comes back is shown, prefixed with the sender's nick.
        assertEquals("C#music#~@hi", recibe());
        envia("C#music#~@alice: hi");
        // A chat screen shows its title, the empty input field, then the log.
        espera("#music\n\nalice: hi\n");
    }

    @Test
    public void changeConversation() throws Exception {
        login("alice");
        menu("Change conversation");
        espera("Change\nThere's no conversation");
        orden("Back");
        abre("#music");
        envia("C#music#~@bobby: hello");
        espera("#music\n\nbobby: hello");
        abre("#films");
        orden("Options");
        menu("Change conversation");
        // `#films` is current, so picking `#music` must bring back its earlier log.
        elige((List) espera("Change\n"), "#music", "Change");
        espera("#music\n\nbobby: hello\n");
        orden("Options");
        menu("Change conversation");
        espera("Change\n");
        orden("Cancel");
        espera("Options");
    }

    @Test
    public void closeConversation() throws Exception {
        login("alice");
        menu("Close conversation");
        espera("Close\nThere's no conversation");
        orden("Back");
        abre("bobby");
        assertEquals("Sbobby", recibe());
        abre("#music");
        assertEquals("J#music", recibe());
        orden("Options");
        menu("Close conversation");
        // Closing `bobby` must send nothing, because the next datagram read is the `D` for
        // `#music`.
        elige((List) espera("Close\n"), "bobby", "Close");
        elige((List) espera("Close\n#music"), "#music", "Close");
        assertEquals("D#music", recibe());
        // Cancel on the Close list goes back to Options, so `menu` can be used directly.
        orden("Cancel");
        menu("Change conversation");
        espera("Change\nThere's no conversation");
    }

    @Test
    public void listChannels() throws Exception {
        login("alice");
        menu("List channels");
        assertEquals("IC", recibe());
        envia("IChannels: #music");
        // The request and its reply both land on State, as entries 3 and 4.
        espera("State\n4:Channels: #music\n3:Getting channel list...");
    }

    @Test
    public void listUsers() throws Exception {
        login("alice");
        menu("List users");
        // A private conversation does not count as a channel either; the entry number rises from 3
        // to 4 because State keeps every earlier message.
        espera("State\n3:Not in a channel");
        orden("Back");
        abre("bobby");
        recibe();
        orden("Options");
        menu("List users");
        espera("State\n4:Not in a channel");
        orden("Back");
        abre("#music");
        recibe();
        orden("Options");
        menu("List users");
        // Asks for the users of the current channel by its name.
        assertEquals("I#music", recibe());
        envia("IUsers in #music: alice bobby");
        espera("State\n6:Users in #music: alice bobby\n5:Getting user list from #music");
    }

    @Test
    public void keepAlive() throws Exception {
        login("alice");
        // The MIDlet is expected to answer a keep-alive `A` with its own `A`.
        envia("A");
        assertEquals("A", recibe());
    }

    @Test
    public void exit() throws Exception {
        login("alice");
        menu("Exit");
        assertEquals("B", recibe());
        espera("Bye");
        orden("Exit");
        // Exit ends the MIDlet asynchronously, so this polls until the emulator no longer reports
        // this instance, for up to five seconds.
        long fin = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == cliente && System.currentTimeMillis() < fin)
            Thread.sleep(20);
        assertTrue(MIDletBridge.getCurrentMIDlet() != cliente);
    }

    // --- the rules and error paths that rests on ---

    /** Also State's Back before login. */
    @Test
    public void loginChecks() {
        // The fields are nick, server and port, in that order. This keeps a reference to the form
        // and edits it again after Back, so it relies on Back returning to the same Login form
        // with its fields kept.
        Form login = (Form) actual();
        ((TextField) login.get(0)).setString("abc");
        orden("Enter");
        espera("State\n1:Login error: Nick not valid");
        orden("Back");
        espera("Login");
        ((TextField) login.get(0)).setString("alice");
        ((TextField) login.get(1)).setString("abc");
        orden("Enter");
        espera("State\n2:Login error: Server not valid");
        orden("Back");
        espera("Login");
        ((TextField) login.get(1)).setString("localhost");
        ((TextField) login.get(2)).setString("1");
        orden("Enter");
        // Each rejected login adds one more numbered State entry.
        espera("State\n3:Login error: Port not valid");
    }

    @Test
    public void unreachableServer() {
        ((TextField) ((Form) actual()).get(0)).setString("alice");
        orden("Enter");
        // The default server from the Login screen is used here; `.example` names are reserved and
        // don't resolve.
        espera("State\n2:Error when trying to connect\n1:Trying to enter as alice...");
    }

    @Test
    public void refusedLoginAndUnreadableDatagrams() throws Exception {
        // Logs in without accepting, so the replies below decide the login.
        entra("alice");
        envia("X");
        envia("LENick alice is in use");
        // Waiting only for the third entry, then comparing the whole text, also checks that the
        // unknown `X` was logged before the refusal.
        assertEquals("State\n3:Nick alice is in use\n2:Unknown datagram\n1:Trying to enter as alice...\n",
            texto(espera("State\n3:")));
        envia("LAalice");
        espera("Options");
        // A chat datagram without separator, and an empty datagram, are each logged as a wrong
        // size and do not end the session.
        envia("C#music");
        envia("");
        menu("State info");
        espera("State\n6:Wrong datagram size\n5:Wrong datagram size\n4:Connected as alice");
    }

    @Test
    public void emptyNameAndEmptyInput() throws Exception {
        login("alice");
        menu("New conversation");
        espera("New");
        // Opening with an empty name keeps the New form and adds the hint as an item.
        orden("Open");
        espera("New\n\nYou must put a channel with #, or a nick");
        orden("Cancel");
        abre("#music");
        assertEquals("J#music", recibe());
        // An empty line must send nothing, since the next datagram read is the `hi`.
        orden("Send");
        escribe("hi");
        assertEquals("C#music#~@hi", recibe());
    }

    @Test
    public void textFromAConversationNotOpen() throws Exception {
        login("alice");
        envia("Cbobby#~@bobby: hello");
        // An alert with an empty title, so its text starts with a newline; the conversation is
        // still added to the Change list.
        espera("\nbobby want to talk");
        orden("OK");
        menu("Change conversation");
        elige((List) espera("Change\nbobby"), "bobby", "Change");
        espera("bobby\n\nbobby: hello");
    }

    @Test
    public void buffersAreCut() throws Exception {
        login("alice");
        abre("#music");
        envia("C#music#~@old");
        // A 1000-char line pushes `old` out of the log, which keeps the newest text first.
        envia("C#music#~@" + repite('x', 1000));
        envia("C#music#~@new");
        espera("#music\n\nnew\n");
        assertEquals("#music\n\nnew\n" + repite('x', 1000), texto(actual()));
        // State is cut the same way: the 500-char entry drops entries 1 and 2, while numbering
        // goes on at 3 and 4.
        envia("I" + repite('y', 500));
        envia("Iz");
        orden("Options");
        menu("State info");
        assertEquals("State\n4:z\n3:" + repite('y', 500), texto(espera("State\n4:z")));
    }

    // --- helpers ---

    /** Fills the Login screen for the test's server, fires Enter and checks that the login arrives. */
    private void entra(String nick) throws Exception {
        // Also leaves `midlet` set by the `recibe` below, which every later `envia` needs.
        Form login = (Form) espera("Login");
        ((TextField) login.get(0)).setString(nick);
        ((TextField) login.get(1)).setString("localhost");
        ((TextField) login.get(2)).setString(Integer.toString(servidor.getLocalPort()));
        orden("Enter");
        assertEquals("L" + nick, recibe());
    }

    private void login(String nick) throws Exception {
        entra(nick);
        // `LA` plus the nick is the acceptance that moves the MIDlet to Options.
        envia("LA" + nick);
        espera("Options");
    }

    /** Opens a conversation from the Options menu and waits for its chat screen. */
    private void abre(String nombre) {
        // New conversation is only in the Options list, which a chat screen reaches through its
        // Options command.
        if (actual() instanceof VentanaChat)
            orden("Options");
        menu("New conversation");
        ((TextField) ((Form) espera("New\n")).get(0)).setString(nombre);
        orden("Open");
        // The chat screen's title is the name just typed.
        espera(nombre + "\n");
    }

    /** Types a line on the chat screen and sends it. */
    private void escribe(String linea) {
        ((TextField) ((Form) actual()).get(0)).setString(linea);
        orden("Send");
    }

    private static String repite(char c, int veces) {
        // Builds `veces` NUL chars and replaces each one, so `repite('x', 3)` gives `"xxx"`.
        return new String(new char[veces]).replace('\0', c);
    }

    /** Selects an entry of the Options menu and fires its Ok. */
    private void menu(String opcion) {
        elige((List) espera("Options\n"), opcion, "Ok");
    }

    private void elige(List lista, String opcion, String orden) {
        // If several entries match, the last one stays selected. With no match the assertion
        // fails, or `getString(-1)` throws on an empty list.
        for (int i = 0; i < lista.size(); i++)
            if (lista.getString(i).equals(opcion))
                lista.setSelectedIndex(i, true);
        assertEquals(opcion, lista.getString(lista.getSelectedIndex()));
        orden(orden);
    }

    /** Fires the command with that label on the current screen, through its own listener. */
    private void orden(String etiqueta) {
        Displayable pantalla = actual();
        // Fires the first command whose label matches, through the listener the screen itself
        // registered, so the MIDlet runs the same code as for a key press.
        for (Object c : (Vector<?>) llama(pantalla, "getCommands"))
            if (((Command) c).getLabel().equals(etiqueta)) {
                ((CommandListener) llama(pantalla, "getCommandListener")).commandAction((Command) c, pantalla);
                return;
            }
        throw new AssertionError("no command " + etiqueta + " on " + texto(pantalla));
    }

    private static java.util.List<String> comandos(Displayable pantalla) {
        java.util.List<String> etiquetas = new java.util.ArrayList<>();
        for (Object c : (Vector<?>) llama(pantalla, "getCommands"))
            etiquetas.add(((Command) c).getLabel());
        return etiquetas;
    }

    /** Calls one of the host's package methods of a screen. */
    private static Object llama(Displayable pantalla, String metodo) {
        try {
            // Searches only methods declared on `Displayable` itself, and `setAccessible` opens
            // their package access to this test.
            Method m = Displayable.class.getDeclaredMethod(metodo);
            m.setAccessible(true);
            return m.invoke(pantalla);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Displayable actual() {
        // Can be null before the MIDlet sets a screen, which `espera` allows for.
        return Display.getDisplay(cliente).getCurrent();
    }

    /** Waits, for five seconds at the most, for a screen whose text starts as given. */
    private Displayable espera(String inicio) {
        long fin = System.currentTimeMillis() + 5000;
        while (true) {
            Displayable pantalla = actual();
            // A prefix match, so a caller can wait for a list entry or numbered State line without
            // spelling out the rest.
            if (pantalla != null && texto(pantalla).startsWith(inicio))
                return pantalla;
            // Checked after looking, so a screen that is already right is returned even at the
            // deadline.
            if (System.currentTimeMillis() > fin)
                throw new AssertionError("expected [" + inicio + "] on the screen, found ["
                    + (pantalla == null ? null : texto(pantalla)) + "]");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The title of a screen, then its items or entries, a line each. */
    private static String texto(Displayable pantalla) {
        // `String.valueOf` turns a missing title into `"null"`, unlike an empty title, which adds
        // nothing before the first newline.
        StringBuilder texto = new StringBuilder(String.valueOf(pantalla.getTitle()));
        if (pantalla instanceof Alert)
            texto.append('\n').append(((Alert) pantalla).getString());
        if (pantalla instanceof List)
            for (int i = 0; i < ((List) pantalla).size(); i++)
                texto.append('\n').append(((List) pantalla).getString(i));
        if (pantalla instanceof Form)
            for (int i = 0; i < ((Form) pantalla).size(); i++) {
                Object item = ((Form) pantalla).get(i);
                // Other item types are rendered with their `toString`.
                texto.append('\n').append(item instanceof TextField ? ((TextField) item).getString()
                    : item instanceof StringItem ? ((StringItem) item).getText() : item);
            }
        return texto.toString();
    }

    private String recibe() throws Exception {
        // Datagrams longer than 2048 bytes are cut to the buffer, and the socket timeout bounds
        // the wait.
        DatagramPacket paquete = new DatagramPacket(new byte[2048], 2048);
        servidor.receive(paquete);
        midlet = paquete.getSocketAddress();
        return new String(paquete.getData(), 0, paquete.getLength());
    }

    private void envia(String datos) throws Exception {
        // Uses the platform charset, which is enough for the ASCII texts these tests send.
        byte[] bytes = datos.getBytes();
        servidor.send(new DatagramPacket(bytes, bytes.length, midlet));
    }
}
