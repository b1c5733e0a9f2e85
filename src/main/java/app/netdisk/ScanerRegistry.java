/*
 * Process-wide lookup of scanners by scanner type; callers fill the public map directly and read
 * entries through getScaner.
 */
package app.netdisk;

import app.media.ScannerBase;
import com.selmezo.core.ScanerType;

import java.util.HashMap;
import java.util.Map;

public class ScanerRegistry {

	public static ScanerRegistry instance = new ScanerRegistry(); 
	
	public Map<ScanerType, ScannerBase> scanners = new HashMap<ScanerType, ScannerBase>();
	
	public ScannerBase getScaner(ScanerType type) {
		// Gives null when no scanner was put in the map for the type.
		return scanners.get(type);
	}
}
