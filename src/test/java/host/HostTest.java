/*
 * Base for the Robolectric tests: a new Host is built before each test and destroyed after it, and
 * the helpers read the Host's call log and drive whichever activity is on top. The tap helpers
 * call host.settle() before they return, so the next assertion runs after it. answer parses the
 * newest logged reply for a call as JSON.
 */
package host;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets one uni-app page with the plug-in's modules, joined as the start example joins
 * them, and closes it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Host host;

    @Before
    public void openPage() throws Exception {
        host = new Host();
    }

    @After
    public void closePage() {
        host.destroy();
    }

    /** The newest answer to "Module.method", or null when there is none. */
    protected String answerText(String call) {
        // Walks the log from the end so the newest reply wins. A line "Module.method -> X" yields
        // X, the 4 skipped characters being " -> ", and the keep-alive marker is dropped so that
        // both kinds of callback read alike.
        for (int i = host.log.size() - 1; i >= 0; i--) {
            String line = host.log.get(i);
            if (line.startsWith(call + " -> ")) return line.substring(call.length() + 4).replace("(keep-alive) ", "");
        }
        return null;
    }

    protected JSONObject answer(String call) {
        return JSON.parseObject(answerText(call));
    }

    protected View view(int id) {
        return host.top().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void tap(int id) {
        view(id).performClick();
        host.settle();
    }

    /**
     * Looks the fragment up by tag in the top activity, which must be a FragmentActivity for the
     * cast to hold.
     */
    protected DialogFragment dialog(String tag) {
        return (DialogFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected void tapInDialog(String tag, int id) {
        dialog(tag).getDialog().findViewById(id).performClick();
        host.settle();
    }
}
