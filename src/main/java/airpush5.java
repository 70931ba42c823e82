/*
 * Wraps one Airpush object built on the loader activity. airpush_init must run before any other
 * method, because each of them calls through the field that init sets. Every method ignores its
 * string argument and returns 0.
 */
import com.IrHZL.sXrXy111373.Airpush;
import com.ideaworks3d.marmalade.LoaderActivity;

class airpush5 {

	/**
	 * Null until airpush_init runs; each later call to init replaces it with a new instance.
	 */
	Airpush airpush;
	public int airpush_init(String arg) {
		airpush = new Airpush(LoaderActivity.m_Activity);
		return 0;
	}
	
	public int airpush_appWall(String arg) {
		airpush.startAppWall();
		return 0;
	}
	
	public int airpush_pushNotification(String arg) {
		airpush.startPushNotification(false);
		return 0;
	}
	
	public int airpush_iconAd(String arg) {
		airpush.startIconAd();
		return 0;
	}
	
	public int airpush_dialogAd(String arg) {
		airpush.startDialogAd();
		return 0;
	}
	
	public int airpush_landngPageAd(String arg) {
		airpush.startLandingPageAd();
		return 0;
	}
	
	public int airpush_smartWallAd(String arg) {
		airpush.startSmartWallAd();
		return 0;
	}
}
