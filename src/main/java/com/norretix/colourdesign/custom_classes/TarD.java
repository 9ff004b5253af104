/*
 * Extracts tar archives from a stream, a local file or an HTTP GET response, which can optionally
 * be gunzipped. Each entry point loads the whole archive into a byte array and ensures the output
 * path ends in a slash. It then walks the array in 512-byte header blocks, reading each entry's
 * type byte, name and octal size from fixed offsets. Files and directories are written only if
 * their resolved path stays inside the output directory. Other known types are skipped together
 * with their data blocks, while unknown types are logged and advance one block.
 */
package com.norretix.colourdesign.custom_classes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/** ---
 *       AN IMPLEMENTED VERSION OF TAR CLASS
 * --- **/

public final class TarD
{
    // TAR representation information
    private static final int TAR_NAME_POSITION = 0;
    private static final int TAR_NAME_SIZE = 100;
    private static final int TAR_SIZE_POSITION = 124;
    private static final int TAR_SIZE_SIZE = 12;
    /**
     * 124 + 12 + 20 = 156, the offset of the type byte within a header block.
     */
    private static final int TAR_TYPE_POSITION = TAR_SIZE_POSITION + TAR_SIZE_SIZE + 20;

    // TAR file types
    private static final byte TYPE_NULL = (byte) 0x0;
    private static final byte TYPE_FILE = (byte) 0x30;
    private static final byte TYPE_1 = (byte) 0x31;
    private static final byte TYPE_2 = (byte) 0x32;
    private static final byte TYPE_3 = (byte) 0x33;
    private static final byte TYPE_4 = (byte) 0x34;
    private static final byte TYPE_DIRECTORY = (byte) 0x35;
    private static final byte TYPE_6 = (byte) 0x36;
    private static final byte TYPE_7 = (byte) 0x37;
    private static final byte TYPE_G = (byte) 0x67;
    private static final byte TYPE_X = (byte) 0x78;

    // Constants
    private static final int TAR_BLOCK_SIZE = 512;
    private static final int TAR_MAX_BLOCK_LOAD_IN_MEMORY = 100;
    private static final int TAR_ERROR_CODE_BAD_BLOCK = 1;
    private static final int TAR_ERROR_CODE_SOURCE_NOT_FOUND = 2;

    private TarD()
    { // Private so class cannot be instantiated externally
        // Throws even if reached by reflection, so the class is used only through its static
        // methods.
        throw new AssertionError();
    }

    public static boolean UnpackFromInputStream(InputStream inputStream, String outputDirPath)
    { // Unpack a .tar file through inputstream to outputpath
        try
        {
            byte[] tarData = funcConvertStreamToByteArray(inputStream);
            inputStream.close();
            outputDirPath = funcCorrectFilepath(outputDirPath);
            funcCreateFilesAndDirectoriesAtPath(outputDirPath, tarData, tarData.length);
            return true;
        }
        catch (IOException e) { e.printStackTrace(); }
        return false;
    }

    public static boolean UnpackFromDisk(String sourcePath, String outputDirPath)
    { // Unpack a .tar file from local disk from filepath to outputpath
        try {
            FileInputStream inputStream = new FileInputStream(sourcePath);
            byte[] tarData = funcConvertStreamToByteArray(inputStream);
            inputStream.close();
            outputDirPath = funcCorrectFilepath(outputDirPath);
            funcCreateFilesAndDirectoriesAtPath(outputDirPath, tarData, tarData.length);
            return true;
        }
        catch (IOException e) { e.printStackTrace(); }
        return false;
    }

    /**
     * Outcome of the HTTP variant: status starts false and exception null, and only this class
     * sets them.
     */
    public static class TarDResponse {
        private boolean status = false;
        private Exception exception = null;

        public boolean getStatus() {return status;}
        public Exception getError() {return exception;}

        public static TarDResponse initAsSuccessful() {
            TarDResponse response = new TarDResponse();
            response.status = true;
            return response;
        }
    }

