// The start: a short stand-in for the uni-app host (the runtime that loads this plug-in), under
// Robolectric. It does the host's part and no more; see README.md.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One uni-app page (a FragmentActivity) with one instance of each module that
 * dcloud_uniplugins.json lists. Every line it prints is kept in log.
 */
public class Host {
    /**
     * Built and set up by Robolectric in the constructor; started pages and permission requests
     * are read from its shadow.
     */
    public final FragmentActivity page;
    /**
     * Every module is given this same instance, and its global event listener prints each event as
     * "event name params".
     */
    public final UniSDKInstance instance;
    /**
     * Keyed by each plug-in's "name" in the config, in config order, which is also the order in
     * which onActivityResult, onRequestPermissionsResult and onDestroy reach the modules.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Each printed line in order; tests search it and may clear it between calls.
     */
    public final List<String> log = new ArrayList<>();
    /** Every Intent the pages started, oldest first. */
    public final List<Intent> started = new ArrayList<>();

    /**
     * Kept so destroy can take the uni-app page through pause, stop and destroy.
     */
    private final ActivityController<FragmentActivity> pageController;
    /** Pages opened from the page, newest last, with the request code they were started for. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Parallel to opened: entry i is the request code that opened page i was started with. Both
     * lists are added to and removed from at the same index, so they must stay the same length.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The shadow only reports the last request, so remembering it is how answerPermissions tells a
     * new request from one it has already answered.
     */
    private ShadowActivity.PermissionsRequest lastPermissionRequest;
    /**
     * The engine already given its onInit, so each new TextToSpeech instance is answered once.
     */
    private TextToSpeech answeredTts;
    /**
     * How many toasts have been printed; settle prints one line for each toast beyond this count.
     */
    private int toastsShown;

