/*
 * Holds one file's name, MIME type and base64 content as given to the constructor; the class has
 * no setters, and getEncodedFiles builds one per listed path.
 */
package amo.editor.blender.encodedData;

/**
 * One file to send, its content base64-encoded.
 */
public class File {

    protected String name;
    protected String mimeType;
    protected String data;

    public File(String name, String mimeType, String data) {
        this.name = name;
        this.mimeType = mimeType;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getData() {
        return data;
    }
}
