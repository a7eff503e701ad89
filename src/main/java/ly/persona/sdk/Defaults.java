/*
 * Holds the environment that RestClient2 starts with, production.
 */
package ly.persona.sdk;

final class Defaults {

    static final Environment defaultEnvironment = Environment.PROD;
}
