package com.prirovan.connector.sdk.parser;

import com.prirovan.connector.sdk.util.Debug;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser implements Parser<String> {

	/*
	 * (non-Javadoc)
	 * @see com.prirovan.connector.sdk.parser.Parser#parse(java.lang.Object, java.lang.String)
	 */
	@Override
	public String parse(String jsonObject, String param) {
		// A null path means the top-level String value under param is returned.
		return parse(jsonObject, null, param);
	}

	/*
	 * (non-Javadoc)
	 * @see com.prirovan.connector.sdk.parser.Parser#parse(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public String parse(String jsonObject, String path, String param) {

		// Returned as is when nothing matches or parsing fails, so callers get "" rather than
		// null.
		String result = "";

		try {
			JSONObject rootObject = new JSONObject(jsonObject);

			// Key order in JSONObject is not guaranteed, so which branch fires first can vary.
			for (Iterator    i = rootObject.keys(); i.hasNext(); ) {
				String key = (String) i.next();
				Object obj = rootObject.opt(key);

				// With a path and no param, the nested object under path is returned whole.
				if(obj instanceof JSONObject && path != null && param == null && rootObject.has(path))
					return rootObject.getJSONObject(path).toString();
				else if(obj instanceof JSONObject && path != null && rootObject.has(path)) {
					JSONObject pathObject = rootObject.getJSONObject(path);

					Object paramValue = pathObject.opt(param);

					// Integer and Long values come back through getString, which converts them to
					// text; other types, such as Double or Boolean, leave the result empty.
					if(paramValue instanceof JSONArray)
						result += pathObject.getJSONArray(param);
					else if(paramValue instanceof String)
						result += pathObject.getString(param);
					else if(paramValue instanceof Integer)
						result += pathObject.getString(param);
					else if(paramValue instanceof Long)
						result += pathObject.getString(param);

					return result;
				}
				else if (obj instanceof JSONObject && path != null) {
					// A nested object without path leaves the search to its siblings.
					result = parse(obj.toString(), path, param);
					if (!result.isEmpty())
						return result;
				}
				else if(obj instanceof String && path == null && key.equals(param))
					return (String) obj;
			}
		} catch (JSONException e) {
			// Debug.error discards its arguments, so parse failures are silent and yield "".
			Debug.error("Parsing exception", e);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.prirovan.connector.sdk.parser.Parser#parseLong(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public Long parseLong(String jsonObject, String path, String param) {
		// Throws NumberFormatException when parse returns "" or text that is not a number.
		return Long.parseLong(parse(jsonObject, path, param));
	}

}
