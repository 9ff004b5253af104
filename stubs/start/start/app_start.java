// The start: runs the CMS stand-in on loopback and ColourDesign in Robolectric, its Android host, then carries out a
// script of user actions from a file, one a line, as a stand-in for the phone's screen and finger:
//   tap <id name or text> | type <id name> <text, or @code: the last reset code mailed> | touch <id> X Y
//   | drag <id> X1 Y1 X2 Y2 | hold <id name or text> | back | idle | shot <file.png> | texts | restart
//   | server stop|start | photo [file] | location LAT LON | account facebook|twitter|apple ID EMAIL NAME | account none
//   | push KEY=VALUE ... | home | wait MINUTES
package start;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cms_server.cms_server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class app_start
{
    public static final int PORT = 18765;

    public static void main(String[] args)
    {
        if (args.length > 0 && !args[0].isEmpty())
            System.setProperty("colourdesign.script", new File(args[0]).getAbsolutePath());
        Result result = JUnitCore.runClasses(app_start.class);
        for (Failure f : result.getFailures())
            System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        cms_server server = cms_server.start(PORT, new File("stubs/cms_data"));
        phone p = new phone();
        try
        {
            p.launch();
            String script = System.getProperty("colourdesign.script");
            if (script == null)
            {
                print(p);
                return;
            }
            for (String line : Files.readAllLines(new File(script).toPath()))
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                System.out.println("> " + line);
                String[] words = line.split("\\s+", 3);
                String[] all = line.split("\\s+");
                if (List.of("tap", "type", "touch", "drag", "hold", "back", "texts", "shot").contains(words[0]))
                    p.front();
                switch (words[0])
                {
                    case "tap": p.tap(line.substring(4).trim()); break;
                    case "type": p.type(words[1], words.length < 3 ? "" : words[2].equals("@code") ? server.mLastMailedCode : words[2]); break;
                    case "touch": p.touch(all[1], Float.parseFloat(all[2]), Float.parseFloat(all[3])); break;
                    case "drag": p.drag(all[1], Float.parseFloat(all[2]), Float.parseFloat(all[3]), Float.parseFloat(all[4]), Float.parseFloat(all[5])); break;
                    case "hold": p.hold(line.substring(5).trim()); break;
                    case "photo": p.photo(words.length > 1 ? new File(words[1]) : null); break;
                    case "location": p.location(Double.parseDouble(all[1]), Double.parseDouble(all[2])); break;
                    case "account":
                        String[] a = line.split("\\s+", 5);
                        p.account(a[1], a.length > 2 ? a[2] : "0", a.length > 3 ? a[3] : "", a.length > 4 ? a[4] : "");
                        break;
                    case "push":
                        HashMap<String, String> data = new HashMap<>();
                        Matcher m = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(line.substring(4).trim());
                        while (m.find())
                            data.put(m.group(1), m.group(2));
                        p.push(data);
                        break;
                    case "home": p.home(); break;
                    case "wait": p.wait_minutes(Integer.parseInt(words[1])); break;
                    case "back": p.back(); break;
                    case "idle": p.idle(); break;
                    case "shot": p.shot(words[1]); break;
                    case "texts": print(p); break;
                    case "restart": p.close(); p.launch(); break;
                    case "server":
                        if (words[1].equals("stop"))
                            server.stop();
                        else
                            server = cms_server.start(PORT, new File("stubs/cms_data"));
                        break;
                    default: throw new IllegalArgumentException("unknown action: " + line);
                }
            }
        }
        finally
        {
            server.stop();
        }
    }

    private static void print(phone p)
    {
        System.out.println("[" + (p.top() == null ? "no activity" : p.top().getClass().getSimpleName()) + "]");
        for (String t : p.texts())
            System.out.println("  " + t);
    }
}
