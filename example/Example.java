/*
 * Plays the part of the mail-merge program that loads the plug-in: hands it a config, one message's
 * merged data and its html file, and prints the plug-in's answer.
 * Run from the project's root: java -cp CLASSPATH example/Example.java PROPERTIES DATA_JSON HTML_FILE
 */
import amo.common.config.AbstractConfig;
import amo.editor.blender.model.MergingData;
import amo.plugin.vendors.mailjet.editor.blender.model.WsDataConsumer;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Properties;

import org.json.simple.parser.JSONParser;

public class Example {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader in = new FileReader(args[0])) {
            settings.load(in);
        }
        WsDataConsumer consumer = new WsDataConsumer();
        consumer.setConfig(new AbstractConfig() {
            @Override
            public String getValue(String key) {
                return settings.getProperty(key);
            }
        });
        try (FileReader in = new FileReader(args[1])) {
            MergingData data = new MergingData((Map<String, Object>) new JSONParser().parse(in));
            System.out.println(consumer.setConsumed(data, new File(args[2]), true));
        }
    }
}
