package amo.editor.blender;

import amo.common.config.AbstractConfig;
import amo.editor.blender.encodedData.File;
import amo.editor.blender.model.MergingData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the files that the merged data names for a message and encodes them in base64.
 */
public class InlineImageEmailTransformer {

    /**
     * The images that the html shows as "cid:NAME", keyed by file name; null when none are named.
     */
    public static HashMap<String, File> getMultipartInlineImages(MergingData data, AbstractConfig config) {
        return getEncodedFiles(data, "amo-message-inline-images");
    }

    /**
     * The files attached to the message, keyed by file name; null when none are named.
     */
    public static HashMap<String, File> getMultipartFiles(MergingData data, AbstractConfig config) {
        return getEncodedFiles(data, "amo-message-attached-files");
    }

    /**
     * Reads each path listed in the variable; a file that can't be read throws UncheckedIOException.
     */
    private static HashMap<String, File> getEncodedFiles(MergingData data, String variable) {
        Object paths = data.extractVarData(variable, 2);
        if (null == paths) {
            return null;
        }
        HashMap<String, File> files = new HashMap<>();
        for (Object path : (List) paths) {
            Path file = Paths.get(path.toString());
            String name = file.getFileName().toString();
            try {
                String mimeType = Files.probeContentType(file);
                files.put(name, new File(name, (null == mimeType) ? "application/octet-stream" : mimeType,
                        Base64.getEncoder().encodeToString(Files.readAllBytes(file))));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return files;
    }
}
