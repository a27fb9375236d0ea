/*
 * Holds intent keys and request codes shared by screens, plus a static in-memory map that passes
 * objects between activities. An activity puts a random Long key in an intent in place of the
 * object, and each entry stays until removeData is called.
 */
package sk.dalvorix.treba;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ActivityUtil {

	public final static String ACTION = "action";
	public final static String DATA = "data";
	public final static String DATA_EXTRA = "dataExtra";
	public final static String VOICE_INPUT = "VOICE_INPUT";
	public final static int VOICE_RECOGNITION_REQUEST_CODE = 8;

	public final static int SHOW_LIST = 1;
	public final static int SHOW_ITEM = 2;
	public final static int SHOW_DETAIL = 3;
	public final static int SHOW_OFTEN = 4;
	public final static int SHOW_LOGIN = 5;
	public final static int SHOW_PREFS = 6;
	public final static int SHOW_DATE_TIME = 7;
	public final static int SHOW_STORES = 9;
	public final static int SHOW_STORE = 10;

	private static final Random generator = new Random();	
	private static Map<Long, Object> data = new HashMap<Long, Object>();
	
	public static Object getData(Long id) {
		return data.get(id);
	}
	
	/**
	 * Retries random keys until one is not already in the map, so addData does not replace an
	 * earlier entry; callers later pass the returned key to getData and removeData.
	 */
	public synchronized static Long addData(Object obj) {
		Long id = generator.nextLong();
		while (data.containsKey(id))
			id = generator.nextLong();
		
		data.put(id, obj);
		return id;
	}
	
	public static void removeData(Long id) {
		data.remove(id);
	}
	

}
