/*
 * Opens the printer service at the address from the hub property, prints one line with a font
 * attribute and one with an inline escape sequence and no attribute, then closes the service. Each
 * call's return value is printed to the console. main runs the class through JUnit so the test
 * body executes under the Robolectric runner, and the exit status reports whether it passed.
 */
package example;

import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.print.FontAttribute;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: prints two lines on the receipt printer behind the hub named by -Dhub (host:port,
 * default 127.0.0.1:9100). Robolectric is the Android host, so main() runs this class under it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PrintExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets a shell caller tell success from failure without
        // parsing the printed traces.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void print() {
        // The property value is passed unchanged to selectInterface, so it must already be in
        // host:port form.
        String hub = System.getProperty("hub", "127.0.0.1:9100");
        MPosControllerPrinter printer = new MPosControllerPrinter();
        printer.selectInterface(1, hub);
        long result = printer.openService(RuntimeEnvironment.getApplication());
        // Robolectric's paused main looper leaves posted tasks unrun until idled, so this drains
        // them before the device id is read and printing starts.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("open printer at " + hub + ": " + result + ", device id " + printer.getDeviceId());

        // Encoding, alignment and bold apply only to the text printed with this attribute object.
        FontAttribute bold = new FontAttribute();
        bold.setTextEncoding(437);
        bold.setAlignment(1);
        bold.setBold(true);
        System.out.println("print centred bold line: " + printer.printText("Hello from the example\n", bold));

        // The second line is sent with a null attribute, so encoding and character set are set on
        // the printer object itself beforehand.
        printer.setTextEncoding(437);
        printer.setCharacterset(437);
        System.out.println("print line with ESC|bC: " + printer.printText("Total \u001b|bC12.50\n", null));
        System.out.println("close: " + printer.closeService(0));
    }
}
