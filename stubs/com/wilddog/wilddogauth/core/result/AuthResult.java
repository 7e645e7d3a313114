/* Stand-in for the Wilddog auth SDK's sign-in result (see WilddogAuth); the plug-in reads nothing from it. */
package com.wilddog.wilddogauth.core.result;

public class AuthResult {
}
