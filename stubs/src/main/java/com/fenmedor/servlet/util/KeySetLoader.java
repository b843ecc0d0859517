// Stand-in for the maker's servlet utilities: what loads the key sets, by name.
package com.fenmedor.servlet.util;

import java.sql.SQLException;
import java.util.HashMap;

public interface KeySetLoader {
	HashMap loadKeySet() throws SQLException;
}
