/*
 * Checks how the processor picks the framework (sdk) entry from a list of JS resources.
 * detectSdkEntry marks the entry and locateSdkEntry returns it, so the two are called in that
 * order on the same list.
 */
package com.sencha.tools.page;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BasePageModelProcessorTest {

    private static Resource res(String path) {
        Resource r = new Resource();
        r.setPath(path);
        return r;
    }

    @Test
    public void findsSdkBundleAndMicroloaderEntries() {
        BasePageModelProcessor proc = new BasePageModelProcessor(null);
        // isMicroloader and isSdk return the resource, so they chain after res.
        Resource boot = res("microloader.js").isMicroloader(true);
        Resource cdn = res("http://127.0.0.1/ext-all.js");
        Resource ext = res("../ext/build/ext-all-debug.js");
        Resource bundle = res("app.js");
        bundle.setBundle(true);
        List<Resource> js = Arrays.asList(boot, cdn, ext, bundle);

        // Neither the microloader entry nor the bundle is taken as the sdk entry.
        proc.detectSdkEntry(js);
        // the remote copy is passed over; the local framework file is the sdk entry
        assertSame(ext, proc.locateSdkEntry(js));

        // an entry flagged in app.json wins over any name
        Resource mine = res("lib/framework.js").isSdk(true);
        List<Resource> flagged = Arrays.asList(res("ext.js"), mine);
        proc.detectSdkEntry(flagged);
        assertSame(mine, proc.locateSdkEntry(flagged));
        // Once another entry is flagged, ext.js is not marked.
        assertTrue(!flagged.get(0).isSdk());
    }
}
