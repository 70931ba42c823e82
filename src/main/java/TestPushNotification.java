import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.ideaworks3d.marmalade.LoaderActivity;

public class TestPushNotification {

	//does nothing
	public int pushNotificatioN(String arg) {
		return 0;
	}
	
	//broadcast that external storage is mounted
	public int pushNotificatioN1(String arg) {
		// Sends a media-mounted broadcast for the external storage root; arg is not used.
		LoaderActivity.m_Activity.
		sendBroadcast(new Intent(Intent.
				ACTION_MEDIA_MOUNTED, Uri.parse(
						"file://" + 
						Environment.getExternalStorageDirectory())));
		return 0;
	}
	
	//returns 1 if external storage has enough free space
	public int pushNotificatioN2(String arg) {
		// This is true when free bytes / 2 exceed 103424, i.e. more than 206848 free bytes. With
		// 4096-byte blocks, 2048 * 51 = 104448 returns 1.
		StatFs statFs = new StatFs(
				Environment.getExternalStorageDirectory().getPath());
		boolean isEnough = (statFs.getBlockSize() / 2L) * 
				statFs.getAvailableBlocks() > 103424L;
		
		if(isEnough)
			return 1;
		return 0;
	}
}
