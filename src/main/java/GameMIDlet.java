import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas and sets its loop going.
 */
public final class GameMIDlet extends MIDlet {

    protected void startApp() {
        if (GameState.instance == null) {
            // The application's settings may point the servers and the web address elsewhere.
            String url;
            if ((url = getAppProperty("Login-Server")) != null) {
                ServerConfig.loginServerUrl = url;
            }
            if ((url = getAppProperty("Game-Server")) != null) {
                ServerConfig.gameServerUrl = url;
            }
            if ((url = getAppProperty("Web-Url")) != null) {
                ServerConfig.webUrl = url;
            }
            GameState.midlet = this;
            GameState.instance = new GameState();
            // The home menu is set up before the canvas shows, so its first paint finds its rows.
            GameState.init();
            Display.getDisplay(this).setCurrent(GameState.instance);
            GameState.instance.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameState.running = false;
    }
}
