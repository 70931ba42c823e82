/*
 * Supplies three device identifiers, each cached in a static field and computed only while that
 * field is null: a random UUID kept in a file on external storage, the system ANDROID_ID, and the
 * Wi-Fi MAC address. Each value is MD5-hashed, and the digest bytes are turned into a string by
 * PAUtil.convertToHex; if MD5 is unavailable, the unhashed value is kept. All three public methods
 * share one lazily created instance whose context is set only when it is first created. A null
 * result means no usable value was found or, for the UUID, that it could not be stored.
 */
package com.zenretec.ads.utilities;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * This classes manages the actual key which serves a unique identifier to requests made by an application.
 *
 */
public class PAUniqueIdentifier
{

    //------ Properties ------
    //Singleton instance of the unique identifier
    private static PAUniqueIdentifier singletonIdentifier;

    //Key internal reference to the context of the current Application
    private Context mContext;

    //Key unique internal reference to our identifier name
    private static final String kDeviceIndentifier = "PP_DEVICE_ID";

    /**
     * These cached results are shared across all calls; null means not yet computed or the last
     * attempt failed, so the next call tries again.
     */
    private static String uID = null;
    private static String androidID = null;
    private static String macID = null;

    //------ Public Methods ------
    /**
     * Returns a unique id for the device or null in
     * case of error
     */
    public static String uniqueDeviceId(Context applicationContext)
    {
        if(singletonIdentifier == null )
        {
            // The context is stored only here, on first creation; the Android and MAC generators
            // later read it from this instance.
            singletonIdentifier = new PAUniqueIdentifier();
            singletonIdentifier.mContext = applicationContext;
            singletonIdentifier.generateUniqueId();
        }
        else
        {
            // A previous failure left uID null, so generation runs again and may create and store
            // a new random value when none can be read back.
            if(uID == null)
            {
                singletonIdentifier.generateUniqueId();
            }
        }
        return uID;
    }

    //Returns the Android Id of the device or null if error
    public static String systemAndroidID(Context context)
    {
        // This mirrors uniqueDeviceId: the first call of any of the three methods creates the
        // shared instance.
        if(singletonIdentifier == null)
        {
            singletonIdentifier =  new PAUniqueIdentifier();
            singletonIdentifier.mContext = context;
            singletonIdentifier.generateAndroidId();
        }
        else
        {
            if(androidID == null)
            {
                singletonIdentifier.generateAndroidId();
            }
        }
        return androidID;
    }

    //Returns the device mac address or null in case of error
    public static String deviceMacID(Context context)
    {
        if(singletonIdentifier == null)
        {
            singletonIdentifier = new PAUniqueIdentifier();
            singletonIdentifier.mContext = context;
            singletonIdentifier.generateMacId();
        }
        else
        {
            if(macID == null)
            {
                singletonIdentifier.generateMacId();
            }
        }
        return macID;
    }

    //------ Private Methods ------
    private void generateUniqueId()
    {
        /*
         * 1. Check the memory for the unique id. If it exists return it.
         * 2. if it doesn't exist create and return it.
         */
        uID = null;
        String tmpID = this.readUniqueIDFromMemory();
        // A missing, unreadable or blank file counts as no stored id, and a fresh one is created.
        if(tmpID == null || tmpID.trim().equals(""))
        {
            tmpID = UUID.randomUUID().toString();
            // If MD5 is unavailable, the exception is swallowed and the plain UUID text is used
            // instead of its digest.
            try
            {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                if(digest != null)
                {
                    if(tmpID == null || tmpID.trim().equals(""))
                    {
                        tmpID = null;
                    }
                    else
                    {
                        digest.update(tmpID.getBytes());
                        // MD5 always yields 16 bytes, whatever the length of the input text.
                        byte messageDigestBytes[] = digest.digest();
                        tmpID = PAUtil.convertToHex(messageDigestBytes);
                    }
                }
            }
            catch (NoSuchAlgorithmException nsae) {}
        }

        if(tmpID == null || tmpID.trim().equals(""))
        {
            tmpID = null;
        }
        else
        {
            //The writer stores the current value of uID
            uID = tmpID;
            // A value read from the file is written back as well, so when storage is only readable
            // the write fails, tmpID is dropped and uID ends null.
            if(!writeUniqueIDToMemory())
            {
                tmpID = null;
            }
        }
        uID = tmpID;
        return;
    }