    public static TarDResponse UnpackFromHttpCall(String sourceURL, String queryString, String outputDirPath, boolean isGzipped)
    { // Download a .tar file from a webserver (variables are sent as a GET query string)
        //note: the response also includes info about what exception occured
        TarDResponse response = new TarDResponse();
        try {
            // The query string is appended after '?' exactly as given, with no encoding.
            URL url = new URL(sourceURL + "?" + queryString);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(9000); //set timeout to 9 seconds
            c.setRequestMethod("GET");
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:39.0) Gecko/20100101 Firefox/39.0");
            // The body is wrapped in GZIPInputStream only when isGzipped is true, whatever this
            // header produces.
            c.setRequestProperty("Accept-Encoding", "gzip, deflate");
            InputStream in = c.getInputStream();
            if (isGzipped)
                in = new GZIPInputStream(in);
            byte[] tarData = funcConvertStreamToByteArray(in);
            in.close();
            outputDirPath = funcCorrectFilepath(outputDirPath);
            funcCreateFilesAndDirectoriesAtPath(outputDirPath, tarData, tarData.length);
            response.status = true;
        } catch (Exception e) { response.status = false; response.exception = e; }
        return response;
    }

    private static String funcCorrectFilepath(String filepath){
        // Lets entry names be appended directly; a path already ending in a slash is left as is.
        if (!filepath.endsWith("/"))
            filepath += "/";
        return filepath;
    }

    /**
     * Returns true whenever it completes; problems with individual entries are logged or printed,
     * not reported.
     */
    private static boolean funcCreateFilesAndDirectoriesAtPath(String outputDirPath, byte[] tarData, int tarSize) {

        // Create the first directory (provided)
        File dirToCreate = new File(outputDirPath);
        if (!dirToCreate.exists())
            dirToCreate.mkdirs();

        String newPath; int currSize, currSizeRelative;
        // Stops once fewer than 512 bytes remain, so a trailing partial block is ignored and every
        // header read stays inside the array.
        for (int currPosition = 0 ; currPosition + TAR_BLOCK_SIZE <= tarSize ; ) //  ; IGNORE ; BECAUSE ITERATOR INC'D PROGRAMMATICALLY
            switch (funcGetTypeForObject(tarData, currPosition))
            {
                case TYPE_FILE:
                    newPath = outputDirPath + funcGetNameForObject(tarData, currPosition);
                    currSize = funcSizeForObject(tarData, currPosition);
                    // A zero-size file entry creates nothing on disk.
                    if (currSize != 0) {
                        // Names that resolve outside the output directory, such as ones climbing
                        // with .., are not written, but their data blocks are still skipped.
                        if (funcIsInsideDirectory(outputDirPath, newPath))
                            funcWriteFileDataForObject(tarData, currPosition + TAR_BLOCK_SIZE, currSize, newPath);
                        // Rounds the size up to whole blocks: 1 to 512 bytes skips one block, and
                        // 513 gives (513 - 1)/512 + 1 = 2.
                        currPosition += (((currSize - 1) / TAR_BLOCK_SIZE) + 1) * TAR_BLOCK_SIZE; // Skip the data blocks of this object
                    }
                    currPosition += TAR_BLOCK_SIZE; //finally move to next header block
                    break;
                case TYPE_DIRECTORY:
                    newPath = outputDirPath + funcGetNameForObject(tarData, currPosition);
                    dirToCreate = new File(newPath);
                    if (funcIsInsideDirectory(outputDirPath, newPath) && !dirToCreate.exists())
                        dirToCreate.mkdirs();
                    currPosition += TAR_BLOCK_SIZE; //finally move to next header block
                    break;
                case TYPE_G:
                case TYPE_X:
                case TYPE_1:
                case TYPE_2:
                case TYPE_3:
                case TYPE_4:
                case TYPE_6:
                case TYPE_7:
                    // Skips the header plus ceil(size/512) data blocks: a 1000-byte entry gives 1
                    // + 2 = 3 blocks, or 1536 bytes.
                    currSize = funcSizeForObject(tarData, currPosition);
                    currSizeRelative = (1+((int)Math.ceil((double)currSize / TAR_BLOCK_SIZE)));
                    currPosition += (TAR_BLOCK_SIZE * currSizeRelative);
                    break;
                case TYPE_NULL:
                    currPosition += TAR_BLOCK_SIZE; // It's a null block thus skip it
                    break;
                default:
                    // The bad-block code is logged, and the walk resumes at the next 512-byte
                    // boundary.
                    Log.e("[ TARD ERROR ]", "Code -> " + TAR_ERROR_CODE_BAD_BLOCK);
                    currPosition += TAR_BLOCK_SIZE; //move to next header block
            }

        return true;
    }

    // --- --- --- --- TAR HANDLER FUNCTIONS --- --- --- --- //
    // Fetch the type character of a specific object
    private static byte funcGetTypeForObject(byte[] tarData, int objectPosition){
        byte[] tempType = new byte[1];
        System.arraycopy(tarData, objectPosition + TAR_TYPE_POSITION, tempType, 0, 1);
        return tempType[0];
    }

    // Fetch the name of a specific object
    private static String funcGetNameForObject(byte[] tarData, int objectPosition){
        // The buffer is one byte longer than the 100-byte field, so even a full-length name ends
        // in zero; every zero byte is then stripped from the decoded string.
        byte[] tempName = new byte[TAR_NAME_SIZE+1]; Arrays.fill(tempName, 0, TAR_NAME_SIZE+1, (byte) 0x0);
        System.arraycopy(tarData, objectPosition + TAR_NAME_POSITION, tempName, 0, TAR_NAME_SIZE);
        return new String(tempName).replaceAll(new String(new byte[]{(byte)0x0}), "");
    }

    // Fetch the size of a specific object
    private static int funcSizeForObject(byte[] tarData, int objectPosition){
        byte[] tempSize = new byte[TAR_SIZE_SIZE+1]; Arrays.fill(tempSize, 0, TAR_SIZE_SIZE+1, (byte) 0x0);
        System.arraycopy(tarData, objectPosition + TAR_SIZE_POSITION, tempSize, 0, TAR_SIZE_SIZE);
        // The field is octal text: "00000001750" parses in radix 8 to 1000.
        return funcGetLeadingInteger(new String(tempSize), 8);
    }

    // Write data from a nominated object to disk
    private static void funcWriteFileDataForObject(byte[] tarData, int objectPosition, int objectSize, String writeToPath){
        try {
            File newFile = new File(writeToPath);
            // createNewFile does nothing if the file exists; FileOutputStream then truncates and
            // overwrites it. The parent directory must already exist, or the IOException is
            // printed and the entry is lost.
            newFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(writeToPath);
            // The start index never exceeds the array length, but if the archive ends early the
            // end index can; copyOfRange then pads the missing bytes with zeros.
            fos.write(Arrays.copyOfRange(tarData, objectPosition, objectPosition + objectSize));
            fos.close();
        } catch (IOException e) { e.printStackTrace(); }
    }

    // --- --- --- --- TAR HANDLER GENERAL HELPERS --- --- --- --- //
    // Check that a path resolves to a location within the given directory
    private static boolean funcIsInsideDirectory(String dirPath, String path) {
        try {
            // Canonical paths resolve . and .. segments and symbolic links, so a name is judged by
            // where it actually lands.
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator stops a sibling such as /out2 from matching the base /out; the base
            // itself counts as inside, and a resolution error counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) { return false; }
    }

    // Convert an inputstream to bytearray
    private static byte[] funcConvertStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads 10 KB chunks until read stops returning data, so the whole archive is held in
        // memory.
        byte[] buffer = new byte[10 * 1024];
        for (int nRead; (nRead = inputStream.read(buffer, 0, buffer.length)) > 0; )
            baos.write(buffer, 0, nRead);
        return baos.toByteArray();
    }

    // Pull the leading integer out of a string with radix
    private static int funcGetLeadingInteger(final String string, final int radix) {
        // Parses ever longer prefixes and keeps the last that succeeded: for "0017 " in radix 8,
        // "0017" gives 15 and "0017 " fails. A leading space or other non-digit yields 0.
        int firstErr = 1; int targetInt = 0;
        while (firstErr <= string.length()) {
            try {
                targetInt = Integer.parseInt(string.substring(0, firstErr), radix);
                firstErr++;
            } catch (NumberFormatException e) { break; }
        }
        return targetInt;
    }

}
