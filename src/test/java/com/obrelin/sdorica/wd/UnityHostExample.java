package com.obrelin.sdorica.wd;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: does Unity's part, and no more, in Robolectric's Android host. It creates WD with an
 * Activity, then calls it by name as Unity's AndroidJavaObject does, one call a line of the file
 * named by -Dcalls: the method name, then its string arguments, tab-separated. "GroupSDK." or
 * "ChatSDK." before the name calls that singleton's getInstance(). Not a test of its own: run it
 * as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final int INIT_TRIES = 50;

    @Test
    public void run() throws Exception {
        WD wd = new WD(Robolectric.buildActivity(Activity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t");
            String name = parts[0];
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            Object target = wd;
            if (name.startsWith("GroupSDK.")) {
                target = GroupSDK.getInstance();
            } else if (name.startsWith("ChatSDK.")) {
                target = ChatSDK.getInstance();
            }
            name = name.substring(name.indexOf('.') + 1);
            Object result = call(target, name, args);
            // as Unity does, polls _InitializeListeners a short wait apart while it answers "false"
            for (int i = 1; name.equals("_InitializeListeners") && "false".equals(result) && i < INIT_TRIES; i++) {
                Thread.sleep(200);
                result = call(target, name, args);
            }
        }
    }

    private static Object call(Object target, String name, String[] args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                }
                System.out.println("Unity -> " + name + "(" + String.join(", ", args) + ")");
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("    returned " + result);
                }
                return result;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }
}
