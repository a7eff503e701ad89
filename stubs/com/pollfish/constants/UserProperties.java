/* Stand-in for the survey SDK's user properties (an ad service not served here). */
package com.pollfish.constants;

import java.util.HashMap;

public class UserProperties extends HashMap<String, String> {
}
