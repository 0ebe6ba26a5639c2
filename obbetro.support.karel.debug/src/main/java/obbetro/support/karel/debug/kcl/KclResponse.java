/*
 * Holds the outcome of one KCL request: a success flag, an error message and an ordered list of
 * parameter maps, one map per record. setRespdata and setMessage append maps. getMessage and the
 * one-argument getParameter read the first map, while getParameter(key, i) reads record i. The
 * list stays null until the first append, so getParamCount returns 0 but the getters throw
 * NullPointerException on an empty response.
 */
package obbetro.support.karel.debug.kcl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KclResponse {
    private final static String KCL_RESP_MESSAGE = "Message";

	private boolean status = false;
	private String errMsg = "";
	/**
	 * Created lazily by setRespdata; null means no records have been added yet.
	 */
	private List<Map<String, Object>> resplist = null;

	/**
	 * status(true/false) set.
	 * @param status
	 */
	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * Error Message set.
	 * @param errMsg
	 */
	public void setErrorMessage(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 *
	 * @param respdata
	 */
	public void setRespdata(Map<String, Object> respdata) {
		if (resplist == null) {
			resplist = new ArrayList<Map<String, Object>>();
		}

		resplist.add(respdata);
	}

	public String getMessage() {
		return (String) resplist.get(0).get(KclResponse.KCL_RESP_MESSAGE);
	}

	/**
	 * status get.
	 * @return status
	 */
	public boolean getStatus() {
		return this.status;
	}

	/**
	 * Error Message get.
	 * @return error message
	 */
	public String getErrorMessage() {
		return this.errMsg;
	}

	/**
	 *
	 * @param message
	 */
	public void setMessage(String message) {
		// Message data set.
		Map<String, Object> map = new HashMap<String, Object>();

		map.put(KclResponse.KCL_RESP_MESSAGE, message);
		// Goes through setRespdata, so a message becomes an extra record, and getMessage returns
		// it only when it was the first record added.
		this.setRespdata(map);
	}

	/**
	 * get KCL response parameter count.
	 * @return
	 */
	public int getParamCount() {
		return (null != this.resplist ? this.resplist.size() : 0);
	}

	/**
	 * get KCL response parameter from parameter name.
	 * @param key
	 * @return
	 */
	public Object getParameter(String key) {
		return this.resplist.get(0).get(key);
	}

	/**
	 * get KCL response parameter from parameter name and index.
	 * @param key
	 * @param i
	 * @return
	 */
	public Object getParameter(String key, int i) {
		// i is zero-based in append order; an out-of-range i throws IndexOutOfBoundsException, and
		// a missing key returns null.
		return this.resplist.get(i).get(key);
	}

	/**
	 * Builds the error message from the KCL response lines.
	 *
	 * @param respData
	 * @return
	 */
	public String convertErrorMessage(List<String> respData) {
		String rtn = "";
		// respData must hold at least two lines, and the first line is never used.
		String line =  respData.get(1).trim();

		// KCL error message conversion.
		line = line.replaceFirst("^\\^ ERROR.*", "");

		// A second line that starts with "^ ERROR" is blanked out, so it adds nothing to the
		// result.
		if (0 != line.length()) {
		    rtn = line;
		}

		// After the third line messages are added.
		for (int i = 2; i < respData.size(); i++) {
		    line = respData.get(i).trim();

		    if (0 != line.length()) {
		        // Non-empty trimmed lines are joined with no separator, e.g. {"cmd", "^ ERROR 1",
		        // "Bad name", "", "Retry"} gives "Bad nameRetry".
		        rtn += line;
		    }
		}

		return rtn;
	}
}