    /**
     * Any failure while reading the config or building a module propagates out of the constructor.
     * For example, a class that is not a UniModule fails the cast with ClassCastException. Each
     * module is built through its no-argument constructor.
     */
    public Host() throws Exception {
        pageController = Robolectric.buildActivity(FragmentActivity.class).setup();
        page = pageController.get();
        instance = new UniSDKInstance(page);
        instance.setGlobalEventListener((name, params) -> print("event " + name + " " + toText(params)));
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : config.getJSONArray("nativePlugins")) {
                JSONArray plugins = ((JSONObject) group).getJSONArray("plugins");
                for (int i = 0; i < plugins.size(); i++) {
                    JSONObject plugin = plugins.getJSONObject(i);
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    module.setUniSDKInstance(instance);
                    // With a duplicate name, the later module replaces the earlier one but keeps
                    // the first one's position in the map.
                    modules.put(plugin.getString("name"), module);
                }
            }
        }
    }

    /**
     * Runs one line of a calls file, "Module.method {json options}"; blank lines and # comments
     * are skipped.
     */
    public void call(String line) throws Exception {
        // Trimming first means leading spaces do not become an empty name.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        // For "TtsModule.speak {"text":"hi"}" the name is "TtsModule.speak" and the options are
        // the parsed object. With no space, as in "TtsModule.stop", options stay null. Malformed
        // JSON throws out of call.
        JSONObject options = space < 0 ? null : JSON.parseObject(line.substring(space + 1));
        // The split is at the first dot, so "A.b.c" looks for method "b.c" in module "A" and finds
        // none. With no dot at all, module stays null.
        int dot = name.indexOf('.');
        UniModule module = dot < 0 ? null : modules.get(name.substring(0, dot));
        Method method = module == null ? null : findMethod(module, name.substring(dot + 1));
        // Unknown modules, methods without @UniJSMethod and names without a dot all land here, and
        // settle is not run.
        if (method == null) {
            print(name + " -> no such module method");
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Arguments are filled by type: JSONObject parameters get the options, which may be null.
        // Each UniJSCallback parameter gets its own printing callback. Any other parameter type is
        // passed as null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSONObject.class) args[i] = options;
            else if (types[i] == UniJSCallback.class) args[i] = callback(name);
        }
        try {
            method.invoke(module, args);
        } catch (InvocationTargetException e) {
            print(name + " threw " + e.getCause());
        }
        // Settling after every line lets posted and asynchronous work finish before the next line
        // runs.
        settle();
    }

    private static Method findMethod(UniModule module, String name) {
        // getMethods yields public methods, inherited ones included. When overloads share the
        // name, whichever annotated one it lists first is used.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) return method;
        }
        return null;
    }

    private UniJSCallback callback(String name) {
        // The two callbacks differ only by the "(keep-alive)" marker, so the log shows whether the
        // module asked to answer again.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(name + " -> " + toText(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(name + " -> (keep-alive) " + toText(data));
            }
        };
    }

    /**
     * Plays Android and the device until nothing more happens: runs the main looper, answers a new
     * TextToSpeech engine's initialisation, opens started pages, hands finished pages' results and
     * permission requests to every module, and prints toasts.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | runs all four steps on every pass. The loop repeats while
            // any step did something, because each can post more looper work, and stops after a
            // pass in which none did.
            busy = startEngine() | openStarted() | closeFinished() | answerPermissions();
            for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
                print("toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** As a device's engine binds, a new one reports its start after what the main looper held. */
    private boolean startEngine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the newest instance is checked, so an engine that is already answered is skipped.
        if (tts == null || tts == answeredTts) return false;
        answeredTts = tts;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Returning true makes settle idle the looper again for work that onInit posted.
        return true;
    }

    private boolean openStarted() {
        // One started intent is handled per call; settle keeps calling until the queue is empty.
        ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
        if (next == null) return false;
        Intent intent = next.intent;
        started.add(intent);
        // a permission prompt: answerPermissions plays it
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return true;
        String extras = intent.getExtras() == null ? "" : " " + toText(bundleMap(intent));
        // Explicit intents print their class name; implicit ones print the action and data Uri,
        // such as a VIEW action with a store Uri.
        String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
        print("start " + target + (next.requestCode >= 0 ? " for " + next.requestCode : "") + extras);
        // Only intents naming a component open a page, which is set up with that intent and has
        // its request code stored at the same index. A class that is not an Activity still throws
        // from asSubclass.
        if (intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(target).asSubclass(Activity.class);
                opened.add(Robolectric.buildActivity(cls, intent).setup());
                requestCodes.add(next.requestCode);
            } catch (ClassNotFoundException e) {
                print("no such page " + target);
            }
        }
        return true;
    }

    private static Map<String, Object> bundleMap(Intent intent) {
        // TreeMap sorts the keys, so extras print in a stable order, e.g. title before webUrl.
        Map<String, Object> map = new TreeMap<>();
        for (String key : intent.getExtras().keySet()) map.put(key, intent.getExtras().get(key));
        return map;
    }

    private boolean closeFinished() {
        boolean closed = false;
        // Walking from the newest page down lets remove(i) run without shifting indexes still to
        // be visited.
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i).get();
            if (!activity.isFinishing()) continue;
            opened.remove(i).pause().stop().destroy();
            int requestCode = requestCodes.remove(i);
            ShadowActivity shadow = shadowOf(activity);
            print("finish " + activity.getClass().getName() + " result " + shadow.getResultCode()
                    + (shadow.getResultIntent() == null ? "" : " " + toText(bundleMap(shadow.getResultIntent()))));
            // Only pages started for a result, with a code of 0 or more, report back. The result
            // goes to every module, which must pick its own request code.
            if (requestCode >= 0) {
                for (UniModule module : modules.values()) {
                    module.onActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            closed = true;
        }
        return closed;
    }

    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request == null || request == lastPermissionRequest) return false;
        lastPermissionRequest = request;
        print("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions) + " denied");
        // Every requested permission is answered as denied, one result per permission.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return true;
    }

    /** The newest open page: the last one opened, else the uni-app page. */
    public Activity top() {
        return opened.isEmpty() ? page : opened.get(opened.size() - 1).get();
    }

    /** Closes every page, newest first, and calls each module's page-destroy hook. */
    public void destroy() {
        // Pages opened from the uni-app page close newest first, then the page itself, then each
        // module's onDestroy runs. The final idle runs anything those steps posted.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        opened.clear();
        pageController.pause().stop().destroy();
        for (UniModule module : modules.values()) module.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String line) {
        log.add(line);
        // Lines go both to log, for tests, and to standard output, for a plain run.
        System.out.println(line);
    }

    private static String toText(Object data) {
        // Strings are printed as they are, without quotes. Anything else becomes JSON with map
        // keys sorted, so {"code","data","type"} always appear in that order.
        return data instanceof String ? (String) data : JSON.toJSONString(data, SerializerFeature.MapSortField);
    }
}
