package com.ixririx.pruksa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.ixririx.pruksa.fragment.CommunityFormsResponseDetailsFragment;
import com.ixririx.pruksa.fragment.CommunityFormsResponseListingFragment;
import com.ixririx.pruksa.fragment.CommunityFormsViewEditFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import server.Rec;

/** Resident community jobs (jobs.md §3 B, 68-70): the boom gate on arrival, iMerchants, community forms. */
public class ResidentCommunityJobsTest extends ResidentJobSteps {

    /** Job 70: apply with the renovation form, see the application listed, then cancel it. */
    @Test
    public void residentAppliesWithAFormAndCancelsIt() throws Exception {
        more(RESIDENT, "Community forms");
        waitFor(CommunityFormsResponseListingFragment.class);
        tapOn(R.id.btn_apply_now);
        tapText("Renovation application");
        waitFor(CommunityFormsViewEditFragment.class);
        fillFormPage("work", "New floor tiles", "contractor", "Tile Masters");
        textView(app().getString(R.string.txt_community_form_applied_success_msg));
        tapInDialog(R.id.btn_ok);
        waitFor(CommunityFormsResponseListingFragment.class);
        Rec applied = last("formResponses");
        assertEquals(1, applied.i("userId"));
        assertEquals("New floor tiles", ((Rec) applied.get("answers")).s("work"));
        tapText("Renovation application");
        waitFor(CommunityFormsResponseDetailsFragment.class);
        settle();
        tapOn(R.id.toolbar_icon);
        tapInDialog(R.id.btn_cancel);
        textView(app().getString(R.string.txt_status_updated_success_msg));
        tapInDialog(R.id.btn_ok);
        settle();
        System.out.println("TEXTS " + texts());
        assertEquals("C", last("formResponses").s("status"));
    }

    /**
     * The form page the app opened in its WebView, as the user's browser engine runs it: loads it
     * from the stand-in server, fills the named fields and submits; the page's script then calls
     * the app's bridge AndroidFunction.action(code).
     */
    private void fillFormPage(String... answers) throws Exception {
        WebView web = (WebView) view(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = read(new URL(url).openStream());
        Map<String, String> form = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<input (?:type=\"hidden\" )?name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) form.put(m.group(1), m.group(2));
        for (int i = 0; i < answers.length; i += 2) form.put(answers[i], answers[i + 1]);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        Matcher code = Pattern.compile("AndroidFunction\\.action\\('([^']*)'\\)").matcher(read(c.getInputStream()));
        if (!code.find()) throw new AssertionError("the page called no action");
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidFunction");
        Method action = bridge.getClass().getDeclaredMethod("action", String.class);
        action.setAccessible(true);
        action.invoke(bridge, code.group(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
