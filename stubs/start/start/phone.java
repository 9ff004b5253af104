// Stand-in for the phone's screen and finger: runs ColourDesign's activities in Robolectric, its Android host, follows
// every activity the app starts (results handed back to the starter), and taps, types, goes back, waits and takes shots.
package start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norretix.colourdesign.package_data.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class phone
{
    private static class screen
    {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int request_code;
    }

    private final ArrayList<screen> stack = new ArrayList<>();

    // Starts the launcher activity the manifest names, as the phone's home screen would, on a phone with 256 MB for each app
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        open(launcher, -1);
        idle();
    }

    // Ends every activity and the app's process, whose state lives in the DataStore singleton
    public void close() throws Exception
    {
        while (!stack.isEmpty())
        {
            screen s = stack.remove(stack.size() - 1);
            if (!s.controller.get().isFinishing())
                s.controller.get().finish();
            s.controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Field instance = DataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void open(Intent intent, int request_code) throws Exception
    {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).controller.pause();
        screen s = new screen();
        s.intent = intent;
        s.request_code = request_code;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        s.controller = Robolectric.buildActivity(type, intent);
        stack.add(s);
        s.controller.setup();
    }

    // Hands finished activities' results back and opens the activities the app asked for (Robolectric records every
    // start, from an activity or the application, in one list)
    private boolean follow() throws Exception
    {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            screen s = stack.get(i);
            if (!s.controller.get().isFinishing())
                continue;
            ShadowActivity shadow = shadowOf(s.controller.get());
            stack.remove(i);
            s.controller.pause();
            if (i > 0 && i == stack.size())
            {
                screen parent = stack.get(i - 1);
                if (s.request_code >= 0)
                    shadowOf(parent.controller.get()).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
                parent.controller.resume();
            }
            s.controller.stop().destroy();
            changed = true;
        }
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null)
        {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()))
            {
                answer_permissions(next);
                continue;
            }
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(top().getPackageName()))
            {
                System.out.println("[phone] outside intent: " + next.intent);
                continue;
            }
            open(next.intent, next.requestCode);
            changed = true;
        }
        return changed;
    }

    // The permission prompt: the user allows what the phone's settings already grant (a test grants through
    // ShadowApplication.grantPermissions) and denies the rest
    private void answer_permissions(ShadowActivity.IntentForResult request)
    {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++)
            results[i] = top().checkSelfPermission(names[i]);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    // Runs the main looper, background tasks and timers until the app has settled, for at most 60 s of app time
    public void idle() throws Exception
    {
        long limit = SystemClock.uptimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 10 && SystemClock.uptimeMillis() < limit)
        {
            shadowOf(Looper.getMainLooper()).idle();
            draw();
            boolean changed = follow();
            if (changed || busy())
            {
                quiet = 0;
                Thread.sleep(20);
                continue;
            }
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            if (next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() < 10000)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, next.toMillis() - SystemClock.uptimeMillis())));
                quiet = 0;
                continue;
            }
            quiet++;
            Thread.sleep(50);
        }
    }

    // Draws each window as the screen would, which also moves on what scrolls or slides while drawn (e.g. a drawer).
    // The phone's renderer keeps the last frame of a view showing a bitmap recycled since, so that frame stays too.
    private void draw()
    {
        for (View root : windows())
            if (root.getWidth() > 0 && root.getHeight() > 0)
                try
                {
                    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                }
                catch (RuntimeException e)
                {
                    if (!String.valueOf(e.getMessage()).contains("recycled bitmap"))
                        throw e;
                }
    }

    // A background thread of the app's is running (a network call or decoding), not waiting for work
    private static boolean busy()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            String n = t.getName();
            if (t.getState() == Thread.State.RUNNABLE && t != Thread.currentThread()
                    && (n.startsWith("AsyncTask") || n.startsWith("Thread-") || n.startsWith("pool-")))
                return true;
        }
        return false;
    }

    // The windows on screen, the topmost first: shown dialogs, a shown popup window, then the top activity
    private List<View> windows()
    {
        ArrayList<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                roots.add(dialogs.get(i).getWindow().getDecorView());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing())
            roots.add(popup.getContentView().getRootView());
        if (top() != null)
            roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static void collect(View v, List<View> out)
    {
        if (v.getVisibility() != View.VISIBLE)
            return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    // Finds a shown view by its id name, or else by its text (case ignored)
    public View find(String target)
    {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        for (View root : windows())
        {
            ArrayList<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views)
                if ((id != 0 && v.getId() == id) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(target)))
                    return v;
        }
        throw new IllegalStateException("nothing on screen is named or reads '" + target + "'");
    }

    public void tap(String target) throws Exception
    {
        View v = find(target);
        View clickable = v;
        while (clickable != null && !clickable.hasOnClickListeners())
        {
            ViewParent p = clickable.getParent();
            if (p instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(clickable);
                list.performItemClick(clickable, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
            clickable = p instanceof View ? (View) p : null;
        }
        if (clickable != null)
            clickable.performClick();
        else
            touch(v);
        idle();
    }

    // A finger down and up in the middle of the view, for views that read touches rather than clicks
    private static void touch(View v)
    {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
    }

    public void type(String target, String text) throws Exception
    {
        ((TextView) find(target)).setText(text);
        idle();
    }

    public void back() throws Exception
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
            {
                dialogs.get(i).onBackPressed();
                idle();
                return;
            }
        top().onBackPressed();
        idle();
    }

    // The texts on screen, topmost window first
    public List<String> texts()
    {
        ArrayList<String> out = new ArrayList<>();
        for (View root : windows())
        {
            ArrayList<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views)
                if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                    out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    public void shot(String file) throws Exception
    {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        for (View d : windows())
            if (d != root)
                d.draw(c);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
