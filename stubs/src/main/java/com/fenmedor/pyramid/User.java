// Stand-in for the maker's servlet framework (pyramid): the logged-in account behind a key1.
package com.fenmedor.pyramid;

public class User {
	public String strAccount;
	public String strKey1;
	public boolean isAdmin;

	public User(String strAccount, String strKey1, boolean isAdmin) {
		this.strAccount = strAccount;
		this.strKey1 = strKey1;
		this.isAdmin = isAdmin;
	}
}
