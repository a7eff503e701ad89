/*
 * Builds request URLs from a UrlConfig in two steps: %name% placeholders in its template are
 * replaced from a parameter map, then each url info appends its matching query parameters. The map
 * is filled lazily from device info, session, flow config, reward state and the loaded-VT source.
 * setRewardEvents, setLoadedVtsSource and setConfigs drop it so the next buildUrl refills it,
 * while setDeviceInfo refills at once. buildUrl and most setters call Dispatcher.checkThread.
 * Every built URL is also added to a set shared by all instances.
 */
package com.obrorio.android.storage;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.rewards.RewardsState;
import com.obrorio.android.session.CustomState;
import com.obrorio.android.session.FlowConfig;
import com.obrorio.android.session.Session;
import com.obrorio.android.util.Utils;
import com.obrorio.android.util.DeviceInfo;
import com.obrorio.android.util.Dispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class uses as out for all data, that should be added to the url.
 */

public final class UrlBuilder {
  /**
   * This interface is required to provide Set of already loaded VT Ids.
   */
  public interface LoadedVtsSource {
    /**
     * fillLoadedVts reads the elements as Strings, so each must be a String.
     */
    Set getLoadedVts();
  }

  private Logger log = Logger.root().child(this);
  private Session basicConfig;
  private CustomState customState;
  private FlowConfig extendedParams;
  /**
   * Cached name-to-value table; null means it must be rebuilt before the next URL. Values may be
   * null, and those keys are then skipped when appended.
   */
  private Map params;

  // device params
  private DeviceInfo deviceInfo;
  private RewardsState rewardEvents;
  private LoadedVtsSource loadedVts;

  /**
   * Helper class to build URL
   */
  public static final class UrlQuery {
    private Logger log = Logger.root().child(this);
    private final StringBuilder base = new StringBuilder();
    private final StringBuilder query = new StringBuilder();

    /**
     * Splits the given URL into base part and query
     */
    public UrlQuery(String baseUrl) {
      if (baseUrl != null) {
        if (baseUrl.contains("?")) {
          base.append(baseUrl.substring(0, baseUrl.indexOf('?')));
          query.append(baseUrl.substring(baseUrl.indexOf('?') + 1));
        } else {
          base.append(baseUrl);
        }
      }
    }

    /**
     * Uri.encode leaves ( ) ! ' * as they are, so they are percent-encoded afterwards; for example
     * "a(b)*" becomes "a%28b%29%2A". Null and empty both give an empty string.
     */
    public static String encodeValue(String value) {
      return value == null || value.equals("") ? "" :
          Uri.encode(value).
              replace("(", "%28").
              replace(")", "%29").
              replace("!", "%21").
              replace("'", "%27").
              replace("*", "%2A");
    }

    public static String decodeValue(String value) {
      return value == null || value.equals("") ? "" :
          Uri.decode(value);
    }

    /**
     * Writes the name into the base part, not the query, encoded only when doBuild is true, with
     * no separator added.
     */
    private UrlQuery appendParam(String paramName, boolean doBuild) {
      base.append(doBuild ? encodeValue(paramName) : paramName);
      return this;
    }

    private UrlQuery appendParam(String paramName, long paramValue) {
      return addParam(paramName, String.valueOf(paramValue));
    }

    private UrlQuery appendParam(String paramName, char paramValue) {
      return addParam(paramName, String.valueOf(paramValue));
    }

    /**
     * A null value adds nothing, while an empty value gives "key=". Names are not checked for
     * repeats, so adding a key twice produces it twice.
     */
    public final UrlQuery addParam(String paramName, String paramValue) {
      if (paramValue == null) {
        // so... don't have this param - don't append it to url
        return this;
      }
      String key = encodeValue(paramName);
      String value = encodeValue(paramValue);

      if (query.length() > 0) {
        query.append("&");
      }
      query.append(key).append('=').append(value);

      return this;
    }

    @Override
    public final String toString() {
      StringBuilder res;
      // Without a query no '?' is added; each call logs the result at debug level.
      if (query.length() > 0) {
        res = new StringBuilder();
        res.append(base.toString());
        res.append("?");
        res.append(query.toString());
      } else {
        res = base;
      }
      String debug = res.toString();
      log.debug("URL: " + debug);
      return debug;
    }
  }

  private static Dispatcher dispatcher() {
    return Dispatcher.getInstance();
  }

