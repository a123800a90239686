/*
 * Holds one entry's hash, name, size, FiletypeEnum type and long time in final fields, with equals
 * requiring all five to match.
 */
package com.welvevan.cloud;

public class Sytree {
    final String filehash;
    final String name;
    final long size;
    final FiletypeEnum filetype;
    final long time;

    public Sytree(
        String filehash,
        String name,
        long size,
        FiletypeEnum filetype,
        long time
    ) {
        this.filehash = filehash;
        this.name = name;
        this.size = size;
        this.filetype = filetype;
        this.time = time;
    }

    public String getFilehash() {
        return this.filehash;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public FiletypeEnum getFiletype() {
        return this.filetype;
    }

    public long getTime() {
        return this.time;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof Sytree) {
            Sytree o = (Sytree) obj;
            // filehash is compared first. filehash and name use String.equals and must be non-null
            // on this side; size and time use ==, and filetype, an enum, is compared by identity.
            r = (this.filehash.equals(o.filehash))
                    && (this.name.equals(o.name))
                    && (this.size == o.size)
                    && (this.filetype == o.filetype)
                    && (this.time == o.time);
        }
        return r;
    }
}
