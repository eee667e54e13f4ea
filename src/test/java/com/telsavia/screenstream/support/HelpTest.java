package com.telsavia.screenstream.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telsavia.streamcore.TestSupport.runUntil;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telsavia.screenstream.ApplicationClass;
import com.telsavia.screenstream.HelpActivity;
import com.telsavia.screenstream.R;
import com.zendesk.sdk.ui.EmailAddressAutoCompleteTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Help & Feedback against the help-desk stand-in on the port com_zendesk_sdk_url names. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        url = RuntimeEnvironment.getApplication().getString(R.string.com_zendesk_sdk_url);
        server = helpdesk.HelpDeskServer.start(new URL(url).getPort(), Path.of("stubs/helpdesk/articles.json"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HelpActivity openHelp() throws Exception {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        app.fetchArticles();
        runUntil(() -> { try { return !app.getArticles().isEmpty(); } catch (RuntimeException e) { return false; } });
        return Robolectric.buildActivity(HelpActivity.class).setup().get();
    }

    @Test
    public void listsTheServedArticles() throws Exception {
        HelpActivity activity = openHelp();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText().toString());

        List<String> served = new ArrayList<>();
        JSONArray articles = new JSONObject(Files.readString(Path.of("stubs/helpdesk/articles.json"))).getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++)
            if (articles.getJSONObject(i).getLong("section_id") == 115000866932L)
                served.add(articles.getJSONObject(i).getString("title"));
        assertEquals(served, shown);
    }

    private ContactFragment openContact(HelpActivity activity, File log) {
        ContactFragment form = new ContactFragment();
        Bundle args = new Bundle();
        args.putString("LogCat", log.getPath());
        form.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, form).commitNow();
        return form;
    }

    @Test
    public void contactFormSendsTheRequestWithTheLogToken() throws Exception {
        HelpActivity activity = openHelp();
        File log = File.createTempFile("logcat", ".gz");
        Files.writeString(log.toPath(), "log lines");
        ContactFragment form = openContact(activity, log);
        runUntil(() -> form.uploadToken != null);

        ((EditText) activity.findViewById(R.id.contact_fragment_email)).setText("viewer@example.com");
        ((EditText) activity.findViewById(R.id.contact_fragment_description)).setText("The stream stops after a minute");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.fragment_contact_zendesk_menu_done));

        String token = form.uploadToken;
        runUntil(() -> received().contains("The stream stops after a minute"));
        assertTrue(received().contains(token));
    }

    @Test
    public void invalidEmailOrEmptyDescriptionDoesNotSend() throws Exception {
        HelpActivity activity = openHelp();
        ContactFragment form = openContact(activity, new File("missing"));
        RoboMenu menu = new RoboMenu(activity);
        form.onCreateOptionsMenu(menu, activity.getMenuInflater());
        EmailAddressAutoCompleteTextView email = activity.findViewById(R.id.contact_fragment_email);
        EditText description = activity.findViewById(R.id.contact_fragment_description);

        email.setText("not an address");
        description.setText("Chat overlay is empty");
        assertFalse(menu.findItem(R.id.fragment_contact_zendesk_menu_done).isEnabled());
        assertEquals("Enter a valid email address", String.valueOf(email.getError()));

        email.setText("viewer@example.com");
        assertTrue(menu.findItem(R.id.fragment_contact_zendesk_menu_done).isEnabled());
        description.setText("");
        assertFalse(menu.findItem(R.id.fragment_contact_zendesk_menu_done).isEnabled());
        assertFalse(received().contains("viewer@example.com"));
    }

    private String received() throws Exception {
        return new String(new URL(url + "/api/mobile/requests.json").openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
