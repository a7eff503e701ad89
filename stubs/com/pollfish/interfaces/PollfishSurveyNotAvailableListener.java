/* Stand-in for a listener of the survey SDK (an ad service not served here). */
package com.pollfish.interfaces;

public interface PollfishSurveyNotAvailableListener {
    void onPollfishSurveyNotAvailable();
}
