// Stand-in for the vendor's water changer service (not the product): saveDate_w.php keeps, per cloud
// water changer of the web stand-in's device list, the row the device last reported (clock, step, mode,
// counters, level, pumps, warning, schedule, settings) and applies each action the app posts to it
// (update, getByID, useTWSensor, auto, device_step, setting); waterManagerRemote.php serves the
// signed-in manager page. WaterChangerPeer adds these routes to WebPeer.ROUTES.
package peers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WaterCloud {

	/** deviceID -> its row, by the names getByID answers with. */
	public static final Map<String, Map<String, String>> ROWS = new ConcurrentHashMap<>();
	static final String[] SETTINGS = {"outWaterCount", "changeDays", "changeDaysTemp", "addMoreWater", "outOfTimeCount",
			"ifStepOneWorning", "ifUseSaveChange", "ifAutoBackTW"};

	private WaterCloud() {
	}

	static void install() {
		WebPeer.ROUTES.put("/showmysea/remote_devices_web/water_manager_v1/saveDate_w.php", WaterCloud::answer);
		WebPeer.ROUTES.put("/dosing/waterManagerRemote.php", f -> WebPeer.device(f.get("id")) == null
				|| f.get("p") == null || !f.get("p").equals(WebPeer.ACCOUNTS.get(f.get("u"))) ? null
				: "<html><body><h3>" + WebPeer.device(f.get("id")).get("name") + "</h3><a href=\"javascript:back()\">back</a></body></html>");
	}

	/** The row of a cloud device as it stands after a reset; null for an id the service does not know. */
	public static Map<String, String> row(String id) {
		Map<String, String> device = WebPeer.device(id);
		if (device == null) {
			return null;
		}
		return ROWS.computeIfAbsent(id, k -> {
			Map<String, String> r = new ConcurrentHashMap<>();
			String[] kv = {"ifMsgEveryDay", "0", "runningStep", "0", "runningMode", "1", "outWaterCountTemp", "0",
					"outWaterCount", "60", "inWaterCountTemp", "0", "waterLevel", "1", "pumpIn", "0", "pumpOut", "0",
					"worningType", "0", "outOfTimeCount", "300", "addMoreWater", "30", "addMoreWatertemp", "0", "changeDays", "1",
					"changeDaysTemp", "0", "ifStepOneWorning", "0", "time_0", "0", "time_4", "0", "time_8", "1", "time_12", "0",
					"time_16", "0", "time_20", "0", "name", device.get("name"), "ifUseTWSensor", "0", "ifUseSaveChange", "0",
					"ifAutoBackTW", "0"};
			for (int i = 0; i < kv.length; i += 2) {
				r.put(kv[i], kv[i + 1]);
			}
			report(r);
			return r;
		});
	}

	/** The device reports in: its clock and the report time. */
	private static void report(Map<String, String> r) {
		Date now = new Date();
		r.put("hour", new SimpleDateFormat("H").format(now));
		r.put("minute", new SimpleDateFormat("m").format(now));
		r.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
	}

	private static Object answer(Map<String, String> f) {
		Map<String, String> r = row(f.get("id"));
		if (r == null || f.get("type") == null) {
			return "error";
		}
		switch (f.get("type")) {
			case "update":
				report(r);
				return "ok";
			case "getByID":
				return new JSONArray().put(new JSONObject(r)).toString();
			case "useTWSensor":
				r.put("ifUseTWSensor", f.get("ifUseTWSensor"));
				return "ok";
			case "auto":
				r.put("runningMode", "1");
				return "ok";
			case "device_step":
				String step = f.get("device_step");
				r.put("runningStep", step);
				r.put("worningType", "0");
				r.put("pumpOut", "1".equals(step) ? "1" : "0");
				r.put("pumpIn", "2".equals(step) ? "1" : "0");
				return "ok";
			case "setting":
				r.put("name", f.get("deviceName"));
				for (String key : SETTINGS) {
					r.put(key, f.get(key));
				}
				return "ok";
			default:
				return "error";
		}
	}
}
