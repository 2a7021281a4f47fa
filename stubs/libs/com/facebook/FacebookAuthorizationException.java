// Stand-in for the Facebook SDK's FacebookAuthorizationException: the FacebookException of a failed
// authorization (login or permission request). The stand-in SDK never raises it.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