    //Obtain the Android ID (if available)
    private void generateAndroidId()
    {
        androidID = null;
        // ANDROID_ID comes from the system settings; a null or blank value is normalised to null
        // and then skips hashing.
        String tmpId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(tmpId == null || tmpId.trim().equals(""))
        {
            tmpId = null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if(digest != null)
            {
                if(tmpId == null || tmpId.trim().equals(""))
                {
                    tmpId = null;
                }
                else
                {
                    digest.update(tmpId.getBytes());
                    byte messageDigestBytes[] = digest.digest();
                    tmpId = PAUtil.convertToHex(messageDigestBytes);
                }
            }
        }
        catch (NoSuchAlgorithmException nsae) {}

        // This holds the hash string, the raw id when MD5 is missing, or null.
        androidID = tmpId;
        return;
    }

    //Obtain the mac address of the current device
    private void generateMacId()
    {
        macID = null;
        String tmpMacId = null;

        // Any missing step (no Wi-Fi service, no connection info or no address) leaves tmpMacId
        // null, and null or blank values skip hashing.
        WifiManager wimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wimanager != null)
        {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null)
            {
                tmpMacId =  wifiInfo.getMacAddress();
            }
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if(digest != null)
            {
                if(tmpMacId == null || tmpMacId.trim().equals(""))
                {
                    tmpMacId = null;
                }
                else
                {
                    digest.update(tmpMacId.getBytes());
                    byte messageDigestBytes[] = digest.digest();
                    tmpMacId = PAUtil.convertToHex(messageDigestBytes);
                }
            }
        }
        catch (NoSuchAlgorithmException nsae) {}

        macID = tmpMacId;
        return;
    }

    //Memory Read Methods
    private String readUniqueIDFromMemory()
    {
        return readFromExternalMemory();
    }

    private String readFromExternalMemory()
    {
        String result = null;
        // Reading is allowed on mounted or read-only media; any other state returns null without
        // touching the file.
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            FileInputStream inputFStream = null;
            try
            {
                // The file sits directly in the external storage root under the fixed name; a
                // missing file leaves the stream null and the method returns null.
                File mFile = new File(Environment.getExternalStorageDirectory(), kDeviceIndentifier);
                inputFStream = new FileInputStream(mFile);
            }
            catch (FileNotFoundException e) {}
            catch (NullPointerException npe) {}

            if (inputFStream != null)
            {
                result = readFromInputStream(inputFStream);
            }
        }
        return result;
    }

    private String readFromInputStream(FileInputStream inputFStream)
    {
        String result = null;
        BufferedReader br = null;
        try
        {
            // Any exception while reading yields null; an empty file yields an empty string, which
            // generateUniqueId treats like no id.
            br = new BufferedReader(new InputStreamReader(inputFStream));
            StringBuffer mBuffer = new StringBuffer("");
            String line = "";
            String newLine = System.getProperty("line.separator");
            while ((line = br.readLine()) != null)
            {
                // Lines are joined by the separator, so the id comes back as it was written.
                if (mBuffer.length() > 0)
                {
                    mBuffer.append(newLine);
                }
                mBuffer.append(line);
            }
            br.close();
            inputFStream.close();
            result = mBuffer.toString();
        }
        catch (Exception e) {}
        finally {
            // The finally block closes both streams again for paths where an exception skipped the
            // closes above.
            if(br != null)
            {
                try {
                    br.close();
                } catch (IOException e) {}
            }
            if(inputFStream != null)
            {
                try {
                    inputFStream.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }

    //Memory Write Methods
    private boolean writeUniqueIDToMemory()
    {
        return writeToExternalMemory();
    }

    private boolean writeToExternalMemory()
    {
        boolean success = false;
        //getting access to the EXTERNAL memory for read/write operations
        String state = Environment.getExternalStorageState();
        // Writing needs fully mounted media; read-only or absent storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            try {
                File root = Environment.getExternalStorageDirectory();
                if (!root.exists())
                {
                    // Its result is not checked; a failure surfaces as an IOException when the
                    // file is opened.
                    root.mkdirs();
                }
                File mFile = new File(root,kDeviceIndentifier);
                // Overwrites any earlier file. The writer is closed even when the write throws.
                FileWriter tmpwriter = new FileWriter(mFile);
                try {
                    tmpwriter.append(uID);
                    tmpwriter.flush();
                } finally {
                    tmpwriter.close();
                }
                // Success is reported only after append, flush and close complete; any
                // IOException, including one from close, leaves success false.
                success = true;
            } catch (IOException e) {}
        }
        return success;
    }
}
