/*
 * Checks that UrlBuilder fills %name% placeholders in a UrlConfig href with raw values and appends
 * each group named in url_infos as percent-encoded query parameters. The build helper makes a new
 * builder inside OnDispatcher.call, gives it one fixed Session, CustomState and FlowConfig, and
 * builds from a JSON spec. Because each helper call starts from a new builder, nothing carries
 * over between assertions.
 */
package com.obrorio.android.storage;

import com.obrorio.android.OnDispatcher;
import com.obrorio.android.State;
import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.session.CustomState;
import com.obrorio.android.session.FlowConfig;
import com.obrorio.android.session.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlBuilderTest {

    /**
     * Returns the URL built on the dispatcher thread from the given JSON spec. The spec is parsed
     * through JsonMerger into a UrlConfig.
     */
    private static String build(String spec) throws Exception {
        return OnDispatcher.call(() -> {
            UrlBuilder builder = new UrlBuilder();
            builder.setConfigs(new Session("app 1", "s/1"),
                    new CustomState(Collections.singletonMap("guild", "a(b)")),
                    new FlowConfig(State.Gender.FEMALE, 30, null, State.PayerProfile.PAYER,
                            Collections.singletonMap("gold", 5), null, new Long[] {1L, 2L, 3L}, null));
            return builder.buildUrl(new UrlConfig(new JsonMerger(new JSONObject(spec))));
        });
    }

    @Test
    public void placeholdersAreFilledRawAndGroupsAppendedEncodedInOrder() throws Exception {
        // %tp_age% takes the FlowConfig age raw (30), while the unknown %nope% is left as written.
        // The groups follow the existing ?x=1 with & in url_infos order: sid, the extended_api
        // block, guild, then ts.
        String url = build("{\"href\":\"http://h/p/%tp_age%/%nope%?x=1\","
                + "\"url_infos\":\"Sid, extended_api,CustomParams,DeviceIds,Timestamp\"}");
        // Encoding trace: "s/1" becomes s%2F1, the Long array {1,2,3} becomes 1%2C2%2C3, and
        // "a(b)" becomes a%28b%29. DeviceIds adds nothing between guild and ts here. Only the
        // prefix is compared, since the ts value changes from run to run.
        assertTrue(url, url.startsWith("http://h/p/30/%nope%?x=1&sid=s%2F1&tp_gender=f&tp_age=30"
                + "&payer_profile=payer&balance=gold%3A5&visit_timestamps=1%2C2%2C3&guild=a%28b%29&ts="));
        // With no url_infos, no query is appended, and %app_id% keeps the space in "app 1"
        // unencoded.
        assertEquals("http://h/app 1", build("{\"href\":\"http://h/%app_id%\"}"));
        // a loaded-VT source set after a URL was built still reaches later URLs
        assertEquals("http://h?loaded_vts=v1", OnDispatcher.call(() -> {
            UrlBuilder builder = new UrlBuilder();
            UrlConfig video = new UrlConfig(new JsonMerger(new JSONObject("{\"href\":\"http://h\",\"url_infos\":\"Video\"}")));
            // The first build runs before any loaded-VT source exists, so its result is thrown
            // away.
            builder.buildUrl(video);
            builder.setLoadedVtsSource(() -> Collections.singleton("v1"));
            return builder.buildUrl(video);
        }));
    }
}
