package com.pelreren.jss.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class FileUtils
{
    private static final Logger jamfLog = Logger.getLogger(FileUtils.class);

    /** The folder for the program's temporary files, inside the JVM's temp folder. */
    private static final File TEMP_FOLDER = new File(System.getProperty("java.io.tmpdir"), "jss");

    /**
     * @return the last lines of a text file (fewer when the file is shorter), or "" when it cannot
     *         be read. The file is read backwards from its end, so large logs are cheap.
     */
    public static String tail(File file, int lines)
    {
        // A zero or negative count gives "" without opening the file.
        if (lines <= 0)
        {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            long pos = raf.length();
            int found = 0;
            byte[] buffer = new byte[8192];
            // skip a line break that ends the file, so it does not count as an empty last line
            if (pos > 0)
            {
                raf.seek(pos - 1);
                // Only one final line break is skipped, so a file ending in two has an empty last
                // line. A carriage return before it stays in the text.
                if (raf.read() == '\n')
                {
                    pos--;
                }
            }
            // Stays 0 when fewer line breaks are found, so a short file is returned whole.
            long start = 0;
            search:
            while (pos > 0)
            {
                // Reads 8 KB blocks from the end toward the start; the first block of the file may
                // be shorter.
                int len = (int) Math.min(buffer.length, pos);
                pos -= len;
                raf.seek(pos);
                raf.readFully(buffer, 0, len);
                for (int i = len - 1; i >= 0; i--)
                {
                    // The lines-th break from the end marks where the wanted text starts. With
                    // lines = 2 and "a\nb\nc\n", the break after a is the second found, so
                    // "b\nc\n" is returned. A '\n' byte never occurs inside a UTF-8 multi-byte
                    // character.
                    if (buffer[i] == '\n' && ++found == lines)
                    {
                        start = pos + i + 1;
                        break search;
                    }
                }
            }
            // The returned text keeps the file's final line break.
            byte[] out = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(out);
            return new String(out, EncodingUtils.DEFAULT_CHARSET);
        }
        catch (IOException e)
        {
            jamfLog.error("Unable to read " + file, e);
            return "";
        }
    }

    /**
     * Deletes the program's temporary folder and everything in it.
     */
    public static void destroyTemp()
    {
        // Errors are ignored, and a missing folder is not an error.
        org.apache.commons.io.FileUtils.deleteQuietly(TEMP_FOLDER);
    }
}
