package amo.plugin.vendors.mailjet.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class WsDataConsumerTest {

    static final String NS = "model.DataConsumers.mailjet.webservice.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The following consumer of the chain: keeps what it was handed. */
    static class Following implements DataConsumers, ListConsumers {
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
            return !isConsumed;
        }
    }

    final Logger log = Logger.getLogger(WsDataConsumer.class.getName());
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

    @Before
    public void setUp() throws Exception {
        log.addHandler(handler);
        log.setUseParentHandlers(false);
        settings.put(NS + "apikey", "key");
        settings.put(NS + "apisecret", "secret");
        settings.put(NS + "from.email", "setting@example.com");
        vars.put("amo-message-subject", "Hello");
        vars.put("amo-message-recipient-email", "reader@example.com");
        vars.put("amo-message-recipient-name", "Reader");
        html = folder.newFile("message.html");
        Files.write(html.toPath(), "<html><head><title>Hello</title></head><body>Hi</body></html>".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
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

    boolean send(File file) {
        return consumer().setConsumed(new MergingData(vars), file, true);
    }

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
        vars.put("amo-message-emitter-email", "data@example.com");

        assertRefused("Html file reading failed", send(new File(folder.getRoot(), "absent.html")));

        List<String> attached = new ArrayList<>();
        attached.add(new File(folder.getRoot(), "absent.pdf").getPath());
        vars.put("amo-message-attached-files", attached);
        assertRefused("Sending email to MailJet Failed", send(html));
    }

    @Test
    public void nothingConsumedUpstreamIsNotSentAndHandsOnFalse() {
        WsDataConsumer consumer = consumer();
        MergingData data = new MergingData(vars);
        assertFalse(consumer.setConsumed(data, html, false));
        assertEquals(Boolean.FALSE, following.flag);
        assertSame(data, following.received);
        assertTrue(severe.isEmpty());
    }

    @Test
    public void mergedListGoesToAFollowingListConsumerElseItsFlagComesBack() {
        MergingList list = new MergingList();
        WsDataConsumer consumer = new WsDataConsumer();
        assertTrue(consumer.setConsumed(list, folder.getRoot(), true));
        assertFalse(consumer.setConsumed(list, folder.getRoot(), false));

        consumer.setFollowingDataConsumer(following);
        assertFalse(consumer.setConsumed(list, folder.getRoot(), true));
        assertEquals(Boolean.TRUE, following.flag);
        assertSame(list, following.received);
    }
}
