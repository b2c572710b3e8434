/*
 * The start's launcher: runs the app under Robolectric, its host here, and does the part of the
 * host that Robolectric leaves out, and no more. It starts the ad server stand-in (AdServer),
 * grants the manifest's permissions and gives the device an Android ID as an install and a device
 * would, launches the manifest's launcher activity, runs each service the app starts with the
 * app's own intent (bound services Robolectric runs itself, as robolectric.bindRealServices is
 * set in the pom), does a renderer's part for the banner's WebView (playPageLoads),
 * and after launcher.seconds (10 unless set) finishes the activity as Android does. The tests
 * use the same host parts (install, runUntil, playPageLoads).
 * Run: mvn -q test -Dtest=Launcher [-Dlauncher.seconds=N]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    private static int sStartId;

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        Application app = install();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
        playPageLoads(activity.get().getWindow().getDecorView());
        activity.start().postCreate(null).resume().visible();
        runUntil(() -> false, Long.getLong("launcher.seconds", 10) * 1000);

        activity.pause().stop().destroy();
        int reports = AdServer.requests.size();
        runUntil(() -> AdServer.requests.size() > reports, 10000);
    }

    /** Does what an install and a device do: the server stand-in, the manifest's permissions, an Android ID. */
    public static Application install() throws Exception
    {
        AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Every requested permission is granted here, unlike Android from API 23 on, where
        // dangerous permissions wait for the user's consent.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Each install() call gives a new random ID, unlike a device, where the ID stays the same
        // across launches of the app.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%016x", new Random().nextLong()));
        return app;
    }

    /** Runs the main looper and the services the app starts until done or the time is up; returns done. */
    public static boolean runUntil(BooleanSupplier done, long milliseconds) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records binds among the started services; its own record of what it bound tells them apart.
        Map<?, ?> boundServices = ReflectionHelpers.getField(ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
        for (long end = System.currentTimeMillis() + milliseconds; !done.getAsBoolean(); Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                if (!boundServices.containsKey(intent.getComponent()))
                {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, ++sStartId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /**
     * Does a renderer's part for the WebViews in view: has Robolectric play each page load to their
     * clients, keeps the frame that their layout gives (Robolectric's WebView hands it to a provider
     * that keeps none) and paints the loaded page as a plain placeholder of two colours. The pixels
     * show under Robolectric's native graphics mode, which the launcher runs in.
     */
    public static void playPageLoads(View view)
    {
        if (view instanceof WebView)
        {
            shadowOf((WebView) view).performSuccessfulPageLoadClientCallbacks();
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            {
                v.setLeft(left);
                v.setTop(top);
                v.setRight(right);
                v.setBottom(bottom);
            });
            view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.BLUE}));
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                playPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
