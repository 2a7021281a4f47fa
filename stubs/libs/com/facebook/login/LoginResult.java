// Stand-in for the Facebook SDK's LoginResult: the result of a successful login, which the
// stand-in SDK never has.
package com.facebook.login;

public class LoginResult {

	private LoginResult() {
	}
}
