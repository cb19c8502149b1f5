package com.zalneren.callsautoresponder;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons (DbHandler,
 * SettingsHandler, NotificationHandler, ...) would carry one test's database and settings into the
 * next. After each test this runner drops every loaded singleton of the app (a static field whose
 * type is its own class), so each test starts like a fresh process.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static List<String> appClasses;
    /** A language chosen in the app (Locale.setDefault) would stay for the later tests of the JVM. */
    private static final Locale JVM_LOCALE = Locale.getDefault();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return ResetLifecycle.class;
    }

    /**
     * androidx JobIntentService keeps each service's enqueuer, with the JobScheduler of the test
     * that first used it, in a static map: an earlier test's scheduler (and its shadow class, which
     * differs between test classes with their own JobScheduler shadows) would take this test's work.
     * The map is emptied before the application of this test starts.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Field enqueuers = sandbox.getRobolectricClassLoader().loadClass("androidx.core.app.JobIntentService")
                .getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Locale.setDefault(JVM_LOCALE);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    static synchronized List<String> appClasses() throws Exception {
        if (appClasses == null) {
            Path root = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(root)) {
                appClasses = files.map(p -> root.relativize(p).toString())
                        .filter(p -> p.endsWith(".class"))
                        .filter(p -> !p.matches("(androidx|com/google|com/android|pub|kotlin|kotlinx|org|javax|io|META-INF)/.*"))
                        .filter(p -> !p.startsWith("com/zalneren/web/keywordsmsautoreply/R"))
                        .map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList());
            }
        }
        return appClasses;
    }

    public static class ResetLifecycle extends DefaultTestLifecycle {
        @Override
        public void afterTest(java.lang.reflect.Method method) {
            super.afterTest(method);
            try {
                ClassLoader loader = getClass().getClassLoader();
                Method findLoaded = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
                findLoaded.setAccessible(true);
                for (String name : appClasses()) {
                    Class<?> cls = (Class<?>) findLoaded.invoke(loader, name);
                    if (cls == null) {
                        continue;
                    }
                    for (Field field : cls.getDeclaredFields()) {
                        int mod = field.getModifiers();
                        if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
                // the language the app read from its preferences, as a new process reads it again
                Class<?> application = (Class<?>) findLoaded.invoke(loader, "com.zalneren.callsautoresponder.CallsAutoresponderApplication");
                if (application != null) {
                    Field language = application.getDeclaredField("language");
                    language.setAccessible(true);
                    language.set(null, null);
                }
                // androidx FileProvider caches its parsed roots, with this test's data directory
                Class<?> fileProvider = (Class<?>) findLoaded.invoke(loader, "androidx.core.content.FileProvider");
                if (fileProvider != null) {
                    Field cache = fileProvider.getDeclaredField("sCache");
                    cache.setAccessible(true);
                    ((Map<?, ?>) cache.get(null)).clear();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
