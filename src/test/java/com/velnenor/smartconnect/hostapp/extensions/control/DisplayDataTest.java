package com.velnenor.smartconnect.hostapp.extensions.control;

import static com.velnenor.smartconnect.hostapp.extensions.ExtensionApp.CONTROL;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velnenor.smartconnect.accessory.Accessory;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager.ConnectionState;
import com.velnenor.smartconnect.hostapp.extensions.ExtensionApp;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.IndicationTouch;
import com.velnenor.smartconnect.hostapp.protocol.ResourceBox;
import com.velnenor.smartconnect.hostapp.protocol.ResourceCompressedImage;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.start.Start;
import com.velnenor.smartconnect.start.StartApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DisplayDataTest {

    private final Accessory mAccessory = new Accessory();

    /**
     * A legacy extension's bitmap for the smaller 128x128 screen is scaled up to 176x176
     * and placed in the middle of the accessory's screen, and touches on it are scaled back;
     * CLEAR_DISPLAY blanks it. Another extension's full-screen and partial bitmaps go
     * out as they are, at their offsets; one placed off the screen is ignored.
     */
    @Test
    public void legacyBitmapsAreRelayed() throws Exception {
        ExtensionApp small = new ExtensionApp("com.example.small", 1, 0, 0, false);
        ExtensionApp large = new ExtensionApp("com.example.large", 1, 0, 0, false);
        Start.launch(Accessory.ADDRESS);
        mAccessory.awaitState(ConnectionState.READY);
        large.awaitSynced();

        RunningControl control = new RunningControl(mAccessory, small);
        assertImage(control.show(bitmap(128, 128), ResourceCompressedImage.class::isInstance),
                176, 176, 22, 0);
        // touches on its edges reach the extension at the edges of its 128x128 screen
        int touchControl = -1;
        for (CostanzaMessage msg : mAccessory.received) {
            if (msg instanceof ResourceControl && touchControl == -1) {
                touchControl = ((ResourceControl) msg).getCid();
            }
        }
        touch(IndicationTouch.ACTION_PRESS, 22, 0, touchControl);
        touch(IndicationTouch.ACTION_RELEASE, 197, 175, touchControl);
        assertTouch(small.await(CONTROL + "TOUCH_EVENT", 1), 0, 0);
        assertTouch(small.await(CONTROL + "TOUCH_EVENT", 2), 127, 127);
        // data at the screen's right edge leaves nothing to crop: the screen goes out in place
        assertImage(control.show(bitmap(16, 16).putExtra("x_offset", 128),
                ResourceCompressedImage.class::isInstance), 176, 176, 22, 0);
        ResourceBox box = control.show(new Intent(CONTROL + "CLEAR_DISPLAY"),
                ResourceBox.class::isInstance);
        assertEquals("22,0,197,175", box.getBoxLeft() + "," + box.getBoxTop() + ","
                + box.getBoxRight() + "," + box.getBoxBottom());

        control = new RunningControl(mAccessory, large);
        assertImage(control.show(bitmap(220, 176), ResourceCompressedImage.class::isInstance),
                220, 176, 0, 0);
        large.send(bitmap(20, 20).putExtra("x_offset", 230).putExtra("y_offset", 20));
        assertImage(control.show(bitmap(100, 50).putExtra("x_offset", 10)
                .putExtra("y_offset", 20), ResourceCompressedImage.class::isInstance),
                100, 50, 10, 20);
    }

    /** Checks the image's size and the position its shifter, sent next, gives it. */
    private void assertImage(ResourceCompressedImage image, int width, int height, int x, int y) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        int index = mAccessory.received.indexOf(image);
        ResourcePositionShifter shifter = null;
        for (CostanzaMessage msg : mAccessory.received.subList(index, mAccessory.received.size())) {
            if (msg instanceof ResourcePositionShifter) {
                shifter = (ResourcePositionShifter) msg;
                break;
            }
        }
        assertEquals(image.getCid(), shifter.getResource());
        assertEquals(x + "," + y, shifter.getX() + "," + shifter.getY());
    }

    private void touch(int action, int x, int y, int key) throws Exception {
        mAccessory.send(mAccessory.message(IndicationTouch.class, "mAction", action,
                "mX", x, "mY", y, "mKey", key));
    }

    private static void assertTouch(Intent touch, int x, int y) {
        assertEquals(x + "," + y, touch.getIntExtra("x_pos", -1) + ","
                + touch.getIntExtra("y_pos", -1));
    }

    private static Intent bitmap(int width, int height) {
        return new Intent(CONTROL + "DISPLAY_DATA").putExtra("data",
                LayoutRelayTest.png(width, height));
    }
}
