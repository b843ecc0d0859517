// Stand-in for the maker's servlet framework (pyramid): the base of an operation handler. The
// framework makes one per request; the handler leaves its answer with setReturn, the last call wins.
package com.fenmedor.pyramid;

import javax.servlet.http.HttpServletRequest;

public abstract class ServerFacade {
	protected User _user;
	protected HttpServletRequest _request;
	private int rtnCode = 66001;
	private String rtnMsg = "No answer from the operation";
	private String[] rtnFields;

	protected abstract void engineDoIt(User user, HttpServletRequest request);

	protected void setReturn(int code, String msg, String[] fields) {
		rtnCode = code;
		rtnMsg = msg;
		rtnFields = fields;
	}

	/** Runs the handler and gives its answer as "code\tmessage\tfield1\tfield2...". */
	public String doIt(User user, HttpServletRequest request) {
		try {
			engineDoIt(user, request);
		} catch (PyramidException e) {
			setReturn(e.code, e.getMessage(), null);
		}
		return format(rtnCode, rtnMsg, rtnFields);
	}

	public static String format(int code, String msg, String[] fields) {
		StringBuilder sb = new StringBuilder().append(code).append('\t')
				.append(msg == null ? "" : msg.replace('\t', ' ')).append('\t');
		for (int i = 0; fields != null && i < fields.length; i++) {
			sb.append(i > 0 ? "\t" : "").append(fields[i]);
		}
		return sb.toString();
	}
}
