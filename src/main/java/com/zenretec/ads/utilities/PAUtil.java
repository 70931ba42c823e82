package com.zenretec.ads.utilities;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the SDK's classes.
 *
 */
public class PAUtil
{
    //RFC 3339 with the offset from UTC, e.g. 2012-05-21T17:02:11+05:30
    private static final String kRFC3339Format = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Returns an intent that sends an e-mail with the given fields
     */
    public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Returns the current time as RFC 3339 text
     */
    public static String getTimestampInRFC3339Format()
    {
        // SimpleDateFormat keeps parse state and isn't thread-safe, so each call makes its own.
        // Locale.US keeps the digits ASCII on any device. XXX writes "Z" for a zero offset.
        return new SimpleDateFormat(kRFC3339Format, Locale.US).format(new Date());
    }

    /**
     * Returns the date of a text written by getTimestampInRFC3339Format, null if it can't be read
     */
    public static Date dateForTimestampInRFC3339Format(String timestamp)
    {
        if (timestamp == null)
        {
            return null;
        }
        try
        {
            // Text after a valid timestamp is ignored. Null or unparseable input gives null rather
            // than an exception.
            return new SimpleDateFormat(kRFC3339Format, Locale.US).parse(timestamp);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Writes the data to a file private to the application, replacing what it held
     */
    public static void writeData(Context context, String fileName, String data)
    {
        // Every IOException is swallowed, so the caller can't tell whether the data reached the
        // file.
        try
        {
            FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                // Encoded as UTF-8 to match the decoding in readStream.
                outputStream.write(data.getBytes("UTF-8"));
            }
            finally
            {
                outputStream.close();
            }
        }
        catch (IOException e) {}
    }

    /**
     * Reads a file private to the application, null if there is none
     */
    public static String readData(Context context, String fileName)
    {
        try
        {
            // A missing file throws FileNotFoundException, which is an IOException, so the result
            // is null.
            return readStream(context.openFileInput(fileName));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the body of the connection's response, null if it can't be read
     */
    public static String getResponseString(HttpURLConnection connection)
    {
        try
        {
            // HttpURLConnection throws here for error statuses, so those give null rather than the
            // error body.
            return readStream(connection.getInputStream());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the bytes as hexadecimal text, two digits a byte
     */
    public static String convertToHex(byte[] data)
    {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // Masking turns the signed byte into 0..255: byte -1 prints "ff", not "ffffffff".
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    //Reads the stream as UTF-8 text and closes it
    private static String readStream(InputStream inputStream) throws IOException
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
            // Decoded once at the end, so a multi-byte character split across two reads still
            // decodes correctly.
            return bytes.toString("UTF-8");
        }
        finally
        {
            inputStream.close();
        }
    }
}
