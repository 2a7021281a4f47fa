// Stand-in for the Facebook SDK's FacebookException: the error a Facebook callback gets.
package com.facebook;

public class FacebookException extends RuntimeException {
}
