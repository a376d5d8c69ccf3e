package start;

import android.content.Context;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.policy.WindowManagerPolicy;
import com.landetro.xedgepro.xposed.HookMain;

import app.util.Constants;
import app.util.Logger;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Starts the module as Xposed would and prints the hooks it installed. Run by the README's start
 * command; the tests start the module through start() as well.
 */
@RunWith(RobolectricTestRunner.class)
public class StartModule {
    private static HookMain module;

    /** Makes the app's data folder, as a device does at install, before the host creates the app. */
    @BeforeClass
    public static void install() {
        new File(Constants.DATA_DIR).mkdirs();
    }

    /**
     * Xposed's part, once per process: HookMain, initZygote, then handleLoadPackage("android") with
     * the loader that sees android-all's system-server classes. Then, on each call, system_server's
     * part: PhoneWindowManager.init with the current context, run through its hooks. Its own body
     * needs a running system_server, so a last hook skips it.
     */
    public static void start() throws Throwable {
        Method init = PhoneWindowManager.class.getMethod("init", Context.class, WindowManagerPolicy.WindowManagerFuncs.class);
        if (module == null) {
            module = new HookMain();
            module.initZygote(new IXposedHookZygoteInit.StartupParam());
            XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
            param.packageName = "android";
            param.classLoader = StartModule.class.getClassLoader();
            module.handleLoadPackage(param);
            XposedBridge.hookMethod(init, XC_MethodReplacement.returnConstant(null));
        }
        XposedBridge.invokeHooked(init, new PhoneWindowManager(), RuntimeEnvironment.getApplication(), null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void start_() throws Throwable {
        start();
        System.out.println("Module log:");
        System.out.print(Logger.getLogs());
        System.out.println("Hooks installed:");
        for (Member m : XposedBridge.getHookedMethods())
            System.out.println("  " + m.getDeclaringClass().getName() + "." + m.getName());
    }
}
