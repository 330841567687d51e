/*
 * Drives WsDataConsumer end to end against a MailjetApi server started on a loopback port for each
 * test and reached through the proxy.host and proxy.port settings. consumer() builds each consumer
 * as the loading program would, with a config that reads the settings map and the Following
 * recorder chained after it. Tests change settings and vars, send, and then check three things:
 * the boolean answer, the flag the recorder received, and what the server stored in its messages
 * list. SEVERE records from the consumer's logger are collected in severe, so refusals can be
 * matched by their text. JUnit makes a new instance per test, so the maps start empty and setUp
 * fills them.
 */
package amo.plugin.vendors.mailjet.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MailjetApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class WsDataConsumerTest {

    /**
     * Prefix put before each setting name, so the config answers keys such as NS + "proxy.port".
     */
    static final String NS = "model.DataConsumers.mailjet.webservice.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The following consumer of the chain: keeps what it was handed. */
    static class Following implements DataConsumers, ListConsumers {
        /**
         * Null until a setConsumed call; assertRefused sets it back to null so each case within
         * one test checks a fresh value.
         */
        Boolean flag;
        Object received;

        @Override
        public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
            flag = isConsumed;
            received = data;
            return isConsumed;
        }

        @Override
        public boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed) {
            flag = isConsumed;
            received = list;
            // Answers the opposite of its flag, so a test can tell whether the consumer returned
            // this answer or passed back its own flag.
            return !isConsumed;
        }
    }

    final Logger log = Logger.getLogger(WsDataConsumer.class.getName());
    /**
     * Only SEVERE messages are kept; assertRefused expects exactly one for each refused send and
     * clears the list afterwards.
     */
    final List<String> severe = new ArrayList<>();
    final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            if (record.getLevel() == Level.SEVERE) {
                severe.add(record.getMessage());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    Map<String, String> settings = new HashMap<>();
    Map<String, Object> vars = new HashMap<>();
    Following following = new Following();
    File html;
    MailjetApi api;

    @Before
    public void setUp() throws Exception {
        log.addHandler(handler);
        // Refusals are logged on purpose, so parent handlers are switched off to keep them from
        // the root logger's handlers; tearDown switches them back on.
        log.setUseParentHandlers(false);
        // Port 0 lets the system pick a free port, which getPort reads back for proxy.port; the
        // key and secret match the apikey and apisecret settings, so posts pass the server's Basic
        // authorization check.
        api = new MailjetApi(0, "key", "secret", false);
        settings.put(NS + "proxy.host", "127.0.0.1");
        settings.put(NS + "proxy.port", String.valueOf(api.getPort()));
        settings.put(NS + "apikey", "key");
        settings.put(NS + "apisecret", "secret");
        settings.put(NS + "from.email", "setting@example.com");
        vars.put("amo-message-subject", "Hello");
        vars.put("amo-message-recipient-email", "reader@example.com");
        vars.put("amo-message-recipient-name", "Reader");
        // The title element in this html is expected to be missing from the Html-Part that is
        // sent.
        html = folder.newFile("message.html");
        Files.write(html.toPath(), "<html><head><title>Hello</title></head><body>Hi</body></html>".getBytes("UTF-8"));
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server socket ends its accept loop; the handler must be removed because
        // Logger.getLogger hands every test the same logger.
        api.close();
        log.removeHandler(handler);
        log.setUseParentHandlers(true);
    }

    /** Configures a consumer as the loading program does, chained to the recording one. */
    WsDataConsumer consumer() {
        WsDataConsumer consumer = new WsDataConsumer();
        consumer.setConfig(new AbstractConfig() {
            @Override
            public String getValue(String key) {
                return settings.get(key);
            }
        });
        consumer.setFollowingDataConsumer(following);
        return consumer;
    }

    /** Recipient rows of three cells each: email, name and type. */
    static List<HashMap<String, String>> rows(String... cells) {
        // Cells are taken three at a time, so six cells give two rows; a count that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException.
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < cells.length; i += 3) {
            HashMap<String, String> row = new HashMap<>();
            row.put("CONTACTS_EMAILS_EMAIL", cells[i]);
            row.put("CONTACTS_GLOBAL_NAME", cells[i + 1]);
            row.put("RECIPIENTS_TYPE", cells[i + 2]);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds a new consumer on each call, so changes made to settings and vars between calls take
     * effect.
     */
    boolean send(File file) {
        return consumer().setConsumed(new MergingData(vars), file, true);
    }

    /**
     * Checks a refusal: a false answer, false handed down the chain, and one SEVERE record
     * containing the text; then resets both so the next case starts clean.
     */
    void assertRefused(String logged, boolean answer) {
        assertFalse(answer);
        assertEquals(Boolean.FALSE, following.flag);
        assertEquals(1, severe.size());
        assertTrue(severe.get(0), severe.get(0).contains(logged));
        severe.clear();
        following.flag = null;
    }

    @Test
    public void eachMissingInputIsRefusedAndLoggedAndTheChainGetsFalse() throws Exception {
        // Each case removes one input, checks the refusal, then restores it, so only one input is
        // missing at a time.
        settings.remove(NS + "apisecret");
        assertRefused("key or secret", send(html));
        settings.put(NS + "apisecret", "secret");

        Object subject = vars.remove("amo-message-subject");
        assertRefused("subject or recipient", send(html));
        vars.put("amo-message-subject", subject);

        Object email = vars.remove("amo-message-recipient-email");
        assertRefused("subject or recipient", send(html));
        vars.put("amo-message-recipient-email", email);

        settings.remove(NS + "from.email");
        assertRefused("Emitter email is missing", send(html));
        // From here the emitter comes from the data variable, while from.email stays removed for
        // the remaining cases.
        vars.put("amo-message-emitter-email", "data@example.com");

        // Every other input is present now, so only the unreadable html file is left to cause the
        // refusal.
        assertRefused("Html file reading failed", send(new File(folder.getRoot(), "absent.html")));

        // A listed attachment that doesn't exist makes getEncodedFiles throw UncheckedIOException;
        // the test expects a sending failure in the log and nothing posted to the server.
        vars.put("amo-message-attached-files", Arrays.asList(new File(folder.getRoot(), "absent.pdf").getPath()));
        assertRefused("Sending email to MailJet Failed", send(html));
        assertTrue(api.messages.isEmpty());
    }

    @Test
    public void nothingConsumedUpstreamIsNotSentAndHandsOnFalse() {
        WsDataConsumer consumer = consumer();
        MergingData data = new MergingData(vars);
        // With false from upstream, the same data object goes on with false and nothing is posted.
        assertFalse(consumer.setConsumed(data, html, false));
        assertEquals(Boolean.FALSE, following.flag);
        assertSame(data, following.received);
        assertTrue(api.messages.isEmpty());
    }

    @Test
    public void sendsTheMergedMessageAndPutsTheProxyBack() {
        settings.put(NS + "from.name", "Setting");
        settings.put(NS + "customid", "run-7");
        vars.put("amo-message-emitter-email", "data@example.com");
        vars.put("amo-message-emitter-name", "Data");
        vars.put("amo-message-reply-to", " editor@example.com ");
        // The type cells come in mixed case, the third row has no name, and the first address
        // appears again as BCC.
        vars.put("amo-message-recipients-emails", rows("alice@example.com", "Alice", "TO", "bob@example.com", "Bob", "cc",
                "carol@example.com", null, "BCC", "alice@example.com", "Alice", "BCC"));

        assertTrue(send(html));
        // The proxy properties must not be left set after the send; the empty default covers both
        // absent and empty.
        assertEquals("", System.getProperty("https.proxyHost", ""));
        assertEquals("", System.getProperty("http.nonProxyHosts", ""));
        assertEquals(Boolean.TRUE, following.flag);
        JSONObject message = api.messages.get(0);
        // The TO row and the recipient-email variable both go in To, the row first; the repeated
        // address does not appear in bcc, and the row with no name uses its address as the name.
        assertEquals("Alice<alice@example.com>,Reader<reader@example.com>", message.get("To"));
        assertEquals("Bob<bob@example.com>", message.get("cc"));
        assertEquals("carol@example.com<carol@example.com>", message.get("bcc"));
        // The emitter from the data is used instead of the from.email setting.
        assertEquals("data@example.com", message.get("FromEmail"));
        assertEquals("Data", message.get("FromName"));
        assertEquals("Hello", message.get("Subject"));
        assertEquals("<html><head></head><body>Hi</body></html>", message.get("Html-Part"));
        assertEquals("run-7", message.get("Mj-CustomID"));
        // The reply-to value is sent trimmed, inside a Headers object.
        assertEquals("editor@example.com", ((Map) message.get("Headers")).get("Reply-To"));
    }

    @Test
    public void hiddenAddressesGoOutAsRecipientsOnly() {
        vars.put("amo-message-recipients-emails", rows("alice@example.com", "Alice", "TO", "bob@example.com", "Bob", "CC"));
        WsDataConsumer consumer = consumer();
        // After setMultipleAdressesHidden(1), every address goes in Recipients, in row order
        // followed by the recipient-email variable, and To, cc and bcc are absent.
        consumer.setMultipleAdressesHidden(1);

        assertTrue(consumer.setConsumed(new MergingData(vars), html, true));
        JSONObject message = api.messages.get(0);
        List<Map> recipients = (List<Map>) message.get("Recipients");
        assertEquals(3, recipients.size());
        assertEquals("alice@example.com", recipients.get(0).get("Email"));
        assertEquals("bob@example.com", recipients.get(1).get("Email"));
        assertEquals("reader@example.com", recipients.get(2).get("Email"));
        assertNull(message.get("To"));
        assertNull(message.get("cc"));
        assertNull(message.get("bcc"));
    }

    @Test
    public void inlineImagesAndAttachmentsGoOutBase64Encoded() throws Exception {
        // Bytes are compared whole after decoding, so the content must come through base64
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        File image = folder.newFile("logo.png");
        Files.write(image.toPath(), png);
        File agenda = folder.newFile("agenda.txt");
        Files.write(agenda.toPath(), "agenda".getBytes("UTF-8"));
        vars.put("amo-message-inline-images", Arrays.asList(image.getPath()));
        vars.put("amo-message-attached-files", Arrays.asList(agenda.getPath()));

        assertTrue(send(html));
        JSONObject message = api.messages.get(0);
        Map inline = (Map) ((List) message.get("Inline_Attachments")).get(0);
        assertEquals("logo.png", inline.get("Filename"));
        // Both MIME types come from Files.probeContentType, whose answer depends on the platform's
        // file type detection.
        assertEquals("image/png", inline.get("Content-type"));
        assertArrayEquals(png, Base64.getDecoder().decode((String) inline.get("content")));
        Map attached = (Map) ((List) message.get("Attachments")).get(0);
        assertEquals("agenda.txt", attached.get("Filename"));
        assertEquals("text/plain", attached.get("Content-type"));
        assertEquals("agenda", new String(Base64.getDecoder().decode((String) attached.get("content")), "UTF-8"));
    }

    @Test
    public void anApiRefusalAnswersFalseDownTheChain() {
        // A secret that doesn't match fails the server's authorization check, and the consumer
        // logs the failure and answers false.
        settings.put(NS + "apisecret", "wrong");
        assertRefused("Request posted to mailjet failed", send(html));
        assertTrue(api.messages.isEmpty());
    }

    @Test
    public void mergedListGoesToAFollowingListConsumerElseItsFlagComesBack() {
        MergingList list = new MergingList();
        WsDataConsumer consumer = new WsDataConsumer();
        // With no following consumer, the list variant returns its own flag; with one, it returns
        // that consumer's answer, which here is the negation of true.
        assertTrue(consumer.setConsumed(list, folder.getRoot(), true));
        assertFalse(consumer.setConsumed(list, folder.getRoot(), false));

        consumer.setFollowingDataConsumer(following);
        assertFalse(consumer.setConsumed(list, folder.getRoot(), true));
        assertEquals(Boolean.TRUE, following.flag);
        assertSame(list, following.received);
    }
}
