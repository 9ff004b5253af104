/*
 * Downloads a gzip-compressed bundle from the current country's server and writes the decompressed
 * bytes to a file. FetchAndDecompress builds the GET query from the DataStore singleton (country,
 * revision, device, login and language) and passes it to FetchGzippedData. FetchGzippedData
 * streams the response through a GZIP decoder into the target file. DecompressToDisk performs the
 * same decoding for a stream the caller already has open. The class cannot be instantiated.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.util.Log;

import com.norretix.colourdesign.package_data.DataStore;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;

public final class GzipUtils
{
    private GzipUtils()
    {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }

    public static void FetchAndDecompress(Context ctx) throws Exception
    {
        // The server URL comes from the top-level country entry matching the current manifest's
        // country id.
        String targetServer = DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getManifestStore().getCurrentManifest().getCountryId()).getServerUrl();

        // A base URL gets "/api.php" appended; one that already contains it is used as is.
        if(!targetServer.contains("/api.php"))
            targetServer += "/api.php";

        String requestParams =  "cmd=getBundle&json_only=0";

        if(DataStore.get().getManifestStore().getCurrentManifest() != null)
            requestParams += "&c=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();

        if(DataStore.get().getManifestStore().getCurrentManifest() != null && !requestParams.contains("rev="))
            requestParams += "&rev=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();

        // -1 marks that no device id is cached, in which case the d parameter is left out.
        if(DataStore.get().getCacheManager().getCachedDeviceId() != -1)
            requestParams += "&d=" + DataStore.get().getCacheManager().getCachedDeviceId();

        if(DataStore.get().getUserSession().isUserLoggedIn())
        {
            // The session data array supplies the user, key and token at positions 0, 1 and 2.
            requestParams += "&u=" + DataStore.get().getUserSession().getData()[0];
            requestParams += "&l_key=" + DataStore.get().getUserSession().getData()[1];
            requestParams += "&l_token=" + DataStore.get().getUserSession().getData()[2];
        }

        if(DataStore.get().getManifestStore().getCurrentLanguage() != null)
            requestParams += "&lang_id=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();

        FetchGzippedData(
            targetServer,
            requestParams,
            ctx.getExternalCacheDir() + "/test.json");

        Log.e("","");
    }

    /**
     * Reads 1 KB chunks until end of stream. Closing the GZIPInputStream also closes the caller's
     * stream.
     */
    public static void DecompressToDisk(InputStream is, String fullDstPath) throws IOException
    {
        byte[] buf = new byte[1024];

        GZIPInputStream gzin = new GZIPInputStream(is);
        FileOutputStream out = new FileOutputStream(fullDstPath);

        int len;

        while ((len = gzin.read(buf)) > 0)
            out.write(buf, 0, len);

        gzin.close();
        out.close();
    }

    public static void FetchGzippedData(String targetURL, String requestQuery, String filepath) throws Exception
    {
        InputStream inputStream;

        URL url;
        HttpURLConnection conn;
        try
        {
            // The query is appended after "?" exactly as given, so any encoding it needs must
            // already be applied.
            url = new URL(targetURL + "?" + requestQuery);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // optional request header
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:39.0) Gecko/20100101 Firefox/39.0");
            // optional request header
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            //Retrieve the response from the server
            inputStream = conn.getInputStream();
            // The constructor reads the gzip header at once, so a response that is not gzip fails
            // here with a ZipException, which the IOException handler below logs and rethrows.
            GZIPInputStream gzis = new GZIPInputStream(inputStream);
            // getByteStream returns the same decompressing stream that was wrapped, so the
            // buffered reader below reads decompressed bytes.
            InputSource insource = new InputSource(gzis);

            // Reads the decompressed data
            BufferedInputStream bis = new BufferedInputStream(insource.getByteStream());

            OutputStream os = new FileOutputStream(filepath);

            // 2 MB copy buffer, allocated on every call.
            byte[] buffer = new byte[2 * 1024 * 1024];
            int length;

            while ((length = bis.read(buffer)) != -1)
                os.write(buffer, 0, length);

            // The file is flushed and closed before the input chain, which closes the connection's
            // stream too.
            os.flush();
            os.close();
            bis.close();
        }
        catch (BufferOverflowException boe)
        {
            // BufferOverflowException is unchecked; it is logged and swallowed, so the caller sees
            // a normal return.
            boe.printStackTrace();
        }
        catch (IOException e)
        {
            // I/O and decoding failures are logged and rethrown, so they reach
            // FetchAndDecompress's caller.
            e.printStackTrace();
            throw e;
        }
    }
}
