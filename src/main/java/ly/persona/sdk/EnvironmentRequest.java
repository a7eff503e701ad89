/*
 * A request whose full URL comes from a fixed environment plus a path and the query string.
 */
package ly.persona.sdk;

import androidx.annotation.NonNull;

/**
 * For internal use only.
 *
 * @internal
 */
class EnvironmentRequest extends RestRequest {

    private Environment environment;

    EnvironmentRequest(@NonNull Environment environment, String path) {
        super();
        this.environment = environment;
        setUrl(path);
    }

    /**
     * The three parts are joined with no separator added, and the query string is built from the
     * parameter map, empty if none.
     */
    final String getFullUrl() {
        return environment.getUrl() + getUrl() + getQueryString();
    }
}
