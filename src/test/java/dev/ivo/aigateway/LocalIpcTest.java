/*
 * Checks the bound service LocalGatewayService through its binder. Without the USE_GATEWAY
 * permission the binder must refuse. With it, the binder lists the two fixture models and runs emb
 * on RGBA pixels passed in SharedMemory. The service is built with Robolectric and destroyed after
 * the test.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.SharedMemory;

import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocalIpcTest {

    static final String USE_GATEWAY = "dev.ivo.aigateway.permission.USE_GATEWAY";
    ServiceController<LocalGatewayService> service;

    @After
    public void unbind() {
        if (service != null) service.destroy();
    }

    @Test
    public void onlyAppsHoldingThePermissionListAndRunModels() throws Exception {
        DeviceHost device = new DeviceHost().install(Fixtures.appFiles(Files.createTempDirectory("app").toFile(), Fixtures.freePort()));
        service = Robolectric.buildService(LocalGatewayService.class).create();
        IGatewayService.Stub binder = service.get().binder;

        shadowOf(device.app).denyPermissions(USE_GATEWAY);
        // With the permission denied on the app in Robolectric, listModels must throw
        // SecurityException.
        assertThrows(SecurityException.class, binder::listModels);

        shadowOf(device.app).grantPermissions(USE_GATEWAY);
        assertEquals(2, new JSONObject(binder.listModels()).getJSONArray("models").length());

        int w = 6, h = 4;
        // Four bytes per pixel in RGBA order: 6×4 = 24 pixels, 96 bytes.
        SharedMemory pixels = SharedMemory.create("frame", w * h * 4);
        ByteBuffer rgba = pixels.mapReadWrite();
        // Red varies per pixel (i*9 reaches only 207 at i = 23), green and blue are fixed and
        // alpha is opaque; the buffer is unmapped before the binder call.
        for (int i = 0; i < w * h; i++) rgba.put((byte) (i * 9)).put((byte) 40).put((byte) 200).put((byte) 255);
        SharedMemory.unmap(rgba);
        JSONObject run = new JSONObject(binder.run("emb", pixels, w, h));
        assertEquals(8, run.getJSONObject("output").getJSONArray("embedding").length());
    }
}
