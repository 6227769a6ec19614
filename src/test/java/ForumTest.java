/*
 * Runs the forum screens against a local HTTP server started as a separate Java process from
 * stubs/ForumServer.java. It checks the notice, paging through the post lists, posting, an empty
 * field, a server that is down and the connection setting. startForum reads the server's port from
 * its first output line and starts the MIDlet with a Forum-URL attribute pointing at it. A thread
 * copies the server's stderr into requests, so a test can see which requests arrived. The server
 * is destroyed after each test.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The forum against the stand-in server of stubs/, on a free port of this machine. */
public class ForumTest extends GameTest {
    /**
     * Starts at "0" and is replaced by the port that the first server reports, so later servers
     * reuse it. It is static so the value outlives each test instance.
     */
    static String port = "0";
    Process server;
    /**
     * Written by the log thread and read by the test thread, hence a StringBuffer.
     */
    final StringBuffer requests = new StringBuffer();

    /** A new stand-in for each test, on the port that the first one found free. */
    void startForum() throws Exception {
        startForum("stubs");
    }

    /** The stand-in with its texts from this folder. */
    void startForum(String dir) throws Exception {
        // Runs the server source directly with this JVM's java launcher, passing the port and the
        // text folder.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ForumServer.java", port, dir).start();
        // The second space-separated word of the first stdout line is taken as the port, and the
        // call blocks until the server prints that line.
        port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
        final BufferedReader log = new BufferedReader(new InputStreamReader(server.getErrorStream(), "UTF-8"));
        // Draining stderr on its own thread keeps the server from blocking on a full pipe, and it
        // records the server's request log.
        new Thread() {
            public void run() {
                try {
                    for (String line; (line = log.readLine()) != null; ) {
                        requests.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        // true gives a fresh phone without record stores, and newGame then takes the title into
        // play so that the pause menu can be opened.
        start(Collections.singletonMap("Forum-URL", "http://127.0.0.1:" + port + "/jhxq/RC?"), true);
        newGame();
    }

    @After
    public void stopForum() {
        server.destroy();
    }

    /** Opens the forum from the pause menu and picks one of its entries. */
    void forum(int entry) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        forumFromPause(entry, Phone.UP);
    }

    /** Picks the forum in the pause menu with these keys, then one of the forum's entries. */
    void forumFromPause(int entry, int... keys) throws Exception {
        choose(game.pauseMenu, keys);
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        // entry counts DOWN presses in the forum menu before FIRE, so 0 picks the first entry.
        for (int i = 0; i < entry; i++) {
            choose(game.forumMenu, Phone.DOWN);
        }
        choose(game.forumMenu, Phone.FIRE);
    }

    Displayable waitForScreen(final Class<?> type) throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return type.isInstance(AppMidlet.display.getCurrent()); }
        });
        return AppMidlet.display.getCurrent();
    }

    String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Every item is cast to StringItem, so a form holding any other kind of item makes
            // this throw.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    void command(Command command, Displayable screen) throws Exception {
        // Calls commandAction as a softkey would, then sync waits until the event thread has
        // handled what was queued.
        Phone.display().commandAction(command, screen);
        Phone.sync();
    }

    String textScene() throws Exception {
        Phone.waitFor(new Callable<Boolean>() {
            // The two prefixes mark waiting messages, so the text returned is the server's answer
            // rather than a progress line.
            public Boolean call() { return GameData.screenState == 14 && !game.sceneLines[0].startsWith("正在") && !game.sceneLines[0].startsWith("读取"); }
        });
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.sceneLines.length; i++) {
            text.append(game.sceneLines[i]);
        }
        return text.toString();
    }

    @Test
    public void theNoticeShowsAsATextScene() throws Exception {
        startForum();
        forum(0);
        assertTrue(textScene().startsWith("【游戏告示】"));
    }

    /** Its first line, long in narrow characters, puts the panel partly off the screen. */
    @Test
    public void aNoticeInNarrowCharactersPaints() throws Exception {
        // The notice is written into a temporary folder that the server reads. The sleep and sync
        // let several frames paint, so a paint fault would reach stderr and fail noFault.
        File dir = Files.createTempDirectory("forum").toFile();
        Files.write(new File(dir, "notice.txt").toPath(), "Notice: the forum server moves to a new address next week, please update the game when asked.".getBytes("UTF-8"));
        startForum(dir.getPath());
        forum(0);
        assertTrue(textScene().startsWith("Notice: the forum server"));
        Thread.sleep(300);
        Phone.sync();
    }

    @Test
    public void theForumListShowsTheRequestedPages() throws Exception {
        startForum();
        forum(1);
        final Form list = (Form) waitForScreen(Form.class);
        assertTrue(text(list).startsWith("新手上路\n请问存档在哪里？"));
        // The wait compares identity, not type, because the first page is also a Form. prevCommand
        // must then bring back a Form starting with the first page's text.
        command(game.nextCommand, list);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return AppMidlet.display.getCurrent() instanceof Form && AppMidlet.display.getCurrent() != list; }
        });
        final Form second = (Form) AppMidlet.display.getCurrent();
        assertTrue(text(second).startsWith("老玩家\n走到NPC面前"));
        command(game.prevCommand, second);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return AppMidlet.display.getCurrent() instanceof Form && AppMidlet.display.getCurrent() != second; }
        });
        assertTrue(text((Form) AppMidlet.display.getCurrent()).startsWith("新手上路\n"));
    }

    @Test
    public void theEssenceListShowsTheEssencePosts() throws Exception {
        startForum();
        forum(3);
        assertTrue(text((Form) waitForScreen(Form.class)).startsWith("逍遥子\n"));
    }

    @Test
    public void aPostAppearsInTheForumList() throws Exception {
        startForum();
        forum(2);
        Form post = (Form) waitForScreen(Form.class);
        // The name and content hold spaces, '&' and '=', so finding them unchanged in the list
        // shows that both fields survive the request.
        game.nameField.setString("测试员 1&2");
        game.contentField.setString("大家好 & 再见=bye");
        command(game.submitCommand, post);
        assertEquals("消息发送成功！", textScene());
        closeText();
        forum(1);
        assertTrue(text((Form) waitForScreen(Form.class)).startsWith("测试员 1&2\n大家好 & 再见=bye"));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        startForum();
        forum(2);
        Form post = (Form) waitForScreen(Form.class);
        // Only the name is filled. After the Alert and half a second, the server's log must hold
        // no sendMSG request.
        game.nameField.setString("测试员");
        command(game.submitCommand, post);
        assertEquals("请将内容填写完整！", ((Alert) waitForScreen(Alert.class)).getString());
        Thread.sleep(500);
        assertFalse(requests.toString().contains("sendMSG"));
    }

    @Test
    public void withTheServerDownARequestFails() throws Exception {
        startForum();
        // Waiting for the process to exit makes the connection fail before the notice is
        // requested.
        server.destroy();
        server.waitFor();
        forum(0);
        assertEquals("连接失败，请重试或改变游戏设置的连接方式！", textScene());
        // The client prints the refused connection's trace.
        Phone.errors();
    }

    @Test
    public void theSettingsChooseTheConnectionMode() throws Exception {
        startForum();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        // Five DOWN presses reach the settings, which open in state 75, and the third settings
        // entry switches the mode. FIRE is pressed on each poll until the text closes and settings
        // return. SOFT_RIGHT goes back to pause, where two DOWN presses pick the forum.
        choose(game.pauseMenu, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitState(75);
        choose(game.settingsMenu, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("已经使用CNNET连接", textScene());
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Phone.press(Phone.FIRE);
                return GameData.screenState == 75;
            }
        });
        choose(game.settingsMenu, Phone.SOFT_RIGHT);
        Phone.waitState(18);
        forumFromPause(0, Phone.DOWN, Phone.DOWN);
        assertTrue(textScene().startsWith("【游戏告示】"));
    }
}
