/*
 * One active alarm of a robot controller as the active errors view lists it: its number in the
 * list, its code, its message and the controller it came from.
 */
package obbetro.support.karel.ui.view;

public class KarelActErrData {
	private String no;
	private String code;
	private String message;
	private String resource;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}
}
