import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraRulesTest {
    static CameraController cam() {
        SniperGame.setCurrentTime(0);
        return new CameraController(208, 140, 0, 0, false);
    }

    static void at(CameraController c, long ms) {
        SniperGame.setCurrentTime(ms);
        c.update();
    }

    // Zoom cycle: fire from idle zooms in over 1 s (presses meanwhile ignored), holds, and a
    // press in hold zooms out over 1 s back to idle, restoring the rest angles. A reset in the
    // scope restores the wide view, which a camera track then keeps.
    @Test
    public void zoomCyclesThroughItsStates() {
        CameraController c = cam();
        float yaw = c.getYaw();
        c.toggleZoom();
        assertTrue(c.isZoomActive());
        at(c, 500);
        c.toggleZoom();
        assertEquals(1, c.getState());
        assertEquals(31.5F, c.getFov(), 1e-3);
        at(c, 1000);
        assertEquals(2, c.getState());
        assertEquals(3F, c.getFov(), 0F);
        c.onKeyDown(2);
        at(c, 1100);
        assertTrue(c.getYaw() > yaw);
        c.toggleZoom();
        assertFalse(c.isZoomActive());
        assertEquals(yaw, c.getYaw(), 0F);
        at(c, 1600);
        assertEquals(31.5F, c.getFov(), 1e-3);
        at(c, 2100);
        assertEquals(0, c.getState());
        assertEquals(60F, c.getFov(), 0F);
        c.toggleZoom();
        at(c, 3100);
        c.resetCamera();
        c.setKeyframeSet(0, 0);
        c.startTrack();
        at(c, 3200);
        assertEquals(60F, c.getFov(), 0F);
    }

    // Keys in the scope turn the view by 0.1 degree a tick (left up, right down, up raises the
    // pitch, which wins over yaw), the pitch stops at 90 and zooming out restores it.
    @Test
    public void keysTurnTheZoomedView() throws Exception {
        CameraController c = cam();
        float rest = c.getPitch();
        c.toggleZoom();
        at(c, 1000);
        float yaw = c.getYaw();
        c.onKeyDown(5);
        at(c, 1100);
        assertEquals(yaw - 0.1F, c.getYaw(), 1e-4);
        c.onKeyUp(5);
        c.onKeyDown(2);
        c.onKeyDown(1);
        float pitch = c.getPitch();
        at(c, 1150);
        assertEquals(yaw - 0.1F, c.getYaw(), 1e-4);
        assertEquals(pitch + 0.1F, c.getPitch(), 1e-4);
        Phone.set(c, "pitch", 89.95F);
        at(c, 1200);
        at(c, 1250);
        assertEquals(90F, c.getPitch(), 0F);
        c.onKeyUp(1);
        at(c, 1300);
        assertEquals(yaw, c.getYaw(), 1e-4);
        c.toggleZoom();
        assertEquals(rest, c.getPitch(), 0F);
    }

    // Out of the scope the keys move the cursor, accelerating at 40 px/s^2 and clamped to the
    // view; after release it coasts a little further, then stops.
    @Test
    public void keysMoveTheCursorOutsideTheScope() {
        CameraController c = cam();
        float yaw = c.getYaw();
        c.onKeyDown(2);
        c.onKeyDown(1);
        at(c, 500);
        assertEquals(94, CameraController.getScreenX());
        assertEquals(94, CameraController.getScreenY());
        assertEquals(yaw, c.getYaw(), 0F);
        c.onKeyUp(2);
        at(c, 700);
        assertEquals(91, CameraController.getScreenX());
        for (int t = 800; t <= 1500; t += 100) {
            at(c, t);
        }
        int stopped = CameraController.getScreenX();
        at(c, 2500);
        assertEquals(stopped, CameraController.getScreenX());
        assertTrue(stopped < 94 && stopped > 88);
        at(c, 4000);
        assertEquals(34, CameraController.getScreenY());
    }

    // The reload dip: down 0.1 over 800 ms, held 1500 ms, back up over 500 ms.
    @Test
    public void reloadDipsAndReturns() {
        CameraController c = cam();
        float y = c.getPosY();
        c.startAnimating();
        at(c, 400);
        assertEquals(y - 0.05F, c.getPosY(), 1e-4);
        at(c, 801);
        assertTrue(c.isHolding());
        assertEquals(y - 0.1F, c.getPosY(), 1e-4);
        at(c, 2302);
        assertTrue(c.isReturning());
        at(c, 2552);
        assertEquals(y - 0.05F, c.getPosY(), 1e-4);
        at(c, 2803);
        assertFalse(c.isActive());
        assertEquals(y, c.getPosY(), 0F);
    }
}
