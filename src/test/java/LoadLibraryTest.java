/*
 * Checks that the native library "particleJava" loads into the JVM.
 */
import junit.framework.TestCase;

public class LoadLibraryTest extends TestCase {

    public void testLoadLibrary() {
        System.loadLibrary("particleJava");
    }
}
