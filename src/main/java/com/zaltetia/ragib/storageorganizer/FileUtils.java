/*
 * Static helpers for whole-file text reading and writing, reading the two AppPaths location lists
 * line by line, emptying a directory tree and formatting byte counts for display. Each I/O method
 * catches every exception, prints its stack trace and returns a fallback that the caller must
 * check: false, an empty string or a partial list. Text is encoded and decoded with the platform
 * default charset.
 */
package com.zaltetia.ragib.storageorganizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;

public final class FileUtils {

    /**
     * Opens the stream in append mode, so existing content is kept. Returns false if opening or
     * writing throws.
     */
    static boolean appendText(File file, String content) {
        try {
            FileOutputStream fOut = new FileOutputStream (file, true);
            fOut.write(content.getBytes());
            fOut.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns one entry per line. If the file is missing or a read fails, it returns the lines
     * collected before the failure, which may be none.
     */
    static ArrayList<String> readExceptionLocations(){
        ArrayList<String> buffer = new ArrayList<>(0);
        try (BufferedReader reader = new BufferedReader(
                    new FileReader(AppPaths.exceptionLocationsFile)
            )) {
            String data ;
            while ((data = reader.readLine())!=null){
                buffer.add(data);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    static ArrayList<String> readDefaultLocations(){
        ArrayList<String> buffer = new ArrayList<>(0);
        try (BufferedReader reader = new BufferedReader(
                    new FileReader(AppPaths.defaultLocationsFile)
            )) {

            String data ;
            while ((data = reader.readLine()) != null){
                buffer.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Reads the whole file in one read call into a buffer sized from file.length(). Returns an
     * empty string on any exception.
     */
    static String readFileText(File file){
        try {
            FileInputStream fIn = new FileInputStream(file);
            byte[] data = new byte[(int)file.length()];
            fIn.read(data);
            fIn.close();

            return new String(data);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike appendText, this truncates the file before writing.
     */
    static boolean writeFileText(File file, String content){
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(content.getBytes());
            fOut.close();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes everything beneath a directory, depth first, emptying each subdirectory before
     * deleting it. The given directory itself is kept. A plain file gives a null listing and is
     * left untouched.
     */
    static void deleteRecursively(File file){
        if (file== null || !file.exists())return ;
        File[] files = file.listFiles();
        for (int i=0;files!=null && i<files.length;++i){
            // deleting if target is a file
            if (files[i].isFile())
                files[i].delete();
            // recursive call if target is a directory
            else {
                deleteRecursively(files[i]);
                files[i].delete();
            }
        }
    }

    static String formatFileSize(long size) {
        // convert size to proper unit
        int power = 0;
        // Picks the largest power of 1024 that is strictly below size. For example, 1536 gives
        // power 1, while exactly 1024 stays at power 0.
        while (size > 1L<< 10 * (power + 1)){ ++power; }
        String str = Double.toString((double)size / (1L<<10*power));
        int dotIndex = str.indexOf('.');

        // keep at most two digits after the decimal point
        if ((dotIndex != -1) && str.length() - dotIndex > 2){
            str = str.substring(0, 3+dotIndex);
        }
        // append units to final string based on power
        switch (power){
            case 0:
                // size <= 1KB, unit is Byte
                return size+ ((size>1)? " Bytes" : " Byte");
            case 1:
                str += " KB";
                break;
            case 2:
                str += " MB";
                break;
            case 3:
                str += " GB";
                break;
            // Sizes above 1024^4 bytes reach power 4 or more and get no unit.
            default:
                str = "[Too large]";

        }
        return str;
    }
}
