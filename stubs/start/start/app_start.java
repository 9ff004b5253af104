// The start: runs the CMS stand-in on loopback and ColourDesign in Robolectric, its Android host, then carries out a
// script of user actions from a file, one a line, as a stand-in for the phone's screen and finger:
//   tap <id name or text> | type <id name> <text> | back | idle | shot <file.png> | texts | restart | server stop|start
//   | camera [picture file] (the phone's back camera sees that picture; without one the phone has no camera)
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
                switch (words[0])
                {
                    case "tap": p.tap(line.substring(4).trim()); break;
                    case "type": p.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "back": p.back(); break;
                    case "idle": p.idle(); break;
                    case "shot": p.shot(words[1]); break;
                    case "texts": print(p); break;
                    case "restart": p.close(); p.launch(); break;
                    case "camera": camera.show(words.length > 1 ? new File(words[1]) : null); break;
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