  /**
   * Scans for pairs of the placeholder char and swaps the name between them for its map value,
   * inserted without URL encoding. With app_id "42", "h/%app_id%/x?a=%zz%" becomes
   * "h/42/x?a=%zz%": an unknown name keeps its placeholder, and a lone placeholder char with no
   * partner keeps the rest of the string as is.
   */
  private static String replacePlaceholders(String baseStr, Map params, char placeholder) {
    StringBuffer res = new StringBuffer();
    int offset = 0;

    while (offset < baseStr.length()) {
      int paramStart = baseStr.indexOf(placeholder, offset);
      if (paramStart == -1) {
        res.append(baseStr.substring(offset));
        break;
      }
      res.append(baseStr.substring(offset, paramStart));
      int paramEnd = baseStr.indexOf(placeholder, paramStart + 1);
      if (paramEnd == -1) {
        res.append(baseStr.substring(paramStart));
        break;
      }
      String value = (String) params.get(baseStr.substring(paramStart + 1, paramEnd));
      // if there is no such param then keep the placeholder as is
      if (value == null) {
        res.append(baseStr.substring(paramStart, paramEnd + 1));
      } else {
        res.append(value);
      }
      // Resuming after the closing char means it cannot also open the next placeholder.
      offset = paramEnd + 1;
    }
    return res.toString();
  }

  /**
   * Comma-joins items by their string form: {3, 5, 7} gives "3,5,7" and an empty array gives "".
   */
  private static String join(Object[] items) {
    StringBuilder res = new StringBuilder();
    for (Object item : items) {
      if (res.length() == 0) {
        res.append(item);
      } else {
        res.append(",").append(item);
      }
    }
    return res.toString();
  }

  private void appendParams(UrlQuery query, Map source, String... names) {
    this.appendParams(query, source, names, false);
  }

  /**
   * Appends each listed name that has a non-null value in source, in the given order. Missing ones
   * are only logged at verbose level, so optional values such as tp_age leave no key.
   */
  private void appendParams(UrlQuery query, Map source, String[] names, boolean appendKeyOnly) {
    for (String name : names) {
      String value = (String) source.get(name);
      if (value == null) {
        log.verbose("Unknown param " + name + ", skip");
      } else {
        query.addParam(name, value);
      }
    }
  }

  /**
   * Rebuilds the whole table from scratch, so values from earlier fills that now have no source
   * disappear. Each source is optional: a null one is logged and its keys are simply absent.
   */
  private void fillBaseParams() {

    dispatcher().checkThread();

    // device info
    this.params = new HashMap();

    // Always present, so the Base url info always has a value.
    params.put("tp_base_page", "1");
    if (deviceInfo != null) {
      params.put("sdkver", deviceInfo.getSdkVersion());
      params.put("os", deviceInfo.getPlatform());
      params.put("os_version", deviceInfo.getOsVersion());
      params.put("ua", deviceInfo.getUserAgent());

      params.put("gaid", deviceInfo.getGaid());
      // gaid_en is "1" when limit ad tracking is off and "0" when it is on.
      params.put("gaid_en", !deviceInfo.getLimitAdTracking() ? "1" : "0");
      params.put("width", "" + deviceInfo.getScreenWidth());
      params.put("height", "" + deviceInfo.getScreenHeight());
      params.put("appver", deviceInfo.getVersionName());
      params.put("appvercode", "" + deviceInfo.getVersionCode());
      params.put("localization", deviceInfo.getLocale());
    }

    if (basicConfig == null) {
      log.warn("no basic config was provided");
    } else {
      params.put("app_id", basicConfig.getAppId());
      params.put("sid", basicConfig.getSessionId());
    }

    if (extendedParams == null) {
      log.warn("no extended params config was provided");
    } else {

      dispatcher().checkThread();

      // getGender and getPayerProfile are dereferenced without a null check, so the flow config
      // must supply both.
      params.put("tp_gender", "" + extendedParams.getGender().getUrlChar());

      Integer age = extendedParams.getAge();
      if (age != null) {
        params.put("tp_age", String.valueOf(age));
      }

      Integer currentLevel = extendedParams.getCurrentLevel();
      if (currentLevel != null) {
        params.put("current_level", String.valueOf(currentLevel));
      }

      params.put("payer_profile", extendedParams.getPayerProfile().getValue());

      if (extendedParams.getBalances().size() > 0) {
        params.put("balance", extendedParams.getBalanceString());
      }

      Long creationTime = extendedParams.getUserCreationTimestamp();
      if (creationTime != null) {
        params.put("user_creation_timestamp", String.valueOf(creationTime));
      }

      Long[] visits = extendedParams.getVisitTimestamps();
      if (visits != null && visits.length > 0) {
        params.put("visit_timestamps", join(visits));
      }

      Integer[] visitLengths = extendedParams.getVisitLengths();
      if (visitLengths != null && visitLengths.length > 0) {
        params.put("visit_lengths", join(visitLengths));
      }
    }

    if (rewardEvents == null) {
      log.warn("no reward event config was provided");
    } else {
      // Builds a bracketed list that skips null ids, in the set's iteration order: {4, null, 9}
      // gives "[4,9]" and an empty set gives "[]".
      final Set<Long> completionIds = rewardEvents.getCompletionIds();
      StringBuffer completionIdsValue = new StringBuffer("[");
      for (Long eventId : completionIds) {
        if (eventId != null) {
          if (completionIdsValue.length() > 1) {
            completionIdsValue.append(",");
          }
          completionIdsValue.append(eventId);
        }
      }
      completionIdsValue.append("]");
      params.put("completion_ids", completionIdsValue.toString());
    }

    if (loadedVts != null) {
      fillLoadedVts();
    }
  }

