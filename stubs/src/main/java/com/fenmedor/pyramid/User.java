// Stand-in for the maker's servlet framework (pyramid): the logged-in account behind a key1.
package com.fenmedor.pyramid;

public class User {
	public String strAccount;
	public boolean isAdmin;

	public User(String strAccount, boolean isAdmin) {
		this.strAccount = strAccount;
		this.isAdmin = isAdmin;
	}
}
