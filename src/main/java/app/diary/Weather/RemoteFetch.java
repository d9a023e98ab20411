package app.diary.Weather;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reads the current weather for a place from the weather service. The address comes from the
 * diary.weather.url system property; units are metric.
 */
public class RemoteFetch {

	private static final String TAG = "RemoteFetch";
	private static final String WEATHER_URL = "http://localhost:8090/data/2.5/weather";

	/**
	 * Returns the service's answer, or null when the request or the parsing fails or the answer's
	 * "cod" is not 200.
	 */
	public static JSONObject getJSON(Context context, String lat, String lon) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(System.getProperty("diary.weather.url", WEATHER_URL)
					+ "?lat=" + URLEncoder.encode(lat, "UTF-8")
					+ "&lon=" + URLEncoder.encode(lon, "UTF-8")
					+ "&units=metric");
			connection = (HttpURLConnection) url.openConnection();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuffer json = new StringBuffer(1024);
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				json.append(tmp).append("\n");
			}
			reader.close();

			JSONObject data = new JSONObject(json.toString());

			// the service puts 200 in "cod" when the request succeeded
			if (data.optInt("cod", -1) != 200) {
				return null;
			}

			return data;
		} catch (Exception e) {
			Log.e(TAG, "Weather request failed: " + e.getMessage());
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
