/*
 * Extracts each entry of a zip archive into a destination directory, creating that directory in
 * the constructor. unzip walks the entries in order and refuses any whose canonical path falls
 * outside the destination. It creates directory entries and copies file entries out in 8 KB
 * chunks. Any exception is logged and ends extraction, and entries already written stay on disk.
 */
package com.jallatec.seadrive;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private String location;

    private String zipFile;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;

        dirChecker("");
    }

    public void unzip() {

        try {
            String destinationPath = new File(location).getCanonicalPath();

            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);

            ZipEntry ze = null;

            while ((ze = zin.getNextEntry()) != null) {

                Log.v("Decompress", "Unzipping" + ze.getName());

                //Creating destination file object
                File destinationFile = new File(location, ze.getName());

                // Check if the path of the destination file is within the destination directory
                String destinationFilePath = destinationFile.getCanonicalPath();
                // For example, with destination "/data/out", the entry "../x" resolves to
                // "/data/x" and is refused. Adding the separator also refuses "/data/outside/x",
                // which a bare prefix check would accept.
                if (!destinationFilePath.equals(destinationPath)
                        && !destinationFilePath.startsWith(destinationPath + File.separator))
                    throw new SecurityException(
                            "Zip entry '" + ze.getName() + "' tries to extract outside of the destination directory.");

                if (ze.isDirectory())
                    dirChecker(ze.getName());
                else {
                    FileOutputStream fout = new FileOutputStream(destinationFile);

                    int size;
                    byte[] buffer = new byte[8192];

                    // read returns -1 at the end of the current entry, so each loop copies exactly
                    // one file.
                    while ((size = zin.read(buffer)) != -1)
                        fout.write(buffer, 0, size);

                    fout.close();

                    zin.closeEntry();
                }
            }

            zin.close();
        } catch (Exception e) {
            // The exception is swallowed here, so callers get no sign that extraction stopped
            // partway.
            Log.e("Decompress", "unzip", e);
        }
    }

    private void dirChecker(String dir) {
        File f = new File(location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
