import android.os.Environment;
import android.os.StatFs;

//memory size class
class MemorySize {
	
	//get block size in KB
	public int MemSize_getBlockSize() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockSize()/1024;
	}
	
	//get available blocks
	public int MemSize_getAvailableBlocks() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBlocks();
	}
	
	//get total blocks
	public int MemSize_getTotalBlocks() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getBlockCount();
	}
}