  /**
   * Writes the same flow-config keys as fillBaseParams; params and extendedParams must both be
   * non-null when it runs.
   */
  private void fillExtendedParams() {

    dispatcher().checkThread();

    params.put("tp_gender", "" + extendedParams.getGender().getUrlChar());

    Integer age = extendedParams.getAge();
    if (age != null) {
      params.put("tp_age", String.valueOf(age));
    }

    Integer currentLevel = extendedParams.getCurrentLevel();
    if (currentLevel != null) {
      params.put("current_level", String.valueOf(currentLevel));
    }

    params.put("payer_profile", extendedParams.getPayerProfile().getValue());

    if (extendedParams.getBalances().size() > 0) {
      params.put("balance", extendedParams.getBalanceString());
    }

    Long creationTime = extendedParams.getUserCreationTimestamp();
    if (creationTime != null) {
      params.put("user_creation_timestamp", String.valueOf(creationTime));
    }

    Long[] visits = extendedParams.getVisitTimestamps();
    if (visits != null && visits.length > 0) {
      params.put("visit_timestamps", join(visits));
    }

    Integer[] visitLengths = extendedParams.getVisitLengths();
    if (visitLengths != null && visitLengths.length > 0) {
      params.put("visit_lengths", join(visitLengths));
    }
  }

  private void fillLoadedVts() {
    dispatcher().checkThread();
    // Joins the source's ids with '-' in set iteration order, so {a, b} gives "a-b"; an empty set
    // stores an empty value rather than no key.
    Set<String> loadedVtsSet = loadedVts.getLoadedVts();
    StringBuilder loadedVtsValue = new StringBuilder();
    for (String loadedVt : loadedVtsSet) {
      if (loadedVtsValue.length() > 0) {
        loadedVtsValue.append("-");
      }
      loadedVtsValue.append(loadedVt);
    }
    params.put("loaded_vts", loadedVtsValue.toString());
  }

  /**
   * Writes the device keys that fillBaseParams also writes; deviceInfo and params must be
   * non-null.
   */
  private void fillDeviceParams() {

    params.put("sdkver", deviceInfo.getSdkVersion());
    params.put("os", deviceInfo.getPlatform());
    params.put("os_version", deviceInfo.getOsVersion());
    params.put("ua", deviceInfo.getUserAgent());

    params.put("gaid", deviceInfo.getGaid());
    params.put("gaid_en", !deviceInfo.getLimitAdTracking() ? "1" : "0");

    params.put("width", "" + deviceInfo.getScreenWidth());
    params.put("height", "" + deviceInfo.getScreenHeight());
    params.put("appver", deviceInfo.getVersionName());
    params.put("appvercode", "" + deviceInfo.getVersionCode());
    params.put("localization", deviceInfo.getLocale());
  }

  /**
   * Static, so shared by every instance, and only added to here; each distinct built URL is kept
   * once.
   */
  private static HashSet builtUrls = new HashSet();

  @SuppressWarnings("unchecked")
  private static HashSet copyBuiltUrls() {
    return (HashSet) builtUrls.clone();
  }

