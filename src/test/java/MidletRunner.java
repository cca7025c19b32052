import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** @RunWith(MidletRunner.class) [@MidletRunner.Midlet("Main")]: per test class, a fresh MicroEmulator MIDletClassLoader
 *  loads (and instruments) target/classes + target/test-classes, starts that MIDlet, then loads the test class with it. */
public class MidletRunner extends BlockJUnit4ClassRunner {
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface Midlet { String value(); }
    /**
     * Written by other threads and read by the test thread, hence volatile.
     */
    public static volatile Throwable uncaught;              // last exception that killed a thread (event thread, game loop)

    public MidletRunner(Class<?> k) throws Exception { super(load(k)); }

    static synchronized Class<?> load(Class<?> k) throws Exception {
        // The emulator and the uncaught-exception handler are set up once per JVM. Later test
        // classes reuse them.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--logCallLocation", "false"});   // device, Launcher, in-memory RMS
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) { uncaught = e; e.printStackTrace(); } });
        }
        MIDletContext prev = MIDletBridge.getMIDletContext();
        // Destroys the previous class's MIDlet unless the current context is the launcher's.
        if (prev == null || !prev.isLauncher()) MIDletBridge.notifyDestroyed(); // destroyApp the previous class's MIDlet
        // Empties the record stores so progress saved by one test class does not carry into the
        // next.
        MIDletBridge.getRecordStoreManager().deleteStores();
        uncaught = null;
        MIDletClassLoader l = new MIDletClassLoader(MidletRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String n) {     // MIDlet classes = those found in our two dirs, rest from parent
                // Returning true loads from the parent. The runner and its nested classes come
                // from there, so the test and the MIDlet share one uncaught field. Only classes
                // found in the two directories are loaded afresh.
                return super.classLoadByParent(n) || n.startsWith(MidletRunner.class.getName()) || findResource(getClassResourceName(n)) == null; } };
        URL tests = k.getProtectionDomain().getCodeSource().getLocation();   // .../target/test-classes/
        // target/classes is added before test-classes, so a main class wins over a test class of
        // the same name.
        l.addURL(new URL(tests, "../classes/"));
        l.addURL(tests);
        MIDletResourceLoader.classLoader = l;                // used by the rewritten Class.getResourceAsStream
        Midlet m = k.getAnnotation(Midlet.class);
        if (m != null) {                                     // as Common.startMidlet
            MIDletContext ctx = new MIDletContext();
            // The context is set on this thread only while the MIDlet is built and started. It is
            // cleared even when either step throws.
            MIDletBridge.setThreadMIDletContext(ctx);
            try { l.loadClass(m.value()).newInstance(); ctx.getMIDletAccess().startApp(); }
            finally { MIDletBridge.setThreadMIDletContext(null); }
        }
        // The test class is loaded through the same loader, so its static fields are the running
        // MIDlet's.
        return Class.forName(k.getName(), true, l);
    }

    public static DisplayAccess display() {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** keyPressed+keyReleased to the current Displayable through the MIDP event queue, then sync(). */
    public static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits until everything queued so far on the MIDP event thread (keys, repaints, callSerially) has run. */
    public static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        // After 5 seconds this fails, with the last thread-killing exception as the cause.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("MIDP event thread blocked or dead", uncaught);
    }
}
