// Stand-in for the phone's screen and finger: runs ColourDesign's activities in Robolectric, its Android host, follows
// every activity the app starts (results handed back to the starter), and taps, touches, types, goes back, waits and
// takes shots; it also stands in for the phone's gallery, location, accounts of the sign-in SDKs, push and home button.
package start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_fcm.fcm_message_handler;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    private final ArrayList<screen> finished = new ArrayList<>();   // finished and paused, not yet stopped and destroyed
    public final List<Intent> outside = new ArrayList<>();   // the intents that went out of the app, in order
    private boolean background;
    private Toast toast;
    private long toast_until;

    public phone()
    {
        gallery.photo = null;
    }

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
        clear();
        shadowOf(Looper.getMainLooper()).idle();
        Field instance = DataStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void clear()
    {
        destroy_finished();
        while (!stack.isEmpty())
        {
            screen s = stack.remove(stack.size() - 1);
            if (!s.controller.get().isFinishing())
                s.controller.get().finish();
            s.controller.pause().stop().destroy();
        }
        background = false;
    }

    private void open(Intent intent, int request_code) throws Exception
    {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            clear();
        screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.controller.pause();
        screen s = new screen();
        s.intent = intent;
        s.request_code = request_code;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        s.controller = Robolectric.buildActivity(type, intent);
        stack.add(s);
        s.controller.setup();
        if (below != null)   // covered by the new screen
            below.controller.stop();
    }

    // As Android does, stops and destroys the finished activities only once the new top one has resumed and is idle
    private void destroy_finished()
    {
        for (screen s : finished)
            s.controller.stop().destroy();
        finished.clear();
    }

    // Hands finished activities' results down the stack and opens the activities the app asked for (Robolectric
    // records every start, from an activity or the application, in one list)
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
            finished.add(s);
            if (i > 0 && i == stack.size())
            {
                screen parent = stack.get(i - 1);
                parent.controller.restart();
                if (s.request_code >= 0)
                    shadowOf(parent.controller.get()).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
                parent.controller.resume();
            }
            changed = true;
        }
        if (!changed)
            destroy_finished();
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null)
        {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()))
            {
                answer_permissions(next);
                continue;
            }
            if (Intent.ACTION_PICK.equals(next.intent.getAction()))
            {
                // the gallery: the user picks the phone's photo, or goes back when it has none
                shadowOf(top()).receiveResult(next.intent, gallery.photo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        gallery.photo != null ? new Intent().setData(gallery.PHOTO) : null);
                continue;
            }
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(top().getPackageName()))
            {
                went_out(next.intent);
                if (next.requestCode >= 0)   // the user comes back from the other app, which gave no result
                    shadowOf(top()).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            open(next.intent, next.requestCode);
            changed = true;
        }
        return changed;
    }

    // Prints what a user would see go out: a share's file and its size or its text, else the action and its uri
    private void went_out(Intent intent)
    {
        outside.add(intent);
        Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        String what = shown.getAction() + (shown.getData() != null ? " " + shown.getData() : "");
        if (Intent.ACTION_SEND.equals(shown.getAction()))
        {
            Uri file = shown.getParcelableExtra(Intent.EXTRA_STREAM);
            what = "share " + shown.getType() + (file != null ? " " + file + " (" + size(file) + ")" : "")
                    + (shown.getStringExtra(Intent.EXTRA_TEXT) != null ? ": " + shown.getStringExtra(Intent.EXTRA_TEXT) : "");
        }
        System.out.println("[phone] outside intent: " + what);
    }

    private String size(Uri file)
    {
        try (InputStream in = top().getContentResolver().openInputStream(file))
        {
            return in.transferTo(OutputStream.nullOutputStream()) + " bytes";
        }
        catch (Exception e)
        {
            return "unreadable: " + e;
        }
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
            watch_toast();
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

    // A toast stays up for its duration from when it is first seen
    private void watch_toast()
    {
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != toast)
        {
            toast = t;
            toast_until = SystemClock.uptimeMillis() + (t.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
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
        if (popup != null && popup.isShowing() && popup.getContentView().getContext() == top())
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
        return find(target, false);
    }

    // Of several views so named, the finger goes for the first that it can work (e.g. a dialog's button that reads as
    // its title)
    private View find(String target, boolean workable)
    {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        View first = null;
        for (View root : windows())
        {
            ArrayList<View> views = new ArrayList<>();
            collect(root, views);
            for (View v : views)
                if ((id != 0 && v.getId() == id) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(target)))
                {
                    if (!workable || workable(v))
                        return v;
                    if (first == null)
                        first = v;
                }
        }
        if (first != null)
            return first;
        throw new IllegalStateException("nothing on screen is named or reads '" + target + "'");
    }

    private static boolean workable(View v)
    {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (takes_touches(v))
                return true;
        return false;
    }

    // A finger down and up at the centre of the shown view
    public void tap(String target) throws Exception
    {
        View v = find(target, true);
        stroke(v, target, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        idle();
    }

    // A finger down at X,Y of the view (in its pixels) and up again there
    public void touch(String target, float x, float y) throws Exception
    {
        stroke(find(target), target, x, y, x, y, 0);
        idle();
    }

    // A finger down at X1,Y1, moved in steps to X2,Y2 and up there, for views that read touches rather than clicks
    public void drag(String target, float x1, float y1, float x2, float y2) throws Exception
    {
        stroke(find(target), target, x1, y1, x2, y2, 0);
        idle();
    }

    // A finger kept down at the centre of the view past the long-press time
    public void hold(String target) throws Exception
    {
        View v = find(target, true);
        stroke(v, target, v.getWidth() / 2f, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f, ViewConfiguration.getLongPressTimeout() + 100);
        idle();
    }

    // The finger goes through the window that holds the view, as on a phone: whatever lies on top at that point gets
    // the touch. It fails when the view has no size, when the point is off the window, under a dialog or the open menu,
    // when a view drawn later lies over the point and takes touches or takes this one, and when nothing takes it.
    private void stroke(View v, String target, float x1, float y1, float x2, float y2, long hold) throws Exception
    {
        if (v.getWidth() == 0 || v.getHeight() == 0)
            throw new IllegalStateException("'" + target + "' has no size");
        View root = v.getRootView();
        List<View> windows = windows();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow().getDecorView() != root && windows.indexOf(d.getWindow().getDecorView()) < windows.indexOf(root))
                throw new IllegalStateException("'" + target + "' is under a dialog");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + x1, y = at[1] + y1;
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight())
            throw new IllegalStateException("'" + target + "' lies off the screen, at " + (int) x + "," + (int) y);
        ArrayList<View> views = new ArrayList<>();
        collect(root, views);
        Rect shown = new Rect();
        for (int i = views.indexOf(v) + 1; i < views.size(); i++)
        {
            View w = views.get(i);
            if (!inside(w, v) && w.getGlobalVisibleRect(shown) && shown.contains((int) x, (int) y) && takes_touches(w))
                throw new IllegalStateException("'" + target + "' is under " + name(w) + ", which takes touches at " + (int) x + "," + (int) y);
        }
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent())
            if (p instanceof DrawerLayout)
                for (int i = 0; i < ((DrawerLayout) p).getChildCount(); i++)
                {
                    View drawer = ((DrawerLayout) p).getChildAt(i);
                    if (((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity != 0 && ((DrawerLayout) p).isDrawerOpen(drawer) && v != drawer && !inside(v, drawer))
                        throw new IllegalStateException("'" + target + "' is under the open " + name(drawer));
                }
        // The touch goes down to the view; one that lets it pass on hands it to what lies beneath
        long now = SystemClock.uptimeMillis();
        boolean taken = root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        View receiver = taken ? receiver(root) : null;
        boolean above = receiver != null && receiver != v && !inside(receiver, v) && !inside(v, receiver) && views.indexOf(receiver) > views.indexOf(v);
        boolean takes = receiver != null && (takes_touches(receiver) || receiver == v || inside(receiver, v)) || workable(v);
        if (above || !takes)
        {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
            throw new IllegalStateException(above ? "'" + target + "' is under " + name(receiver) + ", which takes the touch at " + (int) x + "," + (int) y
                    : "nothing takes a touch at '" + target + "'");
        }
        if (hold > 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        long t = SystemClock.uptimeMillis();
        for (int i = 1; i < 10 && (x1 != x2 || y1 != y2); i++)
            root.dispatchTouchEvent(MotionEvent.obtain(now, t + i * 20, MotionEvent.ACTION_MOVE, x + (x2 - x1) * i / 10, y + (y2 - y1) * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, t + (x1 != x2 || y1 != y2 ? 250 : 0), MotionEvent.ACTION_UP, x + x2 - x1, y + y2 - y1, 0));
    }

    // The view that took the last finger down: each view group hands it on to its first touch target
    private static View receiver(View root) throws Exception
    {
        Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
        first.setAccessible(true);
        View v = root;
        while (v instanceof ViewGroup)
        {
            Object target = first.get(v);
            if (target == null)
                break;
            Field child = target.getClass().getDeclaredField("child");
            child.setAccessible(true);
            v = (View) child.get(target);
        }
        return v;
    }

    private static boolean inside(View v, View group)
    {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent())
            if (p == group)
                return true;
        return false;
    }

    private static boolean takes_touches(View v)
    {
        if (v.isClickable() || v.isLongClickable() || (v instanceof AdapterView && ((AdapterView<?>) v).getOnItemClickListener() != null))
            return true;
        try
        {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(v);
            if (listeners == null)
                return false;
            Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners) != null;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String name(View v)
    {
        String n = v.getClass().getSimpleName();
        if (v.getId() != View.NO_ID && v.getResources() != null)
            try
            {
                n = "'" + v.getResources().getResourceEntryName(v.getId()) + "'";
            }
            catch (RuntimeException e) { }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            n += " (" + ((TextView) v).getText() + ")";
        return n;
    }

    // Types into a text field, or into the text field of a search bar
    public void type(String target, String text) throws Exception
    {
        View v = find(target);
        ArrayList<View> views = new ArrayList<>();
        collect(v, views);
        for (View field : views)
            if (!(v instanceof TextView) && field instanceof EditText)
                v = field;
        ((TextView) v).setText(text);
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

    // The texts on screen: a toast while it is up, then each window's, topmost first
    public List<String> texts()
    {
        ArrayList<String> out = new ArrayList<>();
        watch_toast();
        if (toast != null && SystemClock.uptimeMillis() < toast_until)
        {
            if (toast.getView() != null)
                texts_of(toast.getView(), out);
            if (out.isEmpty() && ShadowToast.getTextOfLatestToast() != null)
                out.add(ShadowToast.getTextOfLatestToast());
        }
        for (View root : windows())
            texts_of(root, out);
        return out;
    }

    private static void texts_of(View root, List<String> out)
    {
        ArrayList<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                out.add(((TextView) v).getText().toString());
    }

    // The phone's gallery holds this photo (null: none), with which it answers every pick the app asks for
    public void photo(File picture)
    {
        gallery.photo = picture;
        Robolectric.setupContentProvider(gallery.class, "media");
    }

    // The app is allowed the location, and the phone is there
    public void location(double latitude, double longitude)
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    // The account the sign-in of facebook, twitter or apple answers with; "none" makes them all report a cancel
    public void account(String network, String id, String email, String name)
    {
        LoginManager.setTestAccount(network.equals("facebook") ? id : null, "fb-token-" + id, email, name);
        TwitterLoginButton.setTestAccount(network.equals("twitter") ? Long.parseLong(id) : 0, network.equals("twitter") ? name : null, "tw-token-" + id, "tw-secret-" + id);
        FirebaseAuth.setTestAccount(network.equals("apple") ? id : null, "apple-token-" + id, email, name);
    }

    // A push message from Firebase, handed to the app's messaging service
    public void push(Map<String, String> data) throws Exception
    {
        FirebaseMessaging.deliver(Robolectric.setupService(fcm_message_handler.class), data);
        idle();
    }

    // The home button: the app goes to the background
    public void home() throws Exception
    {
        stack.get(stack.size() - 1).controller.pause().stop();
        background = true;
        idle();
    }

    // The app brought back to the front from the launcher, if it is in the background
    public void front() throws Exception
    {
        if (!background)
            return;
        background = false;
        stack.get(stack.size() - 1).controller.restart().resume();
        idle();
    }

    // The phone's clock moves on, and what the app scheduled for that time runs
    public void wait_minutes(int minutes) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        idle();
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