  public final String buildUrl(UrlConfig config) {
    dispatcher().checkThread();
    log.debug("buildUrl");

    // Fills only when a setter has cleared the table or nothing has filled it yet; otherwise the
    // cached values, including device info captured earlier, are reused.
    if (params == null) {
      fillBaseParams();
    }
    String urlStr = config.getUrl();
    log.debug("urlStr: " + urlStr);
    // replace base parameters
    urlStr = replacePlaceholders(urlStr, params, '%');
    log.debug("urlStr(replaced): " + urlStr);
    UrlQuery url = new UrlQuery(urlStr);

    UrlConfig.UrlInfo[] urlInfos = config.getUrlInfos();
    // ts, in seconds, is refreshed on every build and stays in the cached table.
    params.put("ts", "" + Utils.currentTimeSeconds());
    // Parameters are appended in the config's order; infos that overlap, such as System and
    // SdkVersion, add the same key twice.
    for (UrlConfig.UrlInfo info : urlInfos) {
      log.logValue("info", info.toString());
      switch (info) {
        case System:
          appendParams(url, this.params, "sdkver", "os", "os_version", "ua");
          break;
        case Localization:
          appendParams(url, this.params, "localization");
          break;
        case SdkVersion:
          appendParams(url, this.params, "sdkver");
          break;
        case UserAgent:
          appendParams(url, this.params, "ua");
          break;
        case Os:
          appendParams(url, this.params, "os");
          break;
        case OsVersion:
          appendParams(url, this.params, "os_version");
          break;
        case DeviceIds:
          // An empty gaid counts as missing, and gaid_en is then left out too.
          if (params.get("gaid") == null || "".equals(params.get("gaid"))) {
            log.warn("gaid was not provided, skip");
          } else {
            appendParams(url, this.params, "gaid", "gaid_en");
          }
          break;
        case Completions:
          appendParams(url, this.params, "completion_ids");
          break;
        case Video:
          appendParams(url, this.params, "loaded_vts");
          break;
        case CustomParams:
          if (customState == null) {
            log.info("state is not provided, skip");
          } else {
            // Custom keys are encoded like the others; a key whose value is null is dropped by
            // addParam.
            for (String key : customState.getKeys()) {
              url.addParam(key, customState.getValue(key));
            }
          }
          break;
        case ExtendedApi:
          appendParams(url, this.params, "tp_gender", "tp_age", "current_level", "payer_profile", "balance",
                  "user_creation_timestamp", "visit_timestamps", "visit_lengths");
          break;
        case Timestamp:
          appendParams(url, this.params, "ts");
          break;
        case Base:
          appendParams(url, this.params, "tp_base_page");
          break;
        case Display:
          appendParams(url, this.params, "width", "height");
          break;
        case App:
          appendParams(url, this.params, "app_id", "appver", "appvercode");
          break;
        case AppVersion:
          appendParams(url, this.params, "appver");
          break;
        case AppId:
          appendParams(url, this.params, "app_id");
          break;
        // User and Sid both append only the session id.
        case User:
        case Sid:
          appendParams(url, this.params, "sid");
          break;
        default:
          log.info("Unknown url_info, skip");
          log.debug("url_info: " + info);
          break;
      }
    }
    builtUrls.add(url.toString());
    return url.toString();
  }

  /**
   * Unlike the other setters, it refills the table at once, which also re-reads every other
   * source; fillBaseParams runs the thread check.
   */
  public final void setDeviceInfo(DeviceInfo deviceInfo) {

    this.deviceInfo = deviceInfo;

    fillBaseParams();
  }

  public final void setRewardEvents(RewardsState rewardEvents) {
    dispatcher().checkThread();

    this.rewardEvents = rewardEvents;

    // clean params ref in order to say that we need to fill the table
    this.params = null;
  }

  public final void setLoadedVtsSource(LoadedVtsSource source) {
    this.loadedVts = source;

    // clean params ref in order to say that we need to fill the table
    this.params = null;
  }

  /**
   * Any of the three may be null. fillBaseParams then logs and leaves their keys out, and a null
   * customState makes CustomParams add nothing.
   */
  public final void setConfigs(Session basicConfig, CustomState customState, FlowConfig extendedParams) {
    dispatcher().checkThread();

    this.basicConfig = basicConfig;
    this.customState = customState;
    this.extendedParams = extendedParams;

    // clean params ref in order to say that we need to fill the table
    this.params = null;
  }
}
