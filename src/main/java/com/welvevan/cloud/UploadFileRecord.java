/*
 * Holds one upload entry, made of a file path, a folder, source text, a FileTarget and a key, all
 * final and compared together in equals.
 */
package com.welvevan.cloud;

public class UploadFileRecord {
    final String filepath;
    final String folder;
    final String source;
    final FileTarget target;
    final String key;

    public UploadFileRecord(
        String filepath,
        String folder,
        String source,
        FileTarget target,
        String key
    ) {
        this.filepath = filepath;
        this.folder = folder;
        this.source = source;
        this.target = target;
        this.key = key;
    }

    public String getFilepath() {
        return this.filepath;
    }

    public String getFolder() {
        return this.folder;
    }

    public String getSource() {
        return this.source;
    }

    public FileTarget getTarget() {
        return this.target;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof UploadFileRecord) {
            UploadFileRecord o = (UploadFileRecord) obj;
            // All five fields are objects compared with equals, so each must be non-null on this
            // side or NullPointerException is thrown; the target comparison depends on
            // FileTarget.equals.
            r = (this.filepath.equals(o.filepath))
                    && (this.folder.equals(o.folder))
                    && (this.source.equals(o.source))
                    && (this.target.equals(o.target))
                    && (this.key.equals(o.key));
        }
        return r;
    }
}
