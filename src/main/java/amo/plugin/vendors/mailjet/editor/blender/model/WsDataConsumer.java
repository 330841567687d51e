/*
 * Sends a merged HTML message as an email through the Mailjet Email resource, then hands the same
 * data on to the next consumer in the chain. setConfig runs init, which reads the API key, secret,
 * proxy and default sender settings from the config and builds the client; until then apiKey is
 * null and no email is sent. setConsumed calls _setConsumed, which checks the required data,
 * collects recipients through appendRecipients and appendSingleRecipient, reads the HTML file,
 * adds attachments through attachBas64EncodedFiles and posts the request. During the post the
 * JVM-wide proxy system properties may be swapped and then put back. The list variant sends
 * nothing and only forwards to a following list consumer.
 */
package amo.plugin.vendors.mailjet.editor.blender.model;

import amo.common.config.AbstractConfig;
import amo.editor.blender.InlineImageEmailTransformer;
import amo.editor.blender.model.ChainedDataConsumers;
import amo.editor.blender.model.DataConsumers;
import amo.editor.blender.model.EmptyDataConsumers;
import amo.editor.blender.model.ListConsumers;
import amo.editor.blender.model.MergingConfigurable;
import amo.editor.blender.model.MergingData;
import amo.editor.blender.model.MergingList;

import com.mailjet.client.MailjetClient;
import com.mailjet.client.MailjetRequest;
import com.mailjet.client.MailjetResponse;
import com.mailjet.client.errors.MailjetException;
import com.mailjet.client.resource.Contact;
import com.mailjet.client.resource.Email;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * DataConsumer that sends the merged message as an email through the Mailjet API
 */
public class WsDataConsumer implements ChainedDataConsumers, ListConsumers, MergingConfigurable {

    /**
     * Set through setConfig; also passed to InlineImageEmailTransformer to pull inline images and
     * attached files out of the merged data.
     */
    protected AbstractConfig config;
    /**
     * Prefix for every key init reads, e.g. this prefix plus "apikey".
     */
    protected String configNamespace = "model.DataConsumers.mailjet.webservice.";
    /**
     * Starts as an EmptyDataConsumers so setConsumed can forward without a null check.
     */
    protected DataConsumers followingDataConsumer = new EmptyDataConsumers();

    /**
     * Filled by init; if either is null, _setConsumed logs and returns false before building
     * anything.
     */
    protected String apiKey;
    protected String apiSecret;
    protected MailjetClient client;
    /**
     * Config defaults under the keys from_email, from_name, custom_id and reply_to; merged data
     * overrides all of them except custom_id.
     */
    protected Map<String, String> messageParams = new HashMap<>();
    /**
     * Holds "host" and "port"; the proxy properties are switched only when both are non-null.
     */
    protected Map<String, String> proxyParams = new HashMap<>();
    /**
     * When true, every collected recipient goes into the Recipients list instead of To, Cc and
     * Bcc.
     */
    protected boolean multipleAdressesHidden = false;

    public boolean isMultipleAdressesHidden() {
        return multipleAdressesHidden;
    }

    public void setMultipleAdressesHidden(boolean multipleAdressesHidden) {
        this.multipleAdressesHidden = multipleAdressesHidden;
    }

    /**
     * Any non-zero value turns hiding on, e.g. 2 gives true and 0 gives false.
     */
    public void setMultipleAdressesHidden(int multipleAdressesHidden) {
        this.multipleAdressesHidden = (multipleAdressesHidden != 0);
    }

