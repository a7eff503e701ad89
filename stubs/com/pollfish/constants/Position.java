/* Stand-in for the survey SDK's indicator positions (an ad service not served here). */
package com.pollfish.constants;

public enum Position {
    TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT, MIDDLE_LEFT, MIDDLE_RIGHT
}
