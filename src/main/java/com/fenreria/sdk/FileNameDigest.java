package com.fenreria.sdk;

public final class FileNameDigest {
    private FileNameDigest() {
    }

    /**
     * The suffix of the URL's file name with its dot, such as ".png" for
     * "https://host/a/b.png?v=2", or "" when the name has none.
     */
    public static String getFileSuffix(String url) {
        String path = url.split("[?#]", 2)[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
