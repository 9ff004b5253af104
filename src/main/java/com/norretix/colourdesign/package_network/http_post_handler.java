/*
 * Sends a string as an HTTP POST body and returns the response body as text. It returns the body
 * on HTTP 200, "SERVER UNAVAILABLE" for any other status, "STOE" on a socket timeout, and null
 * when the write, a read, the URL or any other step fails.
 */
package com.norretix.colourdesign.package_network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class http_post_handler
{
    /**
     * Holds the last result. Every path that returns it assigns it first, so no value carries over
     * between calls.
     */
    private String stream = null;
    private byte[] Data = new byte[0];

    public String getPostData(String urlIn, String command)
    {
        try
        {
            URL url = new URL(urlIn);
            // The body is sent as the UTF-8 bytes of command.
            Data = command.getBytes("UTF-8");

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            // Compressed responses are requested, so the stream is unwrapped below according to
            // Content-Encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = null;

            // Any failure opening or writing the request body returns null at once.
            try
            {
                wr = new DataOutputStream(connection.getOutputStream());
                wr.write(Data);
                wr.flush();
                wr.close();
            }
            catch (Exception e)
            {
                return null;
            }

            connection.setConnectTimeout(9000);
            connection.connect();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream raw = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                // gzip and deflate get a decompressing stream, and any other encoding is read as
                // is.
                if ("gzip".equalsIgnoreCase(encoding))
                {
                    raw = new GZIPInputStream(raw);
                }
                else if ("deflate".equalsIgnoreCase(encoding))
                {
                    raw = new InflaterInputStream(raw);
                }
                BufferedInputStream in = new BufferedInputStream(raw);
                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;

                try
                {
                    // readLine strips line terminators, so a body of two lines, a and b, comes
                    // back as ab.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                }
                catch (Exception e)
                {
                    Log.e("[ READ LINE BREAKDOWN ]", e.getMessage());
                    connection.disconnect();
                    return null;
                }

                stream = sb.toString();

                connection.disconnect();
            }
            else
            {
                Log.e("[ HTTP POST HANDLER ]", "Unsuccessful Connection");
                return "SERVER UNAVAILABLE";
            }
        }
        catch(MalformedURLException e)
        {
            stream = null;
            e.printStackTrace();
        }
        catch(SocketTimeoutException ste)
        {
            // A timeout yields the marker STOE instead of null, which sets it apart from other
            // failures.
            stream = "STOE";
        }
        catch(IOException e)
        {
            stream = null;
            e.printStackTrace();
        }
        catch(Exception e)
        {
            // Any other exception also gives null.
            stream = null;
        }

        return stream;
    }
}
