/*
 * Checks that ErrorCode.getErrorMsg builds text from a code and OR-ed flags: Chinese, English and
 * servlet text in that order, joined by single spaces.
 */
package com.fenmedor.va;

import static com.fenmedor.va.stub.ErrorCode.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalErrorCodeTest {
	@Test
	public void messagesInChineseEnglishAndFromServlet() {
		assertEquals("[FSVAFacade] 不合法的簽章。", getErrorMsg(5036, FS_CHINESE_ERROR_MSG));
		// Without FS_SERVLET_ERROR_MSG the servlet text is dropped when the code has a table row.
		assertEquals("[FSVAFacade] Invalid data signature", getErrorMsg(5036, FS_ENGLISH_ERROR_MSG, "ignored"));
		assertEquals("[FSVAFacade] Base64 Encoding/Decoding Error!", getErrorMsg(5008, FS_ENGLISH_ERROR_MSG));
		assertEquals("[FSVAFacade] 不合法的簽章。 Invalid data signature from servlet",
				getErrorMsg(5036, FS_CHINESE_ERROR_MSG | FS_ENGLISH_ERROR_MSG | FS_SERVLET_ERROR_MSG, "from servlet"));
		// For code 12345 nothing comes from the table, so the result is a space and the servlet
		// text even though only the Chinese flag is set.
		assertEquals(" only servlet text", getErrorMsg(12345, FS_CHINESE_ERROR_MSG, "only servlet text")); // no table row
	}
}
