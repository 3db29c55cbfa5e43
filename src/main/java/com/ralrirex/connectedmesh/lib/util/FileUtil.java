/*
 * Thin wrappers over java.io that write a string to a path, read a text file back into one string,
 * test whether a path exists and delete a file.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class FileUtil {

    /**
     * FileOutputStream creates the file or truncates an existing one, and the bytes use the
     * platform default charset.
     */
    public static void writeFile(String path, String value) throws IOException {
        File file = new File(path);
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            outStream.write(value.getBytes());
        }
    }

    public static String readFile(String path) throws Exception {
        try (FileInputStream inputStream = new FileInputStream(path);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            String result = "";
            // readLine strips line terminators, so a file holding "a\nb" comes back as "ab", and
            // an empty file gives "".
            while((line = bufferedReader.readLine())!=null)
                result += line;
            return result;
        }
    }

    public static boolean exists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static void delete(String path) {
        File file = new File(path);
        // The boolean from delete is ignored, so a failed delete goes unreported.
        if (file.exists()) {
            file.delete();
        }
    }
}
