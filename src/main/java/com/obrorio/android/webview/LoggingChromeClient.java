/*
 * Passes page console messages to the engine logger with line number and source id: at info level
 * with the prefix removed when the text starts with "I ", at debug level otherwise.
 */
package com.obrorio.android.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class LoggingChromeClient extends WebChromeClient {
    private FlowEngine owner;
    LoggingChromeClient(FlowEngine owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage message) {
        String srcId = (message.sourceId() == null) ? "null" : message.sourceId();

        // Shorter messages cannot carry the two-character prefix, and substring(0, 2) would throw
        // on them.
        if (message.message().length() < 2) {
            owner.logger.debug("message too short JS: " + message.message() + " at " + message.lineNumber() + ", " + srcId);
            return true;
        }

        if (message.message().substring(0, 2).equals("I ")) {
            owner.logger.info("JS: " + message.message().substring(2) + " at " + message.lineNumber() + ", " + srcId);
        } else {
            owner.logger.debug("JS: " + message.message() + " at " + message.lineNumber() + ", " + srcId);
        }
        // Returning true marks the message handled, so the WebView does not log it again itself.
        return true;
    }
}