    /* matches the html <title> element, which is stripped from the message body */
    Pattern titlePattern = Pattern.compile("\\<title\\>(?<title>.+?)\\</title\\>", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Adds the recipient given by the single email and name variables to all three collections;
     * the name falls back to the email, and values are cast to String, so a non-String value
     * throws, which setConsumed catches.
     */
    protected void appendSingleRecipient(MergingData data, JSONArray jsonRecipients, StringBuilder toRecipients, HashMap uniqueRecipients) {
        Object email = data.extractVarData("amo-message-recipient-email");
        Object name = data.extractVarData("amo-message-recipient-name");
        if (null != email) {
            if (null == name) {
                name = email;
            }
            JSONObject recipient = new JSONObject();
            recipient.put(Contact.EMAIL, (String) email);
            recipient.put(Contact.NAME, (String) name);
            jsonRecipients.add(recipient);
            // Commas go only between entries, so two recipients give "Ann<a@x>,b@y<b@y>".
            if (toRecipients.length() > 0) {
                toRecipients.append(",");
            }
            toRecipients.append(name).append("<").append(email).append(">");
            // The address is recorded even if the list already held it, which overwrites that
            // entry's name.
            uniqueRecipients.put(email, name);

        }
    }

    /**
     * Returns a map from email to name; the caller treats an empty map as having no recipient and
     * stops there.
     */
    protected HashMap appendRecipients(MergingData data, MailjetRequest request) {
        JSONArray jsonRecipients = new JSONArray();
        StringBuilder toRecipients = new StringBuilder();
        StringBuilder ccRecipients = new StringBuilder();
        StringBuilder bccRecipients = new StringBuilder();
        HashMap<Object, Object> uniqueRecipients = new HashMap<>();
        Object allEmails = data.extractVarData("amo-message-recipients-emails", 2);

        // Only a List value is read; each element is expected to be a map of string columns.
        if ((allEmails != null) && (allEmails instanceof List)) {
            for (HashMap<String, String> recipientEmail : (List<HashMap<String, String>>) allEmails) {
                Object email = recipientEmail.get("CONTACTS_EMAILS_EMAIL");
                // A repeated address is logged and skipped, so its first entry keeps its name and
                // recipient type.
                if (uniqueRecipients.containsKey(email)) {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "recipient email {0} scpecified more than one time.", email);
                } else {
                    Object name = recipientEmail.get("CONTACTS_GLOBAL_NAME");
                    if (null == name) {
                        name = email;
                    }
                    // A missing type means To; an unknown type also lands in To through the
                    // default branch.
                    Object recipientType = recipientEmail.get("RECIPIENTS_TYPE");
                    if (null == recipientType) {
                        recipientType = "TO";
                    }
                    uniqueRecipients.put(email, name);
                    JSONObject recipient = new JSONObject();
                    recipient.put(Contact.EMAIL, email);
                    recipient.put(Contact.NAME, name);
                    jsonRecipients.add(recipient);
                    // Upper-casing lets "cc" or "Bcc" match.
                    switch (recipientType.toString().toUpperCase()) {
                        case "CC":
                            if (ccRecipients.length() > 0) {
                                ccRecipients.append(",");
                            }
                            ccRecipients.append(name).append("<").append(email).append(">");
                            break;
                        case "BCC":
                            if (bccRecipients.length() > 0) {
                                bccRecipients.append(",");
                            }
                            bccRecipients.append(name).append("<").append(email).append(">");
                            break;
                        case "TO":
                        default:
                            if (toRecipients.length() > 0) {
                                toRecipients.append(",");
                            }
                            toRecipients.append(name).append("<").append(email).append(">");
                    }
                }
            }
        }
        // The single recipient is added after the list, so it comes last in the To string.
        appendSingleRecipient(data, jsonRecipients, toRecipients, uniqueRecipients);
        // Nothing is set on the request when nobody was found.
        if (uniqueRecipients.isEmpty()) {
            return uniqueRecipients;
        }
        // In this branch every entry and the single recipient are sent, as the Recipients list.
        if ((jsonRecipients.size() > 0) && (multipleAdressesHidden)) {
            request.property(Email.RECIPIENTS, jsonRecipients);
        } else {
            // Each header is set only when it has entries, e.g. a list holding only CC rows
            // produces just a Cc property.
            if (toRecipients.length() != 0) {
                Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "to recipients : {0}", toRecipients);
                request.property(Email.TO, toRecipients);
            }
            if (ccRecipients.length() != 0) {
                Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "cc recipients : {0}", ccRecipients);
                request.property(Email.CC, ccRecipients);
            }
            if (bccRecipients.length() != 0) {
                Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "bcc recipients : {0}", bccRecipients);
                request.property(Email.BCC, bccRecipients);
            }
        }
        return uniqueRecipients;
    }

    /**
     * Returns true only when the API answers with status 200; every earlier check returns false
     * without contacting Mailjet.
     */
    protected boolean _setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        if (null == apiKey || null == apiSecret) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Some required API params are missing (key or secret)");
            return false;
        }
        MailjetRequest request = new MailjetRequest(Email.resource);
        HashMap recipients = appendRecipients(data, request);
        String subject = (String) data.extractVarData("amo-message-subject");
        // Recipients are collected before this check, so the request already carries them even
        // when the method returns false here.
        if ((subject == null) || (recipients.isEmpty())) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Some required data are missing (subject or recipient email)");
            return false;
        }
        if ((messageParams.get("from_email") == null) && (data.extractVarData("amo-message-emitter-email") == null)) {
            /* emitter email must come either from the API params or from the merged data */
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Emitter email is missing in API params and merged data");
            return false;
        }

        String htmlContent;
        try {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Readng html message file");
            // The whole file is read and decoded with the platform default charset.
            htmlContent = new String(Files.readAllBytes(outputFile.toPath()));
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Html file reading failed : {0}", ex.getMessage());
            return false;
        }

        if (null != htmlContent) {
            // Removes the first title element and its text; case-insensitive and DOTALL matching
            // let "<TITLE>" spanning several lines match too.
            htmlContent = titlePattern.matcher(htmlContent).replaceFirst("");
        }
        
        // A value in the merged data wins over the configured default; e.g. with both set, the
        // data's emitter email is used.
        String from_email = (data.extractVarData("amo-message-emitter-email") == null) ? messageParams.get("from_email") : (String) data.extractVarData("amo-message-emitter-email");
        String from_name = (data.extractVarData("amo-message-emitter-name") == null) ? messageParams.get("from_name") : (String) data.extractVarData("amo-message-emitter-name");
        String replyTo = (data.extractVarData("amo-message-reply-to") == null) ? messageParams.get("reply_to") : (String) data.extractVarData("amo-message-reply-to");

        Logger.getLogger(this.getClass().getName()).log(Level.FINE, "building email headers and body ...");
        // Only ever receives Reply-To, and is added to the request only if that was set.
        JSONObject headers = new JSONObject();

        request
                .property(Email.FROMEMAIL, from_email)
                .property(Email.FROMNAME, from_name)
                .property(Email.SUBJECT, subject)
                .property(Email.HTMLPART, htmlContent);

        // A null result means no inline images; otherwise they go out as inline attachments.
        HashMap<String, amo.editor.blender.encodedData.File> extractedImgs = InlineImageEmailTransformer.getMultipartInlineImages(data, config);
        if (extractedImgs != null) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "inline image provided");
            attachBas64EncodedFiles(request, extractedImgs, Email.INLINEATTACHMENTS);
        }

        HashMap<String, amo.editor.blender.encodedData.File> extractedFiles = InlineImageEmailTransformer.getMultipartFiles(data, config);
        if (extractedFiles != null) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "attached files provided");
            attachBas64EncodedFiles(request, extractedFiles, Email.ATTACHMENTS);
        }

        // The custom id comes only from the config, never from the merged data.
        String custom_id = messageParams.get("custom_id");
        if (null != custom_id) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "provided custom id: {0}", custom_id);
            request.property(Email.MJCUSTOMID, custom_id);
        }

        if (null != replyTo) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "provided reply-to: {0}", replyTo);
            // Trimming drops a reply-to made only of spaces, so no Reply-To header is sent for it.
            replyTo = replyTo.trim();
            if (replyTo.length() > 0) {
                headers.put("Reply-To", replyTo);
            }
        }

        if (!headers.isEmpty()) {
            request.property(Email.HEADERS, headers);
        }

        Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "Request: {0}", request.getBody());

        // Current values are saved, with "" for unset ones, so they can be written back after the
        // call.
        String prevProxyHost = System.getProperty("http.proxyHost", "");
        String prevProxyPort = System.getProperty("http.proxyPort", "");
        String prevSProxyHost = System.getProperty("https.proxyHost", "");
        String prevSProxyPort = System.getProperty("https.proxyPort", "");
        String prevNonProxyHost = System.getProperty("http.nonProxyHosts", "");

        Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "Proxy: host='{0}', port='{1}' exclusions='{2}'", new String[]{prevProxyHost, prevProxyPort, prevNonProxyHost});

        // These are JVM-wide properties, so any other HTTP traffic in the process sees this proxy
        // until they are restored below.
        if ((null != proxyParams.get("host")) && (null != proxyParams.get("port"))) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "Changing proxy to: {0}", proxyParams);
            System.setProperty("http.proxyHost", proxyParams.get("host"));
            System.setProperty("http.proxyPort", proxyParams.get("port"));
            System.setProperty("https.proxyHost", proxyParams.get("host"));
            System.setProperty("https.proxyPort", proxyParams.get("port"));
            // Loopback addresses keep bypassing the proxy.
            System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        }

        Boolean output = true;

        try {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Sending email to API...");
            MailjetResponse response = client.post(request);
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (response.getStatus() != 200) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "API call failed with HTTP error code: {0}", response.getStatus());
                output = false;
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.FINE, "API call succeed");
            }
        } catch (MailjetException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Request posted to mailjet failed: {0}", e.getMessage());
            output = false;
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Unexpected exception when posting request to mailjet: {0}", ex.getMessage());
            output = false;
        }

        // Uses the same condition as the switch, so properties are written back only if they were
        // changed; a previously unset one comes back as "" rather than being removed.
        if ((null != proxyParams.get("host")) && (null != proxyParams.get("port"))) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINEST, "Restoring proxy to: host='{0}', port='{1}' exclusions='{2}'", new String[]{prevProxyHost, prevProxyPort, prevNonProxyHost});
            System.setProperty("http.proxyHost", prevProxyHost);
            System.setProperty("http.proxyPort", prevProxyPort);
            System.setProperty("https.proxyHost", prevSProxyHost);
            System.setProperty("https.proxyPort", prevSProxyPort);
            System.setProperty("http.nonProxyHosts", prevNonProxyHost);
        }

        return output;
    }

    @Override
    public boolean setConsumed(MergingData data, File outputFile, boolean isConsumed) {
        if (isConsumed) {
            try {
                // A failed send turns true into false; a successful one leaves it true.
                isConsumed &= _setConsumed(data, outputFile, isConsumed);
            } catch (Exception ex) {
                StringWriter trace = new StringWriter();
                PrintWriter traceOut = new PrintWriter(trace, true);
                ex.printStackTrace(traceOut);
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Sending email to MailJet Failed: {0}: {1}: {2}",
                        new String[]{ex.getMessage() == null ? "<<<NULL>>" : ex.getMessage(), ex.getClass().getName(), trace.toString()});
                isConsumed = false;
            }
        }
        /* Execute the following consumer */
        Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Executing chained data consumer...");
        return followingDataConsumer.setConsumed(data, outputFile, isConsumed);
    }

    /**
     * Builds one object per file with Content-type, Filename and content; the map keys are not
     * used, and an empty map adds no property.
     */
    protected void attachBas64EncodedFiles(MailjetRequest request, HashMap<String, amo.editor.blender.encodedData.File> files, String attachementType) {
        JSONArray allAttachedFiles = new JSONArray();
        for (Map.Entry<String, amo.editor.blender.encodedData.File> entry : files.entrySet()) {
            amo.editor.blender.encodedData.File base64Image = entry.getValue();
            JSONObject attachement = new JSONObject();
            attachement.put("Content-type", base64Image.getMimeType());
            attachement.put("Filename", base64Image.getName());
            attachement.put("content", base64Image.getData());
            allAttachedFiles.add(attachement);
        }
        if (allAttachedFiles.size() > 0) {
            request.property(attachementType, allAttachedFiles);
        }
    }

    protected void attachBas64EncodedFiles(MailjetRequest request, HashMap<String, amo.editor.blender.encodedData.File> files) {
        // Defaults to regular attachments rather than inline ones.
        attachBas64EncodedFiles(request, files, Email.ATTACHMENTS);
    }

    @Override
    public boolean setConsumed(MergingList list, File outputFolder, boolean isConsumed) {
        Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Nothing to do with list");

        /* Do not execute the consumer if not ListConsumers */
        if (followingDataConsumer instanceof ListConsumers) {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Executing chained list consumer...");
            return ((ListConsumers) followingDataConsumer).setConsumed(list, outputFolder, isConsumed);
        } else {
            Logger.getLogger(this.getClass().getName()).log(Level.FINE, "Chained consumer does not implement ListConsumers");
        }
        return isConsumed;
    }

    public AbstractConfig getConfig() {
        return config;
    }

    public void setConfig(AbstractConfig config) {
        this.config = config;
        // Every config change re-reads all settings and rebuilds the client.
        init();
    }

    /**
     * Needs a non-null config; missing keys are stored as null, so a missing proxy host or port
     * disables proxy switching, and the client is built even when the key or secret is null.
     */
    public void init() {
        apiKey = config.getValue(configNamespace + "apikey");
        apiSecret = config.getValue(configNamespace + "apisecret");
        proxyParams.put("host", config.getValue(configNamespace + "proxy.host"));
        proxyParams.put("port", config.getValue(configNamespace + "proxy.port"));

        client = new MailjetClient(apiKey, apiSecret);

        messageParams.put("from_email", config.getValue(configNamespace + "from.email"));
        messageParams.put("from_name", config.getValue(configNamespace + "from.name"));
        messageParams.put("custom_id", config.getValue(configNamespace + "customid"));
        messageParams.put("reply_to", config.getValue(configNamespace + "replyto"));
    }

    @Override
    public DataConsumers getFollowingDataConsumer() {
        return followingDataConsumer;
    }

    @Override
    public void setFollowingDataConsumer(DataConsumers followingDataConsumer) {
        // Replaces the rest of the chain; both setConsumed methods forward to this consumer.
        this.followingDataConsumer = followingDataConsumer;
    }
}
